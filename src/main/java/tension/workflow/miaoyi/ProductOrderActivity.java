package tension.workflow.miaoyi;

import android.app.Activity;

public class ProductOrderActivity extends Activity {
}
