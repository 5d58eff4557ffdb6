/*
 * Mutable holder for a single public string value.
 */
package tension.workflow.common.json;

public class NObj {
	public String str;
}
