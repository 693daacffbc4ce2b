/*
 * Drives MagnifierAct through Robolectric the way a home-screen start would, then checks each of
 * its jobs: the permission requests, opening the camera, zoom by seek bar and by pinch, the torch,
 * focus, freezing and saving a frame, the menus, the settings and the banner. Each test calls host
 * to register a shadow back camera and catch the media player, then launch grants the chosen
 * permissions, builds the activity and fires the surface callbacks by hand. The controller and act
 * fields hold the running activity so that tearDown can bring it down after each test. host,
 * launch, idle and ALL are static so that MagnifierStart can reuse them.
 */
package telvetro.toolbox.magnifier;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static telvetro.toolbox.magnifier.MagnifierSetupAct.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import telvetro.helper.cameraconfig.CameraManager;

/** Each job of the magnifier, driven through MagnifierAct as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvCodec.class)
public class MagnifierActTest {
	/**
	 * Both permissions, in the order the activity is expected to request them at first start;
	 * assertArrayEquals compares that order too.
	 */
	static final String[] ALL = {CAMERA, WRITE_EXTERNAL_STORAGE};
	/**
	 * The highest zoom level the shadow camera reports; the seek bar's max must equal it, and
	 * unit() divides by it.
	 */
	static final int MAX_ZOOM = 10;
	/**
	 * The MediaPlayer the app created last, caught by the create listener registered in host; the
	 * capture tests check whether it is playing.
	 */
	static MediaPlayer player;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MagnifierAct> controller;
	private MagnifierAct act;

	/** The host's part: a back camera (with zoom levels and a torch when asked) and the sound player. */
	static void host(boolean zoomAndTorch) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Sensor orientation 90 is why the pause test expects a 640x480 frame to come out 480 wide
		// and 640 high.
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		if (zoomAndTorch) {
			// The tests take parameters reached through Camera.open(0) to be the same ones the
			// app's camera sees; the torch test at 477 relies on this as well.
			Camera.Parameters p = Camera.open(0).getParameters();
			p.set("zoom-supported", "true");
			p.set("max-zoom", MAX_ZOOM);
			// Without these modes the torch button is expected to stay GONE.
			shadowOf(p).setSupportedFlashModes("off", "torch");
		}
		// Every data source gets a default MediaInfo, so whatever sound the app loads can be
		// prepared under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	/** Launches MagnifierAct by the launcher intent with these permissions, then creates its surface. */
	static ActivityController<MagnifierAct> launch(String... granted) {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built, so it already holds them when created; with none
		// granted it asks for them with request code 1.
		shadowOf(app).grantPermissions(granted);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, postCreate, resume and makes the window visible.
		ActivityController<MagnifierAct> controller = Robolectric.buildActivity(MagnifierAct.class, intent).setup();
		SurfaceView surface = controller.get().findViewById(R.id.magnifier_act_preview_view);
		// The fake holder has no real surface, so its registered callbacks get surfaceCreated by
		// hand, as a shown window would send it.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// Runs the work posted to the main looper, including the camera messages handled there.
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// Skips an activity a test has already destroyed, as the banner test does.
		if (controller != null && !act.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void start(boolean zoomAndTorch, String... granted) {
		host(zoomAndTorch);
		controller = launch(granted);
		act = controller.get();
	}

	/**
	 * Does not call host again; the camera registered at start is found by the new launch.
	 */
	private void restart() {
		controller.pause().stop().destroy();
		controller = launch(ALL);
		act = controller.get();
	}

	private Camera camera() {
		// Null whenever the manager has no open camera.
		return CameraManager.get().camera;
	}

	private <T extends View> T view(int id) {
		return act.findViewById(id);
	}

	private int zoom() {
		return camera().getParameters().getZoom();
	}

	// as the setup screen stores it
	private static void setting(String key, boolean on) {
		MagnifierSetupAct setup = Robolectric.setupActivity(MagnifierSetupAct.class);
		((CheckBoxPreference) setup.findPreference(key)).setChecked(on);
	}

	// two fingers gap pixels apart on a line; one finger where gap is 0
	private void touch(int action, float gap) {
		// Both arrays always hold two pointers; the count passed to obtain decides how many are
		// read. Pointer 0 stays at the origin and pointer 1 sits at x = gap, so the finger spread
		// equals gap.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		props[1].id = 1;
		coords[1].x = gap;
		// The arguments after the coords are meta state, button state, x and y precision of 1,
		// device id, edge flags, source and flags.
		act.onTouchEvent(MotionEvent.obtain(0, 0, action, gap > 0 ? 2 : 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		idle();
	}

	/**
	 * Moves through each gap in turn, then lifts. The tests expect whole zoom steps per unit() of
	 * spread between the first and last gap: 100 then 100 + 2 * unit() + 1 should give 2 steps.
	 */
	private void pinch(float... gaps) {
		for (float gap : gaps) {
			touch(MotionEvent.ACTION_MOVE, gap);
		}
		touch(MotionEvent.ACTION_UP, 0);
	}

	// pixels of pinch for one zoom level
	private int unit() {
		// A 470-pixel-high display gives 1.2 * 470 / 10 = 56.4, cut to 56 pixels per level.
		return (int) (1.2f * act.getWindowManager().getDefaultDisplay().getHeight() / MAX_ZOOM);
	}

	private void freeze(byte[] frame) {
		view(R.id.magnifier_act_btn_pause).performClick();
		// The frame goes to the preview callback the activity set after the pause click, as a
		// camera delivers one.
		shadowOf(camera()).invokePreviewCallback(frame);
		idle();
	}

	private <T extends Activity> T openFromMenu(int item, Class<T> type) {
		shadowOf(act).clickMenuItem(item);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private File[] saved() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Max Magnifier").listFiles();
		// listFiles gives null while the folder does not exist, so a test before any save reads a
		// length of 0.
		return files == null ? new File[0] : files;
	}

	@Test
	public void startOpensBackCameraFullScreenUnderTranslucentBar() {
		host(false);
		// host(false) already put a back camera at id 0; here id 0 becomes front and id 1 back, so
		// opening id 1 shows the activity picks by facing, not by the first id.
		Camera.CameraInfo front = new Camera.CameraInfo(), back = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, front);
		ShadowCamera.addCameraInfo(1, back);
		controller = launch(ALL);
		act = controller.get();

		assertNotEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue(act.getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY));
		View bar = act.getWindow().getDecorView().findViewById(app.getResources().getIdentifier("action_bar_container", "id", "android"));
		// The bar's background is drawn into a 1x1 bitmap to read its alpha; 0x44 is 68 of 255, a
		// see-through bar.
		Bitmap drawn = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bar.getBackground().setBounds(0, 0, 1, 1);
		bar.getBackground().draw(new Canvas(drawn));
		assertEquals(0x44, Color.alpha(drawn.getPixel(0, 0)));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void firstStartAsksPermissionsAndStartsCameraWhenGranted() {
		start(false);
		ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(ALL, request.requestedPermissions);

		shadowOf(app).grantPermissions(ALL);
		// In the results 0 is granted and -1 denied; the shadow app is granted as well, so a later
		// permission check agrees with the result array.
		act.onRequestPermissionsResult(1, ALL, new int[] {0, 0});
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void cameraRefusedAtFirstStartToastsAndFinishes() {
		start(false);
		act.onRequestPermissionsResult(1, ALL, new int[] {-1, -1});
		assertEquals(app.getString(R.string.magnifier_act_toast_need_camera_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(act.isFinishing());
	}

	@Test
	public void seekBarZoomsUpToTheCamerasMax() {
		start(true, ALL);
		SeekBar bar = view(R.id.magnifier_act_sb_zoom_control);
		assertEquals(MAX_ZOOM, bar.getMax());
		// Called directly with fromUser true, as a drag on the bar would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4, true);
		assertEquals(4, zoom());
	}

	@Test
	public void cameraWithoutZoomOrTorchHidesTheirControlsAlsoAfterAFreeze() {
		start(false, ALL);
		// Two rounds: first live, then after freezing and going live again; both controls must
		// stay hidden each time.
		for (int i = 0; i < 2; i++) {
			assertEquals(View.GONE, view(R.id.magnifier_act_sb_zoom_control).getVisibility());
			assertEquals(View.GONE, view(R.id.magnifier_act_btn_flash).getVisibility());
			// 640 * 480 * 3 / 2 = 460800 bytes, a 640x480 YUV 4:2:0 frame: 307200 bytes of Y
			// plane, then half as much chroma.
			freeze(new byte[640 * 480 * 3 / 2]);
			view(R.id.magnifier_act_btn_pause).performClick();
		}
	}

	@Test
	public void pinchStepsZoomByWholeLevelsWithinRange() {
		start(true, ALL);
		pinch(100, 100 + 2 * unit() + 1);
		assertEquals(2, zoom());
		assertEquals(2, ((SeekBar) view(R.id.magnifier_act_sb_zoom_control)).getProgress());

		// From level 2, narrowing by 3 units would reach -1 and widening by 11 units would reach
		// 13, past 10; zoom staying at 2 means such steps are refused, not clamped to 0 or 10.
		pinch(100 + 3 * unit(), 100); // would step below 0
		pinch(100, 100 + (MAX_ZOOM + 1) * unit()); // would step past the max
		assertEquals(2, zoom());
	}

	@Test
	public void torchButtonSwitchesAndIsReappliedAfterRestart() {
		start(true, ALL);
		ImageView flash = view(R.id.magnifier_act_btn_flash);
		assertEquals(View.VISIBLE, flash.getVisibility());

		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertEquals(R.drawable.ib_icon_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());

		controller.pause();
		// a camera opened again starts with its torch off
		Camera.open(0).getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		controller.resume();
		idle();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());

		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertEquals(R.drawable.ib_icon_flash, shadowOf(flash.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void torchButtonHiddenWhenUseFlashIsOff() {
		// Written through the real setup screen before launch, so the activity reads it at start.
		setting(PREF_MAGNIFIER_USE_EXFLASH, false);
		start(true, ALL);
		assertEquals(View.GONE, view(R.id.magnifier_act_btn_flash).getVisibility());
	}

	@Test
	public void focusButtonAndLiftingTheFingerFocus() {
		start(false, ALL);
		view(R.id.magnifier_act_btn_auto_focus).performClick();
		idle();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

		// Cancelling clears the shadow's auto focus flag, so the next check sees only the request
		// made by lifting the finger.
		camera().cancelAutoFocus();
		touch(MotionEvent.ACTION_UP, 0);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void liftAndPinchDoNothingWhenTheirSettingsAreOff() {
		setting(PREF_MAGNIFIER_TOUCH_AUTO_FOCUS, false);
		setting(PREF_MAGNIFIER_MULTI_TOUCH_ZOOM, false);
		start(true, ALL);
		pinch(100, 100 + 3 * unit());
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
		assertEquals(0, zoom());
	}

	@Test
	public void pauseFreezesOneUprightFrameAndPressedAgainGoesLive() {
		start(true, ALL);
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 640 * 40 bytes fill the Y plane's first 40 rows with 255; the rest stays 0.
		// ShadowYuvCodec turns Y into grey, so red reads the brightness.
		Arrays.fill(frame, 0, 640 * 40, (byte) 255); // the sensor's top rows are white
		freeze(frame);

		ImageView frozen = view(R.id.magnifier_act_iv_capture);
		Bitmap bmp = ((BitmapDrawable) frozen.getDrawable()).getBitmap();
		assertEquals(View.VISIBLE, frozen.getVisibility());
		// turned by the sensor's 90 degrees: its top is now on the right
		assertEquals(480, bmp.getWidth());
		assertEquals(640, bmp.getHeight());
		// Turned clockwise by 90, the white top rows become columns 440 to 479: x 470 lies in
		// them, x 10 does not.
		assertTrue(Color.red(bmp.getPixel(470, 320)) > 200);
		assertTrue(Color.red(bmp.getPixel(10, 320)) < 50);
		assertEquals(View.VISIBLE, view(R.id.magnifier_act_btn_capture).getVisibility());
		assertEquals(View.GONE, view(R.id.magnifier_act_btn_auto_focus).getVisibility());
		assertEquals(View.GONE, view(R.id.magnifier_act_btn_flash).getVisibility());
		assertEquals(View.GONE, view(R.id.magnifier_act_sb_zoom_control).getVisibility());

		view(R.id.magnifier_act_btn_pause).performClick();
		assertEquals(View.GONE, frozen.getVisibility());
		assertEquals(View.GONE, view(R.id.magnifier_act_btn_capture).getVisibility());
	}

	@Test
	public void captureSavesTheFrozenFrameWithShutterSound() {
		start(false, ALL);
		freeze(new byte[640 * 480 * 3 / 2]);
		view(R.id.magnifier_act_btn_capture).performClick();

		File[] files = saved();
		assertEquals(1, files.length);
		// Named by the save time as year-month-day_hour-minute-second.jpg.
		assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		assertTrue(files[0].length() > 0);
		assertTrue(player.isPlaying());
		assertEquals(app.getString(R.string.magnifier_act_toast_save_success) + " " + files[0].getPath(),
				ShadowToast.getTextOfLatestToast());

		// a later save leaves no file open
		int open = new File("/proc/self/fd").list().length;
		view(R.id.magnifier_act_btn_capture).performClick();
		assertEquals(open, new File("/proc/self/fd").list().length);
	}

	@Test
	public void captureWithoutStorageAsksThenToastsOrSaves() {
		setting(PREF_MAGNIFIER_SHUTTER_SOUND, false);
		start(false, CAMERA);
		// Camera granted and storage denied at first start, so capture has to ask again, with
		// request code 2.
		act.onRequestPermissionsResult(1, ALL, new int[] {0, -1});
		freeze(new byte[640 * 480 * 3 / 2]);
		view(R.id.magnifier_act_btn_capture).performClick();
		assertEquals(2, shadowOf(act).getLastRequestedPermission().requestCode);
		act.onRequestPermissionsResult(2, ALL, new int[] {0, -1});
		assertEquals(app.getString(R.string.magnifier_act_toast_need_write_permission), ShadowToast.getTextOfLatestToast());
		assertEquals(0, saved().length);

		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Once storage is granted, the same request code leads to a save; with the shutter sound
		// off, the player stays silent.
		act.onRequestPermissionsResult(2, ALL, new int[] {0, 0});
		assertEquals(1, saved().length);
		assertFalse(player.isPlaying());
	}

	@Test
	public void setupMenuOpensTheFiveSwitchesThatTakeEffect() {
		start(false, ALL);
		// Menu item 1 opens setup, 5 the store search and 6 help.
		MagnifierSetupAct setup = openFromMenu(1, MagnifierSetupAct.class);
		for (String key : new String[] {PREF_MAGNIFIER_KEEP_SCREEN_ON, PREF_MAGNIFIER_TOUCH_AUTO_FOCUS,
				PREF_MAGNIFIER_MULTI_TOUCH_ZOOM, PREF_MAGNIFIER_USE_EXFLASH, PREF_MAGNIFIER_SHUTTER_SOUND}) {
			assertTrue(key, ((CheckBoxPreference) setup.findPreference(key)).isChecked());
		}
		((CheckBoxPreference) setup.findPreference(PREF_MAGNIFIER_KEEP_SCREEN_ON)).setChecked(false);

		// A full stop and restart cycle, so the activity reads the changed switch when it comes
		// back.
		controller.pause().stop().restart().start().resume();
		assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void zoomLevelIsKeptAcrossRestarts() {
		start(true, ALL);
		SeekBar bar = view(R.id.magnifier_act_sb_zoom_control);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
		restart();
		assertEquals(3, ((SeekBar) view(R.id.magnifier_act_sb_zoom_control)).getProgress());

		// One unit plus a pixel from level 3 steps to 4, which the next launch must restore.
		pinch(100, 100 + unit() + 1);
		restart();
		assertEquals(4, ((SeekBar) view(R.id.magnifier_act_sb_zoom_control)).getProgress());
	}

	@Test
	public void helpMenuOpensHowToUse() {
		start(false, ALL);
		MagnifierHelpAct help = openFromMenu(6, MagnifierHelpAct.class);
		TextView text = (TextView) ((ViewGroup) shadowOf(help).getContentView()).getChildAt(0);
		assertEquals(app.getString(R.string.magnifier_help), text.getText().toString());
	}

	@Test
	public void moreAppsOpensThePublishersStorePage() {
		start(false, ALL);
		assertNotNull(shadowOf(act).getOptionsMenu().findItem(5));
		shadowOf(act).clickMenuItem(5);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// A store search for the publisher's apps, opened with ACTION_VIEW.
		assertEquals("market://search?q=pub:ExamplePublisher", intent.getDataString());
	}

	@Test
	public void bannerSitsInBottomLayoutAndFollowsTheActivity() {
		start(false, ALL);
		assertTrue(((ViewGroup) view(R.id.bottom_layout)).getChildAt(0) instanceof AdView);
		controller.pause().stop().destroy();
		List<String> calls = new ArrayList<>();
		// The AdView class used here logs each call under its tag, so the list shows the banner
		// got load, resume, pause and destroy in the activity's order.
		ShadowLog.getLogsForTag("AdView").forEach(log -> calls.add(log.msg));
		assertEquals(Arrays.asList("loadAd()", "resume()", "pause()", "destroy()"), calls);
	}

	@Test
	public void versionWithTAndWithoutFHasNeitherMoreAppsNorBanner() {
		// Static.getVersionName's letters decide the banner and the More apps item: a T with no F
		// should drop both.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0T";
		start(false, ALL);
		assertNull(shadowOf(act).getOptionsMenu().findItem(5));
		assertEquals(0, ((ViewGroup) view(R.id.bottom_layout)).getChildCount());
	}
}
