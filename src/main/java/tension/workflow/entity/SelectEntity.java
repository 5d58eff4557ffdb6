/*
 * Pairs an option id with its label; toString returns the label, which ArrayAdapter displays.
 */
package tension.workflow.entity;

/**
 * 下拉框选项：id及显示的名称
 */
public class SelectEntity {
	private String id;
	private String name;

	public SelectEntity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String GetID() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
