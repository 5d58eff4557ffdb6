/*
 * A started service that downloads an APK update and reports progress through one notification.
 * onStartCommand picks the target file on external storage, posts a 0% notification and starts
 * updateRunnable on a new thread. That thread builds the download URL from the stored
 * updatePackageName and the webupdateserver property, streams it through downloadUpdateFile, and
 * sends a result code to updateHandler. The handler updates the same notification (id 0) and stops
 * the service. The file, notification and pending intent fields are shared across these steps.
 */
package tension.workflow.common.updateservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.websessionmanage.UserInfo;
import tension.workflow.wfactivitypackage.WfLogginActivity;

public class UpdateService extends Service {

	/**
	 * Result codes carried in Message.what from the download thread to updateHandler.
	 */
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private static final int DOWNLOAD_CREATEFILEFAIL = 2;
	/**
	 * String resource id whose text names the downloaded .apk file.
	 */
	private int titleId = 0;

	private File updateDir = null;
	private File updateFile = null;

	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;

	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		{
			// Example: a titleId whose string is "App" gives <external
			// storage>/app/download/App.apk.
			titleId = intent.getIntExtra("titleId", 0);
			// 外部存储可用时确定下载路径
			if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				// 取得目录
				updateDir = new File(Environment.getExternalStorageDirectory(),
						Global.downloadDir);
				// downloadPath
				updateFile = new File(updateDir.getPath(), getResources()
						.getString(titleId) + ".apk");
			}

			// 创建NotificationManager
			updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			updateNotification = new Notification();

			// Until the download finishes, tapping the notification opens the login screen.
			updateIntent = new Intent(this, WfLogginActivity.class);
			updatePendingIntent = PendingIntent.getActivity(this, 0,
					updateIntent, 0);

			updateNotification.icon = R.drawable.ic_launcher;

			updateNotification.tickerText = "工作流更新";

			// 进度条Notification
			updateNotification
					.setLatestEventInfo(this, "BPMC", "0%", updatePendingIntent);

			// 显示进度条
			updateNotificationManager.notify(0, updateNotification);

			// Download work runs off the main thread, and results come back through updateHandler.
			new Thread(new updateRunnable()).start();

		}
		// 被系统杀掉后带着原来的intent重新开始下载
		return START_REDELIVER_INTENT;

	}

	/**
	 * 
	 * 下载输出流
	 * 
	 * @param downPath
	 * @param localFile
	 * @return
	 * @throws Exception
	 */
	public long downloadUpdateFile(String downPath, File localFile)
			throws Exception {
		// Backslashes become forward slashes, so a base or package name written with '\' still
		// yields a URL path.
		downPath = downPath.replace("\\", "/");
		int cur_process_mod = 0;
		int cur_size = 0;
		long totalSize = 0;
		int updateTotalSize = 0;

		HttpURLConnection con = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(downPath);
			con = (HttpURLConnection) url.openConnection();

			con.setRequestProperty("User-Agent", "PacificHttpClient");

			if (cur_size > 0) {

				con.setRequestProperty("RANGE", "bytes=" + cur_size + "-");

			}

			// Connecting may take up to 10 s and each read up to 20 s before a timeout exception.
			con.setConnectTimeout(10000);

			con.setReadTimeout(20000);

			// Content-Length serves as the divisor for the progress percentage.
			updateTotalSize = con.getContentLength();

			// A 404 becomes an exception, which the caller reports as DOWNLOAD_CREATEFILEFAIL;
			// other status codes go on to read the body.
			if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {

				Log.i("UpdateService", downPath + ":404");

				throw new Exception("fail!");

			}
			Log.i("UpdateService", downPath);

			is = con.getInputStream();

			// Passing false truncates any earlier file instead of appending to it.
			fos = new FileOutputStream(localFile, false);

			byte[] buffer = new byte[4096];

			int readsize = 0;

			while ((readsize = is.read(buffer)) > 0) {

				fos.write(buffer, 0, readsize);

				totalSize += readsize;

				// 每增长10%刷新一次通知
				if (cur_process_mod == 0
						|| (int) ((totalSize * 100) / updateTotalSize) - 10 > cur_process_mod) {

					// Example: the first chunk always updates and sets the mark to 10. After that
					// the notification changes only when the percent exceeds mark + 10, so at 21%,
					// 31%, 41% and so on, each time raising the mark by 10.
					cur_process_mod += 10;

					updateNotification.setLatestEventInfo(this, "样例客户端",
							(int) ((totalSize * 100) / updateTotalSize) + "%",
							updatePendingIntent);

					updateNotificationManager.notify(0, updateNotification);
				}

			}

		} finally {

			// Cleanup runs on both success and failure; the returned count is the number of bytes
			// actually written.
			if (con != null) {

				con.disconnect();
			}

			if (is != null) {
				is.close();
			}

			if (fos != null) {

				fos.close();
			}

		}

		return totalSize;

	}

	/**
	 * 
	 * 下载线程
	 * 
	 */
	class updateRunnable implements Runnable {
		/**
		 * The message is obtained when the runnable is built; run only sets its what field before
		 * sending it once.
		 */
		Message message = updateHandler.obtainMessage();

		@Override
		public void run() {

			message.what = DOWNLOAD_COMPLETE;
			try {
				// Both updateDir and updateFile are set only when external storage was mounted in
				// onStartCommand.
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					try {
						updateFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				SharedPreferences preferences = getSharedPreferences(
						UserInfo.DATA,
						MODE_PRIVATE);
				String updatePackageName = preferences.getString(
						"updatePackageName",
						null);
				ResourceBundle properties = ResourceBundle
						.getBundle("common");
				String updateServerPro = properties.getString("webupdateserver");
				// Zero bytes written counts as failure. Any exception, including a 404 or a
				// missing property, lands in the catch as DOWNLOAD_CREATEFILEFAIL.
				if (downloadUpdateFile(updateServerPro
						+ updatePackageName, updateFile) > 0) {
					// down success
					updateHandler.sendMessage(message);

				} else {
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}

			} catch (Exception ex) {
				ex.printStackTrace();

				message.what = DOWNLOAD_CREATEFILEFAIL;

				updateHandler.sendMessage(message);

			}

		}

	}

	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that builds the service, and the notification and stopSelf calls run there.
	 */
	private Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case DOWNLOAD_COMPLETE:

				// 点击安装PendingIntent

				Uri uri = Uri.fromFile(updateFile);

				Intent installIntent = new Intent(Intent.ACTION_VIEW);

				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");

				// Replaces the login PendingIntent, so tapping the finished notification opens the
				// package installer for the downloaded file.
				updatePendingIntent = PendingIntent.getActivity(
						UpdateService.this, 0, installIntent, 0);

				updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒

				updateNotification.setLatestEventInfo(UpdateService.this,
						"样例客户端", "更新成功", updatePendingIntent);

				updateNotificationManager.notify(0, updateNotification);

				// 停止服务
				stopSelf();

				break;

			// On failure the notification keeps the login PendingIntent.
			case DOWNLOAD_FAIL:

				// 下载失败
				updateNotification.setLatestEventInfo(UpdateService.this,
						"样例客户端", "更新失败", updatePendingIntent);

				updateNotificationManager.notify(0, updateNotification);

				// 停止服务
				stopSelf();

				break;

			case DOWNLOAD_CREATEFILEFAIL:

				// 创建文件失败
				updateNotification.setLatestEventInfo(UpdateService.this,
						"样例客户端", "更新失败", updatePendingIntent);

				updateNotificationManager.notify(0, updateNotification);

				// 停止服务
				stopSelf();

				break;

			default:

				// 停止服务
				stopSelf();

				break;

			}

		}

	};

}
