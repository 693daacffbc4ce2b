package telvetro.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

/**
 * Small helpers shared by the app's screens.
 */
public class Static {
	private static final String TAG = "Static";

	// versionName from the manifest; "F" and "T" in it choose the banner and the "More apps" item
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e);
			return "";
		}
	}

	// turned clockwise by degrees
	public static Bitmap rotate(Bitmap bmp, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}
}
