/*
 * Scans a barcode from the camera preview. The camera opens once the preview surface exists, and
 * every frame reaches onPreviewFrame. At most one frame at a time is decoded on a DecodeThread,
 * and the decoding flag is the shared gate. The thread posts its outcome to the main-thread
 * handler: on failure the handler clears the flag so the next frame is tried, and on success it
 * returns the text as the barCode extra and finishes. onPause releases the camera, and onResume or
 * surfaceCreated reopens it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import tension.miaoyiclient.backlog.R;

/**
 * 条码扫描：读取相机的预览帧并解码，第一个解出的文本以barCode返回给调用界面
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private boolean hasSurface;
	// 正在解码一帧时，其余的预览帧丢弃；同一时间只有一个解码线程
	private boolean decoding;
	private TextView statusView;
	/**
	 * Shared by every DecodeThread; the decoding flag keeps a single thread using it at a time,
	 * and it is reset after each frame.
	 */
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture);
		statusView = (TextView) findViewById(R.id.status_view);
		hasSurface = false;
		// Created on the main thread, so messages sent from DecodeThread are handled there, where
		// onPreviewFrame also reads decoding and where finish is called.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case R.id.decode_succeeded:
					// 返回条码内容
					Intent intent = new Intent();
					intent.putExtra("barCode", (String) msg.obj);
					setResult(RESULT_OK, intent);
					finish();
					break;
				case R.id.decode_failed:
					// 本帧没有条码，继续解下一帧
					decoding = false;
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// If the surface survived a pause, the camera can open now; otherwise opening waits for
		// surfaceCreated.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// 预览界面建立后在surfaceCreated中打开相机
			surfaceHolder.addCallback(this);
			// Push buffers are needed for a camera preview on older Android releases; newer
			// releases ignore this setting.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Both onResume and surfaceCreated can reach here, so a camera that is already open is
		// kept.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			statusView.setText("无法打开相机，请检查相机是否可用");
			// Releases a partly opened camera and leaves camera null, so a later onResume can try
			// again.
			closeCamera();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared first so that no frame is delivered while the camera is
			// being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		if (decoding || data == null) {
			return;
		}
		decoding = true;
		// Frames use the default preview format, NV21, whose first width*height bytes are
		// luminance; for example, 640x480 gives a 307200-byte Y plane that
		// PlanarYUVLuminanceSource reads.
		Camera.Size size = camera.getParameters().getPreviewSize();
		new DecodeThread(data, size.width, size.height).start();
	}

	/**
	 * 在后台解一帧预览图像(YUV)，结果发回界面
	 */
	private class DecodeThread extends Thread {
		private final byte[] data;
		private final int width;
		private final int height;

		DecodeThread(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			Result rawResult = null;
			try {
				// The crop rectangle spans the whole frame, and false means the image is not
				// mirrored.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
						width, height, false);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				rawResult = multiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// 没有找到条码
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				multiFormatReader.reset();
			}
			// Exactly one message is sent per frame, so either decoding is cleared or the activity
			// finishes; without a message no later frame would be decoded.
			if (rawResult != null) {
				Message.obtain(handler, R.id.decode_succeeded, rawResult.getText()).sendToTarget();
			} else {
				Message.obtain(handler, R.id.decode_failed).sendToTarget();
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes the next onResume register the callback and wait for a new surface.
		hasSurface = false;
	}
}
