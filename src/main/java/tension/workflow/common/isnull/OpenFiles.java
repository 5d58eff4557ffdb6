/*
 * Builds ACTION_VIEW intents that ask the system to open a local file in an app that handles its
 * MIME type. Each public method passes a fixed type to getFileIntent.
 */
package tension.workflow.common.isnull;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 按文件类型生成打开文件的Intent
 */
public class OpenFiles {

	private static Intent getFileIntent(File file, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed when the intent is started from a context that is not an activity, such as a
		// service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}

	public static Intent getImageFileIntent(File file) {
		return getFileIntent(file, "image/*");
	}

	public static Intent getHtmlFileIntent(File file) {
		return getFileIntent(file, "text/html");
	}

	public static Intent getApkFileIntent(File file) {
		return getFileIntent(file, "application/vnd.android.package-archive");
	}

	public static Intent getAudioFileIntent(File file) {
		return getFileIntent(file, "audio/*");
	}

	public static Intent getVideoFileIntent(File file) {
		return getFileIntent(file, "video/*");
	}

	public static Intent getTextFileIntent(File file) {
		return getFileIntent(file, "text/plain");
	}

	public static Intent getPdfFileIntent(File file) {
		return getFileIntent(file, "application/pdf");
	}

	public static Intent getWordFileIntent(File file) {
		return getFileIntent(file, "application/msword");
	}

	public static Intent getExcelFileIntent(File file) {
		return getFileIntent(file, "application/vnd.ms-excel");
	}

	public static Intent getPPTFileIntent(File file) {
		return getFileIntent(file, "application/vnd.ms-powerpoint");
	}
}
