/*
 * Stand-in for the ad network's view, which cannot be had here: it never receives an ad, so
 * nothing is shown.
 */
package vegastub;

import android.app.Activity;

public class AdView {
	public AdView(Activity activity) {
	}

	public void loadAd(String keywords) {
		// No ad network answers here.
	}

	public boolean isLoaded() {
		return false;
	}
}
