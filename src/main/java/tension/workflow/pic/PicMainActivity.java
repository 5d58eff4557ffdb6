/*
 * Lets a user pick up to four product pictures from the gallery or camera, enter a product name,
 * choose a supply place and a unit, upload the pictures and hand the details to the release
 * screen. onCreate fetches both spinner lists from the web service, reading each XML reply's
 * result flag and JSON body. Picked pictures fill img1 to img4 in order, while imgNum tracks the
 * next free slot and imgUrls collects their paths. The next button uploads each path on a joined
 * MyThread, whose uploadFile call appends the server-side name to fileNames, then passes the name,
 * ids and fileNames on. A result code of 10 resets this shared state.
 */
package tension.workflow.pic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.gethttpresult.HttpResult;
import tension.workflow.common.isnull.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.common.xml.DomXmlHelper;
import tension.workflow.entity.SelectEntity;
import tension.workflow.miaoyi.ReleaseProductListActivity;

public class PicMainActivity extends Activity {
	private ImageView photo;
	private ImageView nextButton;
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	private EditText txtcpName;
	private Spinner txtGyd;
	private Spinner txtdw;
	/**
	 * Path for the next MyThread; it must be assigned before the thread is constructed, because
	 * the thread copies it at that moment.
	 */
	private File file;
	/**
	 * Next free picture slot, from 1 to 5: 1 means no picture yet, 5 means all four slots are
	 * filled, and the next button needs at least 2.
	 */
	private int imgNum = 1;
	/**
	 * Pictures are only added while this is 0.
	 */
	private int imgDeleteNum = 0;
	/**
	 * Comma-terminated local paths such as "a.jpg,b.PNG,"; split(",") drops the trailing empty
	 * entry.
	 */
	private String imgUrls = "";
	/**
	 * Pipe-terminated server-side names built by uploadFile, such as a 32-character name plus
	 * ".jpg|", sent to the release screen unchanged.
	 */
	private String fileNames = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		photo = (ImageView) findViewById(R.id.btnpic);
		nextButton = (ImageView) findViewById(R.id.btnnext);
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);
		img4 = (ImageView) findViewById(R.id.img4);
		txtcpName = (EditText) findViewById(R.id.txtcpName);
		txtGyd = (Spinner) findViewById(R.id.txtGyd);
		txtdw = (Spinner) findViewById(R.id.txtdw);
		// Shared by both requests; it stays null if the first request throws.
		String xml = null;

		// 查询供应地
		try {
			SharedPreferences shared = getApplicationContext()
					.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
			// 请求路径
			String wurl = UserInfo.getWebServiceUrl("common", "webUrl")
					+ "goodDetailHttpServiceAction!operateRegisterAddressBySupplierId.do?supplierId="
					+ shared.getString(UserInfo.LOGINID, null);
			// 请求结果
			xml = HttpResult.posturl(wurl);
		} catch (IOException e) {
			e.printStackTrace();
		}

		SelectEntity e;
		List<SelectEntity> lst = new ArrayList<SelectEntity>();
		// Default index; with an empty list nothing is selected, and the next button's null check
		// catches that.
		int gyd = 0; // 供应地默认Item

		if (!StringUtils.isEmptyOrNull(xml)) {
			// A successful reply has result "1" and a body holding a JSON array; any other result
			// leaves the list empty.
			Map<String, Object> map = DomXmlHelper.analyticalXml(xml, DomXmlHelper.XMLSTR);
			String result = (String) map.get("result");
			if ("1".equals(result)) {
				try {
					JSONArray ary = new JSONArray((String) map.get("body"));
					JSONObject obj;
					JSONObject jsonObject;
					for (int i = 0; i < ary.length(); i++) {
						// 取出每个JSON对象
						obj = ary.getJSONObject(i);
						// Each element wraps its supply place in an "ora" object, whose id is the
						// value the next button later sends.
						jsonObject = obj.getJSONObject("ora");
						e = new SelectEntity(jsonObject.get("id").toString(),
								jsonObject.get("name").toString());
						lst.add(e);
					}
				} catch (JSONException de) {
					// A malformed element ends the loop, but entries read before it stay in the
					// list.
					de.printStackTrace();
				}
			}
		}

		ArrayAdapter<SelectEntity> Adapter = new ArrayAdapter<SelectEntity>(
				getApplicationContext(), android.R.layout.simple_spinner_item,
				lst);
		txtGyd.setAdapter(Adapter);
		txtGyd.setSelection(gyd);

		// 查询单位
		try {
			@SuppressWarnings("unused")
			SharedPreferences shared = getApplicationContext()
					.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
			// 请求路径
			String wurl = UserInfo.getWebServiceUrl("common", "webUrl")
					+ "goodDetailHttpServiceAction!getUintList.do";
			// 请求结果
			xml = HttpResult.posturl(wurl);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		List<SelectEntity> lst2 = new ArrayList<SelectEntity>();
		int dw = 0; // 单位默认Item

		if (!StringUtils.isEmptyOrNull(xml)) {
			Map<String, Object> map = DomXmlHelper.analyticalXml(xml, DomXmlHelper.XMLSTR);
			String result = (String) map.get("result");
			if ("1".equals(result)) {
				try {
					JSONArray ary = new JSONArray((String) map.get("body"));
					JSONObject obj;
					JSONObject jsonObject;
					for (int i = 0; i < ary.length(); i++) {
						// 取出每个JSON对象
						obj = ary.getJSONObject(i);
						// Units come wrapped in "unit", and their mark, not an id, is the value
						// kept and later sent.
						jsonObject = obj.getJSONObject("unit");
						e = new SelectEntity(jsonObject.get("mark")
								.toString(), jsonObject.get("name").toString());
						lst2.add(e);
					}
				} catch (JSONException de) {
					de.printStackTrace();
				}
			}
		}

		ArrayAdapter<SelectEntity> Adapter2 = new ArrayAdapter<SelectEntity>(
				getApplicationContext(), android.R.layout.simple_spinner_item,
				lst2);
		txtdw.setAdapter(Adapter2);
		txtdw.setSelection(dw);

		photo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 图片选择(拍照/相册)
				Intent imgIntent = new Intent(PicMainActivity.this,
						SelectPicPopupWindow.class);
				// onActivityResult switches on the result code, so the picker must finish with
				// result code 1 for its picture to be used.
				startActivityForResult(imgIntent, 1);
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The checks run in this order and only the first failure is shown; imgNum below 2
				// means no picture was added.
				if (imgNum < 2) {
					Toast.makeText(getApplicationContext(),
							"提示：至少上传1张图片！", Toast.LENGTH_SHORT).show();
				} else if (StringUtils.isEmptyOrNull(txtcpName.getText())) {
					Toast.makeText(getApplicationContext(), "提示：产品名称不能为空！",
							Toast.LENGTH_SHORT).show();
				} else if (txtGyd.getSelectedItem() == null
						|| StringUtils.isEmptyOrNull(((SelectEntity) txtGyd
						.getSelectedItem()).GetID())) {
					Toast.makeText(getApplicationContext(), "提示：请选择供应地！",
							Toast.LENGTH_SHORT).show();
				} else if (txtdw.getSelectedItem() == null
						|| StringUtils.isEmptyOrNull(((SelectEntity) txtdw
						.getSelectedItem()).GetID())) {
					Toast.makeText(getApplicationContext(), "提示：请选择单位！",
							Toast.LENGTH_SHORT).show();
				} else {

					// -----上传原图-----
					if (imgUrls != "") {
						String[] url = imgUrls.split(",");
						// Each path gets its own upload thread; the form opens once each has
						// recorded its file name.
						for (int i = 0; i < url.length; i++) {
							// join makes the uploads run one after another, so fileNames grows in
							// the same order as the paths.
							file = new File(url[i]);
							MyThread upload = new MyThread();
							upload.start();
							try {
								upload.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// -----下一步-----
					// 调转到提交产品列表界面
					Intent intent = new Intent(PicMainActivity.this,
							ReleaseProductListActivity.class);
					// Extras for the release screen: product text, supply place id, unit mark and
					// the pipe-separated uploaded names.
					Bundle bundle = new Bundle();
					bundle.putString("txtcpName", txtcpName.getText()
							.toString());
					bundle.putString("txtGyd",
							((SelectEntity) txtGyd.getSelectedItem()).GetID());
					bundle.putString("txtdw",
							((SelectEntity) txtdw.getSelectedItem()).GetID());
					bundle.putString("fileNames", fileNames);
					intent.putExtras(bundle);
					// When the release screen finishes with result code 10, the pictures and their
					// paths are cleared.
					startActivityForResult(intent, 10);
				}
			}
		});
	}

	/**
	 * Runs one uploadFile call; the caller waits on join, so the UI thread stays blocked until
	 * that upload ends.
	 */
	private class MyThread extends Thread {
		// 创建线程时记下当前文件，避免多个线程读取同一个字段
		private final File imageFile = file;

		@Override
		public void run() {
			uploadFile(imageFile);
		}
	}

	// 上传文件到服务器
	public void uploadFile(File imageFile) {
		try {
			String requestUrl = UserInfo.getWebServiceUrl("common", "webUrl")
					+ "uploadFileAction!uploadGoodDetailImg.do";
			// 请求普通信息
			SharedPreferences shared = getApplicationContext()
					.getSharedPreferences(UserInfo.DATA, Context.MODE_PRIVATE);
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", shared.getString(UserInfo.LOGINNAME, null));
			// A 32-character hex name: the UUID's 36 characters minus its four hyphens.
			String guid = UUID.randomUUID().toString().replace("-", "");
			String fileName = imageFile.getName();
			// Keeps the extension with its dot, so "IMG_7.jpg" gives ".jpg"; a name with no dot
			// makes substring(-1) throw, the catch swallows it, and nothing is uploaded or
			// recorded.
			fileName = fileName.substring(fileName.lastIndexOf("."));
			FormFile formfile = new FormFile(guid + fileName, imageFile,
					"image", "application/octet-stream");
			FileUtil.post(requestUrl, params, formfile);
			// Appended only after post returns without throwing, so a failed upload adds no name.
			fileNames += guid + fileName + "|";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode: 1 comes from the picture picker and 10 from the
		// release screen.
		switch (resultCode) {
		// 当选择照片返回时
		case 1:
			if (data != null) {
				// 选择图片返回
				Uri mImageCaptureUri = data.getData();
				// 相册形式返回
				if (mImageCaptureUri != null) {
					try {
						String[] proj = { MediaStore.Images.Media.DATA };
						// Resolves the Uri to a file path through the media store's DATA column in
						// the first row.
						Cursor cursor = managedQuery(mImageCaptureUri, proj,
								null, null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(column_index);
						// The downsampled, recompressed bitmap feeds the local copy and the
						// thumbnail, while imgUrls records the original gallery path rather than
						// the saved copy.
						Bitmap image = getimage(path);

						// 保存图片到手机根目录(/miaoe)
						SavePicInLocal(image);

						if (image != null && imgDeleteNum == 0) {
							// Fills the next slot in order; once imgNum reaches 5, further picks
							// only show a toast.
							if (imgNum == 1) {
								img1.setImageDrawable(getMPic(image));
								imgUrls += path + ",";
								imgNum++;
							} else if (imgNum == 2) {
								img2.setImageDrawable(getMPic(image));
								imgUrls += path + ",";
								imgNum++;
							} else if (imgNum == 3) {
								img3.setImageDrawable(getMPic(image));
								imgUrls += path + ",";
								imgNum++;
							} else if (imgNum == 4) {
								img4.setImageDrawable(getMPic(image));
								imgUrls += path + ",";
								imgNum++;
							} else if (imgNum == 5) {
								Toast.makeText(getApplicationContext(),
										"提示：最多只能上传4张图片！", Toast.LENGTH_SHORT)
										.show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// 拍照形式返回
					Bundle extras = data.getExtras();
					if (extras != null) {
						// 保存图片到手机根目录
						Bitmap image = (Bitmap) extras.getParcelable("data");
						if (image != null) {
							// A camera picture has no file of its own, so the saved PNG path is
							// what gets uploaded.
							String path = SavePicInLocal(image);
							if (imgDeleteNum == 0) {
								if (imgNum == 1) {
									img1.setImageDrawable(getMPic(image));
									imgUrls += path + ",";
									imgNum++;
								} else if (imgNum == 2) {
									img2.setImageDrawable(getMPic(image));
									imgUrls += path + ",";
									imgNum++;
								} else if (imgNum == 3) {
									img3.setImageDrawable(getMPic(image));
									imgUrls += path + ",";
									imgNum++;
								} else if (imgNum == 4) {
									img4.setImageDrawable(getMPic(image));
									imgUrls += path + ",";
									imgNum++;
								} else if (imgNum == 5) {
									Toast.makeText(getApplicationContext(),
											"提示：最多只能上传4张图片！",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
			}
			break;
		case 10:
			img1.setImageDrawable(null);
			img2.setImageDrawable(null);
			img3.setImageDrawable(null);
			img4.setImageDrawable(null);
			// The released product's pictures and file names are cleared with the counter and views.
			imgUrls = "";
			fileNames = "";
			imgNum = 1;
		}
	}

	/**
	 * 图片修改为170*170
	 */
	private BitmapDrawable getMPic(Bitmap bitmapOrg) {

		// 获取这个图片的宽和高
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		// 获取屏幕的大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 定义预转换成的图片的宽度和高度
		int newWidth = 170;
		int newHeight = 170;

		// 计算缩放率，新尺寸除原始尺寸
		float scaleWidth = ((float) newWidth) / width;
		// Each axis is scaled separately, so the aspect ratio is not kept: 340x680 gives 0.5 and
		// 0.25, and both sides end at 170 pixels.
		float scaleHeight = ((float) newHeight) / height;

		// 创建操作图片用的 matrix 对象
		Matrix matrix = new Matrix();

		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);

		// Copies the whole source through the scaling matrix; true enables filtering for smoother
		// results.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
				height, matrix, true);

		return new BitmapDrawable(resizedBitmap);
	}

	/**
	 * 保存图片到手机根目录
	 */
	private String SavePicInLocal(Bitmap bitmap) {
		String fileName = "";
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			// PNG is lossless, so quality 100 has no effect, and the whole encoded image is held
			// in memory before writing.
			bitmap.compress(CompressFormat.PNG, 100, baos);
			byte[] byteArray = baos.toByteArray();

			String saveDir = Environment.getExternalStorageDirectory()
					+ "/miaoe";
			File dir = new File(saveDir);
			if (!dir.exists()) {
				// mkdir creates only this one directory level.
				dir.mkdir();
			}

			// 原图
			fileName = saveDir + "/" + System.currentTimeMillis() + ".PNG";
			File file = new File(fileName);
			file.delete();
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(byteArray);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			// Closing bos also closes fos; the second close of fos has no further effect.
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		// The full saved path, or an empty string if encoding failed before the name was built,
		// for example with a null bitmap.
		return fileName;
	}

	private Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设为true了
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		// 目标尺寸为800*480
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// inSampleSize comes from the longer side: 1920x1080 gives 1920/480 = 4, 1080x2400 gives
		// 2400/800 = 3, and a square image stays at 1 whatever its size.
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时把options.inJustDecodeBounds 设回false了
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}

	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int quality = 100;
		// The size is checked in whole KB, so the loop stops once the data is below 101*1024
		// bytes; the first pass re-encodes at 100 before quality drops, so the qualities tried are
		// 100, 100, 90, 80 and so on.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里压缩quality%，把压缩后的数据存放到baos中
			quality -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		// Decodes the final JPEG bytes so the returned bitmap carries the compression loss.
		return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}
}
