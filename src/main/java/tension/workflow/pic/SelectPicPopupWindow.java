package tension.workflow.pic;

import android.app.Activity;

public class SelectPicPopupWindow extends Activity {
}
