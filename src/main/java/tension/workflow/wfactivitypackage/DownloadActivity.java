/*
 * Lists attachments passed in the starting intent and lets each one be downloaded on its own
 * thread, paused, deleted, or opened with a matching viewer app. An update package is handed to
 * UpdateService instead. Rows are maps with name and url, and downloaders records which names have
 * a running thread; start, open and the row buttons all read it. Each thread reports completion or
 * failure to downloadHandler, which drops the name from downloaders and shows a toast. Pausing
 * sets a flag the thread polls, and a paused thread sends no message.
 */
package tension.workflow.wfactivitypackage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.AbstractTemplateListActivity;
import tension.workflow.common.isnull.OpenFiles;
import tension.workflow.common.isnull.StringUtils;
import tension.workflow.common.updateservice.UpdateService;

/**
 * 下载管理：更新包（extra url）交给UpdateService在通知栏下载；审批附件（extras originalFileNames、
 * downLoadUrls，均以","结尾）每个一行，可开始、暂停、删除、打开，文件存放在wfdownloadpath。
 */
public class DownloadActivity extends AbstractTemplateListActivity {

	/**
	 * Message what codes sent by DownloadThread.
	 */
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	/**
	 * One map per list row with keys name and url; filled once in onCreate and read by the
	 * adapter.
	 */
	private List<Map<String, String>> downloadData = new ArrayList<Map<String, String>>();
	// 正在下载的附件，键为文件名
	private Map<String, DownloadThread> downloaders = new HashMap<String, DownloadThread>();
	/**
	 * Folder from the wfdownloadpath string resource; files are saved under their row name, so two
	 * rows with the same name share one file.
	 */
	private String downloadPath;

	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The entry is removed before the toast, so a finished or failed name can be started
			// again; paused threads never reach this handler.
			downloaders.remove(msg.obj);
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				Toast.makeText(getApplicationContext(), msg.obj + " 下载完成", Toast.LENGTH_SHORT).show();
				break;
			case DOWNLOAD_FAIL:
				Toast.makeText(getApplicationContext(), msg.obj + " 下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfdownloadmange);
		downloadPath = getResources().getString(R.string.wfdownloadpath);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// With no extras the screen stays empty and no adapter is set.
			return;
		}
		// 更新包：由UpdateService下载，通知栏显示进度，完成后点击安装
		if (extras.getString("url") != null) {
			// Only the presence of url is checked; the service intent carries titleId alone, and
			// the activity finishes at once.
			Intent updateIntent = new Intent(this, UpdateService.class);
			updateIntent.putExtra("titleId", R.string.app_name);
			startService(updateIntent);
			Toast.makeText(getApplicationContext(), "正在下载更新包，请查看通知栏。", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// 附件：名称与地址一一对应
		String[] names = String.valueOf(extras.getString("originalFileNames")).split(",");
		// split drops trailing empty strings, so "a.doc,b.pdf," gives two entries. An empty name
		// in the middle, as in "a.doc,,b.pdf", is skipped along with its URL, and rows stop at the
		// shorter of the two arrays.
		String[] urls = String.valueOf(extras.getString("downLoadUrls")).split(",");
		for (int i = 0; i < names.length && i < urls.length; i++) {
			if (StringUtils.isEmptyOrNull(names[i])) {
				continue;
			}
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", names[i]);
			row.put("url", getDownloadUrl(urls[i]));
			downloadData.add(row);
		}
		setListAdapter(new DownloadAdapter());
	}

	/**
	 * 相对地址接在表单服务器地址（webupdateserver）后
	 */
	private String getDownloadUrl(String url) {
		// Example: "upload\files\a.doc" becomes "upload/files/a.doc" and, since it does not start
		// with http, is joined to webupdateserver from the common resource bundle; http and https
		// addresses are kept whole.
		url = url.replace("\\", "/");
		if (url.startsWith("http")) {
			return url;
		}
		return ResourceBundle.getBundle("common").getString("webupdateserver") + StringUtils.isStartWithChar(url);
	}

	private void start(Map<String, String> row) {
		String name = row.get("name");
		// A name with a running thread is not started twice.
		if (downloaders.containsKey(name)) {
			Toast.makeText(getApplicationContext(), name + " 正在下载", Toast.LENGTH_SHORT).show();
			return;
		}
		DownloadThread thread = new DownloadThread(name, row.get("url"));
		// Registered before the thread starts, so the name is already blocked when the thread
		// begins, and the handler can remove it when the download ends.
		downloaders.put(name, thread);
		thread.start();
		Toast.makeText(getApplicationContext(), name + " 开始下载", Toast.LENGTH_SHORT).show();
	}

	private void pause(Map<String, String> row) {
		// Removing the entry at once lets start launch a fresh thread, which resumes from the
		// partial file's length, even while the old thread is still stopping.
		DownloadThread thread = downloaders.remove(row.get("name"));
		if (thread != null) {
			thread.paused = true;
			Toast.makeText(getApplicationContext(), row.get("name") + " 已暂停", Toast.LENGTH_SHORT).show();
		}
	}

	private void delete(Map<String, String> row) {
		// Pausing first stops the thread's writes at its next loop check; the row stays in the
		// list and can be downloaded again.
		pause(row);
		File file = new File(downloadPath, row.get("name"));
		if (file.exists()) {
			file.delete();
		}
		Toast.makeText(getApplicationContext(), row.get("name") + " 已删除", Toast.LENGTH_SHORT).show();
	}

	private void open(Map<String, String> row) {
		File file = new File(downloadPath, row.get("name"));
		// A file whose name is still in downloaders may be partial, so it is not opened.
		if (!file.exists() || downloaders.containsKey(row.get("name"))) {
			Toast.makeText(getApplicationContext(), "文件尚未下载完成", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = getOpenIntent(file);
		if (intent == null) {
			Toast.makeText(getApplicationContext(), "无法打开，请安装相应的软件！", Toast.LENGTH_LONG).show();
		} else {
			try {
				// startActivity throws when no installed app handles the intent.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "无法打开，请安装相应的软件！", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 按文件结尾选择查看程序，与FilesActivity的顺序相同
	 */
	private Intent getOpenIntent(File file) {
		// The first group whose endings match wins, so the order of checks decides a path that
		// fits more than one array.
		String path = file.getPath();
		if (endsWith(path, R.array.fileEndingImage)) {
			return OpenFiles.getImageFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingWebText)) {
			return OpenFiles.getHtmlFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingPackage)) {
			return OpenFiles.getApkFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingAudio)) {
			return OpenFiles.getAudioFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingVideo)) {
			return OpenFiles.getVideoFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingText)) {
			return OpenFiles.getTextFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingPdf)) {
			return OpenFiles.getPdfFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingWord)) {
			return OpenFiles.getWordFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingExcel)) {
			return OpenFiles.getExcelFileIntent(file);
		} else if (endsWith(path, R.array.fileEndingPPT)) {
			return OpenFiles.getPPTFileIntent(file);
		}
		return null;
	}

	private boolean endsWith(String path, int arrayId) {
		for (String end : getResources().getStringArray(arrayId)) {
			// A plain, case-sensitive suffix test of the whole path against each entry of the
			// string array.
			if (path.endsWith(end)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// 关闭界面时停止未完成的下载，已下载部分保留，下次开始时续传
		for (DownloadThread thread : downloaders.values()) {
			thread.paused = true;
		}
		super.onDestroy();
	}

	/**
	 * 下载线程：已有部分文件时从其长度处续传，暂停后停止写入
	 */
	private class DownloadThread extends Thread {
		private String name;
		private String url;
		volatile boolean paused = false;

		DownloadThread(String name, String url) {
			this.name = name;
			this.url = url;
		}

		@Override
		public void run() {
			// Starts as DOWNLOAD_COMPLETE; only a caught exception changes it to DOWNLOAD_FAIL.
			Message message = downloadHandler.obtainMessage(DOWNLOAD_COMPLETE, name);
			HttpURLConnection con = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				File dir = new File(downloadPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir, name);
				// Example: an existing 1024-byte partial file gives done 1024 and the header
				// bytes=1024-; with no file or an empty one, no range is sent and the download
				// starts from the beginning.
				long done = file.exists() ? file.length() : 0;
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(20000);
				if (done > 0) {
					con.setRequestProperty("RANGE", "bytes=" + done + "-");
				}
				// Codes of 400 or more are counted as failures through the catch block.
				if (con.getResponseCode() >= 400) {
					throw new Exception(url + ":" + con.getResponseCode());
				}
				is = con.getInputStream();
				// A pause during connecting stops before the file is opened; the return still runs
				// finally but skips the message at the end.
				if (paused) {
					return;
				}
				// 服务器支持续传时追加，否则重新下载
				fos = new FileOutputStream(file, con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
				byte[] buffer = new byte[4096];
				int readsize = 0;
				// The flag is read before each read call, so a pause stops writing after at most
				// one more 4096-byte chunk.
				while (!paused && (readsize = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
				}
				if (paused) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (con != null) {
					con.disconnect();
				}
			}
			// Sent from this worker thread, but downloadHandler was created with the activity on
			// the main thread, so the toasts and map updates happen there.
			downloadHandler.sendMessage(message);
		}
	}

	/**
	 * 每行：名称、地址及开始、暂停、删除、打开按钮
	 */
	private class DownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return downloadData.size();
		}

		@Override
		public Object getItem(int position) {
			return downloadData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is never reused, so each
			// row's listeners always bind to the current position's map.
			View view = getLayoutInflater().inflate(R.layout.wfdownloadlist_item, null);
			final Map<String, String> row = downloadData.get(position);
			((TextView) view.findViewById(R.id.tv_resouce_name)).setText(row.get("name"));
			((TextView) view.findViewById(R.id.tv_resouce_url)).setText(row.get("url"));
			view.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					start(row);
				}
			});
			view.findViewById(R.id.btn_pause).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pause(row);
				}
			});
			view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					delete(row);
				}
			});
			view.findViewById(R.id.btn_instal).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					open(row);
				}
			});
			return view;
		}
	}
}
