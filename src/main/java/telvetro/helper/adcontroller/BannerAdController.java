package telvetro.helper.adcontroller;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner at the end of a LinearLayout of the activity, following its resume, pause and destroy.
 */
public class BannerAdController {
	private final Activity activity;
	private AdView adView;

	public BannerAdController(Activity activity) {
		this.activity = activity;
	}

	public void bannerAdInLinearLayout(int layoutId, AdSize size) {
		adView = new AdView(activity);
		adView.setAdSize(size);
		((LinearLayout) activity.findViewById(layoutId)).addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	public void resumeAd() {
		adView.resume();
	}

	public void pauseAd() {
		adView.pause();
	}

	public void destroyAd() {
		adView.destroy();
	}
}
