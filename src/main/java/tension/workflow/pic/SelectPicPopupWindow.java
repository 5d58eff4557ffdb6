/*
 * Shows a small choice box that starts the camera or the gallery picker for an image and passes
 * the result back to its caller. Taps outside the box close it. A camera photo is also written to
 * a JPEG file, and its path is stored in a static field of myProductListActivity.
 */
package tension.workflow.pic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tension.miaoyiclient.backlog.R;
import tension.workflow.miaoyi.myProductListActivity;

/**
 * 图片选择框：拍照、从相册选择或取消。选好的图片以结果码1连同相机或相册返回的数据交回调用界面
 */
public class SelectPicPopupWindow extends Activity implements OnClickListener {
	private Button btn_take_photo;
	private Button btn_pick_photo;
	private Button btn_cancel;
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog);
		btn_take_photo = (Button) findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		layout = (LinearLayout) findViewById(R.id.pop_layout);
		// 点在选择框内不关闭窗口，点在框外由onTouchEvent关闭
		layout.setOnClickListener(new OnClickListener() {
			// The empty listener consumes taps inside the box, so they never reach onTouchEvent.
			public void onClick(View v) {
			}
		});
		btn_take_photo.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	// 点击选择框以外的地方关闭窗口
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity itself, meaning one outside the box, closes it with
		// no result set.
		finish();
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Request code 1 is the camera and 2 the gallery; onActivityResult treats only 1
		// specially.
		case R.id.btn_take_photo:
			// 拍照：相机在data中返回照片
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
			break;
		case R.id.btn_pick_photo:
			// 从相册选择
			Intent pick = new Intent(Intent.ACTION_PICK, null);
			pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(pick, 2);
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 取消拍照或选择时留在选择框
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// 拍照返回时照片另存为SD卡临时文件，我的苗木界面从SD_CARD_TEMP_PHOTO_PATH读取
		if (requestCode == 1 && data.getExtras() != null) {
			// The camera returns a Bitmap under the extra key data; only requestCode 1 looks for
			// it and saves a file.
			Bitmap photo = (Bitmap) data.getExtras().getParcelable("data");
			if (photo != null) {
				savePhoto(photo);
			}
		}
		// Result code 1 is used for both sources, and the intent is passed on unchanged, so the
		// caller gets the gallery URI or the camera extras as they arrived.
		setResult(1, data);
		finish();
	}

	/**
	 * Overwrites the same temp.jpg in the miaoe folder on each call, creating the folder first;
	 * JPEG quality 100 is the highest setting. Write errors are only printed, and the path stays
	 * set.
	 */
	private void savePhoto(Bitmap photo) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/miaoe");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		myProductListActivity.SD_CARD_TEMP_PHOTO_PATH = dir + "/temp.jpg";
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(myProductListActivity.SD_CARD_TEMP_PHOTO_PATH);
			photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
