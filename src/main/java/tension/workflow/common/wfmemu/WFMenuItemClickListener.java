/*
 * Menu-item click listener that reports the logout and about item ids, the same two ids WfMenu
 * adds, as handled by returning true, and returns false for any other id.
 */
package tension.workflow.common.wfmemu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

public class WFMenuItemClickListener extends Activity implements OnMenuItemClickListener{
	/**
	 * These ids are derived from Menu.FIRST and must match the ones WfMenu assigns, or clicks on
	 * its items fall through as unhandled.
	 */
	private static final int MENU_LOGOUT = Menu.FIRST; 
    private static final int MENU_ABOUT = Menu.FIRST + 1;
    private Context fromContext;
    
    public WFMenuItemClickListener() {
		super();
	}

	public WFMenuItemClickListener(Context fromContext) {
		super();
		this.fromContext = fromContext;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean onClick=false;
		switch (item.getItemId()) {
		
		case MENU_LOGOUT:
			
			onClick=true;
			break;
		case MENU_ABOUT:
			
			onClick=true;
			break;
		}
		return onClick;
	}

}
