/*
 * Builds the main three-tab screen with ProductOrderActivity, ProductListActivity and
 * myProductListActivity as embedded activities behind icon-only indicators. The member type is
 * read from the UserInfo preferences while the tabs are added, and an optional "tab" extra picks
 * the opening tab. LodingView sizes and restyles the indicators at start and after every switch so
 * that the current tab is highlighted.
 */
package tension.workflow.wftabpackage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateTabActivity;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.miaoyi.ProductListActivity;
import tension.workflow.miaoyi.ProductOrderActivity;
import tension.workflow.miaoyi.myProductListActivity;

public class WfTabActivity extends AbstractTemplateTabActivity {
	
	private static final int[] wfMenuResources = { R.menu.task_menu,R.menu.toread_menu};

	protected Menu wfMenu;
	protected int wfMenuSettingTag = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.main);
		

		// A missing key gives null, which matches none of the listed member types.
		SharedPreferences shared = getSharedPreferences(UserInfo.DATA, MODE_PRIVATE);
		shared.getString(UserInfo.LOGINID, null);
		String memberType =shared.getString(UserInfo.MEMBERTYPE, null);
		Intent intent = getIntent();
		TabHost wfTabhost = (TabHost) findViewById(android.R.id.tabhost);
		
		
		Intent task = new Intent(this, ProductOrderActivity.class);
		// With SINGLE_TOP and REORDER_TO_FRONT, starting this intent brings an existing
		// ProductOrderActivity to the front instead of stacking a new one.
		task.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		wfTabhost.addTab(wfTabhost.newTabSpec("tasktab")
				.setIndicator("", getResources().getDrawable(R.drawable.my_tab_pic01))
				.setContent(task));
		
		
		wfTabhost.addTab(wfTabhost.newTabSpec("toreadtab")
				.setIndicator("",getResources().getDrawable(
								R.drawable.my_tab_pic02))
				.setContent(new Intent(this,  ProductListActivity.class)));

		// Member types 1, 2 or 4 get the third "initiated" tab here, every other type from the
		// else branch, so each member gets it once.
		if("1".equals(memberType)||"2".equals(memberType)||"4".equals(memberType)){
		wfTabhost.addTab(wfTabhost.newTabSpec("initiated")
				.setIndicator("", getResources().getDrawable(R.drawable.my_tab_pic03))
				.setContent(new Intent(this, myProductListActivity.class)));
		} else {
		
		 wfTabhost.addTab(wfTabhost.newTabSpec("initiated")
					.setIndicator("", getResources().getDrawable(R.drawable.my_tab_pic03))
					.setContent(new Intent(this, myProductListActivity.class)));
		}
	
		// Valid values are the tags added above: tasktab, toreadtab and initiated.
		String alternativeTab = intent.getStringExtra("tab");
		if (alternativeTab != null) {
			// The "tab" extra picks the opening tab by tag.
			wfTabhost.setCurrentTabByTag(alternativeTab);
		}
		LodingView(wfTabhost);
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
	 * Gives every indicator a height of 60, the my_tab_bg1 background and a normal-weight title,
	 * then gives only the current tab my_tab_bg2 and a bold title.
	 */
	private void LodingView(TabHost Tabhost){
		for (int i = 0; i < Tabhost.getTabWidget().getChildCount(); i++)
		{
			View v = Tabhost.getTabWidget().getChildAt(i);
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// LayoutParams heights are raw pixels, so the tab's physical height varies with screen
			// density.
			params.height = 60;
			TextView textView = (TextView)v.findViewById(android.R.id.title);
			
			TextPaint tp = textView.getPaint();
			
			
				
			v.setBackgroundResource(R.drawable.my_tab_bg1);
			tp.setFakeBoldText(false);
			if(Tabhost.getCurrentTab() == i){
				v.setBackgroundResource(R.drawable.my_tab_bg2);
				tp.setFakeBoldText(true);
			}
			
		}
	}
	/**
	 * Must run before setContentView, since requestWindowFeature fails once content is set; it
	 * shows the logo as the window's left icon.
	 */
	private void showFEATURE_LEFT_ICON() {
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.logo);
	}
	
	
}
