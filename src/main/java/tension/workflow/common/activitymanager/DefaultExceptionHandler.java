/*
 * Logs an uncaught exception with the package and thread name, then passes it to the default
 * handler that existed when this object was built. If there was none, the exception is only
 * logged.
 */
package tension.workflow.common.activitymanager;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理：记录异常及堆栈，再交给原来的默认处理
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public DefaultExceptionHandler(Context context) {
		this.context = context;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("DefaultExceptionHandler", context.getPackageName() + " " + thread.getName(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
