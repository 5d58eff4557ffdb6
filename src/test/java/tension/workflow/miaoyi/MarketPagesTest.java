/*
 * Drives each market screen by acting as its web page. Every URL or javascript: call the WebView
 * loads is recorded, and the page's bridge object is called directly to post codes and report the
 * current page. Steps that click or press back clear the record first, so a later wait matches
 * only what that action loaded. After each step the main looper is idled, so handler posts reach
 * the views before the title bar and buttons are checked.
 */
package tension.workflow.miaoyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import tension.miaoyiclient.backlog.R;
import tension.workflow.TestSupport;
import tension.workflow.common.webviewmanager.WebTimeClass;
import tension.workflow.pic.SelectPicPopupWindow;

/**
 * The market screens over local pages, through their native side: the page each loads, the calls its
 * buttons and searches send to the page, the title-bar states of the codes the page posts through the
 * AndroidClientJava bridge, back and home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MarketPagesTest.RecordingWebView.class)
public class MarketPagesTest {
	/**
	 * Prefix for pages loaded from the app's assets; open and waitLoaded append a page file name
	 * to it.
	 */
	private static final String ASSET = "file:///android_asset/";
	/**
	 * Static and synchronized because the shadow has no link to the test instance and writes here
	 * from whichever thread loads. tearDown empties it between tests.
	 */
	static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

	/** Keeps every URL a screen loads, and in offMain those loaded off the main thread, which the platform refuses. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * The main-thread tests expect this list to be empty.
		 */
		public static final List<String> offMain = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			// Compares the calling thread's looper with the main one. A worker thread has either
			// no looper or a different one, and both cases land here.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				offMain.add(url);
			}
			// Every load is recorded before the normal shadow handling runs, whatever thread it
			// came from.
			loaded.add(url);
			super.loadUrl(url, headers);
		}
	}

	/**
	 * The screen under test. open, and the tests that build screens themselves, replace it, and
	 * every step acts on it.
	 */
	private Activity screen;

	@After
	public void tearDown() {
		// Closing the screens and clearing both static lists keeps one test's loads from
		// satisfying the next test's waits.
		TestSupport.closeScreens();
		loaded.clear();
		RecordingWebView.offMain.clear();
	}

	@Test
	public void products() {
		open(ProductListActivity.class, "getGoodDetailList.html");
		assertBar("苗木产品列表", View.INVISIBLE, View.VISIBLE);
		((EditText) screen.findViewById(R.id.txtSel)).setText("红叶'石楠");
		click(R.id.btnSel);
		// The typed apostrophe reaches the page escaped as \', so the JavaScript string literal is
		// not cut short.
		waitLoaded("javascript:inquiry('红叶\\'石楠')");
		// Code 9 switches to the detail state: the back button shows, home hides and the search
		// bar is gone.
		page().changHref(9);
		idle();
		assertBar("苗木详情", View.VISIBLE, View.INVISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1).getVisibility());
		click(R.id.btLeft);
		waitLoaded("javascript:toGoodList()");
		assertBar("苗木产品列表", View.INVISIBLE, View.VISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout1).getVisibility());
		// Once the page reports the list page, the next back leaves the screen for home instead of
		// moving within the page.
		page().locationUrl("getGoodDetailList.html");
		back();
		assertEquals(miaoeMinActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void myProducts() {
		TestSupport.signedIn("s1001", "m1001", "zhang");
		open(myProductListActivity.class, "getGoodDetailList.html");
		// The bridge hands the page the stored login id.
		assertEquals("s1001", page().getLoginId());
		assertBar("我的苗木", View.INVISIBLE, View.VISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btRight3).getVisibility());
		((EditText) screen.findViewById(R.id.txtSel_my)).setText("紫薇");
		// Spinner position i stands for codes[i], and position 0 sends an empty status.
		String[] codes = {"", "PUTAWAY", "INTHEREVIEW", "SOLDOUT", "REJECTED", "FORSALE"};
		Spinner status = (Spinner) screen.findViewById(R.id.field_item_spinner_content_my);
		for (int i = 0; i < codes.length; i++) {
			status.setSelection(i);
			// The listener is invoked by hand so that every position, the current one included,
			// sends its search.
			status.getOnItemSelectedListener().onItemSelected(status, null, i, i);
			waitLoaded("javascript:inquiryGoodDetail('紫薇','" + codes[i] + "')");
		}
		click(R.id.btnSel_my);
		click(R.id.btRight3);
		// The third right button first sends setPushValue('','1') and then loads the edit form
		// page.
		waitLoaded("javascript:setPushValue('','1')");
		waitLoaded(ASSET + "goodDetailForm.html");
		assertBar("编辑苗木", View.VISIBLE, View.INVISIBLE);
		// On this screen, codes 4 and 2 move into and back out of the name-choosing title, and 3
		// and 100 start the picture chooser and the scanner. Codes 6, 9 and 99 reach the list,
		// detail and edit states.
		post(4);
		assertTitle("选择标准名");
		post(2);
		assertTitle("编辑苗木");
		post(3);
		assertEquals(SelectPicPopupWindow.class.getName(), started().getComponent().getClassName());
		post(100);
		assertEquals(CaptureActivity.class.getName(), started().getComponent().getClassName());
		post(6);
		assertBar("我的苗木", View.INVISIBLE, View.VISIBLE);
		post(9);
		assertBar("苗木详情", View.VISIBLE, View.INVISIBLE);
		post(99);
		assertBar("编辑苗木", View.VISIBLE, View.INVISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1_my).getVisibility());
		click(R.id.btLeft);
		waitLoaded("javascript:toGoodList()");
		assertBar("我的苗木", View.INVISIBLE, View.VISIBLE);
		// After the form page is reported, back reloads the list page within the screen and shows
		// the search bar again. A second back leaves for home.
		page().locationUrl("goodDetailForm.html");
		back();
		waitLoaded(ASSET + "getGoodDetailList.html");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout1_my).getVisibility());
		back();
		assertEquals(miaoeMinActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void inquiries() {
		open(InquiryActivity.class, "inquiryList.html");
		assertBar("询价单列表", View.INVISIBLE, View.VISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout1_inquiry).getVisibility());
		((EditText) screen.findViewById(R.id.txtSel_inquiry)).setText("滨江");
		Spinner field = (Spinner) screen.findViewById(R.id.field_item_spinner_content_inquiry);
		String[] fields = {"", "projectName", "goodName"};
		// Here the selection alone sends nothing: the search button reads the chosen field, "" at
		// position 0, and sends it along with the text.
		for (int i = 0; i < fields.length; i++) {
			field.setSelection(i);
			click(R.id.btnSel_inquiry);
			waitLoaded("javascript:searchInquiryGoodList('滨江','" + fields[i] + "')");
		}
		post(9);
		assertBar("询价单产品列表", View.VISIBLE, View.INVISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1_inquiry).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout1).getVisibility());
		((EditText) screen.findViewById(R.id.txtSel)).setText("香樟");
		click(R.id.btnSel);
		waitLoaded("javascript:searchInquiryGoodList('香樟')");
		// Code 3 hides both bar buttons and shows btLeftTop instead, which leads back to the
		// product list page.
		post(3);
		assertBar("询价单产品报价列表", View.INVISIBLE, View.INVISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btLeftTop).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1).getVisibility());
		click(R.id.btLeftTop);
		waitLoaded(ASSET + "getInquiryGoodList.html");
		assertBar("询价单产品列表", View.VISIBLE, View.INVISIBLE);
		click(R.id.btLeft);
		waitLoaded(ASSET + "inquiryList.html");
		assertTitle("询价单列表");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout1_inquiry).getVisibility());
		// From the quote page, back walks one page at a time: product list, then inquiry list,
		// then home.
		page().locationUrl("getInquiryGoodOrderItemList.html");
		back();
		waitLoaded(ASSET + "getInquiryGoodList.html");
		assertBar("询价单产品列表", View.VISIBLE, View.INVISIBLE);
		back();
		waitLoaded(ASSET + "inquiryList.html");
		assertBar("询价单列表", View.INVISIBLE, View.VISIBLE);
		back();
		assertEquals(miaoeMinActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void reminders() {
		open(InformationCueListTActivity.class, "getInformationCueListT.html");
		assertBar("信息提醒", View.INVISIBLE, View.VISIBLE);
		post(4);
		assertBar("详情", View.VISIBLE, View.INVISIBLE);
		assertRight(View.INVISIBLE, View.VISIBLE, View.VISIBLE);
		click(R.id.btRight5);
		// The second argument is '2' on this screen. The supply-confirmation screen sends '1' from
		// the same buttons.
		waitLoaded("javascript:saveContractGdList('1','2')");
		click(R.id.btRight4);
		waitLoaded("javascript:saveContractGdList('2','2')");
		post(6);
		// Code 6 swaps the right buttons: submit shows, while confirm and save hide.
		assertRight(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
		click(R.id.btRight6);
		waitLoaded("javascript:submitPofsdListForm('2')");
		post(2);
		assertBar("消息提醒", View.INVISIBLE, View.VISIBLE);
		assertRight(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
		post(9);
		assertBar("详情", View.VISIBLE, View.INVISIBLE);
		click(R.id.btLeft);
		waitLoaded("javascript:toGoodList()");
		assertBar("信息提醒", View.INVISIBLE, View.VISIBLE);
		post(3);
		assertBar("询价单报价详情", View.INVISIBLE, View.INVISIBLE);
		click(R.id.btLeftTop);
		waitLoaded(ASSET + "getInquiryGoodList.html");
		assertBar("详情", View.VISIBLE, View.INVISIBLE);
		page().locationUrl("getInquiryGoodOrderItemList.html");
		back();
		waitLoaded(ASSET + "getInquiryGoodList.html");
		assertBar("详情", View.VISIBLE, View.INVISIBLE);
		back();
		waitLoaded(ASSET + "getInformationCueListT.html");
		assertBar("信息提醒", View.INVISIBLE, View.VISIBLE);
		back();
		assertEquals(miaoeMinActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void supplyConfirmation() {
		open(xdqrActivity.class, "getQuoteEnquiryListT.html");
		assertBar("确认供货列表", View.INVISIBLE, View.VISIBLE);
		post(9);
		assertBar("确认供货详情", View.VISIBLE, View.INVISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btRight5).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btRight4).getVisibility());
		click(R.id.btRight5);
		waitLoaded("javascript:saveContractGdList('1','1')");
		click(R.id.btRight4);
		waitLoaded("javascript:saveContractGdList('2','1')");
		// Cleared so the list reload that code 6 triggers is not confused with the earlier load of
		// the same page.
		loaded.clear();
		post(6);
		// On this screen, code 6 shows a success toast and reloads the list page.
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		waitLoaded(ASSET + "getQuoteEnquiryListT.html");
		assertBar("确认供货列表", View.INVISIBLE, View.VISIBLE);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btRight5).getVisibility());
		post(2);
		assertBar("确认供货详情", View.VISIBLE, View.INVISIBLE);
		// The confirm buttons stay hidden in the detail state reached by code 2.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btRight4).getVisibility());
		click(R.id.btLeft);
		waitLoaded("javascript:toGoodList()");
		assertBar("确认供货列表", View.INVISIBLE, View.VISIBLE);
	}

	@Test
	public void orders() {
		open(ProductOrderActivity.class, "getProductOrderList.html");
		assertBar("我的订单", View.INVISIBLE, View.VISIBLE);
		// The order screen has no search bar from the start.
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1).getVisibility());
		post(9);
		assertBar("订单详情", View.VISIBLE, View.INVISIBLE);
		// Back from the detail state stays on the screen and sends toGoodList. Only back on the
		// list leaves for home.
		back();
		waitLoaded("javascript:toGoodList()");
		assertBar("我的订单", View.INVISIBLE, View.VISIBLE);
		// The home button and the final back each start the home screen, and each start is read
		// off the queue separately.
		click(R.id.btHome);
		assertEquals(miaoeMinActivity.class.getName(), started().getComponent().getClassName());
		back();
		assertEquals(miaoeMinActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void pagesLoadOnTheMainThread() {
		open(ProductListActivity.class, "getGoodDetailList.html");
		open(InquiryActivity.class, "inquiryList.html");
		open(InformationCueListTActivity.class, "getInformationCueListT.html");
		open(xdqrActivity.class, "getQuoteEnquiryListT.html");
		open(ProductOrderActivity.class, "getProductOrderList.html");
		// ProductListActivity already loaded getGoodDetailList.html, so without clearing, the next
		// open would find that URL at once and not wait for myProductListActivity's own load.
		loaded.clear();
		open(myProductListActivity.class, "getGoodDetailList.html");
		// This screen loads a page from the webUrl server rather than an asset, so the wait uses
		// its full address.
		screen = Robolectric.buildActivity(ReleaseProductListActivity.class).setup().get();
		waitLoaded(ResourceBundle.getBundle("common").getString("webUrl") + "goodDetailMobileAction!toGoodDetailForm.do");
		// A load made off the main thread would have been recorded by the shadow and would show up
		// here.
		assertEquals(Collections.emptyList(), RecordingWebView.offMain);
	}

	@Test
	public void aPicturesPathsReachThePageOnTheMainThread() throws Exception {
		TestSupport.standIn();
		TestSupport.signedIn("s1001", "m1001", "zhang");
		open(myProductListActivity.class, "getGoodDetailList.html");
		File photo = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The screen reads the photo from this static path, so a real 40×30 JPEG is written there
		// first.
		myProductListActivity.SD_CARD_TEMP_PHOTO_PATH = photo.getPath();
		((myProductListActivity) screen).onActivityResult(1, 1, new Intent());
		// The image reaches the page as a javascript:loadNewImage( call, matched by prefix because
		// its arguments vary.
		TestSupport.waitFor(() -> loaded.stream().anyMatch(u -> u.startsWith("javascript:loadNewImage(")));
		assertEquals(Collections.emptyList(), RecordingWebView.offMain);
	}

	/** Back before the first page has loaded leaves the screen. */
	@Test
	public void backBeforeTheFirstPage() {
		for (Class<? extends Activity> cls : Arrays.asList(ProductListActivity.class, myProductListActivity.class,
				InquiryActivity.class, InformationCueListTActivity.class, xdqrActivity.class)) {
			// Only create() runs, so no page has loaded when back is pressed.
			screen = Robolectric.buildActivity(cls).create().get();
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
			// The up event is flagged as tracked, as the platform does for an up that follows a
			// tracked down, so Activity's onKeyUp treats it as a completed back press.
			screen.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(up, KeyEvent.FLAG_TRACKING));
			// The class name in the assertion message shows which screen failed.
			assertTrue(cls.getName(), screen.isFinishing());
		}
	}

	/** The typed text reaches the page as it is: '%' and '+' are no URL escapes. */
	@Test
	public void searchTextWithPercentAndPlus() {
		open(ProductListActivity.class, "getGoodDetailList.html");
		// The same text must arrive unchanged in every search call. Only the function name and the
		// extra arguments differ by screen.
		search(R.id.txtSel, R.id.btnSel, "inquiry('50% a+b')");
		open(InquiryActivity.class, "inquiryList.html");
		search(R.id.txtSel_inquiry, R.id.btnSel_inquiry, "searchInquiryGoodList('50% a+b','')");
		search(R.id.txtSel, R.id.btnSel, "searchInquiryGoodList('50% a+b')");
		open(myProductListActivity.class, "getGoodDetailList.html");
		search(R.id.txtSel_my, R.id.btnSel_my, "inquiryGoodDetail('50% a+b','')");
	}

	// ------------------------------------------------------------------ steps

	private void search(int box, int button, String call) {
		((EditText) screen.findViewById(box)).setText("50% a+b");
		// The fixed text "50% a+b" is typed before the click, and the wait is for the exact call.
		click(button);
		waitLoaded("javascript:" + call);
	}

	private void open(Class<? extends Activity> cls, String page) {
		// setup() runs the whole lifecycle through resume, and the screen's first asset page must
		// then load.
		screen = Robolectric.buildActivity(cls).setup().get();
		waitLoaded(ASSET + page);
	}

	private WebView web() {
		return (WebView) screen.findViewById(R.id.mywebView);
	}

	/** The bridge the page calls (AndroidClientJava). */
	private WebTimeClass page() {
		// The screen registers its bridge under this name, and the shadow keeps it so the test can
		// call it as the page would.
		return (WebTimeClass) shadowOf(web()).getJavascriptInterface("AndroidClientJava");
	}

	/** A code the page posts to the screen's handler (changHref). */
	private void post(int code) {
		// changHref hands the code to the screen's handler, so the looper is idled for the change
		// to show before any assertion.
		page().changHref(code);
		idle();
	}

	private void waitLoaded(String url) {
		// Polls, idling the main looper between checks, until TestSupport's 20-second limit.
		TestSupport.waitFor(() -> loaded.contains(url));
	}

	private void click(int id) {
		// Cleared first so that waitLoaded matches only what this click loads.
		loaded.clear();
		screen.findViewById(id).performClick();
		idle();
	}

	private void back() {
		loaded.clear();
		// Only the key-down event is sent. The screens act on it, and every check after back()
		// relies on that.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private Intent started() {
		// Takes the next queued start intent off the queue, so repeated calls read successive
		// starts.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static void idle() {
		// Runs the tasks queued on the paused main looper, such as handler posts made from bridge
		// calls.
		ShadowLooper.idleMainLooper();
	}

	private void assertTitle(String title) {
		assertEquals(title, ((TextView) screen.findViewById(R.id.txBarTitle1)).getText().toString());
	}

	/** Title, back button and home button. */
	private void assertBar(String title, int left, int home) {
		assertTitle(title);
		// The messages name the button whose visibility was wrong.
		assertEquals("left", left, screen.findViewById(R.id.btLeft).getVisibility());
		assertEquals("home", home, screen.findViewById(R.id.btHome).getVisibility());
	}

	/** The reminder screen's three right buttons: 提交, 确认, 保存. */
	private void assertRight(int submit, int confirm, int save) {
		assertEquals(submit, screen.findViewById(R.id.btRight6).getVisibility());
		assertEquals(confirm, screen.findViewById(R.id.btRight5).getVisibility());
		assertEquals(save, screen.findViewById(R.id.btRight4).getVisibility());
	}
}
