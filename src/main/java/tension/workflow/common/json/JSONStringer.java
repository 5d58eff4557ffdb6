/*
 * A JSONWriter over an in-memory StringWriter; toString gives its text only in mode 'd', else
 * null.
 */
package tension.workflow.common.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {

	public JSONStringer() {
		super(new StringWriter());
	}

	public String toString() {
		return this.mode == 'd' ? this.writer.toString() : null;
	}
	
}
