/*
 * Runs an XMPP server as an external prosody process for the whole class. Each test signs in
 * through the sign-in screen, runs the NotificationService that sign-in starts, and sends pushes
 * by HTTP POST. It then checks the posted notification, the screen it opens, what the open screens
 * did, and what was written to shared preferences. The process and its temp folder are static and
 * shared by all tests; the service controller field is per test and is destroyed in tearDown.
 */
package org.ts.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tension.workflow.TestSupport.context;
import static tension.workflow.TestSupport.stored;
import static tension.workflow.TestSupport.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tension.miaoyiclient.backlog.R;
import tension.workflow.TestSupport;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.gethttpresult.HttpResult;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.miaoyi.InformationCueListTActivity;
import tension.workflow.miaoyi.miaoeMinActivity;
import tension.workflow.wfactivitypackage.WfLogginActivity;
import tension.workflow.wfactivitypackage.WfTaskListActivity;
import tension.workflow.wftabpackage.WfDetailTabActivity;
import tension.workflow.wftabpackage.WfTabActivity;

/** Pushes sent by the web stand-in through prosody (stubs/prosody.cfg.lua) to the signed-in member's push service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static Process prosody;
	private static File dir;
	private ServiceController<NotificationService> service;

	@BeforeClass
	public static void startPushServer() throws Exception {
		// The temp folder reaches the server config through the PROSODY_STUB_DIR environment
		// variable and also receives the server's console log.
		dir = Files.createTempDirectory("prosody").toFile();
		ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config", new File("stubs/prosody.cfg.lua").getAbsolutePath());
		pb.environment().put("PROSODY_STUB_DIR", dir.getPath());
		prosody = pb.redirectErrorStream(true).redirectOutput(new File(dir, "console.log")).start();
		// Polls port 5222 every 100 ms until a connection succeeds; after 15 seconds the last
		// connection error is thrown and the class fails to start.
		for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(100)) {
			try (Socket s = new Socket("127.0.0.1", 5222)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}

	@AfterClass
	public static void stopPushServer() throws Exception {
		// Waits for the process to exit before removing its folder.
		prosody.destroy();
		prosody.waitFor();
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
	}

	@Before
	public void setUp() {
		TestSupport.standIn();
	}

	@After
	public void tearDown() {
		// Null when a test never assigned it; the first service in
		// newSignInStopsTheOldConnectionAndRegistersAfresh is destroyed by that test itself.
		if (service != null) {
			service.destroy();
		}
		TestSupport.closeScreens();
	}

	/** Signs in on the sign-in screen; returns the push service it starts. */
	private static Intent signIn() {
		WfLogginActivity login = Robolectric.buildActivity(WfLogginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginId)).setText("zhang");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.wfLogginBtn).performClick();
		// Waits until sign-in starts its next screen, then expects the next started service to be
		// the push service.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent push = shadowOf(login.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), push.getComponent().getClassName());
		return push;
	}

	/** Runs the started push service, as Android would. */
	private static ServiceController<NotificationService> run(Intent push) {
		// Robolectric records startService calls without running them, so the service is created
		// and its start command is delivered here by hand.
		return Robolectric.buildService(NotificationService.class, push).create().startCommand(0, 0);
	}

	/** POST /push/send to m1001; true when the device answered the notification IQ. */
	private static boolean push(String title, String key, String value) {
		try {
			// Resolving an absolute path keeps the scheme, host and port of webUrl and replaces
			// its path. The title and value are URL-encoded; key is written as given.
			String reply = HttpResult.posturl(URI.create(UserInfo.getWebServiceUrl("common", "webUrl")).resolve("/push/send?memberId=m1001&title=")
					+ URLEncoder.encode(title, "UTF-8") + "&" + key + "=" + URLEncoder.encode(value, "UTF-8"));
			// True only when the reply contains <result>1</result>, so waitFor(() -> push(...))
			// keeps retrying, which also covers the time the service needs to connect.
			return reply != null && reply.contains("<result>1</result>");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static NotificationManager manager() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification only() {
		List<Notification> all = shadowOf(manager()).getAllNotifications();
		// Asserts exactly one notification, so each use also checks that earlier notifications
		// were cleared or replaced.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static Intent opens(Notification n) {
		// The activity intent wrapped in the notification's content PendingIntent.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static SharedPreferences prefs() {
		// The preferences file that holds the settings flags and the push account credentials read
		// below.
		return context().getSharedPreferences("client_preferences", 0);
	}

	private static miaoeMinActivity home() {
		return Robolectric.buildActivity(miaoeMinActivity.class).setup().get();
	}

	private static WfTaskListActivity taskList() {
		WfTaskListActivity list = Robolectric.buildActivity(WfTaskListActivity.class).setup().get();
		// Waits for the list's adapter, which is set once its data has loaded.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void getTaskAddsTheTaskOnTopCountsItAndNotifiesOnce() {
		service = run(signIn());
		home();
		Robolectric.buildActivity(WfTabActivity.class).setup();
		WfTaskListActivity list = taskList();
		int rows = list.getWfTaskData().size(), count = list.tastSize;
		// A notification with another tag, posted before the push; only() later shows it is gone.
		manager().notify("earlier", 7, new Notification());

		waitFor(() -> push("GetTaskCommand", "jobId", "j01"));
		// The new task should be inserted at the top, as row 0.
		waitFor(() -> list.getWfTaskData().size() == rows + 1);
		assertEquals("j01", list.getWfTaskData().get(0).get("wfJobId"));
		assertEquals(count + 1, list.tastSize);
		Notification n = only();
		assertEquals("待办提醒", shadowOf(n).getContentTitle());
		assertEquals("收到请假申请待办，请处理。", shadowOf(n).getContentText());
		assertEquals(R.drawable.logo3, n.icon);
		assertEquals(WfDetailTabActivity.class.getName(), opens(n).getComponent().getClassName());
		assertEquals("j01", opens(n).getStringExtra("wfJobId"));
		// The stored tag list is a comma followed by bpmc|<id>|<jobId>, where the id may be
		// negative.
		assertTrue(stored(UserInfo.NOTIFICATIONIDS).matches(",bpmc\\|-?\\d+\\|j01"));

		ListView rowsView = list.actualListView;
		// Opening the row should cancel its notification and clear the stored tags to an empty
		// string.
		rowsView.performItemClick(rowsView.getAdapter().getView(0, null, rowsView), 0, 0);
		assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
		assertEquals("", stored(UserInfo.NOTIFICATIONIDS));
	}

	@Test
	public void removeTaskSaysWhichTaskWasHandled() {
		service = run(signIn());
		home();
		taskList();
		waitFor(() -> push("RemoveTaskCommand", "jobId", "j02"));
		// Drains the main looper so work posted by the service runs before the checks.
		ShadowLooper.idleMainLooper();
		// With a job id the text names the handled task; an empty message gives the generic text
		// checked below.
		assertEquals("采购申请待办已处理。", shadowOf(only()).getContentText());
		assertEquals(WfTabActivity.class.getName(), opens(only()).getComponent().getClassName());

		// No waitFor here, because the connection is already up from the first push.
		assertTrue(push("RemoveTaskCommand", "message", ""));
		ShadowLooper.idleMainLooper();
		assertEquals("待办提醒", shadowOf(only()).getContentTitle());
		assertEquals("您有待办已处理。", shadowOf(only()).getContentText());
	}

	@Test
	public void toReadRebuildsHomeAndReminders() {
		service = run(signIn());
		miaoeMinActivity home = home();
		InformationCueListTActivity reminders = Robolectric.buildActivity(InformationCueListTActivity.class).setup().get();
		View page = reminders.findViewById(R.id.mywebView);
		// The unread count is set before the push so the rebuilt home screen can show it.
		context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.ISREAD, "5").commit();

		waitFor(() -> push("GetToReadCommand", "msgId", "msg01"));
		ShadowLooper.idleMainLooper();
		Notification n = only();
		assertEquals("待阅提醒", shadowOf(n).getContentTitle());
		assertEquals("收到新的消息，请查收。", shadowOf(n).getContentText());
		assertEquals(InformationCueListTActivity.class.getName(), opens(n).getComponent().getClassName());
		ViewGroup entries = (ViewGroup) ((ViewGroup) home.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		// The home content is a ScrollView whose first child is the button column; child 5 is the
		// reminder entry as miaoeMinActivity.init builds it, and a count of 5 gives 信息提醒(5).
		assertEquals("信息提醒(5)", ((Button) ((ViewGroup) entries.getChildAt(0)).getChildAt(5)).getText().toString());
		// The reminders screen now has a different WebView, which shows that it was rebuilt.
		assertNotEquals(page, reminders.findViewById(R.id.mywebView));

		// With home taken off the screen manager and the notifications cleared, the reminder must
		// still be posted even though no home screen is rebuilt.
		ActivityManager.getScreenManager().popActivity(home);
		manager().cancelAll();
		waitFor(() -> push("GetToReadCommand", "msgId", "msg01"));
		ShadowLooper.idleMainLooper();
		assertEquals("收到新的消息，请查收。", shadowOf(only()).getContentText());
	}

	@Test
	public void loginOffClosesTheScreensAndOpensSignIn() {
		service = run(signIn());
		miaoeMinActivity home = home();
		WfTaskListActivity list = taskList();
		// A notification and stored tag list as an earlier task push would leave them.
		manager().notify("bpmc|7|j02", 7, new Notification());
		context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.NOTIFICATIONIDS, ",bpmc|7|j02").commit();

		waitFor(() -> push("LoginOffCommand", "message", ""));
		ShadowLooper.idleMainLooper();
		// Logging off finishes every open screen and empties the screen manager's stack.
		assertTrue(home.isFinishing() && list.isFinishing());
		assertEquals(0, ActivityManager.getScreenManager().getActivityStackSize());
		assertEquals("true", stored(UserInfo.ISLOGINOFF));
		Notification n = only();
		assertEquals("提醒", shadowOf(n).getContentTitle());
		assertEquals("您的帐号在其他终端登入！手机终端下线。", shadowOf(n).getContentText());
		assertEquals(WfLogginActivity.class.getName(), opens(n).getComponent().getClassName());
		// The old j02 entry is replaced by one with no job id.
		assertTrue(stored(UserInfo.NOTIFICATIONIDS).matches(",bpmc\\|-?\\d+\\|"));
	}

	@Test
	public void otherTitlesAndTheSettingsNotifierReads() {
		service = run(signIn());
		home();
		taskList();
		// With the toast setting on, a push with any other title is shown both as a toast and as a
		// notification under that title.
		prefs().edit().putBoolean("SETTINGS_TOAST_ENABLED", true).commit();
		waitFor(() -> push("系统通知", "message", "今晚维护。"));
		ShadowLooper.idleMainLooper();
		Notification n = only();
		assertEquals("系统通知", shadowOf(n).getContentTitle());
		assertEquals("今晚维护。", shadowOf(n).getContentText());
		assertEquals("今晚维护。", ShadowToast.getTextOfLatestToast());
		assertEquals(WfTabActivity.class.getName(), opens(n).getComponent().getClassName());
		String tags = stored(UserInfo.NOTIFICATIONIDS);
		assertTrue(tags.matches(",bpmc\\|-?\\d+\\|"));

		// With notifications turned off the push is still answered, but no notification is posted
		// and the stored tags stay as they were.
		prefs().edit().putBoolean("SETTINGS_NOTIFICATION_ENABLED", false).commit();
		assertTrue(push("GetTaskCommand", "jobId", "j01"));
		ShadowLooper.idleMainLooper();
		assertEquals("系统通知", shadowOf(only()).getContentTitle());
		assertEquals(tags, stored(UserInfo.NOTIFICATIONIDS));
	}

	@Test
	public void pushesWithOnlyHomeOrNoScreenOpen() {
		service = run(signIn());
		home();
		waitFor(() -> push("GetTaskCommand", "jobId", "j01"));
		ShadowLooper.idleMainLooper();
		// With only home open, the task text is generic and the notification opens WfTabActivity,
		// not the task's detail screen.
		assertEquals("收到新待办，请处理。", shadowOf(only()).getContentText());
		assertEquals(WfTabActivity.class.getName(), opens(only()).getComponent().getClassName());

		// With every screen closed, a log-off push still posts its notification and sets
		// ISLOGINOFF.
		TestSupport.closeScreens();
		waitFor(() -> push("LoginOffCommand", "message", ""));
		ShadowLooper.idleMainLooper();
		assertEquals("您的帐号在其他终端登入！手机终端下线。", shadowOf(only()).getContentText());
		assertEquals(WfLogginActivity.class.getName(), opens(only()).getComponent().getClassName());
		assertEquals("true", stored(UserInfo.ISLOGINOFF));
	}

	@Test
	public void newSignInStopsTheOldConnectionAndRegistersAfresh() {
		ServiceController<NotificationService> first = run(signIn());
		home();
		waitFor(() -> push("未读消息提醒", "message", "1"));
		// The first sign-in registers the push account under the member id and stores a password.
		assertEquals("m1001", prefs().getString(CommonLoginOff.XMPP_USERNAME, null));
		String password = prefs().getString(CommonLoginOff.XMPP_PASSWORD, null);
		TestSupport.closeScreens();

		Intent next = signIn();
		// A new sign-in clears the stored password and stops the running push service before
		// starting a new one.
		assertNull(prefs().getString(CommonLoginOff.XMPP_PASSWORD, null));
		assertEquals(NotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		first.destroy();
		// After the old service is destroyed, pushes go unanswered until the new one runs.
		waitFor(() -> !push("未读消息提醒", "message", "2"));
		service = run(next);
		home();
		waitFor(() -> push("未读消息提醒", "message", "3"));
		assertEquals("m1001", prefs().getString(CommonLoginOff.XMPP_USERNAME, null));
		// The new service registers again and stores a different password.
		assertNotEquals(password, prefs().getString(CommonLoginOff.XMPP_PASSWORD, null));
	}
}
