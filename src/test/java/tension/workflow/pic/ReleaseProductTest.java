package tension.workflow.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tension.workflow.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import tension.miaoyiclient.backlog.R;
import tension.stub.WebStandIn;
import tension.workflow.TestSupport;
import tension.workflow.common.webviewmanager.WebTimeClass;
import tension.workflow.miaoyi.ReleaseProductListActivity;
import tension.workflow.miaoyi.myProductListActivity;

@RunWith(RobolectricTestRunner.class)
public class ReleaseProductTest {
	private WebStandIn standIn;

	@Before
	public void setUp() {
		standIn = TestSupport.standIn();
		standIn.reset();
		TestSupport.signedIn("s1001", "m1001", "zhang");
	}

	@After
	public void tearDown() {
		TestSupport.closeScreens();
	}

	/** Takes a photo through the picker the caller opened; the camera answers with a bitmap in "data". */
	private static void photo(Activity caller, int width, int height) {
		// The caller must have just started the picker for a result; this consumes that start, so
		// each picture needs its own click on the picture button.
		IntentForResult open = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(SelectPicPopupWindow.class.getName(), open.intent.getComponent().getClassName());
		SelectPicPopupWindow picker = Robolectric.buildActivity(SelectPicPopupWindow.class, open.intent).setup().get();
		picker.findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap taken = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		taken.eraseColor(0xff336633);
		// The camera answers RESULT_OK with the bitmap under "data", the key the picker reads a
		// camera thumbnail from.
		shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", taken));
		assertTrue(picker.isFinishing());
		// The picker reports success with result code 1, not RESULT_OK, and the test forwards that
		// same code to the caller with the caller's own request.
		assertEquals(1, shadowOf(picker).getResultCode());
		shadowOf(caller).receiveResult(open.intent, 1, shadowOf(picker).getResultIntent());
	}

	private static void addPicture(PicMainActivity pic) {
		pic.findViewById(R.id.btnpic).performClick();
		photo(pic, 64, 48);
	}

	private static String lastUrl(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.mywebView)).getLastLoadedUrl();
	}

	private static WebTimeClass bridge(Activity a) {
		return (WebTimeClass) shadowOf((WebView) a.findViewById(R.id.mywebView)).getJavascriptInterface("AndroidClientJava");
	}

	private Path uploads() {
		// Uploads land under the signed-in member's name and the current year, so a run that
		// crosses a year boundary would look in the new year's folder.
		return standIn.filesDir().resolve("upload/zhang/" + Year.now());
	}

	@Test
	public void releaseAProductWithAPicture() {
		PicMainActivity pic = Robolectric.buildActivity(PicMainActivity.class).setup().get();
		Spinner places = (Spinner) pic.findViewById(R.id.txtGyd);
		Spinner units = (Spinner) pic.findViewById(R.id.txtdw);
		// Index 0 of each spinner is the placeholder, so real choices start at 1.
		assertEquals("[请选择, 山东潍坊, 江苏沭阳]", items(places));
		assertEquals("[请选择, 株, 棵, 平方米, 斤]", items(units));
		addPicture(pic);
		assertNotNull(((ImageView) pic.findViewById(R.id.img1)).getDrawable());
		((EditText) pic.findViewById(R.id.txtcpName)).setText("红叶石楠");
		// Place index 2 is sent on as code "p02", while unit index 1 is sent as the plain string
		// "1".
		places.setSelection(2);
		units.setSelection(1);
		pic.findViewById(R.id.btnnext).performClick();

		IntentForResult next = shadowOf(pic).getNextStartedActivityForResult();
		assertEquals(ReleaseProductListActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(10, next.requestCode);
		assertEquals("红叶石楠", next.intent.getStringExtra("txtcpName"));
		assertEquals("p02", next.intent.getStringExtra("txtGyd"));
		assertEquals("1", next.intent.getStringExtra("txtdw"));
		// fileNames is one entry per picture: 32 hex characters, a dot, an extension and a closing
		// "|", so one picture gives exactly one such block.
		assertTrue(next.intent.getStringExtra("fileNames").matches("[0-9a-f]{32}\\.\\w+\\|"));
		// the pictures reach the stand-in under the member's upload folder
		waitFor(() -> Files.isDirectory(uploads()) && uploads().toFile().list().length > 0);

		ReleaseProductListActivity form = Robolectric.buildActivity(ReleaseProductListActivity.class, next.intent).setup().get();
		String formUrl = ResourceBundle.getBundle("common").getString("webUrl") + "goodDetailMobileAction!toGoodDetailForm.do";
		waitFor(() -> formUrl.equals(lastUrl(form)));
		WebView webView = (WebView) form.findViewById(R.id.mywebView);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertTrue(lastUrl(form), lastUrl(form).startsWith("javascript:setValues('\\u7ea2\\u53f6\\u77f3\\u6960','p02','1','s1001','11111','zhang','"));

		// The page's success callback is invoked directly on the bridge, as the page script would
		// invoke it.
		bridge(form).addSuccessAndClose();
		waitFor(form::isFinishing);
		assertEquals("发布成功,请等待苗易网审核", ShadowToast.getTextOfLatestToast());
		assertEquals(10, shadowOf(form).getResultCode());
		shadowOf(pic).receiveResult(next.intent, 10, shadowOf(form).getResultIntent());
		// Receiving the form's result clears the first picture slot, so the next release starts
		// with no pictures.
		assertNull(((ImageView) pic.findViewById(R.id.img1)).getDrawable());
		// a second release carries only its own picture
		addPicture(pic);
		pic.findViewById(R.id.btnnext).performClick();
		String second = shadowOf(pic).getNextStartedActivityForResult().intent.getStringExtra("fileNames");
		// The second list must hold one new name and not repeat the first release's name.
		assertTrue(second, second.matches("[0-9a-f]{32}\\.\\w+\\|") && !second.equals(next.intent.getStringExtra("fileNames")));
	}

	@Test
	public void theFormsOtherAnswers() {
		Intent open = new Intent(TestSupport.context(), ReleaseProductListActivity.class).putExtra("txtcpName", "红叶石楠")
				.putExtra("txtGyd", "p01").putExtra("txtdw", "2").putExtra("fileNames", "a1.PNG|");
		// 7: the page could not save the product
		ReleaseProductListActivity failed = Robolectric.buildActivity(ReleaseProductListActivity.class, open).setup().get();
		// addError toasts a failure and sends the member back to the picture screen.
		bridge(failed).addError();
		waitFor(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(PicMainActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
		// leaving the form asks the page to delete the uploaded pictures
		ReleaseProductListActivity left = Robolectric.buildActivity(ReleaseProductListActivity.class, open).setup().get();
		// a link to another site opens in the browser, not in the page with the bridge
		WebView page = (WebView) left.findViewById(R.id.mywebView);
		// A link to a foreign host is handed to another activity with the URL as data, so the page
		// that holds the bridge never loads it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/a");
		assertEquals("http://example.com/a", shadowOf(left).getNextStartedActivity().getDataString());
		left.findViewById(R.id.btLeft).performClick();
		assertEquals("javascript:deleteImg('a1\\u002ePNG\\u007c','s1001')", lastUrl(left));
		assertTrue(left.isFinishing());
	}

	@Test
	public void nextChecksPictureNamePlaceAndUnitInOrder() {
		PicMainActivity pic = Robolectric.buildActivity(PicMainActivity.class).setup().get();
		// The toasts are in the order the next button checks them, and each step fixes only the
		// previous failure, so the next check is the one that fails.
		String[] toasts = { "提示：至少上传1张图片！", "提示：产品名称不能为空！", "提示：请选择供应地！", "提示：请选择单位！" };
		for (int step = 0; step < toasts.length; step++) {
			if (step == 1) {
				addPicture(pic);
			} else if (step == 2) {
				((EditText) pic.findViewById(R.id.txtcpName)).setText("红叶石楠");
			} else if (step == 3) {
				((Spinner) pic.findViewById(R.id.txtGyd)).setSelection(1);
			}
			pic.findViewById(R.id.btnnext).performClick();
			assertEquals(toasts[step], ShadowToast.getTextOfLatestToast());
			// After every refused click, no form activity has been started for a result.
			assertNull(shadowOf(pic).peekNextStartedActivityForResult());
		}
	}

	@Test
	public void aFifthPictureIsRefused() {
		PicMainActivity pic = Robolectric.buildActivity(PicMainActivity.class).setup().get();
		for (int i = 0; i < 4; i++) {
			addPicture(pic);
		}
		assertNotNull(((ImageView) pic.findViewById(R.id.img4)).getDrawable());
		// Clearing earlier toasts ensures that the toast read next comes from the fifth attempt.
		ShadowToast.reset();
		addPicture(pic);
		assertEquals("提示：最多只能上传4张图片！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fourAlbumPicturesAreUploadedOnceEachAndAFifthNot() throws Exception {
		PicMainActivity pic = Robolectric.buildActivity(PicMainActivity.class).setup().get();
		File png = File.createTempFile("album", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri chosen = Uri.parse("content://album/7");
		// Any query on the chosen URI returns this cursor, so the album choice resolves to the
		// temporary PNG's path.
		shadowOf(pic.getContentResolver()).setCursor(chosen, new BaseCursor() {
			// Every column maps to index 0, and getString always returns the PNG path, whatever
			// column the code asks for.
			public int getColumnIndexOrThrow(String column) { return 0; }
			public boolean moveToFirst() { return true; }
			public String getString(int column) { return png.getPath(); }
		});
		for (int i = 0; i < 5; i++) {
			pic.findViewById(R.id.btnpic).performClick();
			// Each click is answered directly with result code 1 and the album URI, which skips
			// the picker screen.
			shadowOf(pic).receiveResult(shadowOf(pic).getNextStartedActivityForResult().intent, 1, new Intent().setData(chosen));
		}
		((EditText) pic.findViewById(R.id.txtcpName)).setText("红叶石楠");
		((Spinner) pic.findViewById(R.id.txtGyd)).setSelection(1);
		((Spinner) pic.findViewById(R.id.txtdw)).setSelection(1);
		pic.findViewById(R.id.btnnext).performClick();
		String names = shadowOf(pic).getNextStartedActivityForResult().intent.getStringExtra("fileNames");
		// The temp file is deleted before the assertion, so a failed match does not leave it
		// behind.
		png.delete();
		// Exactly four entries, each with the .png extension: each of the first four pictures was
		// uploaded once and the fifth was dropped.
		assertTrue(names, names.matches("([0-9a-f]{32}\\.png\\|){4}"));
	}

	@Test
	public void withTheServerGoneNextNamesNoUnsentPictureAndAsksForAPlace() {
		PicMainActivity pic = Robolectric.buildActivity(PicMainActivity.class).setup().get();
		addPicture(pic);
		((EditText) pic.findViewById(R.id.txtcpName)).setText("红叶石楠");
		((Spinner) pic.findViewById(R.id.txtGyd)).setSelection(1);
		((Spinner) pic.findViewById(R.id.txtdw)).setSelection(1);
		standIn.stop();
		// the picture's upload fails, so the form gets no name for it
		pic.findViewById(R.id.btnnext).performClick();
		// With the upload failed, the form still opens, but with an empty name list.
		assertEquals("", shadowOf(pic).getNextStartedActivityForResult().intent.getStringExtra("fileNames"));
		// no places or units could be read, so the spinners are empty
		PicMainActivity empty = Robolectric.buildActivity(PicMainActivity.class).setup().get();
		// No place is selected here; the empty spinner alone makes the place check fail.
		addPicture(empty);
		((EditText) empty.findViewById(R.id.txtcpName)).setText("红叶石楠");
		empty.findViewById(R.id.btnnext).performClick();
		assertEquals("提示：请选择供应地！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickerPicksFromTheAlbumOrCancels() {
		PicMainActivity pic = Robolectric.buildActivity(PicMainActivity.class).setup().get();
		pic.findViewById(R.id.btnpic).performClick();
		Intent open = shadowOf(pic).getNextStartedActivity();
		SelectPicPopupWindow picker = Robolectric.buildActivity(SelectPicPopupWindow.class, open).setup().get();
		picker.findViewById(R.id.btn_pick_photo).performClick();
		Intent album = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
		assertEquals("image/*", album.getType());
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		shadowOf(picker).receiveResult(album, Activity.RESULT_OK, new Intent().setData(chosen));
		assertEquals(1, shadowOf(picker).getResultCode());
		assertEquals(chosen, shadowOf(picker).getResultIntent().getData());

		SelectPicPopupWindow cancelled = Robolectric.buildActivity(SelectPicPopupWindow.class, open).setup().get();
		cancelled.findViewById(R.id.btn_cancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void aPictureForMyProductIsUploaded() throws Exception {
		myProductListActivity mine = Robolectric.buildActivity(myProductListActivity.class).setup().get();
		// selImg is called on the bridge as the page would call it, and the request it starts
		// appears asynchronously, hence the wait.
		bridge(mine).selImg();
		waitFor(() -> shadowOf(mine).peekNextStartedActivityForResult() != null);
		assertEquals(1, shadowOf(mine).peekNextStartedActivityForResult().requestCode);
		photo(mine, 320, 240);
		waitFor(() -> lastUrl(mine).startsWith("javascript:loadNewImage("));
		// The loadNewImage call carries two quoted paths; the regex turns them into "small large"
		// and the split separates them.
		String[] paths = lastUrl(mine).replaceAll("^javascript:loadNewImage\\('(.*)','(.*)'\\)$", "$1 $2").split(" ");
		// The small image is named s_ plus the folder name, as JPEG, inside a folder under the
		// member's yearly upload directory.
		assertTrue(paths[0], paths[0].matches("/upload/zhang/" + Year.now() + "/(\\w+)/s_\\1\\.JPEG"));
		assertEquals(paths[0].replace("/s_", "/"), paths[1]);
		assertTrue(Files.isRegularFile(standIn.filesDir().resolve(paths[0].substring(1))));
		assertTrue(Files.isRegularFile(standIn.filesDir().resolve(paths[1].substring(1))));
		// The temporary camera photo is gone once the upload has finished.
		assertFalse(new File(myProductListActivity.SD_CARD_TEMP_PHOTO_PATH).exists());
		assertEquals(ResourceBundle.getBundle("common").getString("webUrl"), bridge(mine).getWebUrl());
	}

	@Test
	public void sampleSizeIsAPowerOfTwoUpToEightThenAMultipleOfEight() {
		myProductListActivity mine = Robolectric.buildActivity(myProductListActivity.class).setup().get();
		// Each row is width, height and expected sample. With a limit of 800*480 = 384,000 pixels:
		// 640x480 fits (1), 1600x1200 is 5 times over and rounds up to 4, 3264x2448 gives 8, and
		// 8000x6000 gives 16, a multiple of eight.
		int[][] cases = { { 640, 480, 1 }, { 1600, 1200, 4 }, { 3264, 2448, 8 }, { 8000, 6000, 16 } };
		for (int[] c : cases) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.outWidth = c[0];
			o.outHeight = c[1];
			assertEquals(c[0] + "x" + c[1], c[2], mine.computeSampleSize(o, -1, 800 * 480));
		}
	}

	/**
	 * Builds the "[a, b]" text that List.toString would give from the spinner's items.
	 */
	private static String items(Spinner s) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < s.getCount(); i++) {
			b.append(i == 0 ? "" : ", ").append(s.getItemAtPosition(i));
		}
		return b.append("]").toString();
	}
}
