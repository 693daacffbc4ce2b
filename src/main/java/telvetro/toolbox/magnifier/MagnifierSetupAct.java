/*
 * Shows the magnifier's settings screen from an XML preference resource, full screen, and defines
 * the SharedPreferences keys that MagnifierAct reads in resetPreference.
 */
package telvetro.toolbox.magnifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

public class MagnifierSetupAct extends PreferenceActivity {
	public static final String PREF_MAGNIFIER_KEEP_SCREEN_ON = "pref_magnifier_keep_screen_on";
	public static final String PREF_MAGNIFIER_TOUCH_AUTO_FOCUS = "pref_magnifier_touch_auto_focus";
	public static final String PREF_MAGNIFIER_MULTI_TOUCH_ZOOM = "pref_magnifier_multitouch_zoom";
	public static final String PREF_MAGNIFIER_USE_EXFLASH = "pref_magnifier_use_exflash";
	/**
	 * Unlike the other keys, MagnifierAct also writes this one, in savePreference on stop.
	 */
	public static final String PREF_MAGNIFIER_LAST_ZOOM_LEVEL = "pref_magnifier_last_zoom_level";
	public static final String PREF_MAGNIFIER_SHUTTER_SOUND = "pref_magnifier_shutter_sound";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Xml
		addPreferencesFromResource(R.xml.magnifier_setup);
		// Hide status bar
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
