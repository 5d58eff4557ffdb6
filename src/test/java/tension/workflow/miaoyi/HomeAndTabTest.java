package tension.workflow.miaoyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tension.miaoyiclient.backlog.R;
import tension.workflow.TestSupport;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.pic.PicMainActivity;
import tension.workflow.wfactivitypackage.FilesActivity;
import tension.workflow.wfactivitypackage.WfAlreadyListActivity;
import tension.workflow.wfactivitypackage.WfInitiatedActivity;
import tension.workflow.wfactivitypackage.WfTaskListActivity;
import tension.workflow.wfactivitypackage.WfToreadListActivity;
import tension.workflow.wftabpackage.WfTabActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeAndTabTest {

	@Before
	public void setUp() {
		TestSupport.standIn();
		TestSupport.signedIn("s1001", "m1001", "zhang");
	}

	@After
	public void tearDown() {
		// Screens register themselves in the shared stack, so each test closes them before the
		// next test runs.
		TestSupport.closeScreens();
	}

	/**
	 * Collects buttons depth-first in child order, so a button's position in the list follows
	 * layout order. A Button's own children are not searched.
	 */
	private static List<Button> buttons(View view) {
		List<Button> found = new ArrayList<Button>();
		if (view instanceof Button) {
			found.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	@Test
	public void homeOpensEachScreenAndShowsTheUnreadCount() {
		// The unread count is read from ISREAD, so it is stored before the screen is built.
		TestSupport.context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.ISREAD, "3").commit();
		miaoeMinActivity home = Robolectric.buildActivity(miaoeMinActivity.class).setup().get();
		// Building the home screen registers it in the shared screen stack.
		assertSame(home, ActivityManager.getScreenManager().getActivityByClassName(miaoeMinActivity.class));
		List<Class<?>> screens = Arrays.<Class<?>>asList(WfTabActivity.class, ProductListActivity.class,
				myProductListActivity.class, PicMainActivity.class, InquiryActivity.class,
				InformationCueListTActivity.class, xdqrActivity.class, WfTaskListActivity.class,
				WfToreadListActivity.class, WfAlreadyListActivity.class, WfInitiatedActivity.class, FilesActivity.class);
		List<Button> entries = buttons(home.getWindow().getDecorView());
		// Button i must open screens.get(i), so the number of buttons must match the length of the
		// list.
		assertEquals(screens.size(), entries.size());
		// The sixth button, at index 5, shows the stored count in brackets after its label.
		assertEquals("信息提醒(3)", entries.get(5).getText().toString());
		for (int i = 0; i < entries.size(); i++) {
			entries.get(i).performClick();
			// Each click queues one intent. getNextStartedActivity takes it off the queue, so the
			// next click's intent is the one read next.
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
		}

		TestSupport.context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.ISREAD, "4").commit();
		// init re-reads the stored count and relabels the button without building a new screen.
		home.init();
		assertEquals("信息提醒(4)", buttons(home.getWindow().getDecorView()).get(5).getText().toString());
	}

	@Test
	public void tabScreenOpensTheAskedTabBoldOnItsBackground() {
		// Member type 3 is stored before the screen is built, because it is read when the tabs are
		// made.
		TestSupport.context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.MEMBERTYPE, "3").commit();
		Intent intent = new Intent(TestSupport.context(), WfTabActivity.class).putExtra("tab", "toreadtab");
		WfTabActivity tabs = Robolectric.buildActivity(WfTabActivity.class, intent).setup().get();
		TabWidget widget = tabs.getTabHost().getTabWidget();
		assertEquals(3, widget.getChildCount());
		// The "toreadtab" extra selects the tab at index 1.
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		assertTabDrawnAsCurrent(widget, 1);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof ProductListActivity);

		tabs.getTabHost().setCurrentTab(0);
		assertTabDrawnAsCurrent(widget, 0);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof ProductOrderActivity);

		// a member of type 1 gets the same three tabs
		TestSupport.context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.MEMBERTYPE, "1").commit();
		assertEquals(3, Robolectric.buildActivity(WfTabActivity.class, intent).setup().get().getTabHost().getTabWidget().getChildCount());
	}

	/**
	 * The current tab's title must be fake-bold on my_tab_bg2, and every other tab plain on
	 * my_tab_bg1.
	 */
	private static void assertTabDrawnAsCurrent(TabWidget widget, int current) {
		for (int i = 0; i < widget.getChildCount(); i++) {
			View tab = widget.getChildAt(i);
			TextView title = (TextView) tab.findViewById(android.R.id.title);
			assertEquals(i == current, title.getPaint().isFakeBoldText());
			// getCreatedFromResId gives the resource that the background drawable was loaded from.
			assertEquals(i == current ? R.drawable.my_tab_bg2 : R.drawable.my_tab_bg1,
					shadowOf(tab.getBackground()).getCreatedFromResId());
		}
	}
}
