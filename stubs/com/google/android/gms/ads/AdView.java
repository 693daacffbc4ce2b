// Stand-in for the ad service's banner view (the ad library is not served here): an ordinary, empty
// view that loads nothing and logs the calls it gets.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private static final String TAG = "AdView";

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd()");
	}

	public void resume() {
		Log.i(TAG, "resume()");
	}

	public void pause() {
		Log.i(TAG, "pause()");
	}

	public void destroy() {
		Log.i(TAG, "destroy()");
	}
}
