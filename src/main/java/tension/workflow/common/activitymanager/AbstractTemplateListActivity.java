/*
 * ListActivity base that registers with the global ActivityManager stack after onCreate and
 * deregisters in onDestroy, ahead of the superclass teardown.
 */
package tension.workflow.common.activitymanager;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * 界面基类：创建时登记到ActivityManager，销毁时移出
 */
public abstract class AbstractTemplateListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getScreenManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getScreenManager().popActivity(this);
		super.onDestroy();
	}
}
