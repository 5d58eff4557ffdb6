/*
 * Holds the output writer and a one-character mode that starts at 'i'.
 */
package tension.workflow.common.json;

import java.io.Writer;

/**
 * JSON文本输出的基类，JSONStringer使用其writer和mode（'d'表示输出完成）
 */
public class JSONWriter {
	protected char mode;
	protected Writer writer;

	public JSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
	}
}
