package tension.workflow;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows keep tabs as a list and draw no tab views; these
 * shadows take their place (robolectric.properties) so the real ones run and the app's tab badges
 * and backgrounds are real views. A tab's activity is started as Robolectric starts one.
 */
public final class RealTabs {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/**
	 * Keeps one activity per tab id, so a tab shown again gets the activity it had before rather
	 * than a new one.
	 */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, Activity> started = new HashMap<String, Activity>();
		private String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// An id seen before reuses its activity; the lifecycle runs once per id.
			if (!started.containsKey(id)) {
				// The intent must name a component; a class that is not an Activity makes
				// asSubclass throw ClassCastException.
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				// Runs the lifecycle up to resume, without visible(); the tab host shows the
				// returned window's decor view itself.
				started.put(id, Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume().get());
			}
			current = id;
			return started.get(id).getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null until a first startActivity has set current.
			return started.get(current);
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Null for an id never started.
			return started.get(id);
		}
	}
}
