/*
 * Keeps a process-wide list of activities in push order, created lazily by getScreenManager. The
 * template base activities push themselves on create and pop themselves on destroy, and the
 * lookups scan from newest to oldest.
 */
package tension.workflow.common.activitymanager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 全局界面栈，记录打开的界面，供推送、JS调用及登录界面查找
 */
public class ActivityManager {
	private static ActivityManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static synchronized ActivityManager getScreenManager() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 移出并关闭界面
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// Removing from the stack also finishes the activity.
			activity.finish();
		}
	}

	/**
	 * 移出并关闭该类的所有界面
	 */
	public void popActivitByClass(Class<?> cls) {
		// Iterates over a copy because popActivity removes from the stack; matching uses the exact
		// class, not subclasses.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity.getClass().equals(cls)) {
				popActivity(activity);
			}
		}
	}

	/**
	 * 最新打开的该类界面，没有则为null
	 */
	public Activity getActivityByClassName(Class<?> cls) {
		// Scans from the top so that the most recently pushed match wins.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.get(i).getClass().equals(cls)) {
				return activityStack.get(i);
			}
		}
		return null;
	}

	public boolean existActivityAlive(Class<?> cls) {
		Activity activity = getActivityByClassName(cls);
		return activity != null && !activity.isFinishing();
	}

	public int getActivityStackSize() {
		return activityStack.size();
	}

	/**
	 * 关闭所有界面
	 */
	public void popAllActivity() {
		List<Activity> all = new ArrayList<Activity>(activityStack);
		// Closes the newest activity first.
		for (int i = all.size() - 1; i >= 0; i--) {
			popActivity(all.get(i));
		}
	}
}
