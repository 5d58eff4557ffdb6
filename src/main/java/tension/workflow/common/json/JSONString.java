/*
 * Lets an object supply its own JSON text through toJSONString.
 */
package tension.workflow.common.json;

public interface JSONString {
	String toJSONString();
}
