/*
 * Checks the licence check and the free-edition limits it leaves. A check started on a new
 * activity stays pending until the main looper runs. After that, ad feature 2 is on, feature 4 is
 * off, the app takes the free name, and asking for an ad shows none.
 */
package mobi.mivino.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import mobi.mivino.vega.util.VegaAppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VegaLicenseTest {
	@Test
	public void refusedLicenceLeavesTheFreeEditionWithoutAds() {
		VegaLicense license = VegaLicense.create(Robolectric.buildActivity(Activity.class).setup().get());
		license.beginLicenseCheck();
		assertTrue(license.inLicenseChecking());
		ShadowLooper.idleMainLooper();
		assertFalse(license.inLicenseChecking());

		assertTrue(VegaLicense.hasAdFeature(2));
		assertFalse(VegaLicense.hasAdFeature(4));
		assertEquals(R.string.app_name_free, VegaAppUtil.getAppName());
		license.showAd();
		assertFalse(license.hasAd());
		assertFalse(license.isAdShown());
	}
}
