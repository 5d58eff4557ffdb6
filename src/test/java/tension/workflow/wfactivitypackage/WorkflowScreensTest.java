/*
 * Robolectric tests that drive the workflow client's screens: the task list, detail tabs, form and
 * approve web views, approval records, downloads, to-read and handled lists, starting a workflow,
 * the files folder and the message screen. Before each test, setUp resets TestSupport.standIn()
 * and signs in member m1001. Each test builds activities with build(), waits with waitFor for
 * background loads, then reads list rows, toasts, dialogs and started intents through shadows.
 * next() follows the last started intent into the next screen, and pull() fakes a pull-to-refresh
 * drag. Tests that stop standIn() or bind their own HttpServer call standIn() again in finally,
 * and tearDown closes screens and removes FOLDER.
 */
package tension.workflow.wfactivitypackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tension.workflow.TestSupport.context;
import static tension.workflow.TestSupport.stored;
import static tension.workflow.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import tension.miaoyiclient.backlog.R;
import tension.workflow.TestSupport;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.toolbarbutton.EnterFormType;
import tension.workflow.common.updateservice.UpdateService;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.webviewmanager.JSInvokeClass;
import tension.workflow.datamanage.WfTaskData;
import tension.workflow.datamanage.WfToreadData;
import tension.workflow.list.PullToRefreshListView;
import tension.workflow.miaoyi.MarketPagesTest.RecordingWebView;
import tension.workflow.wftabpackage.WfDetailTabActivity;
import tension.workflow.wftabpackage.WfTabActivity;

@RunWith(RobolectricTestRunner.class)
public class WorkflowScreensTest {

	/**
	 * Folder the download and files screens work in, as the assertions show: a finished download
	 * lands here and FilesActivity lists it. tearDown removes it, so each test starts without it,
	 * and the files test relies on that for its first toast.
	 */
	private static final File FOLDER = new File("/mnt/sdcard/tension");
	/**
	 * Both URLs come from the "common" resource bundle when the class loads, so a missing bundle
	 * or key fails every test. SERVER prefixes the update package and most web view URLs. WEB
	 * prefixes submit and download URLs and gives answering() its port.
	 */
	private static final String SERVER = ResourceBundle.getBundle("common").getString("webupdateserver");
	private static final String WEB = ResourceBundle.getBundle("common").getString("webUrl");

	@Before
	public void setUp() {
		// Reset comes before signing in, so every test starts from the same data, such as the two
		// tasks that member m1001 expects.
		TestSupport.standIn().reset();
		signIn("s1001", "m1001", "zhang", "123456");
	}

	@After
	public void tearDown() {
		// Only one level of files is removed; FOLDER.delete() and the parent delete return false
		// without throwing if anything is left, and the parent goes only when it is empty.
		TestSupport.closeScreens();
		if (FOLDER.exists()) {
			for (File f : FOLDER.listFiles()) {
				f.delete();
			}
			FOLDER.delete();
			FOLDER.getParentFile().delete();
		}
	}

	private static void signIn(String loginId, String memberId, String login, String password) {
		// The ids are stored by TestSupport and the password separately under LOGINPASSWORD;
		// commit() writes synchronously, so the value is in place before any screen reads it.
		TestSupport.signedIn(loginId, memberId, login);
		context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.LOGINPASSWORD, password).commit();
	}

	private static <T extends Activity> T build(Class<T> screen, Intent intent) {
		// setup() runs create, start, resume and makes the window visible, so views are ready on
		// return; a null intent is allowed, and several tests pass one.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity consumes the intent, so the screen must have started exactly what
		// is checked; if nothing was started, the next line throws NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return build(screen, intent);
	}

	private static ListView list(Activity a, int id) {
		// The pull-to-refresh view wraps the real ListView; adapters, scroll listeners and item
		// clicks belong to the inner view.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private static String text(Object in, int viewId) {
		// Accepts either an Activity or a View because the two share no lookup type; any other
		// argument throws ClassCastException, as does an id that is not a TextView.
		View v = in instanceof Activity ? ((Activity) in).findViewById(viewId) : ((View) in).findViewById(viewId);
		return ((TextView) v).getText().toString();
	}

	private static List<String> texts(ListView lv, int viewId) {
		List<String> l = new ArrayList<String>();
		// Each row is rendered fresh through the adapter, so the result reflects the adapter's
		// current data rather than what is laid out on screen; an empty adapter gives an empty
		// list.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			l.add(text(row(lv, i), viewId));
		}
		return l;
	}

	private static void rows(ListView lv, int viewId, String... expected) {
		// Order and count must both match, so an extra placeholder row or a reordered list fails.
		assertEquals(Arrays.asList(expected), texts(lv, viewId));
	}

	private static void idle() {
		// Runs everything posted to the paused main looper: handler messages, dialog button
		// callbacks and AsyncTask results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView lv, int position) {
		// A new row view on each call, with a null convertView, so listeners the adapter attaches
		// are freshly bound to that position.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static void tap(ListView lv, int position) {
		// The position also serves as the row id; the row view is passed so that click handlers
		// reading it see the right row.
		lv.performItemClick(row(lv, position), position, position);
	}

	private static void pull(Activity a, int id) {
		PullToRefreshListView view = (PullToRefreshListView) a.findViewById(id);
		// All three events share one timestamp. Down at y=10 and up at y=2000 make a 1990-pixel
		// drag, and tests rely on it starting the list's refresh.
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	private static String lastUrl(WebView webView) {
		// Records javascript: URLs too, which is how the submit tests see the page script being
		// called.
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static List<String> buttons(ViewGroup bar) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Every child of the bar must be a Button, or this throws ClassCastException; the
			// order is the layout's child order.
			l.add(((Button) bar.getChildAt(i)).getText().toString());
		}
		return l;
	}

	private static String dialogMessage() {
		// The latest dialog must be an AlertDialog with a message set, or the cast or toString()
		// throws.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** What the form page's script does on submit: posts the form to the URL with the web session. */
	private static String postAsPage(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Only the part before the first ';' of the stored cookie is sent, the name=value pair
		// without attributes; the stored value must not be null or split throws.
		c.setRequestProperty("Cookie", stored(UserInfo.COOKIE).split(";")[0]);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The form must already be URL-encoded, as in opinion=%E5%90%8C%E6%84%8F; it is sent as
		// UTF-8 bytes.
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// getInputStream throws on an HTTP error status, so a rejected submit fails the test
		// instead of returning a body; try-with-resources closes the stream.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static Intent taskIntent(String jobId, String instanceId) {
		// Extras shaped like those the task list puts on a detail intent (test 1 checks wfJobId,
		// instanceId and wvFormUrl for j01/i01). baseId and round are fixed; the toolbar test
		// overrides baseId.
		return new Intent(context(), WfFormDetailActivity.class).putExtra("wfJobId", jobId)
				.putExtra("instanceId", instanceId).putExtra("baseId", "wf01").putExtra("round", "1")
				.putExtra("wvFormUrl", "leaveAction!toApproveForm.do?jobId=" + jobId + "&instanceId=" + instanceId
						+ "&versionId=v01")
				.putExtra("enterFormType", EnterFormType.SHENPI);
	}

	private static WfTaskListActivity taskList() {
		final WfTaskListActivity tasks = build(WfTaskListActivity.class, null);
		// The list loads in the background, so this returns only once both the list view and its
		// adapter exist; the condition is checked in that order to avoid a null dereference.
		waitFor(() -> tasks.actualListView != null && tasks.actualListView.getAdapter() != null);
		return tasks;
	}

	/**
	 * Read by the HttpServer handler thread while the test thread changes it between screens;
	 * volatile makes each new value visible to the next request.
	 */
	private static volatile String reply;

	/** Stops the stand-in and answers every request with reply; stop it, then start the stand-in again. */
	private static HttpServer answering() throws Exception {
		TestSupport.standIn().stop();
		// The port comes from WEB, so that URL must carry an explicit port; getPort() returns -1
		// otherwise and InetSocketAddress rejects it. standIn() is stopped first so the port is
		// free, and backlog 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(WEB).getPort()), 0);
		server.createContext("/", ex -> {
			// Every path and method gets status 200 with the current reply; Content-Length is the
			// exact byte count of its UTF-8 form, and a null reply makes the handler throw.
			byte[] b = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return server;
	}

	private static WfApprovalRecordListActivity records(String instanceId) {
		final WfApprovalRecordListActivity a = build(WfApprovalRecordListActivity.class,
				new Intent(context(), WfApprovalRecordListActivity.class).putExtra("instanceId", instanceId));
		// Waits only for the list view itself; callers read the adapter right after, which assumes
		// it is set together with the view.
		waitFor(() -> a.actualListView != null);
		return a;
	}

	// 1. Tasks

	@Test
	public void taskListShowsTheMembersTasksAndOpensOne() {
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify("bpmc|7|j01", 7, new Notification());
		context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.NOTIFICATIONIDS, ",bpmc|7|j01").commit();
		WfTaskListActivity tasks = taskList();
		ListView lv = tasks.actualListView;
		rows(lv, R.id.wfSender, "发起人:张三", "发起人:李四");
		rows(lv, R.id.wfDate, "2013-01-22 10:15:30", "2013-01-21 08:30:00");
		rows(lv, R.id.wiName, "采购苗木铲二十把", "李四请假三天");
		rows(lv, R.id.waName, "财务审批", "部门审批");
		// The first row's marker is blank and the second is marked unread, so read state is per
		// row.
		rows(lv, R.id.isRead, "", "未查看");

		View backToTop = tasks.findViewById(R.id.lv_backtotop);
		// onScroll(first visible 1, visible 1, total 2): the first row is off the top, which shows
		// the back-to-top view; clicking it hides it again.
		shadowOf(lv).getOnScrollListener().onScroll(lv, 1, 1, 2);
		assertEquals(View.VISIBLE, backToTop.getVisibility());
		backToTop.performClick();
		assertEquals(View.GONE, backToTop.getVisibility());

		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, tapping a row only shows the toast and starts nothing; the saved
		// network is restored so the next tap goes through.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(lv, 1);
		assertEquals("提示：网络不可用!请检查网络状态!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tasks).getNextStartedActivity());
		shadowOf(cm).setActiveNetworkInfo(network);

		// Row 1 is the leave request, job j01 in instance i01, as the extras asserted below show.
		tap(lv, 1);
		Intent detail = shadowOf(tasks).getNextStartedActivity();
		assertEquals(WfDetailTabActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("j01", detail.getStringExtra("wfJobId"));
		assertEquals("i01", detail.getStringExtra("instanceId"));
		assertEquals("leaveAction!toApproveForm.do?jobId=j01&instanceId=i01&versionId=v01", detail.getStringExtra("wvFormUrl"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// another member, no tasks: a refresh shows the single placeholder row, which opens nothing
		TestSupport.signedIn("s1003", "m1003", "wang");
		pull(tasks, R.id.taskList);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		rows(lv, R.id.wiName, "您未有需要处理的流程");
		tap(lv, 0);
		assertNull(shadowOf(tasks).getNextStartedActivity());
	}

	@Test
	public void newerClientIsOfferedAndTheUpdateServiceDownloadsIt() throws Exception {
		WfTaskListActivity tasks = taskList();
		// The update offer appears while the task list is built, so it is the latest dialog here.
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("更新提示", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's work runs only once the main looper is idled.
		idle();
		// Peeking leaves the intent in place for next() to consume; the URL is SERVER plus the
		// package name that the update check stores, as updateCheckAnswers shows.
		assertEquals(SERVER + "update/miaoyiclient-1.1.apk", shadowOf(tasks).peekNextStartedActivity().getStringExtra("url"));
		DownloadActivity downloads = next(tasks, DownloadActivity.class);
		// DownloadActivity hands the URL to UpdateService with app_name as titleId, then finishes
		// itself.
		Intent service = shadowOf(downloads).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(R.string.app_name, service.getIntExtra("titleId", 0));
		assertTrue(downloads.isFinishing());

		// With external storage mounted, the service can write the package under the external
		// storage directory checked below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// create() then startCommand with flags 0 and start id 1; the download runs in the
		// background, hence the wait on notification id 0.
		UpdateService updater = Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> "更新成功".equals(String.valueOf(
				shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
		assertTrue(shadowOf(updater).isStoppedBySelf());
		File apk = new File(Environment.getExternalStorageDirectory(), "app/download/苗易网.apk");
		assertEquals("stand-in update package of the client, version 1.1", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		// The notification's content intent opens the saved file with the package-installer MIME
		// type.
		Intent install = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void updateCheckAnswers() {
		WfTaskData data = new WfTaskData(context());
		Handler handler = new Handler(Looper.getMainLooper());
		// While the installed version is older than 1.1 the check answers "successed" and stores
		// the package path in preferences.
		assertEquals("successed", data.getUpdatePackageByWebService(handler));
		assertEquals("update/miaoyiclient-1.1.apk", stored("updatePackageName"));
		// Setting the installed versionName to 1.1 makes the same call answer "encerrected".
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "1.1";
		assertEquals("encerrected", data.getUpdatePackageByWebService(handler));
		// With standIn() stopped, the check answers "unliked"; the finally block calls standIn()
		// so later tests still have it, even if the assertion fails.
		TestSupport.standIn().stop();
		try {
			assertEquals("unliked", data.getUpdatePackageByWebService(handler));
		} finally {
			TestSupport.standIn();
		}
	}

	// 2. Task detail

	@Test
	public void taskDetailHasTheFormAndApprovalRecordTabs() {
		// putExtras copies every extra of the task intent onto the tab screen's intent.
		Intent intent = new Intent(context(), WfDetailTabActivity.class).putExtras(taskIntent("j01", "i01"));
		WfDetailTabActivity detail = build(WfDetailTabActivity.class, intent);
		TabWidget tabs = detail.getTabHost().getTabWidget();
		assertEquals("表单详细", text(tabs.getChildAt(0), android.R.id.title));
		assertEquals("审批记录", text(tabs.getChildAt(1), android.R.id.title));
		// The form tab is current on launch; switching to tab 1 starts the records screen with the
		// same instanceId.
		Activity form = detail.getLocalActivityManager().getCurrentActivity();
		assertTrue(form instanceof WfFormDetailActivity);
		assertEquals("j01", form.getIntent().getStringExtra("wfJobId"));
		detail.getTabHost().setCurrentTab(1);
		Activity records = detail.getLocalActivityManager().getCurrentActivity();
		assertTrue(records instanceof WfApprovalRecordListActivity);
		assertEquals("i01", records.getIntent().getStringExtra("instanceId"));
	}

	// 3. Form detail

	@Test
	public void taskFormSubmitsThroughThePageAndReturnsToTheTabs() throws Exception {
		// WfTabActivity and the task list are built first, because a successful submit brings the
		// tabs to front and updates the task list.
		build(WfTabActivity.class, null);
		final WfTaskListActivity tasks = taskList();
		WfFormDetailActivity form = build(WfFormDetailActivity.class, taskIntent("j01", "i01"));
		LinearLayout bar = (LinearLayout) form.findViewById(R.id.wftoolbarlinearLayout);
		assertEquals(Arrays.asList("提交", "转交"), buttons(bar));
		final WebView wv = (WebView) form.findViewById(R.id.wfformdetailwebView);
		waitFor(() -> lastUrl(wv) != null);
		// The form URL is SERVER plus wvFormUrl plus &isClient=1, and loading it leaves a
		// JSESSIONID cookie for SERVER.
		assertEquals(SERVER + "leaveAction!toApproveForm.do?jobId=j01&instanceId=i01&versionId=v01&isClient=1",
				lastUrl(wv));
		assertTrue(CookieManager.getInstance().getCookie(SERVER).contains("JSESSIONID="));

		// Submit hides the toolbar and calls the page's formSubmitByUrl with a WEB URL built from
		// baseId, instanceId, jobId and toolbarType=1.
		bar.getChildAt(0).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		String submit = WEB + "leaveAction!approveForm.do?baseId=wf01&instanceId=i01&jobId=j01&toolbarType=1";
		assertEquals("javascript:formSubmitByUrl('" + submit + "')", lastUrl(wv));
		// The page reaches the activity through the "AndroidClientJava" interface; showTool posts
		// its work, so the bar is visible only after idle().
		JSInvokeClass page = (JSInvokeClass) shadowOf(wv).getJavascriptInterface("AndroidClientJava");
		page.showTool();
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Each expired code, 1 to 3, shows its own dialog message.
		for (String[] expired : new String[][] { { "1", "该数据已处理。" }, { "2", "该数据已删除。" }, { "3", "该数据已终止。" } }) {
			page.showExpired(expired[0]);
			assertEquals(expired[1], dialogMessage());
		}

		// Posting as the page is what completes the approval on the server; showResult then shows
		// the success dialog.
		assertTrue(postAsPage(submit, "opinion=%E5%90%8C%E6%84%8F").contains("<result>1</result>"));
		page.showResult();
		assertEquals("操作成功", dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After OK and idle, the task list has dropped j01, its count is 1, and the tabs are
		// brought to front with REORDER_TO_FRONT while the form finishes.
		idle();
		rows(tasks.actualListView, R.id.wiName, "采购苗木铲二十把");
		assertEquals(1, tasks.tastSize);
		Intent front = shadowOf(form).getNextStartedActivity();
		assertEquals(WfTabActivity.class.getName(), front.getComponent().getClassName());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(form.isFinishing());
		assertEquals(1, new WfTaskData(context()).getData().size());
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void formLoadsOnTheMainThreadAndOtherSitesOpenInTheBrowser() {
		// offMain is a static list shared across tests, so it is cleared first; it stays empty
		// only if both screens load their pages on the main thread.
		RecordingWebView.offMain.clear();
		WfFormDetailActivity form = build(WfFormDetailActivity.class, taskIntent("j01", "i01"));
		final WebView wv = (WebView) form.findViewById(R.id.wfformdetailwebView);
		waitFor(() -> lastUrl(wv) != null);
		WfApproveFormActivity approve = build(WfApproveFormActivity.class, new Intent(context(), WfApproveFormActivity.class)
				.putExtra("baseId", "wf01").putExtra("wvFormUrl", "leaveAction!toApproveForm.do?jobId=j01&instanceId=i01"));
		final WebView approveView = (WebView) approve.findViewById(R.id.wfapprovewebView);
		waitFor(() -> lastUrl(approveView) != null);
		assertEquals(Arrays.asList(), RecordingWebView.offMain);
		// A URL from another site starts an activity carrying that URL as data, while one under
		// SERVER is loaded into the web view itself.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://example.com/a");
		assertEquals("http://example.com/a", shadowOf(form).getNextStartedActivity().getDataString());
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, SERVER + "b.do");
		waitFor(() -> (SERVER + "b.do").equals(lastUrl(wv)));
	}

	@Test
	public void toolbarShowsOnlyTypes1And3AndT10AndT11() {
		// Only baseId changes from the previous tests, and the toolbar becomes the two buttons
		// checked below, so the buttons depend on the workflow.
		Intent intent = taskIntent("j02", "i02").putExtra("baseId", "wf02");
		WfFormDetailActivity form = build(WfFormDetailActivity.class, intent);
		assertEquals(Arrays.asList("同意", "不同意"), buttons((ViewGroup) form.findViewById(R.id.wftoolbarlinearLayout)));
	}

	// 4. Approval records

	@Test
	public void approvalRecordsListStepsAndOpenAttachments() {
		WfApprovalRecordListActivity a = records("i01");
		ListView lv = a.actualListView;
		// In i01 only the first step, which starts the workflow, has an attachment; tapping row 1
		// starts nothing.
		rows(lv, R.id.wfapprecordlevel, "发起", "部门审批");
		tap(lv, 1);
		assertNull(shadowOf(a).getNextStartedActivity());
		tap(lv, 0);
		Intent downloads = shadowOf(a).getNextStartedActivity();
		// Names and URLs travel as comma-terminated lists, each entry followed by a comma, one per
		// attachment.
		assertEquals("请假条.txt,", downloads.getStringExtra("originalFileNames"));
		assertEquals(WEB + "downloadFileAction!downLoadWfFile.do?attId=a01,", downloads.getStringExtra("downLoadUrls"));

		// With standIn() stopped the refresh gets no data, and the list falls back to its single
		// placeholder row.
		TestSupport.standIn().stop();
		try {
			pull(a, R.id.approvalList);
			waitFor(() -> a.actualListView.getAdapter().getCount() == 1);
		} finally {
			TestSupport.standIn();
		}
		rows(lv, R.id.wfapprecorddate2, "您未有需要查看的记录");
		tap(lv, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void approvalRecordTextMarksHostCutsToMinutesMarksLateAndListsAttachments() {
		ListView lv = records("i02").actualListView;
		// Each handler is marked as host; times are cut to minutes and followed by a separator.
		// The second step is marked late, and the unfinished third step shows blank end time and
		// "处理中".
		rows(lv, R.id.wfapprecordname, "张三 [主办人]", "李四 [主办人]", "张三 [主办人]");
		rows(lv, R.id.wfapprecorddate, "2013-01-20 09:00  ——  ", "2013-01-20 09:00  ——  ", "2013-01-22 10:15  ——  ");
		rows(lv, R.id.wfapprecorddate2, "2013-01-20 09:00 ", "2013-01-22 10:15  [已超时]", " ");
		rows(lv, R.id.wfapprecordopinion, "审批意见:春季种植急需。", "审批意见:同意，按报价单采购。", "处理中");
		// Attachment names follow the label, each with a comma and three spaces; steps without
		// files show the label alone.
		rows(lv, R.id.wforiginalFileName, "附件信息：", "附件信息：报价单.txt,   采购合同.txt,   ", "附件信息：");
		// In i03 an end time shows only the date plus a space.
		rows(records("i03").actualListView, R.id.wfapprecorddate2, "2013-01-23 ", " ");
	}

	// 5. Downloads

	@Test
	public void downloadsFetchAttachmentsIntoTheFilesFolder() throws Exception {
		String url = WEB + "downloadFileAction!downLoadWfFile.do?attId=";
		Intent intent = new Intent(context(), DownloadActivity.class).putExtra("originalFileNames", "报价单.txt,采购合同.txt,")
				.putExtra("downLoadUrls", url + "a02," + url + "a03,");
		DownloadActivity d = build(DownloadActivity.class, intent);
		ListView lv = d.getListView();
		rows(lv, R.id.tv_resouce_name, "报价单.txt", "采购合同.txt");
		rows(lv, R.id.tv_resouce_url, url + "a02", url + "a03");
		View quote = row(lv, 0), contract = row(lv, 1);

		// Opening before the download finishes only shows a toast.
		quote.findViewById(R.id.btn_instal).performClick();
		assertEquals("文件尚未下载完成", ShadowToast.getTextOfLatestToast());
		quote.findViewById(R.id.btn_start).performClick();
		waitFor(() -> "报价单.txt 下载完成".equals(ShadowToast.getTextOfLatestToast()));
		File file = new File(FOLDER, "报价单.txt");
		assertEquals("苗木铲 20把 单价35元 合计700元", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		quote.findViewById(R.id.btn_instal).performClick();
		Intent view = shadowOf(d).getNextStartedActivity();
		assertEquals("text/plain", view.getType());
		assertEquals(file.getPath(), view.getData().getPath());
		// Once checkActivities is on, a view intent with no matching app makes startActivity fail,
		// and the screen answers with the install hint.
		shadowOf(d.getApplication()).checkActivities(true);
		quote.findViewById(R.id.btn_instal).performClick();
		assertEquals("无法打开，请安装相应的软件！", ShadowToast.getTextOfLatestToast());

		contract.findViewById(R.id.btn_start).performClick();
		// Pause shows its toast; starting again still finishes the whole file.
		contract.findViewById(R.id.btn_pause).performClick();
		assertEquals("采购合同.txt 已暂停", ShadowToast.getTextOfLatestToast());
		contract.findViewById(R.id.btn_start).performClick();
		waitFor(() -> "采购合同.txt 下载完成".equals(ShadowToast.getTextOfLatestToast()));

		// Delete removes the file from FOLDER; a fresh files screen then lists only the contract.
		quote.findViewById(R.id.btn_delete).performClick();
		assertFalse(file.exists());
		FilesActivity files = build(FilesActivity.class, null);
		assertEquals(Arrays.asList("采购合同.txt"), texts(list(files, R.id.filelv), R.id.tv_file_item));
	}

	// 6. To-read, 7. handled

	@Test
	public void toReadOpensAMessageMarksItReadAndCountsDown() {
		// The tab screen is built first, since opening a message updates the to-read count it
		// shows.
		build(WfTabActivity.class, null);
		final WfToreadListActivity toread = build(WfToreadListActivity.class, null);
		waitFor(() -> toread.actualListView != null);
		ListView lv = toread.actualListView;
		rows(lv, R.id.wfTitle, "采购申请", "请假申请");
		rows(lv, R.id.wfDate, "2013-01-22 10:16:00", "2013-01-21 08:31:00");
		rows(lv, R.id.wfInfo, "您的采购苗木铲二十把已通过部门审批。", "李四的请假申请已送达，请查阅。");
		assertEquals(2, toread.toreadSize);

		// Opening a row lowers toreadSize at once, after idle(), while the message screen loads
		// its fields in the background.
		tap(lv, 0);
		idle();
		assertEquals(1, toread.toreadSize);
		final WfToreadFormDetailActivity message = next(toread, WfToreadFormDetailActivity.class);
		waitFor(() -> text(message, R.id.wfreadtitleid).length() > 0);
		assertEquals("采购申请", text(message, R.id.wfreadtitleid));
		assertEquals("2013-01-22 10:16:00", text(message, R.id.wfreaddateid));
		assertEquals("您的采购苗木铲二十把已通过部门审批。", text(message, R.id.wfreadinfoid));
		// The opened message leaves both the list and the stored to-read data.
		rows(lv, R.id.wfTitle, "请假申请");
		assertEquals(1, new WfToreadData(context()).getData().size());
	}

	@Test
	public void handledListsTheMessagesByTitle() {
		final WfAlreadyListActivity handled = build(WfAlreadyListActivity.class, null);
		waitFor(() -> handled.actualListView != null);
		rows(handled.actualListView, R.id.wfTitle, "采购申请", "请假申请");
		tap(handled.actualListView, 1);
		// Row 1 opens message msg01, which is carried as the msgId extra.
		assertEquals("msg01", shadowOf(handled).getNextStartedActivity().getStringExtra("msgId"));
	}

	@Test
	public void emptyListsShowOnePlaceholderRowThatOpensNothing() {
		// Member m1003 has no to-read or handled messages, so each list holds one placeholder row.
		TestSupport.signedIn("s1003", "m1003", "wang");
		final WfToreadListActivity toread = build(WfToreadListActivity.class, null);
		final WfAlreadyListActivity handled = build(WfAlreadyListActivity.class, null);
		waitFor(() -> toread.actualListView != null && handled.actualListView != null);
		rows(toread.actualListView, R.id.wfDate, "您未有需要查看的待阅");
		rows(handled.actualListView, R.id.wfTitle, "您未有历史处理记录");
		tap(toread.actualListView, 0);
		tap(handled.actualListView, 0);
		assertNull(shadowOf(toread).getNextStartedActivity());
		assertNull(shadowOf(handled).getNextStartedActivity());
	}

	@Test
	public void aRefreshWithNothingLeftShowsThePlaceholderThatOpensNothing() {
		final WfToreadListActivity toread = build(WfToreadListActivity.class, null);
		final WfAlreadyListActivity handled = build(WfAlreadyListActivity.class, null);
		waitFor(() -> toread.actualListView != null && handled.actualListView != null);
		// Only the refresh runs without standIn(); the initial load already succeeded, so the
		// placeholder here comes from the failed refresh.
		TestSupport.standIn().stop();
		try {
			pull(toread, R.id.toreadList);
			pull(handled, R.id.alreadyList);
			waitFor(() -> toread.actualListView.getAdapter().getCount() == 1 && handled.actualListView.getAdapter().getCount() == 1);
		} finally {
			TestSupport.standIn();
		}
		rows(toread.actualListView, R.id.wfDate, "您未有需要查看的待阅");
		rows(handled.actualListView, R.id.wfTitle, "您未有历史处理记录");
		tap(toread.actualListView, 0);
		tap(handled.actualListView, 0);
		assertNull(shadowOf(toread).getNextStartedActivity());
		assertNull(shadowOf(handled).getNextStartedActivity());
	}

	@Test
	public void aRefreshRecountsAndATapMeanwhileOpensTheRowShown() {
		// AsyncTask background work now runs inline, but results still post to the paused main
		// looper. So right after pull() the task list still shows the old rows, and row 1 still
		// opens j01.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		WfTaskListActivity tasks = taskList();
		final WfToreadListActivity toread = build(WfToreadListActivity.class, null);
		waitFor(() -> toread.actualListView != null);
		TestSupport.signedIn("s1002", "m1002", "li");
		pull(tasks, R.id.taskList);
		tap(tasks.actualListView, 1);
		assertEquals("j01", shadowOf(tasks).getNextStartedActivity().getStringExtra("wfJobId"));
		// After idle() the to-read refresh has applied the new member's data, giving a count of 1.
		pull(toread, R.id.toreadList);
		idle();
		assertEquals(1, toread.toreadSize);
	}

	@Test
	public void repliesWithoutResultOrBodyCloseTheDialogsAndARefreshShowsThePlaceholder() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final WfToreadListActivity toread = build(WfToreadListActivity.class, null);
		waitFor(() -> toread.actualListView != null);
		// Every request now gets the current reply, whatever screen sends it.
		HttpServer server = answering();
		try {
			// An empty response still closes the message screen's progress dialog, and the to-read
			// list then shows only "请假申请".
			reply = "<response/>";
			final WfToreadFormDetailActivity message = build(WfToreadFormDetailActivity.class,
					new Intent(context(), WfToreadFormDetailActivity.class).putExtra("msgId", "msg02"));
			waitFor(() -> !message.getProgressDialog().isShowing());
			rows(toread.actualListView, R.id.wfTitle, "请假申请");

			// A reply with result 1 and zero rows: screens built without extras still close their
			// dialogs, and each refresh leaves the placeholder row.
			reply = "<response><head><result>1</result><totalCount>0</totalCount></head></response>";
			final WfToreadFormDetailActivity failed = build(WfToreadFormDetailActivity.class, null);
			final WfTaskListActivity tasks = build(WfTaskListActivity.class, null);
			final WfToreadListActivity toread2 = build(WfToreadListActivity.class, null);
			final WfAlreadyListActivity handled = build(WfAlreadyListActivity.class, null);
			waitFor(() -> !failed.getProgressDialog().isShowing() && !tasks.getProgressDialog().isShowing()
					&& !toread2.getProgressDialog().isShowing() && !handled.getProgressDialog().isShowing());
			pull(tasks, R.id.taskList);
			pull(toread2, R.id.toreadList);
			pull(handled, R.id.alreadyList);
			idle();
			rows(tasks.actualListView, R.id.wiName, "您未有需要处理的流程");
			rows(toread2.actualListView, R.id.wfDate, "您未有需要查看的待阅");
			rows(handled.actualListView, R.id.wfTitle, "您未有历史处理记录");
		} finally {
			// The server is stopped before standIn() is called, so the port is free again.
			server.stop(0);
			TestSupport.standIn();
		}
	}

	@Test
	public void taskBadgeCountsDownButStopsAtOne() {
		WfTabActivity home = build(WfTabActivity.class, null);
		WfTaskListActivity tasks = taskList();
		ImageView icon = (ImageView) home.getTabHost().getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
		assertEquals(2, tasks.tastSize);
		// Message 4 lowers the count from 2 to 1 and then holds it at 1; the tab icon stays
		// tabh_task.
		tasks.updateHandler.sendEmptyMessage(4);
		idle();
		assertEquals(1, tasks.tastSize);
		tasks.updateHandler.sendEmptyMessage(4);
		idle();
		assertEquals(1, tasks.tastSize);
		assertEquals(R.drawable.tabh_task, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	// 8. Starting a workflow

	@Test
	public void startingAWorkflowFromTheCatalogs() throws Exception {
		WfInitiatedActivity catalogs = build(WfInitiatedActivity.class, null);
		GridView grid = catalogs.gridinitated;
		assertEquals("苗木业务", text(grid.getAdapter().getView(1, null, grid), R.id.initiated_itemText));
		// A null view is passed; the click handler works from the position alone.
		grid.performItemClick(null, 1, 1);
		final WfCircuitListActivity workflows = next(catalogs, WfCircuitListActivity.class);
		waitFor(() -> workflows.getListAdapter() != null);
		assertEquals(Arrays.asList("苗木询价"), texts(workflows.getListView(), R.id.circuititem));
		shadowOf(workflows.getListView()).performItemClick(0);
		WfFormDetailActivity form = next(workflows, WfFormDetailActivity.class);
		LinearLayout bar = (LinearLayout) form.findViewById(R.id.wftoolbarlinearLayout);
		assertEquals(Arrays.asList("提交"), buttons(bar));
		final WebView wv = (WebView) form.findViewById(R.id.wfformdetailwebView);
		waitFor(() -> lastUrl(wv) != null);
		// The start form loads from SERVER with the catalog's baseId wf03 and isClient=1; submit
		// calls formSubmit with SERVER and toolbar type '1'.
		assertEquals(SERVER + "inquiryAction!toStartForm.do?baseId=wf03&isClient=1", lastUrl(wv));
		bar.getChildAt(0).performClick();
		assertEquals("javascript:formSubmit('" + SERVER + "','1')", lastUrl(wv));

		// Posting the start form creates the workflow; signing in as m1002 then lists it among
		// that member's tasks.
		assertTrue(postAsPage(SERVER + "inquiryAction!approveForm.do?baseId=wf03&toolbarType=1",
				"title=new-inquiry").contains("<result>1</result>"));
		TestSupport.signedIn("s1002", "m1002", "li");
		List<String> titles = new ArrayList<String>();
		for (java.util.Map<String, Object> job : new WfTaskData(context()).getData()) {
			titles.add((String) job.get("wiName"));
		}
		assertTrue(titles.contains("new-inquiry"));
	}

	// 9. Circuit and approve forms

	@Test
	public void circuitAndApproveFormsOpenWithTheMembersSession() {
		// formUrl starts with '/', yet the loaded URL has a single slash after SERVER.
		Intent circuit = new Intent(context(), WfCircuitShowActivity.class).putExtra("formUrl", "/leaveAction!toStartForm.do")
				.putExtra("baseId", "wf01");
		WfCircuitShowActivity show = build(WfCircuitShowActivity.class, circuit);
		assertEquals(SERVER + "leaveAction!toStartForm.do",
				lastUrl((WebView) show.findViewById(R.id.circuitwebview)));
		assertEquals(Arrays.asList("提交"), buttons((ViewGroup) show.findViewById(R.id.wfCircuitLayout)));
		// Opening the circuit screen stores the session cookie, which starts with JSESSIONID=.
		assertTrue(stored(UserInfo.COOKIE).startsWith("JSESSIONID="));

		Intent approve = new Intent(context(), WfApproveFormActivity.class).putExtra("baseId", "wf01").putExtra("instanceId", "i01")
				.putExtra("jobId", "j01").putExtra("toolbarType", "1").putExtra("round", "1")
				.putExtra("wvFormUrl", "leaveAction!toApproveForm.do?jobId=j01&instanceId=i01");
		WfApproveFormActivity form = build(WfApproveFormActivity.class, approve);
		final WebView wv = (WebView) form.findViewById(R.id.wfapprovewebView);
		waitFor(() -> lastUrl(wv) != null);
		// The approve form loads the WEB approveForm URL built from the extras, ending with
		// round=1.
		assertEquals(WEB + "leaveAction!approveForm.do?baseId=wf01&instanceId=i01&jobId=j01&toolbarType=1&round=1",
				lastUrl(wv));
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// Another site's URL is claimed with true and opened outside; a WEB URL starts nothing and
		// loads in the view.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://example.com/help.html"));
		assertEquals("http://example.com/help.html", shadowOf(form).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(wv, WEB + "help.do");
		assertNull(shadowOf(form).getNextStartedActivity());
		waitFor(() -> (WEB + "help.do").equals(lastUrl(wv)));
	}

	// 10. Files, 11. message screen

	@Test
	public void filesListsTheFolderOpensByEndingAndDeletes() throws Exception {
		build(FilesActivity.class, null);
		// Without the folder, the screen only shows a toast.
		assertEquals("sd卡里面没有数据", ShadowToast.getTextOfLatestToast());
		FOLDER.mkdirs();
		Files.write(new File(FOLDER, "a.txt").toPath(), "a".getBytes());
		Files.write(new File(FOLDER, "b.xyz").toPath(), "b".getBytes());
		FilesActivity files = build(FilesActivity.class, null);
		ListView lv = list(files, R.id.filelv);
		List<String> names = texts(lv, R.id.tv_file_item);
		// Rows are found by name, since the listing order is not checked.
		int a = names.indexOf("a.txt"), b = names.indexOf("b.xyz");
		tap(lv, a);
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals("text/plain", view.getType());
		assertEquals(new File(FOLDER, "a.txt").getPath(), view.getData().getPath());
		// An unknown ending shows the install hint instead of starting anything.
		tap(lv, b);
		assertEquals("无法打开，请安装相应的软件！", ShadowToast.getTextOfLatestToast());
		((ViewGroup) row(lv, a)).getChildAt(1).performClick();
		assertFalse(new File(FOLDER, "a.txt").exists());
		rows(lv, R.id.tv_file_item, "b.xyz");

		// only an .apk goes to the package installer
		Files.write(new File(FOLDER, "c.zip").toPath(), "c".getBytes());
		Files.write(new File(FOLDER, "d.apk").toPath(), "d".getBytes());
		files = build(FilesActivity.class, null);
		lv = list(files, R.id.filelv);
		names = texts(lv, R.id.tv_file_item);
		ShadowToast.reset();
		tap(lv, names.indexOf("c.zip"));
		assertEquals("无法打开，请安装相应的软件！", ShadowToast.getTextOfLatestToast());
		tap(lv, names.indexOf("d.apk"));
		assertEquals("application/vnd.android.package-archive", shadowOf(files).getNextStartedActivity().getType());

		// no app for a known ending: the hint; the folder gone: a refresh keeps the last listing
		shadowOf(files.getApplication()).checkActivities(true);
		ShadowToast.reset();
		tap(lv, names.indexOf("d.apk"));
		assertEquals("无法打开，请安装相应的软件！", ShadowToast.getTextOfLatestToast());
		for (File f : FOLDER.listFiles()) {
			f.delete();
		}
		FOLDER.delete();
		// With the folder gone, a refresh leaves the previous listing unchanged.
		pull(files, R.id.filelv);
		idle();
		assertEquals(names, texts(lv, R.id.tv_file_item));
	}

	@Test
	public void messageScreenIsDeclaredAndEmpty() throws Exception {
		// getActivityInfo throws NameNotFoundException if the screen is not declared in the
		// manifest.
		context().getPackageManager().getActivityInfo(new ComponentName(context(), WfMessageAvtivity.class), 0);
		WfMessageAvtivity screen = build(WfMessageAvtivity.class, null);
		// The built screen is registered with the screen manager and has no list adapter.
		assertEquals(screen, ActivityManager.getScreenManager().getActivityByClassName(WfMessageAvtivity.class));
		assertNull(screen.getListAdapter());
	}
}
