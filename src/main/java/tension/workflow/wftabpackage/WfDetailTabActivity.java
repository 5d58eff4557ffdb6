/*
 * Builds a two-tab detail screen for one workflow item: the extras of the launching intent are
 * attached to both a form-detail tab and an approval-record tab. LodingView restyles the tab
 * indicators so the current one has the selected background and a bold title, and it runs again on
 * each tab switch. The options menu is picked from wfMenuSettingTag.
 */
package tension.workflow.wftabpackage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateTabActivity;
import tension.workflow.wfactivitypackage.WfApprovalRecordListActivity;
import tension.workflow.wfactivitypackage.WfFormDetailActivity;

public class WfDetailTabActivity extends AbstractTemplateTabActivity implements TabHost.OnTabChangeListener {
	
	private TabHost wfTabhost;
	/**
	 * Three entries, all the same menu resource; onCreateOptionsMenu only picks index 0 or 1.
	 */
	private static final int[]	wfMenuResources		= { R.menu.task_menu,R.menu.task_menu,R.menu.task_menu };
	
	protected Menu				wfMenu;
	/**
	 * Starts at 0; onTabChanged maps detailtab to 1 and approvaltab to 2.
	 */
	protected int				wfMenuSettingTag	= 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wfTabhost = getTabHost();
	
		LayoutInflater.from(this).inflate(R.layout.wfdetailtab,
				wfTabhost.getTabContentView(), true);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Writes instanceId back with the value just read, so an existing value is unchanged
			// and a missing one becomes an explicit null entry.
			String instanceId = bundle.getString("instanceId");
			bundle.putString("instanceId", instanceId);
		}
		Intent task = new Intent(this, WfFormDetailActivity.class);
		task.putExtras(bundle);
		Intent approvalRecord = new Intent(this, WfApprovalRecordListActivity.class);
		approvalRecord.putExtras(bundle);

		wfTabhost.addTab(wfTabhost.newTabSpec("detailtab").setIndicator("表单详细", getResources().getDrawable(R.drawable.tabh_wfformdetail)).setContent(task));
		wfTabhost.addTab(wfTabhost.newTabSpec("approvaltab").setIndicator("审批记录", getResources().getDrawable(R.drawable.tabh_wfapprovalrecord)).setContent(approvalRecord));
		
		wfTabhost.setOnTabChangedListener(this);
		wfTabhost.setBackgroundColor(Color.argb(255, 255, 255, 255));
		
		
		// Styles the indicators once for the tab that is current at start.
		LodingView(wfTabhost);
		// This replaces the listener set above, so onTabChanged below never runs on tab
		// switches and wfMenuSettingTag stays 0.
		wfTabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				LodingView(wfTabhost);
			}
		});
	}
	/**
	 * Resets every indicator to the tabhost1 background, a black title and normal weight, then
	 * marks only the current tab with tabhost3 and bold. The reset clears the marks of the
	 * previously selected tab.
	 */
	private void LodingView(TabHost Tabhost){
		for (int i = 0; i < Tabhost.getTabWidget().getChildCount(); i++)
		{
			View v = Tabhost.getTabWidget().getChildAt(i);
			TextView textView = (TextView)v.findViewById(android.R.id.title);
			
			TextPaint tp = textView.getPaint();
			
			
			textView.setTextColor(Color.argb(255, 0, 0, 0));
			v.setBackgroundResource(R.drawable.tabhost1);
			tp.setFakeBoldText(false);
			if(Tabhost.getCurrentTab() == i){
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabhost3));
				tp.setFakeBoldText(true);
			}
			
		}
	}
	/**
	 * Tags 0 and 1 and any unknown value inflate entry 0; tag 2 inflates entry 1.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		wfMenu = menu;
		wfMenu.clear();

		MenuInflater menuInflater = getMenuInflater();
		switch (wfMenuSettingTag) {
		case 0:
			menuInflater.inflate(wfMenuResources[0], menu);
			break;
		case 1:
			menuInflater.inflate(wfMenuResources[0], menu);
			break;
		case 2:
			menuInflater.inflate(wfMenuResources[1], menu);
			break;

		default:
			menuInflater.inflate(wfMenuResources[0], menu);
			break;
		}
		
		
		super.onCreateOptionsMenu(menu);
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onTabChanged(String tagString) {
		if (tagString.equals("detailtab")) { 
			wfMenuSettingTag = 1;
		} 
		if (tagString.equals("approvaltab")) { 
			wfMenuSettingTag = 2;
		} 
		if (wfMenu != null) {
			onCreateOptionsMenu(wfMenu);
		}
	}
}
