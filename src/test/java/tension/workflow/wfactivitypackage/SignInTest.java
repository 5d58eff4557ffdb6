package tension.workflow.wfactivitypackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tension.workflow.TestSupport.context;
import static tension.workflow.TestSupport.stored;
import static tension.workflow.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tension.miaoyiclient.backlog.R;
import tension.workflow.TestSupport;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.datamanage.LoginData;
import tension.workflow.miaoyi.miaoeMinActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() {
		TestSupport.standIn();
	}

	@After
	public void tearDown() {
		TestSupport.closeScreens();
	}

	/**
	 * Resolves the package's MAIN/LAUNCHER activity from the manifest, so the cast fails if
	 * WfLogginActivity is not the launcher.
	 */
	private static WfLogginActivity launcher() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context().getPackageName());
		ResolveInfo info = context().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return (WfLogginActivity) Robolectric.buildActivity(screen, main).setup().get();
	}

	private static void type(Activity a, String name, String password) {
		((EditText) a.findViewById(R.id.loginId)).setText(name);
		((EditText) a.findViewById(R.id.password)).setText(password);
	}

	private static boolean opened(Activity a, Class<?> screen) {
		// Peek does not consume the intent, so opened can be polled repeatedly inside waitFor.
		Intent next = shadowOf(a).peekNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(screen.getName());
	}

	@Test
	public void launcherAsksForNameAndPassword() throws Exception {
		WfLogginActivity a = launcher();
		a.findViewById(R.id.wfLogginBtn).performClick();
		assertEquals("用户名不能为空。", ShadowToast.getTextOfLatestToast());
		type(a, "zhang", "");
		a.findViewById(R.id.wfLogginBtn).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInStoresTheMemberStartsPushAndOpensHome() throws Exception {
		final WfLogginActivity a = launcher();
		type(a, "zhang", "123456");
		a.findViewById(R.id.wfLogginBtn).performClick();
		waitFor(() -> opened(a, miaoeMinActivity.class));
		assertEquals("s1001", stored(UserInfo.LOGINID));
		assertEquals("m1001", stored(UserInfo.MEMBERID));
		assertEquals("b1001", stored(UserInfo.BUYERID));
		assertEquals("zhang", stored(UserInfo.LOGINNAME));
		assertEquals("123456", stored(UserInfo.LOGINPASSWORD));
		// The remember box was left unchecked, so ISMEMORY stays "0".
		assertEquals("0", stored(UserInfo.ISMEMORY));
		assertEquals("1", stored(UserInfo.MEMBERTYPE));
		assertEquals("2", stored(UserInfo.ISREAD));
		assertEquals("1", stored(UserInfo.ISLOGOIN));
		// Sign-in starts a service on the application, not on the activity.
		Intent push = shadowOf(a.getApplication()).peekNextStartedService();
		assertNotNull(push);
		assertTrue(a.isFinishing());
	}

	@Test
	public void wrongPasswordToasts() throws Exception {
		final WfLogginActivity a = launcher();
		type(a, "zhang", "bad");
		a.findViewById(R.id.wfLogginBtn).performClick();
		waitFor(() -> "用户密码不正确。".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	@Test
	public void signInResultBranches() {
		LoginData data = new LoginData(context());
		Handler handler = new Handler(Looper.getMainLooper());
		// LoginData returns a status string for each case: success, disabled account, unknown user
		// and wrong password.
		assertEquals("successed", data.getLoginInfoByWebService(handler, "li", "654321", true, ""));
		assertEquals("disabled", data.getLoginInfoByWebService(handler, "wang", "111111", true, ""));
		assertEquals("usererror", data.getLoginInfoByWebService(handler, "nobody", "1", true, ""));
		assertEquals("passerror", data.getLoginInfoByWebService(handler, "li", "1", true, ""));
		TestSupport.standIn().stop();
		try {
			assertEquals("unliked", data.getLoginInfoByWebService(handler, "li", "654321", true, ""));
		} finally {
			TestSupport.standIn();
		}
	}

	@Test
	public void rememberAsksForThePhoneOnce() throws Exception {
		final WfLogginActivity a = launcher();
		type(a, "zhang", "123456");
		((CheckBox) a.findViewById(R.id.chkpass)).setChecked(true);
		a.findViewById(R.id.wfLogginBtn).performClick();
		// With remember checked, clicking sign-in first asks for a phone number in a dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.moblie)).setText("12345");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The error toast is posted, so the main looper must run before it can be read.
		ShadowLooper.idleMainLooper();
		assertEquals("手机号码错误!", ShadowToast.getTextOfLatestToast());

		// After the rejected number the screen is still open, so a second click shows the dialog
		// again.
		a.findViewById(R.id.wfLogginBtn).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.moblie)).setText("13800000000");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> opened(a, miaoeMinActivity.class));
		assertEquals("13800000000", stored(UserInfo.MOBLIE));
		assertEquals("1", stored(UserInfo.ISMEMORY));

		TestSupport.closeScreens();
		// A fresh launcher reads the remembered name, password and checkbox back from preferences.
		WfLogginActivity next = launcher();
		assertEquals("zhang", ((EditText) next.findViewById(R.id.loginId)).getText().toString());
		assertEquals("123456", ((EditText) next.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.chkpass)).isChecked());
	}

	@Test
	public void phoneNumberRule() {
		// The number may sit inside other text, as in the second case. A number starting 10, or
		// one with only ten digits, is refused.
		assertTrue(WfLogginActivity.stringFilter("13800000000"));
		assertTrue(WfLogginActivity.stringFilter("tel 13800000000."));
		assertFalse(WfLogginActivity.stringFilter("10800000000"));
		assertFalse(WfLogginActivity.stringFilter("1380000000"));
	}

	@Test
	public void guestEntryOpensHomeWithoutMember() throws Exception {
		WfLogginActivity a = launcher();
		a.findViewById(R.id.wfLogginBtn2).performClick();
		assertTrue(opened(a, miaoeMinActivity.class));
		// A guest gets login id "0" and no member id.
		assertEquals("0", stored(UserInfo.LOGINID));
		assertNull(stored(UserInfo.MEMBERID));
	}

	@Test
	public void olderScreenSignsInByItselfUnlessForcedOut() {
		context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.ISMEMORY, "1")
				.putString(UserInfo.LOGINNAME, "zhang").putString(UserInfo.LOGINPASSWORD, "123456")
				.putString(UserInfo.MEMBERID, "m1001").putString(UserInfo.ISLOGINOFF, "true").commit();
		CopyOfWfLogginActivity out = Robolectric.buildActivity(CopyOfWfLogginActivity.class).setup().get();
		TestSupport.waitFor(() -> true);
		assertNull(shadowOf(out).peekNextStartedActivity());
		TestSupport.closeScreens();

		// Without the flag, the screen signs in automatically, opens home and sets the flag to
		// "false".
		context().getSharedPreferences(UserInfo.DATA, 0).edit().remove(UserInfo.ISLOGINOFF).commit();
		final CopyOfWfLogginActivity a = Robolectric.buildActivity(CopyOfWfLogginActivity.class).setup().get();
		waitFor(() -> opened(a, miaoeMinActivity.class));
		assertEquals("s1001", stored(UserInfo.LOGINID));
		assertEquals("false", stored(UserInfo.ISLOGINOFF));
	}

	@Test
	public void backDialogExitClosesEveryScreenAndCancelKeepsThem() {
		TestSupport.signedIn("s1001", "m1001", "zhang");
		Activity home = Robolectric.buildActivity(miaoeMinActivity.class).setup().get();
		final WfTaskListActivity tasks = Robolectric.buildActivity(WfTaskListActivity.class).setup().get();
		// Waiting for the adapter lets the task list finish loading before back is pressed.
		waitFor(() -> tasks.getAdapter() != null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		tasks.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button keeps both screens open.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(home.isFinishing() || tasks.isFinishing());

		tasks.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing() && tasks.isFinishing());
		// The positive button finishes every screen, leaving the shared screen manager empty.
		assertEquals(0, ActivityManager.getScreenManager().getActivityStackSize());
	}

	@Test
	public void connectivityChangeToasts() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With the default active network the broadcast reports the network as restored; with
		// none, it reports it as unavailable.
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> "提示：网络恢复正常!".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(cm).setActiveNetworkInfo(null);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> "提示：网络不可用!请检查网络状态!".equals(ShadowToast.getTextOfLatestToast()));
	}
}
