package telvetro.helper.cameraconfig;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera of the app: opens it, runs its preview on a surface and releases it.
 */
public class CameraManager {
	private static final String TAG = "CameraManager";
	private static CameraManager cameraManager;

	// the open camera, or null
	public Camera camera;

	// later calls keep the manager made by the first
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * Opens the first camera with that facing and starts its preview on the holder. A camera
	 * already open is kept.
	 */
	public void openDriver(SurfaceHolder holder, int facing) throws IOException {
		if (camera != null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				camera = Camera.open(i);
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				Log.i(TAG, "openDriver() camera " + i);
				return;
			}
		}
		throw new IOException("No camera facing " + facing);
	}

	public void closeDriver() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			Log.i(TAG, "closeDriver()");
		}
	}

	// keeps the camera that the caller has just configured
	public void setCamera(Camera camera) {
		this.camera = camera;
	}
}
