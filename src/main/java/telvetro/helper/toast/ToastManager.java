package telvetro.helper.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast at a time: a new one replaces one still showing.
 */
public class ToastManager {
	private static Toast mToast;

	public static void makeToast(Context context, String text, int duration) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, text, duration);
		mToast.show();
	}
}
