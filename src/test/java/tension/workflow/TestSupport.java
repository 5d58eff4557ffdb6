package tension.workflow;

import static org.junit.Assert.fail;

import android.content.Context;

import java.net.URI;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tension.stub.WebStandIn;
import tension.workflow.common.activitymanager.ActivityManager;
import tension.workflow.common.websessionmanage.UserInfo;

/**
 * Shared steps of the app's tests: the web stand-in on the port that common.properties names,
 * waiting for a screen's worker thread, and a clean screen stack between tests.
 */
public final class TestSupport {

	/** The web stand-in on the port that the common bundle's webUrl names. */
	public static WebStandIn standIn() {
		// Only the port of webUrl is used; a URL without an explicit port gives -1.
		return WebStandIn.start(URI.create(ResourceBundle.getBundle("common").getString("webUrl")).getPort());
	}

	/** Idles the paused main looper until the condition holds (worker threads post back to it). */
	public static void waitFor(BooleanSupplier condition) {
		// Waits at most 20 seconds; fail() throws AssertionError, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Worker threads post their results to the paused main looper, which runs them only
			// when idled; the sleep gives the worker time to post.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what is still queued once the condition holds, so the caller also sees the
		// handler's follow-up work.
		ShadowLooper.idleMainLooper();
	}

	/** Stores a signed-in member as LoginData does. */
	public static void signedIn(String loginId, String memberId, String loginName) {
		// commit() writes before returning, so a screen built right after this reads the values.
		context().getSharedPreferences(UserInfo.DATA, 0).edit().putString(UserInfo.LOGINID, loginId)
				.putString(UserInfo.MEMBERID, memberId).putString(UserInfo.LOGINNAME, loginName)
				.putString(UserInfo.ISLOGOIN, "1").commit();
	}

	public static String stored(String key) {
		// Null when the key was never stored.
		return context().getSharedPreferences(UserInfo.DATA, 0).getString(key, null);
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Closes every screen the last test left in the process-wide stack. */
	public static void closeScreens() {
		// Called from @After, so a screen from one test is never found by class in the next.
		ActivityManager.getScreenManager().popAllActivity();
	}
}
