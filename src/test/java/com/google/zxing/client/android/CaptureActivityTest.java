/*
 * Robolectric tests for QR scanning. They open the scanner from the product page's JavaScript
 * bridge, drive the shadow camera with NV21 preview frames built as byte arrays, and check that
 * the decoded text travels back into the page. A second test checks that blank frames leave the
 * scanner open.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tension.workflow.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import tension.miaoyiclient.backlog.R;
import tension.workflow.TestSupport;
import tension.workflow.common.webviewmanager.WebTimeClass;
import tension.workflow.miaoyi.myProductListActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	// the camera shadow's preview size; frames are NV21 (yuv420sp)
	private static final int W = 640, H = 480;

	@Before
	public void setUp() {
		TestSupport.standIn();
		TestSupport.signedIn("s1001", "m1001", "zhang");
	}

	@After
	public void tearDown() {
		TestSupport.closeScreens();
	}

	/** Opens the scanner and lets its preview surface come up, which opens the camera. */
	private static Camera scanner(CaptureActivity capture) {
		// Firing surfaceCreated on each registered callback is what makes the activity open its
		// camera; the callbacks are copied to an array first so the loop is not disturbed if a
		// callback changes the list.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		// camera is a private field of CaptureActivity, read by reflection.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertEquals(true, shadowOf(camera).isPreviewing());
		return camera;
	}

	/** A preview frame showing the text as a QR code on white. */
	private static byte[] frame(String text) throws Exception {
		byte[] nv21 = blank();
		// The 400 by 400 code is drawn centred: x is offset by (640 - 400) / 2 = 120 and y by (480
		// - 400) / 2 = 40, and only dark modules are written, as luma 0.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				if (qr.get(x, y)) {
					nv21[(y + 40) * W + x + 120] = 0;
				}
			}
		}
		return nv21;
	}

	private static byte[] blank() {
		// NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution:
		// 640 * 480 = 307200 luma bytes plus 153600 chroma bytes, 460800 in all. Luma 255 is white
		// and chroma 128 is neutral, which gives a plain white frame.
		byte[] nv21 = new byte[W * H * 3 / 2];
		Arrays.fill(nv21, 0, W * H, (byte) 255);
		Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
		return nv21;
	}

	@Test
	public void scannedCodeGoesToMyProductPage() throws Exception {
		myProductListActivity mine = Robolectric.buildActivity(myProductListActivity.class).setup().get();
		WebView webView = (WebView) mine.findViewById(R.id.mywebView);
		((WebTimeClass) shadowOf(webView).getJavascriptInterface("AndroidClientJava")).showSDCodeID();
		// The product page must start the scanner for a result with request code 2.
		waitFor(() -> shadowOf(mine).peekNextStartedActivityForResult() != null);
		IntentForResult open = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals(2, open.requestCode);
		assertEquals(CaptureActivity.class.getName(), open.intent.getComponent().getClassName());

		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, open.intent).setup().get();
		Camera camera = scanner(capture);
		byte[] code = frame("MY-2013-0042");
		// the camera keeps sending frames until one is decoded
		waitFor(() -> {
			shadowOf(camera).invokePreviewCallback(code);
			return capture.isFinishing();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		// The decoded text comes back in the barCode extra.
		assertEquals("MY-2013-0042", result.getStringExtra("barCode"));

		// Delivering the result to the product screen should make it call the page function with
		// the text in quotes.
		shadowOf(mine).receiveResult(open.intent, Activity.RESULT_OK, result);
		assertEquals("javascript:setDimensionaCodeID('MY-2013-0042')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void aFrameWithNoCodeReturnsNothing() throws Exception {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		Camera camera = scanner(capture);
		byte[] empty = blank();
		// For one second, blank frames are sent every 20 ms, and the main looper is drained after
		// each so that any posted result would be handled.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(camera).invokePreviewCallback(empty);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertFalse(capture.isFinishing());
		// With no decode the activity never sets a result, so the code stays at the default
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
	}
}
