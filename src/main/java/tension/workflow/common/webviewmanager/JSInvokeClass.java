/*
 * Exposes methods that page scripts call, since WebViewManager registers an instance as
 * AndroidClientJava, to show result, expiry and tip dialogs and to notify other screens.
 * Confirming the result or expiry dialog runs updateTaskList, which sends update messages carrying
 * wfJobId to the live task list screen, brings the callbackClass screen forward and finishes the
 * current activity. The alertDialog field keeps the latest dialog so that step can dismiss it.
 */
package tension.workflow.common.webviewmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.wfactivitypackage.WfFormDetailActivity;
import tension.workflow.wfactivitypackage.WfTaskListActivity;

/**
 * android和js交互类
 */
public class JSInvokeClass {
	private Activity activity;
	private Context context;
	private Handler jsHandler;
	private AlertDialog alertDialog;
	private Class callbackClass;
	private String wfJobId;
	private String wfInstanceId;

	public JSInvokeClass(Activity activity, Context context, Class callbackClass, Handler jsHandler, String wfJobId,
			String wfInstanceId) {
		this.activity = activity;
		this.context = context;
		this.callbackClass = callbackClass;
		this.jsHandler = jsHandler;
		this.wfJobId = wfJobId;
		this.wfInstanceId = wfInstanceId;
	}

	// 操作成功提示，确认后更新任务列表
	public void showResult() {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		// Not cancelable, so the button is the only way out and updateTaskList always runs.
		ad.setCancelable(false);
		ad.setTitle("提示");
		ad.setMessage("操作成功");
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				updateTaskList();
			}
		});
		alertDialog = ad.create();
		alertDialog.show();
	}

	/**
	 * 已处理及删除提示
	 * @param msg(1:已处理;2：已删除;3：已终止)
	 */
	public void showExpired(String msg){
		// Any other value, including null (equals is called on the literal), keeps this combined
		// text.
		String message="已处理或删除。";
		if("1".equals(msg)){
			message="已处理。";
		}else if("2".equals(msg)){
			message="已删除。";
		}else if("3".equals(msg)){
			message="已终止。";
		}
		// Cancelable by default, so backing out of this dialog skips updateTaskList.
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("提示");
		ad.setMessage("该数据" + message);
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				updateTaskList();
			}
		});
		alertDialog = ad.create();
		alertDialog.show();
		
	}
	/**
	 * 更新任务列表数据并返回
	 */
	private void updateTaskList() {
		ActivityManager activityManager = ActivityManager.getScreenManager();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		// When the task list screen is not alive, only the dialog closes and this activity stays
		// open.
		if (activityManager.existActivityAlive(WfTaskListActivity.class)) {
			WfTaskListActivity taskActivity = (WfTaskListActivity) activityManager
					.getActivityByClassName(WfTaskListActivity.class);
			Intent intent = new Intent(taskActivity,callbackClass);
			// SINGLE_TOP with REORDER_TO_FRONT brings an existing callbackClass instance forward
			// instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Message 2 carries wfJobId as its obj and is followed by empty message 4, both sent
			// to the task list's updateHandler before switching screens.
			Message msg = taskActivity.updateHandler.obtainMessage(2, wfJobId);
			taskActivity.updateHandler.sendMessage(msg);
			taskActivity.updateHandler.sendEmptyMessage(4);
			context.startActivity(intent);
			activity.finish();
		}
	}
	
	/**
	 * 提示信息
	 * 
	 * @param msg
	 */
	public void showTipMessage(final String msg) {
		// Posting to jsHandler builds and shows the dialog on the thread that owns that handler,
		// not the thread the script call arrives on.
		jsHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setTitle("提示");
				ad.setMessage(msg);
				ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {

					}
				});
				ad.show();
			}
		});
	}
	
	/**
	 * 通知表单详情页显示工具
	 */
	public void showTool(){
		ActivityManager activityManager = ActivityManager.getScreenManager();
		if(activityManager.existActivityAlive(WfFormDetailActivity.class)){
			WfFormDetailActivity fdActivity=(WfFormDetailActivity) activityManager.getActivityByClassName(WfFormDetailActivity.class);
			// Message 1 goes to the form detail screen's updateHandler; nothing is sent if that
			// screen is not alive.
			fdActivity.updateHandler.sendEmptyMessage(1);
		}
	}

}
