// Stand-in for the ad service's AdSize (the ad library is not served here): only what the app uses.
package com.google.android.gms.ads;

public final class AdSize {
	// as wide as the screen, as high as the screen's class asks
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
