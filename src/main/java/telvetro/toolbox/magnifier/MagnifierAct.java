/*
 * Runs a full-screen camera magnifier: the back camera's preview fills a SurfaceView, and a seek
 * bar, pinch gestures, a torch toggle, tap-to-focus and a freeze mode act on it. The camera starts
 * only when the surface exists and camera permission is held, so startCamera is called from
 * surfaceCreated, onResume and the permission result, and closeCamera runs on pause and destroy.
 * startCamera opens the driver, initControl caches the Camera and its Parameters, then a queued
 * message reapplies the saved zoom and torch state. Freezing installs a one-shot preview callback
 * whose frame becomes a rotated Bitmap that the capture button writes as a JPEG.
 */
package telvetro.toolbox.magnifier;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import telvetro.helper.Static;
import telvetro.helper.adcontroller.BannerAdController;
import telvetro.helper.cameraconfig.CameraManager;
import telvetro.helper.cameraconfig.CameraPreviewHandler;
import telvetro.helper.toast.ToastManager;

public class MagnifierAct extends Activity implements SurfaceHolder.Callback {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Index 0 (camera) gates starting the camera and index 1 (storage write) gates saving; the
	 * code refers to them by index and requests both together.
	 */
	private final String[] NEED_PERMISSIONS = {
			Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private BannerAdController bac;
	private boolean isGetCameraPermission;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private ImageView ivCapture;
	private Bitmap captureImg;
	private ImageButton ibCapture;
	private ImageButton ibAutoFocus;
	private ImageButton ibFlashOnOff;
	private ImageButton ibPause;
	private SeekBar sbZoomControl;
	private MediaPlayer mTakePicSoundPlayer;

	private CameraPreviewHandler pvHandler;
	private Camera mCamera;
	private Camera.Parameters mParameters;
	private Camera.PreviewCallback previewCallback;

	private boolean hasSurface;
	private boolean isFlashOn;
	/**
	 * True while the preview is frozen; it survives a pause and resume, so onResume and
	 * surfaceCreated restore the frozen layout.
	 */
	private boolean isPaused;
	private boolean mTouchAutoFocus;
	private boolean mMultiTouchZoom;
	private boolean mScreenOn;
	private boolean mUseExFlash;
	private boolean isOnShutterSound;
	/**
	 * Current zoom step, shared by the seek bar, pinch zoom and the saved preference; reloaded in
	 * resetPreference on each resume and written in savePreference on stop.
	 */
	private int mZoomLevel;
	/**
	 * Change in finger spacing, in pixels, that counts as one zoom step; computed in initControl.
	 */
	private int mUnitPixel;
	/**
	 * Finger spacing at which the current pinch step began; 0 means no baseline yet, and ACTION_UP
	 * resets it to 0.
	 */
	private int mDistance;
	private int mMaxZoomLevel;
	private int mScreenHeight;

	private final int MESSAGE_START_CAMERA = 0;
	private final int MESSAGE_PREVIEW_CALLBACK = 1;

	public MagnifierAct() {
		// The no-argument Handler binds to the looper of the thread constructing the activity, so
		// both messages update views on that thread wherever they are sent from.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_START_CAMERA:
					setZoomLevel(mZoomLevel);
					// setFlashOnOff flips the state it is given, so passing the negation reapplies
					// the current torch state to the freshly opened camera; the returned value is
					// dropped, leaving isFlashOn unchanged. Example: isFlashOn true passes false,
					// which sets FLASH_MODE_TORCH.
					setFlashOnOff(isFlashOn == false);
					sbZoomControl.setProgress(mZoomLevel);
					break;

				case MESSAGE_PREVIEW_CALLBACK:
					// Clearing the callback stops later frames from replacing captureImg, so the
					// freeze keeps a single frame.
					mCamera.setPreviewCallback(null);
					ivCapture.setImageBitmap(captureImg);
					ivCapture.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			};
		};

		// Installed only by the pause button; the frame size and format are read back from the
		// camera's current parameters, since the raw bytes carry neither.
		previewCallback = new Camera.PreviewCallback() {    //回傳的screen data是在onPreviewFrame()
			public void onPreviewFrame(byte[] data, Camera camera) {
				Log.d(TAG,"onPreviewFrame()");

				//解析byte[]資料------------------------------------------------------------------
				Camera.Parameters parameters = camera.getParameters();
				int width = parameters.getPreviewSize().width;
				int height = parameters.getPreviewSize().height;
				int format = parameters.getPreviewFormat();
				Log.d(TAG, "width = " + width + "  height = " + height);

				//轉成YuvImage，再轉成bitmap------------------------------------------------------------
				ByteArrayOutputStream outstr = new ByteArrayOutputStream();
				Rect rect = new Rect(0, 0, width, height);  //rect是指全圖
				YuvImage yuvimage = new YuvImage(data, format, width, height, null);
				yuvimage.compressToJpeg(rect, 100, outstr);

				//bitmap轉正
				Camera.CameraInfo info = new Camera.CameraInfo();
				// Sensor orientation is taken from camera id 0.
				Camera.getCameraInfo(0, info);
				Display display = getWindowManager().getDefaultDisplay();
				int rotation = display.getRotation();
				int degrees = 0;
				switch (rotation) {
					case Surface.ROTATION_0: degrees = 0; break;
					case Surface.ROTATION_90: degrees = 90; break;
					case Surface.ROTATION_180: degrees = 180; break;
					case Surface.ROTATION_270: degrees = 270; break;
				}
				Log.d(TAG, "degrees = " + degrees);
                // Degrees that turn the frame upright: sensor orientation minus display rotation,
                // with +360 keeping the value non-negative. Example: orientation 90 at ROTATION_0
                // gives 90; at ROTATION_270 it gives (90-270+360)%360 = 180.
                int result = (info.orientation - degrees + 360) % 360;
                Log.d(TAG, "result = " + result);

				// Decoding and rotation happen in the callback; only the finished Bitmap is handed
				// to the handler through the message below.
				captureImg = BitmapFactory.decodeByteArray(outstr.toByteArray(),0,outstr.size());
				captureImg = Static.rotate(captureImg, result);

				Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE_PREVIEW_CALLBACK;
				mHandler.sendMessage(msg);
			}
		};
	}

	public void onCreate(Bundle savedStateInstance) {
		super.onCreate(savedStateInstance);

		Log.i(TAG, "onCreat()");

		// full screen without status bar
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Set here unconditionally; resetPreference clears it again on each resume if the
		// keep-screen-on preference is off.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// action bar overlays the content
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // setup action bar
        ActionBar actionbar = getActionBar();
        // Subtracting 0xBB000000 from a color whose alpha is 0xFF leaves alpha 0x44, so the
        // overlaid bar is mostly see-through.
        actionbar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.light_green_500) - 0xBB000000));

		setContentView(R.layout.magnifier_act);

		// admob
		if (Static.getVersionName(this).contains("F")) {
			// ad
			bac = new BannerAdController(this);
			bac.bannerAdInLinearLayout(R.id.bottom_layout, AdSize.SMART_BANNER);
		}

		// If permissions are missing, this only starts the request; the camera then starts from
		// onRequestPermissionsResult.
		checkPermissions();

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen height in pixels, the scale for the pinch-to-zoom step size.
		mScreenHeight = display.getHeight();

		surfaceView = (SurfaceView) findViewById(R.id.magnifier_act_preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

		ivCapture = (ImageView) findViewById(R.id.magnifier_act_iv_capture);
		ibAutoFocus = (ImageButton) findViewById(R.id.magnifier_act_btn_auto_focus);
		ibFlashOnOff = (ImageButton) findViewById(R.id.magnifier_act_btn_flash);
		ibPause = (ImageButton) findViewById(R.id.magnifier_act_btn_pause);
		ibCapture = (ImageButton) findViewById(R.id.magnifier_act_btn_capture);
		sbZoomControl = (SeekBar) findViewById(R.id.magnifier_act_sb_zoom_control);

		// Capture stays hidden until a freeze, because there is no frame to save before then.
		ibCapture.setVisibility(View.GONE);

		// No preview handler and no surface exist until initCamera and surfaceCreated run.
		pvHandler = null;
		hasSurface = false;

		sbZoomControl.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Only user drags are handled; setProgress calls from pinch zoom and the start
				// message are skipped here, so setZoomLevel is not applied twice.
				if (fromUser) {
					mZoomLevel = progress;
					setZoomLevel(mZoomLevel);
				}
			}
		});

		ibAutoFocus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doAutoFocus();
			}
		});

		ibFlashOnOff.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// setFlashOnOff returns the new state, so storing it toggles the torch.
				isFlashOn = setFlashOnOff(isFlashOn);
			}
		});

		ibPause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isPaused) {
					isPaused = false;
				} else {
					// Freezing only installs the callback; the frozen image appears once the next
					// frame has been converted. Unfreezing only hides the image, because the
					// handler has already cleared the callback.
					mCamera.setPreviewCallback(previewCallback);
					isPaused = true;
				}
				resetFreezeButtonState();
			}
		});

		ibCapture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Saving needs only the storage permission; request code 2 lets
					// onRequestPermissionsResult finish the save once it is granted.
					if (checkSelfPermission(NEED_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
						saveCapturedImage(captureImg);
					} else {
						Log.i(TAG, "Some permissions are revoked");
						ActivityCompat.requestPermissions(MagnifierAct.this, NEED_PERMISSIONS, 2);
					}
				} else {
					Log.i(TAG, "Permission is granted");
					saveCapturedImage(captureImg);
				}
			}
		});
	}

	protected void onResume() {
		if (bac != null) {
			bac.resumeAd();
		}

		super.onResume();

		// for Preferences update
		resetPreference();
		// Preferences are reloaded before startCamera because initControl and the start message
		// read mUseExFlash and mZoomLevel. A pause without a stop keeps the player.
		if (mTakePicSoundPlayer == null) {
			initSound();
		}

		// if surface already created, use this to run surfaceCreated()
		if (hasSurface) {
			// When the surface outlived the pause, surfaceCreated does not fire again, so the
			// camera is restarted here.
			startCamera();
			if (isPaused){
				// startCamera ran initControl, which may show the torch button; this puts the
				// frozen layout back over it.
				resetFreezeButtonState();
			}
		}

		Log.i(TAG, "onResume()");
	}

	protected void onPause() {
		if (bac != null) {
			bac.pauseAd();
		}

		super.onPause();

	    // The camera is released on every pause and reopened from onResume or surfaceCreated.
	    closeCamera();

		Log.i(TAG, "onPause()");
	}

	protected void onStop() {
		super.onStop();

		// Only the zoom level is saved here; the other preferences are set on the setup screen.
		savePreference();
		releaseSound();
		Log.i(TAG, "onStop()");
	}

	protected void onDestroy() {
		if (bac != null) {
			bac.destroyAd();
		}

		super.onDestroy();

		closeCamera();
		Log.i(TAG, "onDestroy()");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The camera permission is checked for every request code; without it the activity
			// finishes, because the preview cannot start.
			if (checkSelfPermission(NEED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
				isGetCameraPermission = true;
				if (hasSurface) {
					startCamera();
				}
			} else {
				Toast.makeText(this, R.string.magnifier_act_toast_need_camera_permission, Toast.LENGTH_LONG).show();
				finish();
			}

			switch (requestCode) {
				// Code 2 comes from the capture button, so a granted storage permission completes
				// the pending save of the frozen frame.
				case 2:
					if (checkSelfPermission(NEED_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
						saveCapturedImage(captureImg);
					} else {
						Toast.makeText(this, R.string.magnifier_act_toast_need_write_permission, Toast.LENGTH_LONG).show();
					}
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult()");
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

	}

	/**
	 * Handles pinch-to-zoom on ACTION_MOVE and tap-to-focus on ACTION_UP for touches that no child
	 * view consumed; returning true keeps the move and up events arriving.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// count how many fingers touch the screen
		final int count = event.getPointerCount();
		Log.d(TAG, "count point = " + count);

		float[] touch_x = new float[count];
		float[] touch_y = new float[count];

		// touch_x[], touch_y[] are multi touch positions
		for (int i = 0; i < count; i++) {
			touch_x[i] = event.getX(i);
			touch_y[i] = event.getY(i);
			Log.d(TAG, "point [" + i + "] : x = " + touch_x[i] + "    y = " + touch_y[i]);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			if (mMultiTouchZoom) {
				// mParameters is set by initControl, so this path assumes the camera has been
				// started.
				if (mParameters.isZoomSupported() && count == 2) {
					int level = mParameters.getZoom();
					float dx = touch_x[0] - touch_x[1];
					float dy = touch_y[0] - touch_y[1];
					// distance between 1st & 2rd touch points
					int pixelDistance = (int) Math.sqrt( Math.pow(dx, 2) + Math.pow(dy, 2));
					// set first distance
					if (mDistance == 0) {
						mDistance = pixelDistance;
					}
					int shiftPixel = pixelDistance - mDistance;
					Log.d(TAG, "gap = " + shiftPixel);
					// A step fires only after the spacing changes by more than one unit. Example:
					// mUnitPixel 38, baseline 300, now 390: the shift of 90 gives 90/38 = 2 steps,
					// integer division drops the remainder, and the baseline moves to 390.
					if (Math.abs(shiftPixel) > mUnitPixel) {
						int shiftLevel = shiftPixel / mUnitPixel;
						int newLevel = level + shiftLevel;
						Log.d(TAG, "zoomShift = " + shiftLevel);
						// Levels outside 0..mMaxZoomLevel are ignored and the baseline is kept, so
						// a reverse pinch still counts from the old baseline.
						if (newLevel <= mMaxZoomLevel) {
							if (newLevel >= 0) {
								// The seek bar is moved first; its listener ignores changes that
								// do not come from the user.
								sbZoomControl.setProgress(newLevel);
								mZoomLevel = newLevel;
								setZoomLevel(mZoomLevel);
								mDistance = pixelDistance;
							}
						}
					}
					Log.d(TAG, "distance = " + pixelDistance);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// do auto focus
			if (mTouchAutoFocus) {
				doAutoFocus();
			}
			// Clearing the baseline makes the next pinch measure from its own starting spacing.
			mDistance = 0;
			break;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean bCreated = super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, R.string.menu_setup).setIcon(R.drawable.setup_icon);

		// The more-apps entry is left out when the version name contains "T".
		if (!Static.getVersionName(this).contains("T")) {
			menu.add(0, 5, 0, R.string.menu_more_apps).setIcon(
					R.drawable.more_apps_icon);
		}

		menu.add(0, 6, 0, R.string.menu_help).setIcon(R.drawable.help_icon);
		return bCreated;
	}

	/**
	 * Item ids match those added in onCreateOptionsMenu; the results of these activities are only
	 * logged in onActivityResult.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent iSetup = new Intent(MagnifierAct.this, MagnifierSetupAct.class);
			startActivityForResult(iSetup, 1);
			break;

		case 5:
			Intent iMore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
			startActivityForResult(iMore, 5);
			break;

		case 6:
			Intent iHelp = new Intent(this, MagnifierHelpAct.class);
			startActivityForResult(iHelp, 6);
			break;
		}

		return false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated()");
		// Set before startCamera so that a later onResume knows it must restart the camera itself.
		hasSurface = true;
		startCamera();
		if (isPaused){
			resetFreezeButtonState();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged()");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not closed here; onPause does that.
		hasSurface = false;

		Log.d(TAG, "surfaceDestroyed()");
	}

	private Handler mHandler;

	/**
	 * Request code 1 marks the initial request; below Android M permissions are granted at
	 * install, so the flag is set directly.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(NEED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(NEED_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "All permissions are granted");
				isGetCameraPermission = true;
			} else {
				Log.i(TAG, "Some permissions are revoked");
				ActivityCompat.requestPermissions(this, NEED_PERMISSIONS, 1);
			}
		} else {
			Log.i(TAG, "Permission is granted");
			isGetCameraPermission = true;
		}
	}

	private void resetPreference() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		mScreenOn = pref.getBoolean(MagnifierSetupAct.PREF_MAGNIFIER_KEEP_SCREEN_ON, true);
		mMultiTouchZoom = pref.getBoolean(MagnifierSetupAct.PREF_MAGNIFIER_MULTI_TOUCH_ZOOM, true);
		mTouchAutoFocus = pref.getBoolean(MagnifierSetupAct.PREF_MAGNIFIER_TOUCH_AUTO_FOCUS, true);
		mUseExFlash = pref.getBoolean(MagnifierSetupAct.PREF_MAGNIFIER_USE_EXFLASH, true);
		// Defaults to 0, the unzoomed level, when no level has been saved.
		mZoomLevel = pref.getInt(MagnifierSetupAct.PREF_MAGNIFIER_LAST_ZOOM_LEVEL, 0);
		isOnShutterSound = pref.getBoolean(MagnifierSetupAct.PREF_MAGNIFIER_SHUTTER_SOUND, true);

		Log.d(TAG, "resetPreference() mZoomLevel = " + mZoomLevel);

		// Applied on each resume, so a change made on the setup screen takes effect on return.
		if (mScreenOn == true) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void savePreference() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(MagnifierSetupAct.PREF_MAGNIFIER_LAST_ZOOM_LEVEL,mZoomLevel);
		// commit writes synchronously, so the value is stored before the activity may be killed
		// after onStop.
		editor.commit();
		Log.d(TAG, "savePreference() mZoomLevel = " + mZoomLevel);
	}

	/**
	 * Without permission this does nothing; the permission callback calls it again once permission
	 * is granted.
	 */
	private void startCamera() {
		if (isGetCameraPermission) {
			CameraManager.init(this);
			initCamera(surfaceHolder);
			initControl();

			// Resume from last close
			Message msg = mHandler.obtainMessage();
			msg.what = MESSAGE_START_CAMERA;
			mHandler.sendMessage(msg);
		}
	}

	private void closeCamera() {
		if (pvHandler != null) {
			// Stops the preview handler before the driver closes, and nulls it so the next
			// initCamera creates a new one.
			pvHandler.quitSynchronously();
			pvHandler = null;
		}
		if (mCamera != null) {
			CameraManager.get().closeDriver();
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (isGetCameraPermission) {
			try {
				// On IOException the method returns without creating a preview handler.
				CameraManager.get().openDriver(surfaceHolder, Camera.CameraInfo.CAMERA_FACING_BACK);
			} catch (IOException ioe) {
				Log.w(TAG, ioe);
				return;
			}
			if (pvHandler == null) {
				pvHandler = new CameraPreviewHandler();
			}
		}
	}

	private void initControl() {
		if (isGetCameraPermission) {
			mCamera = CameraManager.get().camera;
			mParameters = mCamera.getParameters();
			mMaxZoomLevel = mParameters.getMaxZoom();
			// Pinch distance per zoom step, scaled so about 1.2 screen heights of spread covers
			// the whole range. Example: height 1920 and max zoom 60 give 38 pixels. A max zoom of
			// 0 makes the float quotient infinite, and the cast yields Integer.MAX_VALUE, so
			// pinching never steps.
			mUnitPixel = (int) (1.2f * mScreenHeight / mMaxZoomLevel);

			// If there are no torch mode in camera, disable flash function.
			boolean isFlashMode = false;
			// getSupportedFlashModes returns null when the camera has no flash-mode setting, hence
			// the check.
			List<String> flashmode = mParameters.getSupportedFlashModes();
			if (flashmode != null) {
				for (int i = 0; i < flashmode.size(); i++) {
					Log.i(TAG, "flashMode[" + i + "] = " + flashmode.get(i));
					if (flashmode.get(i).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
						isFlashMode = true;
						Log.i(TAG, "There is Parameters.FLASH_MODE_TORCH!!!");
					}
				}
			}

			// set max zoom level in camera
			if (mParameters.isZoomSupported()) {
				sbZoomControl.setMax(mMaxZoomLevel);
			} else {
				sbZoomControl.setVisibility(View.GONE);
			}

			// The torch button shows only when the camera supports torch mode, the external-flash
			// preference is on and the preview is not frozen.
			if (isFlashMode == true && mUseExFlash == true) {
				if (isPaused) {
					ibFlashOnOff.setVisibility(View.GONE);
				} else {
					ibFlashOnOff.setVisibility(View.VISIBLE);
				}
			} else {
				ibFlashOnOff.setVisibility(View.GONE);
			}
		}
	}

	private void initSound() {
		// Full volume on both channels; played by saveCapturedImage when the shutter-sound
		// preference is on.
		mTakePicSoundPlayer = MediaPlayer.create(this, R.raw.sound_camera_shutter);
		mTakePicSoundPlayer.setVolume(1.0f, 1.0f);
	}

	private void releaseSound() {
		if (mTakePicSoundPlayer != null) {
			mTakePicSoundPlayer.stop();
			mTakePicSoundPlayer.release();
			mTakePicSoundPlayer = null;
		}
	}

	private void saveCapturedImage(Bitmap bmp) {
		FileOutputStream fos;
		boolean bSuccess = false;
		// Relative to the external storage root; mkdirs also creates missing parent folders.
		String saveDir = "DCIM/Max Magnifier";

		File file = new File(Environment.getExternalStorageDirectory(), saveDir);

		if (!file.exists()) {
			file.mkdirs();
		}

		CharSequence sdf = DateFormat.format("yyyy-MM-dd_kk-mm-ss", System.currentTimeMillis());
		String filename = sdf + ".jpg";
		file = new File(file, filename);

		try {
			fos = new FileOutputStream(file);
			// compress reports success; an IOException leaves bSuccess false, so the failure toast
			// is shown.
			bSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The media scanner is asked to index the path whether or not the write succeeded.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(file)));

		if (bSuccess) {
			if (isOnShutterSound) {
				// Uses the player from initSound, which onResume creates if it is missing.
				mTakePicSoundPlayer.start();
			}

			String sMsg = getResources().getString(
					R.string.magnifier_act_toast_save_success)
					+ " " + file.getPath();

			ToastManager.makeToast(this, sMsg, Toast.LENGTH_LONG);
		} else {
			String sMsg = getResources().getString(
					R.string.magnifier_act_toast_save_fail);

			ToastManager.makeToast(this, sMsg, Toast.LENGTH_LONG);
		}
	}

	// Set zoom level
	private void setZoomLevel(int level) {
		// mParameters must already come from initControl; the change reaches the camera only when
		// one is held, and a setParameters failure is printed, not thrown.
		mParameters.setZoom(level);

		if (mCamera != null) {
			try {
				mCamera.setParameters(mParameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
			CameraManager.get().setCamera(mCamera);
		}
	}

	private boolean setFlashOnOff(boolean onOff) {
		// Toggles: true sets FLASH_MODE_OFF and returns false, false sets FLASH_MODE_TORCH and
		// returns true; with mParameters null the input comes back unchanged.
		if (onOff == true) {
			if (mParameters != null) {
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				ibFlashOnOff.setImageResource(R.drawable.ib_icon_flash);
				onOff = false;
			}
		} else {
			if (mParameters != null) {
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				ibFlashOnOff.setImageResource(R.drawable.ib_icon_flash_off);
				onOff = true;
			}
		}

		if (mCamera != null) {
			try {
				mCamera.setParameters(mParameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
			CameraManager.get().setCamera(mCamera);
		}

		return onOff;
	}

	// ask the preview handler to run auto focus
	private void doAutoFocus() {
		// Requires pvHandler, which exists only between initCamera and closeCamera;
		// CameraPreviewHandler handles the focus message.
		Message msg = new Message();
		msg.what = CameraPreviewHandler.MESSAGE_AUTO_FOCUS;
		pvHandler.sendMessage(msg);
		Log.i(TAG, "AutoFocusing");
	}

	private void resetFreezeButtonState() {
		// Frozen layout: capture is shown and the live-camera controls are hidden; ivCapture is
		// left alone because the preview handler shows it once the frame is ready.
		if (isPaused) {
			ibPause.setImageResource(R.drawable.ib_icon_start);
			ibCapture.setVisibility(View.VISIBLE);
			ibAutoFocus.setVisibility(View.GONE);
			ibFlashOnOff.setVisibility(View.GONE);
			sbZoomControl.setVisibility(View.GONE);
		} else {
			// The live layout hides the frozen image and shows every control before initControl
			// trims them.
			ibPause.setImageResource(R.drawable.ib_icon_freeze);
			ivCapture.setVisibility(View.GONE);
			ibCapture.setVisibility(View.GONE);
			ibAutoFocus.setVisibility(View.VISIBLE);
			ibFlashOnOff.setVisibility(View.VISIBLE);
			sbZoomControl.setVisibility(View.VISIBLE);
			// hides again the torch or zoom that the camera or the settings lack
			initControl();
		}
	}
}
