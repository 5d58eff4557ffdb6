/*
 * Small helpers for emptiness tests, span stripping, network checks, count badges on icons and
 * path joining.
 */
package tension.workflow.common.isnull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collection;
import java.util.Map;

/**
 * 字符串及常用判断工具
 */
public class StringUtils {

	/**
	 * null，或内容为空（字符串、输入框文字、集合、Map）
	 */
	public static boolean isEmptyOrNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Any other object counts as empty only when its toString is empty, so " " and 0 are not
		// empty.
		return obj.toString().length() == 0;
	}

	/**
	 * 去掉span标签，保留其中文字
	 */
	public static String removeSpan(String str) {
		if (str == null) {
			return null;
		}
		// Case-insensitive: "<SPAN class=a>Hi</span>" becomes "Hi".
		return str.replaceAll("(?i)<span[^>]*>", "").replaceAll("(?i)</span>", "");
	}

	/**
	 * 是否有可用网络
	 */
	public static boolean isReceive(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 在图标右上角画上数量
	 */
	public static Bitmap generatorContactCountIcon(Bitmap icon, int count) {
		// Draws on a mutable ARGB_8888 copy and leaves the input bitmap unchanged.
		Bitmap contactIcon = icon.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(contactIcon);
		int width = contactIcon.getWidth();
		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(Color.RED);
		// For width 100, the radius is 20, so the red circle is centred at (80, 20) and the text
		// has size 28 with its baseline at y 30.
		float radius = width / 5f;
		canvas.drawCircle(width - radius, radius, radius, circlePaint);
		Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		countPaint.setColor(Color.WHITE);
		countPaint.setTextSize(radius * 1.4f);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		countPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(String.valueOf(count), width - radius, radius * 1.5f, countPaint);
		return contactIcon;
	}

	/**
	 * 去掉路径开头的"/"，以便接在以"/"结尾的地址后
	 */
	public static String isStartWithChar(String path) {
		if (path != null && path.startsWith("/")) {
			// Removes only one slash: "//a" becomes "/a", and null is returned as is.
			return path.substring(1);
		}
		return path;
	}
}
