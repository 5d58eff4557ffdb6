/*
 * Exercises the app's shared helpers under Robolectric: the process-wide screen stack and
 * sign-out, notification clearing, XML reply parsing, string and icon helpers, file-opening
 * intents, HTTP posting and multipart upload against a local JDK HttpServer, and the
 * pull-to-refresh list driven by synthetic touches. Each test builds its own activities or server.
 * tearDown empties the shared screen stack and stops any server, because both outlive a single
 * test.
 */
package tension.workflow.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;

import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.gethttpresult.HttpResult;
import tension.workflow.common.isnull.OpenFiles;
import tension.workflow.common.isnull.StringUtils;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;
import tension.workflow.list.PullToRefreshBase;
import tension.workflow.list.PullToRefreshListView;
import tension.workflow.pic.FileUtil;
import tension.workflow.pic.FormFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonClassesTest {
	/**
	 * Set only by the HTTP test and null in the others, which is why tearDown checks it before
	 * stopping it.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		// The manager is a single shared instance, as the first test asserts, so without this the
		// screens pushed by one test would still be on the stack in the next.
		ActivityManager.getScreenManager().popAllActivity();
		if (server != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
			server.stop(0);
		}
	}

	/**
	 * These empty activities give the stack two distinct classes to look up and pop by.
	 */
	static class ScreenA extends Activity {
	}

	static class ScreenB extends Activity {
	}

	@Test
	public void activityManagerKeepsOneStackOfScreens() {
		ActivityManager manager = ActivityManager.getScreenManager();
		assertSame(manager, ActivityManager.getScreenManager());
		Activity a1 = Robolectric.buildActivity(ScreenA.class).create().get();
		Activity a2 = Robolectric.buildActivity(ScreenA.class).create().get();
		Activity b = Robolectric.buildActivity(ScreenB.class).create().get();
		// Pushing in the order a1, b, a2 puts ScreenA both below and above b.
		manager.pushActivity(a1);
		manager.pushActivity(b);
		manager.pushActivity(a2);
		assertEquals(3, manager.getActivityStackSize());
		// With two ScreenA entries on the stack, the lookup is expected to give the one pushed
		// later, a2.
		assertSame(a2, manager.getActivityByClassName(ScreenA.class));
		assertTrue(manager.existActivityAlive(ScreenB.class));

		// Popping by class removes and finishes every ScreenA instance, not just one, and leaves
		// only b, so the size drops from 3 to 1.
		manager.popActivitByClass(ScreenA.class);
		assertEquals(1, manager.getActivityStackSize());
		assertTrue(a1.isFinishing() && a2.isFinishing());
		assertNull(manager.getActivityByClassName(ScreenA.class));
		assertFalse(manager.existActivityAlive(ScreenA.class));

		manager.popActivity(b);
		assertEquals(0, manager.getActivityStackSize());
		assertTrue(b.isFinishing());
	}

	@Test
	public void exitClosesEveryHeldScreen() {
		Context context = RuntimeEnvironment.getApplication();
		Activity a = Robolectric.buildActivity(ScreenA.class).create().get();
		Activity b = Robolectric.buildActivity(ScreenB.class).create().get();
		ActivityManager.getScreenManager().pushActivity(a);
		ActivityManager.getScreenManager().pushActivity(b);
		// forceOut is expected to finish every pushed screen, empty the stack and store "true"
		// under ISLOGINOFF.
		new CommonLoginOff(context).forceOut();
		assertTrue(a.isFinishing() && b.isFinishing());
		assertEquals(0, ActivityManager.getScreenManager().getActivityStackSize());
		assertEquals("true", context.getSharedPreferences(UserInfo.DATA, 0).getString(UserInfo.ISLOGINOFF, null));
	}

	@Test
	public void clearOneNoticeCancelsOnlyTheTaggedJob() {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_info).build();
		// The tags follow a prefix|id|job pattern, and the three cover a normal id, a negative id
		// and an empty job part.
		nm.notify("bpmc|42|J7", 42, n);
		nm.notify("bpmc|-5|J8", -5, n);
		nm.notify("bpmc|9|", 9, n);
		// The stored list joins the same three tags and starts with a leading comma.
		context.getSharedPreferences(UserInfo.DATA, 0).edit()
				.putString(UserInfo.NOTIFICATIONIDS, ",bpmc|42|J7,bpmc|-5|J8,bpmc|9|").commit();

		// Only the J8 tag matches, so that notice is cancelled and ",bpmc|-5|J8" is cut from the
		// list: ",bpmc|42|J7,bpmc|-5|J8,bpmc|9|" becomes ",bpmc|42|J7,bpmc|9|", and two notices
		// remain.
		new CommonLoginOff(context).clearOneNotice("J8");

		assertEquals(2, Shadows.shadowOf(nm).size());
		assertNull(Shadows.shadowOf(nm).getNotification("bpmc|-5|J8", -5));
		assertEquals(",bpmc|42|J7,bpmc|9|",
				context.getSharedPreferences(UserInfo.DATA, 0).getString(UserInfo.NOTIFICATIONIDS, null));

		// Clearing all notices cancels the two that are left and removes the stored key entirely,
		// so reading it back gives null rather than an empty string.
		new CommonLoginOff(context).clearAllNotice();
		assertEquals(0, Shadows.shadowOf(nm).size());
		assertNull(context.getSharedPreferences(UserInfo.DATA, 0).getString(UserInfo.NOTIFICATIONIDS, null));
	}

	@Test
	public void xmlReplyParsesWhateverCameBeforeAndABrokenRuleFileGivesNoRules() {
		// This first reply only gives the parser a parse to come before the next one, and its
		// result is ignored. The second call must still read its result from inside head.
		DomXmlHelper.analyticalXml("<response><body>x</body><result>0</result></response>", DomXmlHelper.XMLSTR);
		Map<String, Object> map = DomXmlHelper.analyticalXml(
				"<response><head><result>1</result></head><body>[]</body></response>", DomXmlHelper.XMLSTR);
		assertEquals("1", map.get("result"));
		// The test expects no assessment rules to be loaded.
		assertTrue(DomXmlHelper.getAssessRuleMap().isEmpty());
	}

	@Test
	public void stringUtilsRules() {
		assertTrue(StringUtils.isEmptyOrNull(null));
		assertTrue(StringUtils.isEmptyOrNull(""));
		assertTrue(StringUtils.isEmptyOrNull(new ArrayList<String>()));
		assertTrue(StringUtils.isEmptyOrNull(new HashMap<String, String>()));
		// A single space counts as content: only null, the empty string and empty lists or maps
		// are empty.
		assertFalse(StringUtils.isEmptyOrNull(" "));
		assertFalse(StringUtils.isEmptyOrNull(Collections.singletonList("a")));

		// The span tag is stripped, while its inner text and the space before it stay.
		assertEquals("请审批 出差申请", StringUtils.removeSpan("请审批 <span style=\"color:red\">出差申请</span>"));
		// A leading slash is dropped, and a path without one comes back unchanged.
		assertEquals("wf/form.do", StringUtils.isStartWithChar("/wf/form.do"));
		assertEquals("wf/form.do", StringUtils.isStartWithChar("wf/form.do"));

		// A plain white 40×40 icon makes any drawn badge easy to find by pixel colour.
		Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.WHITE);
		Bitmap counted = StringUtils.generatorContactCountIcon(icon, 3);
		// The result must carry red at (26, 8), while the source icon still shows white at (32,
		// 8).
		assertEquals(Color.RED, counted.getPixel(26, 8));
		assertEquals(Color.WHITE, icon.getPixel(32, 8));
	}

	@Test
	public void openFilesGivesEachKindItsMimeType() {
		File file = new File("/mnt/sdcard/tension/a");
		String[][] expected = {
				{ OpenFiles.getImageFileIntent(file).getType(), "image/*" },
				{ OpenFiles.getHtmlFileIntent(file).getType(), "text/html" },
				{ OpenFiles.getApkFileIntent(file).getType(), "application/vnd.android.package-archive" },
				{ OpenFiles.getAudioFileIntent(file).getType(), "audio/*" },
				{ OpenFiles.getVideoFileIntent(file).getType(), "video/*" },
				{ OpenFiles.getTextFileIntent(file).getType(), "text/plain" },
				{ OpenFiles.getPdfFileIntent(file).getType(), "application/pdf" },
				{ OpenFiles.getWordFileIntent(file).getType(), "application/msword" },
				{ OpenFiles.getExcelFileIntent(file).getType(), "application/vnd.ms-excel" },
				{ OpenFiles.getPPTFileIntent(file).getType(), "application/vnd.ms-powerpoint" } };
		// Each pair holds the actual type first and the expected type second, so pair[1], pair[0]
		// matches assertEquals(expected, actual).
		for (String[] pair : expected) {
			assertEquals(pair[1], pair[0]);
		}
		Intent intent = OpenFiles.getPdfFileIntent(file);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The path becomes a file: URI with three slashes, the third being the path's own leading
		// slash.
		assertEquals("file:///mnt/sdcard/tension/a", intent.getData().toString());
	}

	@Test
	public void httpResultAndFileUtilTalkToAServer() throws Exception {
		final Map<String, String> seen = new HashMap<String, String>();
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler records what each request carried and overwrites the previous request's
		// entries, so each assertion reads only the latest request.
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The whole request body is read into memory before the reply is sent, so it can be
			// recorded as text.
			in.transferTo(body);
			seen.put("method", exchange.getRequestMethod());
			seen.put("query", exchange.getRequestURI().getQuery());
			seen.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
			seen.put("body", body.toString("UTF-8"));
			// Only the /missing path answers 404. Every other path gets 200 with the same XML
			// body.
			int code = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
			byte[] reply = "<response><result>成功</result></response>".getBytes("UTF-8");
			// The declared length is the UTF-8 byte count, not the character count, because the
			// reply contains multibyte characters.
			exchange.sendResponseHeaders(code, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		// posturl must send a POST, keep the query string on the URL and return the reply body as
		// text.
		assertEquals("<response><result>成功</result></response>", HttpResult.posturl(base + "/a.do?userId=7"));
		assertEquals("POST", seen.get("method"));
		assertEquals("userId=7", seen.get("query"));
		// A 404 reply and a failed connection to port 1 are both expected to give null rather than
		// an exception.
		assertNull(HttpResult.posturl(base + "/missing"));
		assertNull(HttpResult.posturl("http://127.0.0.1:1/closed"));

		File file = File.createTempFile("pic", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write("JPEGDATA".getBytes("UTF-8"));
		out.close();
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", "zhang");
		// The upload posts one text field and one file part. The part's field name is "image", and
		// its file name comes from the FormFile, not from the temp file.
		FileUtil.post(base + "/upload.do", params, new FormFile("ab.jpg", file, "image", "application/octet-stream"));
		file.delete();
		// The boundary value is generated, so only the prefix is checked.
		assertTrue(seen.get("type").startsWith("multipart/form-data; boundary="));
		String body = seen.get("body");
		// Each part's headers end with a blank line (CRLF CRLF), and its content ends with CRLF,
		// as the multipart/form-data layout requires.
		assertTrue(body.contains("name=\"username\"\r\n\r\nzhang\r\n"));
		assertTrue(body.contains("name=\"image\"; filename=\"ab.jpg\"\r\nContent-Type: application/octet-stream\r\n\r\nJPEGDATA\r\n"));
	}

	@Test
	public void pullPastTheHeaderCallsTheRefreshListener() {
		// The created activity only supplies a context for the list view; no layout is set.
		Activity activity = Robolectric.buildActivity(ScreenA.class).create().get();
		PullToRefreshListView list = new PullToRefreshListView(activity, null);
		final AtomicInteger refreshes = new AtomicInteger();
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes.incrementAndGet();
			}
		});
		ImageView backToTop = new ImageView(activity);
		list.setBackToTopView(backToTop);
		// Setting the back-to-top view is expected to hide it while the list sits at the top.
		assertEquals(android.view.View.GONE, backToTop.getVisibility());

		// A 10-pixel pull stays short of the header and must not refresh.
		pull(list, 10);
		assertEquals(0, refreshes.get());
		// A 1000-pixel pull goes well past the header, so it calls the listener once and leaves
		// the list refreshing.
		pull(list, 1000);
		assertEquals(1, refreshes.get());
		assertTrue(list.isRefreshing());
		// A pull made while the list is already refreshing must not call the listener again. The
		// count stays at 1 until onRefreshComplete ends the refresh.
		pull(list, 1000);
		assertEquals(1, refreshes.get());
		list.onRefreshComplete();
		assertFalse(list.isRefreshing());
	}

	/**
	 * Sends one gesture through dispatchTouchEvent, so the list's own touch handling runs: down at
	 * (10, 10), a move straight down by distance, and up at the moved point, each 10 ms apart.
	 */
	private static void pull(PullToRefreshListView list, float distance) {
		long t = SystemClock.uptimeMillis();
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		events.add(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		events.add(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
		events.add(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
		for (MotionEvent event : events) {
			list.dispatchTouchEvent(event);
		}
	}
}
