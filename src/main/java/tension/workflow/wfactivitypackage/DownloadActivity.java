package tension.workflow.wfactivitypackage;

import android.app.Activity;

public class DownloadActivity extends Activity {
}
