package mobi.mivino.vega;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.util.Map;

import vegastub.AdView;
import vegastub.LicenseChecker;

/**
 * The licence and the ad slot of one screen. Until a licence is granted the app is the free
 * edition, which shows ads.
 */
public class VegaLicense
{
	public static final int FEATURE_FREE = 2;
	public static final int FEATURE_TRIAL = 4;

	private static int s_features = FEATURE_FREE;

	private Activity m_activity;
	private LicenseChecker m_checker;
	private AdView m_ad;
	private String m_keywords;
	private boolean m_shown;

	public static VegaLicense create(Activity activity)
	{
		return new VegaLicense(activity);
	}

	private VegaLicense(Activity activity)
	{
		m_activity = activity;
		m_ad = new AdView(activity);
	}

	public static synchronized boolean hasAdFeature(int flag)
	{
		return (s_features & flag) != 0;
	}

	/**
	 * In the free edition the feature named by featureRes is locked: says so, and gives true.
	 */
	public static boolean isLocked(Context context, int featureRes)
	{
		boolean locked = hasAdFeature(FEATURE_FREE);
		if (locked)
			Toast.makeText(context, context.getString(R.string.msg_feature_locked, context.getString(featureRes)), Toast.LENGTH_LONG).show();
		return locked;
	}

	/**
	 * Device quirks by number (4: stream over plain http, 5: over HTTP live). No device is known
	 * here to need one.
	 */
	public static boolean isEnabled(int flag)
	{
		return false;
	}

	/**
	 * Whether touches can carry several pointers (MotionEvent's pointer API, SDK 5 on).
	 */
	public static boolean supportsMultiTouch()
	{
		return Build.VERSION.SDK_INT >= 5;
	}

	public static void initPrefs(Map<String,Object> map)
	{
		// The licence keeps no settings of its own in vega.prefs.
	}

	public void beginLicenseCheck()
	{
		if (m_checker != null) return;

		m_checker = new LicenseChecker(m_activity);
		m_checker.checkAccess(m_callback);
	}

	public boolean inLicenseChecking()
	{
		return m_checker != null;
	}

	public void endLicenseCheck()
	{
		if (m_checker != null) {
			m_checker.onDestroy();
			m_checker = null;
		}
	}

	/**
	 * Only the checker's answer changes the edition.
	 */
	private final LicenseChecker.Callback m_callback = new LicenseChecker.Callback()
	{
		public void allow()
		{
			synchronized (VegaLicense.class) { s_features = 0; }
			endLicenseCheck();
			hideAd();
		}

		public void dontAllow()
		{
			synchronized (VegaLicense.class) { s_features = FEATURE_FREE; }
			endLicenseCheck();
			refreshAd();
		}
	};

	public void refreshAd()
	{
		if (hasAdFeature(FEATURE_FREE))
			m_ad.loadAd(m_keywords);
	}

	public void setAdKeywords(String keywords)
	{
		m_keywords = keywords;
		refreshAd();
	}

	public boolean hasAd()
	{
		return hasAdFeature(FEATURE_FREE) && m_ad.isLoaded();
	}

	public void showAd()
	{
		m_shown = hasAd();
	}

	public void hideAd()
	{
		m_shown = false;
	}

	public boolean isAdShown()
	{
		return m_shown;
	}
}
