/*
 * List activity implementing Runnable with an empty run method.
 */
package tension.workflow.wfactivitypackage;

import tension.workflow.common.activitymanager.AbstractTemplateListActivity;

public class WfMessageAvtivity extends AbstractTemplateListActivity implements
		Runnable {

	@Override
	public void run() {

	}
}
