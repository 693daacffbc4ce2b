package telvetro.helper.cameraconfig;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs the camera's requests on the main looper; MESSAGE_AUTO_FOCUS makes the open camera auto focus.
 */
public class CameraPreviewHandler extends Handler {
	private static final String TAG = "CameraPreviewHandler";
	public static final int MESSAGE_AUTO_FOCUS = 10;

	public CameraPreviewHandler() {
		super(Looper.getMainLooper());
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_AUTO_FOCUS:
			Log.d(TAG, "autoFocus()");
			CameraManager.get().camera.autoFocus(null);
			break;
		default:
			break;
		}
	}

	// nothing still queued runs after this
	public void quitSynchronously() {
		removeCallbacksAndMessages(null);
	}
}
