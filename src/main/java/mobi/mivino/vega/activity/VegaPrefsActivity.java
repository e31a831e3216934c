/*
 * Builds the settings screen in one of two ways: header mode, where onBuildHeaders loads
 * R.xml.prefs by reflection, or, when headers are not used, one screen built in onCreate from five
 * XML groups. In single-screen mode the steps run in a fixed order. Codec support is detected once
 * per creation, and unsupported options are written back as false. The codec checkboxes are then
 * enabled or disabled from that result, and finally the whole tree is walked to attach listeners,
 * set summaries and pin in-app intents to this package. The static support flags and the
 * package-visible static helpers share that state with other classes in the package.
 */
package mobi.mivino.vega.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.R;
import mobi.mivino.vega.media.MediaPlayer;
import mobi.mivino.vega.media.VegaMediaPlayer;
import mobi.mivino.vega.util.VegaAppUtil;
import mobi.mivino.vega.util.VegaMediaUtils;

@SuppressWarnings("deprecation")
public class VegaPrefsActivity extends PreferenceActivity {
	/**
	 * Set by detectCodecSupport; audioAccelerated can only be true when videoAccelerated is.
	 */
	static boolean videoAccelerated, audioAccelerated;
	/**
	 * initialized makes detectCodecSupport run its checks once until onCreate clears it;
	 * softCodecSupported stays false until detection has run.
	 */
	private static boolean initialized, softCodecSupported;

	/**
	 * The category only serves as a heading; addPreferencesFromResource merges the XML's items
	 * into the root screen after it, not inside it.
	 */
	private void addPreferenceGroup(int title, int prefs) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		getPreferenceScreen().addPreference(category);
		addPreferencesFromResource(prefs);
	}

	/**
	 * Recurses into categories so nested ListPreferences are reached too; anything that is neither
	 * a category nor a list only has its intent adjusted.
	 */
	private static void initPreference(Preference pref) {
		if (pref instanceof PreferenceCategory) {
			PreferenceCategory category = (PreferenceCategory) pref;
			for (int i = 0; i < category.getPreferenceCount(); ++i)
				initPreference(category.getPreference(i));
		} else if (pref instanceof ListPreference) {
			// A listener already set, such as the ones bindChangeListeners attaches, is kept, so
			// that method must run first.
			if (pref.getOnPreferenceChangeListener() == null)
				pref.setOnPreferenceChangeListener(new BandwidthChangeListener());
			
			refreshBandwidthSummary(pref);
		} else {
			Intent intent = pref.getIntent();
			if (intent != null) {
				String action = intent.getAction();
				// Intents in the app's own action namespace get this package set, so they resolve
				// only to components of this app.
				if (action != null && action.startsWith("mobi.mivino.vega.action.")) {
					intent.setPackage(pref.getContext().getPackageName());
					pref.setIntent(intent);
				}
			}
		}
	}
	
	static void showRestartDialog(Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.title_need_restart);
		builder.setMessage(R.string.msg_need_restart);
		builder.setPositiveButton(R.string.btn_yes, new RestartConfirmListener(activity));
		builder.setNegativeButton(R.string.btn_no, new DismissListener());
		builder.show();
	}

	private static synchronized void detectCodecSupport(Context context) {
		if (initialized) return;
		initialized = true;
		
		SharedPreferences prefs = VegaSession.getPrefs(context);
		softCodecSupported = MediaPlayer.hasSoftwareCodec();
		
		// Each condition depends on the ones before it, and && stops at the first false one, so
		// later checks are skipped once support fails.
		videoAccelerated = softCodecSupported &&
				VegaMediaUtils.checkSoftAcceleration(context, null) &&
				!prefs.getBoolean("soft_acceleration_disabled", false) &&
				VegaMediaPlayer.isHardwareSupported();
		
		audioAccelerated = videoAccelerated && VegaMediaPlayer.isHardwareSupported();
		
		// Writes false for each unsupported option so the stored values never enable a feature the
		// device lacks; commit writes synchronously before the screen reads them.
		if (!softCodecSupported || !videoAccelerated || !audioAccelerated) {
			SharedPreferences.Editor editor = prefs.edit();
			if (!softCodecSupported) editor.putBoolean("soft_codec", false);
			if (!videoAccelerated) editor.putBoolean("soft_video_accel", false);
			if (!audioAccelerated) editor.putBoolean("soft_audio_accel", false);
			editor.commit();
		}
	}
	
	/**
	 * For bandwidth keys it works out which codec path playback would use. If that path has no
	 * hardware acceleration and the chosen rate exceeds MAX_SOFT_BANDWIDTH, a hint naming the
	 * capped entry is appended to the summary. Otherwise the summary is just the chosen entry's
	 * label.
	 */
	static void updateBandwidthSummary(ListPreference pref, String newValue) {
		String key = pref.getKey();
		if (key.startsWith("bandwidth_")) {
			SharedPreferences sp = VegaSession.getPrefs(pref.getContext());
			boolean softCodec = sp.getBoolean("soft_codec", false);
			boolean softVideoAccel = softCodec && sp.getBoolean("soft_video_accel", false);
			boolean softAudioAccel = softVideoAccel && sp.getBoolean("soft_audio_accel", false);
			// The platform codec applies only when the soft codec is off and there is no software
			// codec, the key is local Wi-Fi, or hasStreamScheme holds.
			boolean androidCodec = !softCodec && (!MediaPlayer.hasSoftwareCodec() || 
					key.equals("bandwidth_local_wifi") || VegaMediaUtils.hasStreamScheme());
			// Precedence is android, then soft-av, then soft-v, then safe. For example, soft_codec
			// and soft_video_accel on with soft_audio_accel off gives "soft-v".
			String codecSpec = androidCodec ? "android" :
				softAudioAccel ? "soft-av" : 
					softVideoAccel ? "soft-v" : 
						"safe";
			
			if (!MediaPlayer.hasHardwareAcceleration(codecSpec)) {
				try {
					// A null or non-numeric value throws here. So does a value no entry has, since
					// findIndexOfValue then gives -1. The catch sends all of these to the plain
					// summary below.
					if (Integer.parseInt(newValue) > MediaPlayer.MAX_SOFT_BANDWIDTH) {
						String maxRate = String.valueOf(MediaPlayer.MAX_SOFT_BANDWIDTH);
						CharSequence[] entries = pref.getEntries();
						CharSequence[] values = pref.getEntryValues();
						String summary = entries[pref.findIndexOfValue(newValue)].toString();
						// The hint names the entry whose value equals the cap; if no entry has
						// that exact value, the summary is just the chosen label.
						for (int i = 0; i < values.length; i++) {
							if (values[i].equals(maxRate)) {
								String limited = pref.getContext().getString(R.string.hint_bandwidth_limit, entries[i]);
								summary += ' ';
								summary += limited;
								break;
							}
						}
						pref.setSummary(summary);
						return;
					}
				} catch (Exception ignored) {}
			}
		}
		
		// A value no entry has (none yet, or the removed none audio choice) leaves the summary as it is.
		int index = pref.findIndexOfValue(newValue);
		if (index >= 0)
			pref.setSummary(pref.getEntries()[index].toString());
	}
	
	/**
	 * Null, which findPreference returns for a missing key, and non-list preferences fail the
	 * instanceof test and are ignored.
	 */
	private static void refreshBandwidthSummary(Preference bp) {
		if (bp instanceof ListPreference) {
			ListPreference pref = (ListPreference) bp;
			updateBandwidthSummary(pref, pref.getValue());
		}
	}
	
	/**
	 * Each listener is bound only when its key exists on the current screen.
	 */
	private static void bindChangeListeners(PreferenceManager pm, Activity activity) {
		final Preference localePref = pm.findPreference("locale");
		if (localePref != null) {
			localePref.setOnPreferenceChangeListener(new LocaleChangeListener(activity));
		}
		final Preference themePref = pm.findPreference("theme");
		if (themePref != null) {
			themePref.setOnPreferenceChangeListener(new ThemeChangeListener(activity));
		}
		final Preference enPref = pm.findPreference("enhance_privacy");
		if (enPref != null) {
			enPref.setOnPreferenceChangeListener(new PrivacyChangeListener(activity));
		}
	}
	
	private static void initPreferenceScreen(PreferenceScreen screen) {
		for (int i = 0; i < screen.getPreferenceCount(); ++i)
			initPreference(screen.getPreference(i));
	}
	
	// hasHeaders() is called reflectively, as not every platform version has it
	private boolean usesHeaders() {
		// Stays false when the reflective call fails, which sends onCreate down the single-screen
		// path.
		boolean result = false;
		try {
			result = (Boolean) getClass().getMethod("hasHeaders").invoke(this);
		} catch (Exception ignored) {}
		return result;
	}

	/**
	 * requestWindowFeature has to come before any content is added, which is why onCreate calls
	 * this before super.onCreate.
	 */
	private void setupWindowFeatures() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	}

	/**
	 * Drops the first entry whose value is "!" by copying the entries on each side of it. For
	 * example, values [a, !, b] with i = 1 become [a, b], with labels trimmed to match.
	 */
	static void removeNoneAudioEntry(PreferenceManager pm) {
		final ListPreference langAudio = (ListPreference) pm.findPreference("lang_audio");
		if (langAudio != null) {
			CharSequence[] entries = langAudio.getEntries();
			CharSequence[] entryValues = langAudio.getEntryValues();
			for (int i = 0; i < entryValues.length; i++) {
				if(entryValues[i].equals("!")) {
					// found the item we wanted to remove
					CharSequence[] newEntries = new CharSequence[entryValues.length - 1];
					CharSequence[] newEntryValues = new CharSequence[entryValues.length - 1];
					System.arraycopy(entries, 0, newEntries, 0, i);
					System.arraycopy(entries, i + 1, newEntries, i, entryValues.length - i - 1);
					System.arraycopy(entryValues, 0, newEntryValues, 0, i);
					System.arraycopy(entryValues, i + 1, newEntryValues, i, entryValues.length - i - 1);
					langAudio.setEntries(newEntries);
					langAudio.setEntryValues(newEntryValues);
					break;
				}
			}
		}
	}
	
	/**
	 * From Honeycomb on, home-as-up is turned on through reflection and any failure is ignored.
	 * Earlier versions fill the custom title requested in setupWindowFeatures, with a home-up view
	 * that gets its own click listener.
	 */
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!BaseActivity2.homeUpDisabled) {
				try {
					Object actionBar = getClass().getMethod("getActionBar").invoke(this);
					Method setDisplayHomeAsUp = actionBar.getClass().
							getMethod("setDisplayHomeAsUpEnabled", boolean.class);
					Method setHomeButtonEnabled = actionBar.getClass().
							getMethod("setHomeButtonEnabled", boolean.class);
					setDisplayHomeAsUp.invoke(actionBar, true);
					setHomeButtonEnabled.invoke(actionBar, true);
				} catch (Exception ignored) {}
			}
		} else {
			Window window = getWindow();
			window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bar_action_compat);
			((ImageView)findViewById(R.id.abc_home)).setImageResource(VegaAppUtil.getAppIcon());
			((TextView)findViewById(R.id.abc_title)).setText(getTitle());
			View homeUp = findViewById(R.id.abc_home_up);
			homeUp.setClickable(true);
			homeUp.setOnClickListener(new HomeClickListener(this));
		}
	}
	
	static void refreshBandwidthPrefs(PreferenceManager pm) {
		refreshBandwidthSummary(pm.findPreference("bandwidth_mobile"));
		refreshBandwidthSummary(pm.findPreference("bandwidth_remote_wifi"));
		refreshBandwidthSummary(pm.findPreference("bandwidth_local_wifi"));
	}
	
	/**
	 * Enables each option in a chain. soft_codec needs device support. soft_video_accel also needs
	 * soft_codec stored on, and soft_audio_accel needs soft_video_accel on. Because it reads the
	 * static flags, detectCodecSupport must have run first.
	 */
	static void updateCodecPrefs(PreferenceManager pm) {
		final SharedPreferences sp = pm.getSharedPreferences();
		boolean softCodec = softCodecSupported && sp.getBoolean("soft_codec", false);
		boolean softVideoAccel = softCodec && sp.getBoolean("soft_video_accel", false);

		CheckBoxPreference softCodecPref = (CheckBoxPreference) pm.findPreference("soft_codec");
		if (softCodecPref != null) {
			softCodecPref.setEnabled(softCodecSupported);
			if (!softCodecSupported) softCodecPref.setSummaryOff(R.string.hint_not_supported);
			softCodecPref.setOnPreferenceChangeListener(new SoftCodecChangeListener());
		}
		
		CheckBoxPreference videoAccelPref = (CheckBoxPreference) pm.findPreference("soft_video_accel");
		if (videoAccelPref != null) {
			videoAccelPref.setEnabled(softCodec && videoAccelerated);
			if (!videoAccelerated) videoAccelPref.setSummaryOff(R.string.hint_not_supported);
			videoAccelPref.setOnPreferenceChangeListener(new SoftVideoChangeListener());
		}

		CheckBoxPreference audioAccelPref = (CheckBoxPreference) pm.findPreference("soft_audio_accel");
		if (audioAccelPref != null) {
			audioAccelPref.setEnabled(softVideoAccel && audioAccelerated);
			if (!audioAccelerated) audioAccelPref.setSummaryOff(R.string.hint_not_supported);
		}
		
		final CheckBoxPreference localRtspPref = (CheckBoxPreference) pm.findPreference("local_rtsp");
		if (localRtspPref != null) {
			// local_rtsp is enabled only while the soft codec is off and only before Honeycomb.
			localRtspPref.setEnabled(!softCodec && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				localRtspPref.setSummaryOff(R.string.hint_not_supported);
		}
	}
	
	/**
	 * Any reflection failure leaves target empty.
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
		try {
			Method loadFromResource = getClass().
					getMethod("loadHeadersFromResource", int.class, List.class);
			loadFromResource.invoke(this, R.xml.prefs, target);
		} catch (Exception ignored) {}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared so each creation detects codec support again against the current stored
		// preferences.
		initialized = false;
		setupWindowFeatures();
		super.onCreate(savedInstanceState);
		setupActionBar();
		
		// In header mode the screen is built from the headers, so none of this runs.
		if (!usesHeaders()) {
			PreferenceManager pm = getPreferenceManager();
			detectCodecSupport(this);
			
			// Set before the screen is created and inflated, so the inflated preferences read and
			// write this preferences file.
			pm.setSharedPreferencesName("vega.prefs");
			
			PreferenceScreen screen = pm.createPreferenceScreen(this);
			setPreferenceScreen(screen);
			
			addPreferenceGroup(R.string.pref_group_ui, R.xml.prefs_ui);
			addPreferenceGroup(R.string.pref_group_language, R.xml.prefs_language);
			addPreferenceGroup(R.string.pref_group_bandwidth, R.xml.prefs_bandwidth);
			addPreferenceGroup(R.string.pref_group_codec, R.xml.prefs_codec);
			addPreferenceGroup(R.string.about_title, R.xml.prefs_about);
			
			// The order matters. Listeners are bound before initPreferenceScreen so they are kept.
			// The "!" entry is removed before summaries are computed. Codec state is applied after
			// detectCodecSupport.
			bindChangeListeners(pm, this);
			removeNoneAudioEntry(pm);
			updateCodecPrefs(pm);
			initPreferenceScreen(getPreferenceScreen());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// The action bar's home button behaves like Back.
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
