/*
 * Lists the entries of one fixed folder on external storage in a pull-to-refresh list and opens a
 * tapped entry with an intent chosen by its file ending. onCreate points directory at the folder
 * and calls showList. showList, a pull, and FileDelete all re-run getSDcard, which replaces the
 * shared files array only when the listing works, and then attach a fresh MyAdapter and click
 * handler that read that same array. The back key is taken over to show a confirm dialog that
 * exits through CommonLoginOff.
 */
package tension.workflow.wfactivitypackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import tension.miaoyiclient.backlog.R;
import tension.workflow.common.activitymanager.CommonLoginOff;
import tension.workflow.common.isnull.OpenFiles;
import tension.workflow.list.PullToRefreshBase;
import tension.workflow.list.PullToRefreshListView;

public class FilesActivity extends Activity {

	private BufferedReader reader;
	private FileInputStream in;
	private FileOutputStream out;

	/**
	 * Reassigned for every row built in getView, so it only ever holds the name view of the most
	 * recent row.
	 */
	private TextView tv1;
	/**
	 * Null until the first listing works. MyAdapter cannot run before then, because showList
	 * attaches it only after getSDcard returns 1.
	 */
	File[] files;
	public PullToRefreshListView lvfile;
	public ListView actualListView;
	private CommonLoginOff loginoff;
	File directory;
	Intent intents = new Intent();
	/**
	 * Absolute path of the last tapped entry, set in the click handler.
	 */
	String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wffile);

		TextView tv = (TextView) findViewById(R.id.filetv);
		lvfile = (PullToRefreshListView) findViewById(R.id.filelv);
		// The listing runs synchronously on the UI thread, so by the time onRefreshComplete closes
		// the header the list has already been rebuilt.
		lvfile.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				showList();
				lvfile.onRefreshComplete();
			}
		});
		// The same folder is written out again in FileDelete, so both strings must change
		// together.
		String compath="/mnt/sdcard/tension";
		tv.setText(compath);
		directory = new File(compath);// 设定为当前文件夹
		// If this first listing fails, no adapter is attached and the list stays empty apart from
		// the toast.
		showList();
	}

	/**
	 * When getSDcard returns 0, the old adapter and listener stay in place. They remain consistent
	 * because files was not replaced.
	 */
	public void showList() {
		if (getSDcard() != 0) {
			actualListView = lvfile.getRefreshableView();
			// A new adapter on each call makes getCount read the length of the current files
			// array.
			actualListView.setAdapter(new MyAdapter());
			actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// files is replaced by each listing that works, so positions map to the most
					// recent listing. The adapter is rebuilt at the same time, which keeps the two
					// in step.
					path = files[position].getAbsolutePath();
					if (path == null || path == "") {
						Toast toast = Toast.makeText(getApplicationContext(),
								"对不起，这不是文件！", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						// The ending lists are checked in this order and the first match wins. An
						// ending that appears in two arrays always goes to the earlier type. A
						// known ending with no app to open it gets the same hint as an unknown one.
						try {
						if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingImage))) {
							// startActivity throws ActivityNotFoundException when no installed app
							// accepts the intent, and the catch below turns that into a toast.
							Intent intent = OpenFiles.getImageFileIntent(new File(path));
							startActivity(intent);
						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingWebText))) {
							Intent intent = OpenFiles.getHtmlFileIntent(new File(path));
							startActivity(intent);
						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingPackage))) {
							Intent intent = OpenFiles.getApkFileIntent(new File(path));
							startActivity(intent);

						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingAudio))) {
							Intent intent = OpenFiles.getAudioFileIntent(new File(path));
							startActivity(intent);
						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingVideo))) {
							Intent intent = OpenFiles.getVideoFileIntent(new File(path));
							startActivity(intent);
						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingText))) {
							Intent intent = OpenFiles.getTextFileIntent(new File(path));
							startActivity(intent);
						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingPdf))) {
							Intent intent = OpenFiles.getPdfFileIntent(new File(path));
							startActivity(intent);
						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingWord))) {
							Intent intent = OpenFiles.getWordFileIntent(new File(path));
							startActivity(intent);
						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingExcel))) {
							Intent intent = OpenFiles.getExcelFileIntent(new File(path));
							startActivity(intent);
						} else if (checkEndsWithInStringArray(path,
								getResources().getStringArray(
										R.array.fileEndingPPT))) {
							Intent intent = OpenFiles.getPPTFileIntent(new File(path));
							startActivity(intent);
						}
						else
						{
							Toast toast = Toast.makeText(getApplicationContext(),
									"无法打开，请安装相应的软件！", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						} catch (ActivityNotFoundException e) {
							Toast toast = Toast.makeText(getApplicationContext(),
									"无法打开，请安装相应的软件！", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						
					}
				}
			});
		}
	}

	/**
	 * The file name is read from the tv_file_item view inside the clicked view's parent, so v must
	 * sit directly in a LinearLayout row that holds that TextView. Otherwise the cast or lookup
	 * fails. Example: a row showing "a.pdf" deletes "/mnt/sdcard/tension/a.pdf". The result of
	 * delete is ignored, so an entry that cannot be removed, such as a non-empty folder, simply
	 * shows up again after the relisting.
	 */
	public void FileDelete(View v) {
		String fileName = ((TextView) ((LinearLayout) v.getParent())
				.findViewById(R.id.tv_file_item)).getText().toString();

		String compath = "/mnt/sdcard/tension/" + fileName;
		File file = new File(compath);
		if (file.exists()) {
			file.delete();
		}
		showList();
	}

	/**
	 * A linear, case-sensitive suffix scan. "x.JPG" matches only if that exact ending is in the
	 * array, and an empty array always gives false.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd,
			String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}

	/**
	 * Returns 1 when listing worked and 0 otherwise. listFiles gives null when the folder is
	 * missing, is not a directory or cannot be read. An empty folder gives an empty array, so the
	 * result is 1 and the list shows no rows.
	 */
	public int getSDcard() {
		int s = 1;
		// files is refreshed only here, and only from a listing that worked, since both the adapter
		// and the click handler read it.
		File[] listed = directory.listFiles(); 
		if (listed == null ||listed.equals(null)) {
			Toast toast = Toast.makeText(getApplicationContext(),"sd卡里面没有数据", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			s = 0;
		} else {
			files = listed;
			s = 1;
		}
		return s;
	}


	/**
	 * Reads the outer files array directly: each item is a File and its id is its position.
	 */
	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			Log.e("---getCount", String.valueOf(files.length));
			return files.length;
		}

		@Override
		public Object getItem(int position) {
			return files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused.
			View view = getLayoutInflater()
					.inflate(R.layout.wffile_item, null);

			tv1 = (TextView) view.findViewById(R.id.tv_file_item);

			// Only the entry's name is shown. The click handler rebuilds the full path from files.
			tv1.setText(files[position].getName());

			return view;
		}
	}
	
	/**
	 * Only the first back press (repeat count 0) is consumed and opens the dialog. Repeats from a
	 * held key go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监控/拦截/屏蔽返回键
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Confirming exits through CommonLoginOff.exit. Cancelling only closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginoff = new CommonLoginOff(FilesActivity.this);
						loginoff.exit();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
