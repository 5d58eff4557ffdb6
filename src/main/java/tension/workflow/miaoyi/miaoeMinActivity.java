/*
 * Builds the home screen in code as a scrolling column of buttons, each opening one screen when
 * tapped. init is public so other screens can rebuild the page after the unread reminder count in
 * shared preferences changes.
 */
package tension.workflow.miaoyi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import tension.workflow.common.activitymanager.AbstractTemplateActivity;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.pic.PicMainActivity;
import tension.workflow.wfactivitypackage.FilesActivity;
import tension.workflow.wfactivitypackage.WfAlreadyListActivity;
import tension.workflow.wfactivitypackage.WfInitiatedActivity;
import tension.workflow.wfactivitypackage.WfTaskListActivity;
import tension.workflow.wfactivitypackage.WfToreadListActivity;
import tension.workflow.wftabpackage.WfTabActivity;

/**
 * 首页：登录、游客进入及各界面的首页按钮都回到这里，每个入口打开一个界面
 */
public class miaoeMinActivity extends AbstractTemplateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * 重新生成首页（信息提醒显示未读数量）
	 */
	public void init() {
		SharedPreferences shared = getSharedPreferences(UserInfo.DATA, MODE_PRIVATE);
		// Example: a stored value of "5" labels the reminder button 信息提醒(5); null or "0" leaves
		// the plain label.
		String unread = shared.getString(UserInfo.ISREAD, null);
		// A new layout is built and set as content on every call, so calling init again replaces
		// the old buttons instead of adding to them.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addEntry(layout, "苗木市场", WfTabActivity.class);
		addEntry(layout, "苗木产品", ProductListActivity.class);
		addEntry(layout, "我的苗木", myProductListActivity.class);
		addEntry(layout, "发布苗木", PicMainActivity.class);
		addEntry(layout, "询价", InquiryActivity.class);
		// The reminder entry is the sixth button (child index 5); reordering the entries changes
		// that index.
		addEntry(layout, unread == null || "0".equals(unread) ? "信息提醒" : "信息提醒(" + unread + ")",
				InformationCueListTActivity.class);
		addEntry(layout, "供货确认", xdqrActivity.class);
		addEntry(layout, "待办事宜", WfTaskListActivity.class);
		addEntry(layout, "待阅事宜", WfToreadListActivity.class);
		addEntry(layout, "已办事宜", WfAlreadyListActivity.class);
		addEntry(layout, "发起流程", WfInitiatedActivity.class);
		addEntry(layout, "下载文件", FilesActivity.class);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
	}

	/**
	 * Each button starts its screen with a bare intent and no extras.
	 */
	private void addEntry(LinearLayout layout, String text, final Class<?> screen) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(miaoeMinActivity.this, screen));
			}
		});
		layout.addView(button);
	}
}
