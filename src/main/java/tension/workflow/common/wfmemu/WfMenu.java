/*
 * Adds the logout and about entries to an options menu and handles their selection by showing a
 * one-button alert dialog built on this Activity. addWfMemu must run when the menu is created so
 * that onWfMenuItemSelected can later match the item ids it assigned.
 */
package tension.workflow.common.wfmemu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

public class WfMenu extends Activity{

    private static final int MENU_LOGOUT = Menu.FIRST; 
    private static final int MENU_ABOUT = Menu.FIRST + 1;
    
	public void addWfMemu(Menu menu){
    	menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, "注销");
    	menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "关于");
	}

	/**
	 * Returns true when the id matches one of the two added items, which tells the caller the
	 * selection was consumed; any other id shows nothing and yields false.
	 */
	public boolean onWfMenuItemSelected(MenuItem item,Context fromAct) {
		boolean onClick=false;
		switch (item.getItemId()) {
		
		case MENU_LOGOUT:
			showInfo("title", "message", "ok");
			onClick=true;
			break;
		case MENU_ABOUT:
			showInfo("关于", "示例商城手机客户端V1.0", "确定");
			onClick=true;
			break;
		}
		return onClick;
	}
	
	/**
	 * The positive button's listener has an empty body, so pressing it only closes the dialog.
	 */
	public void showInfo(String title,String message,String buttonString){
		new AlertDialog.Builder(this)       
		.setTitle(title)       
		.setMessage(message)       
		.setPositiveButton(buttonString,new DialogInterface.OnClickListener() {           
		public void onClick(DialogInterface dialog, int which) {   
		}})       
		.show(); 
	}
	
}
