package tension.workflow.common.toolbarbutton;

/**
 * 进入表单类型
 */
public class EnterFormType {

	/**
	 * 发起类型
	 */
	public static String FAQI = "1";

	/**
	 * 审批类型
	 */
	public static String SHENPI = "2";
}
