/*
 * Robolectric tests of the settings screen, VegaPrefsActivity, reached either through the main
 * screen's options menu or built directly. The tests set ListPreference and CheckBoxPreference
 * values and read the summaries back through summaries(). They check that a summary follows its
 * value, that a language change asks to restart and then relaunches the main screen, and that the
 * software-decoding options depend on whether the codec counts as loaded. Two pieces of static
 * state are shared between tests: the default Locale and a static flag in VegaMediaPlayer.
 * restore() puts both back after every test.
 */
package mobi.mivino.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.lang.reflect.Field;
import java.util.Locale;

import mobi.mivino.vega.media.MediaPlayer;
import mobi.mivino.vega.media.VegaMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VegaPrefsActivityTest {
	/**
	 * Captured when the test instance is built, before any test body runs, so restore() can undo
	 * the switch to English made by the locale test.
	 */
	private final Locale m_locale = Locale.getDefault();

	@After
	public void restore() throws Exception {
		Locale.setDefault(m_locale);
		// The codec flag is static, so a test that sets it to true would otherwise affect
		// whichever test runs next.
		codec(false);
	}

	/** Whether the native codec counts as loaded (it is absent here). */
	public static void codec(boolean loaded) throws Exception {
		// The result is ignored; the call only has to run before the field is written below.
		MediaPlayer.hasSoftwareCodec();
		// The field is private and static, so it is reached by reflection, and setBoolean gets a
		// null target.
		Field f = VegaMediaPlayer.class.getDeclaredField("_codec_supported");
		f.setAccessible(true);
		f.setBoolean(null, loaded);
	}

	private static String summary(PreferenceActivity a, String key) {
		// String.valueOf turns a null summary into the text "null" instead of throwing.
		return String.valueOf(a.findPreference(key).getSummary());
	}

	/** The settings' summaries, split by "|". */
	public static String summaries(PreferenceActivity a, String... keys) {
		// Each key adds a bar and then its summary, and substring(1) drops the leading bar; for
		// example, summaries "A" and "B" give "|A|B" and then "A|B". With no keys, substring(1) on
		// "" throws.
		String s = "";
		for (String k : keys)
			s += "|" + a.findPreference(k).getSummary();
		return s.substring(1);
	}

	@Test
	public void settingsShowTheirValuesAndALanguageChangeRestarts() throws Exception {
		// The main screen is built so that the settings are reached the way a user reaches them;
		// the menu click records the intent that is used on the next line.
		VegaMainActivity main = Robolectric.buildActivity(VegaMainActivity.class).setup().get();
		OptionsMenu.item(OptionsMenu.of(main), "Settings").click();
		VegaPrefsActivity p = Robolectric.buildActivity(VegaPrefsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// These are the defaults on a fresh install: every language setting reads as automatic,
		// and the bandwidth limits are 256, 384 and 1024 kbit/s.
		assertEquals("System default|Automatic|Automatic|256 kbit/s|384 kbit/s|1024 kbit/s", summaries(p,
				"locale", "lang_audio", "lang_subtitle", "bandwidth_mobile", "bandwidth_remote_wifi", "bandwidth_local_wifi"));
		// With no codec loaded, all three software options must be both disabled and unchecked,
		// and each shows the unsupported text as its off summary.
		for (String k : new String[] { "soft_codec", "soft_acceleration", "soft_filter" }) {
			CheckBoxPreference box = (CheckBoxPreference) p.findPreference(k);
			assertFalse(k, box.isEnabled() || box.isChecked());
			assertEquals("Not supported on this device", box.getSummaryOff());
		}
		((ListPreference) p.findPreference("bandwidth_mobile")).setValue("512");
		// The summary is updated as soon as the value is set, with no looper idle needed.
		assertEquals("512 kbit/s", summary(p, "bandwidth_mobile"));

		((ListPreference) p.findPreference("locale")).setValue("en");
		assertEquals("English", summary(p, "locale"));
		// Choosing a language opens a confirmation dialog titled Restart instead of applying the
		// language straight away.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restart", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button click, which is what switches the locale and starts
		// the main screen again.
		ShadowLooper.idleMainLooper();
		// The new locale is set in both the application's resource configuration and the JVM
		// default.
		assertEquals(new Locale("en"), p.getApplication().getResources().getConfiguration().locale);
		assertEquals(new Locale("en"), Locale.getDefault());
		Intent restart = shadowOf(p).getNextStartedActivity();
		assertEquals(VegaMainActivity.class.getName(), restart.getComponent().getClassName());
		// Equality, not a mask test: CLEAR_TOP must be the only flag on the restart intent.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
	}

	@Test
	public void bandwidthAboveTheSoftwareLimitIsHintedWhenThePlayerLacksAcceleration() throws Exception {
		// Set before the activity is built, so its preferences are set up with the codec present.
		codec(true);
		VegaPrefsActivity p = Robolectric.buildActivity(VegaPrefsActivity.class).setup().get();
		CheckBoxPreference soft = (CheckBoxPreference) p.findPreference("soft_codec");
		// With the codec the software decoder is on from the start; no hardware library speeds it up.
		assertTrue(soft.isEnabled() && soft.isChecked());
		assertFalse(p.findPreference("soft_acceleration").isEnabled());
		assertTrue(p.findPreference("soft_filter").isEnabled());
		((ListPreference) p.findPreference("bandwidth_remote_wifi")).setValue("2048");
		((ListPreference) p.findPreference("bandwidth_local_wifi")).setValue("1536");
		// Values above 1024 kbit/s get the software-limit suffix, for example 2048 and 1536, while
		// the mobile value of 256 stays plain.
		assertEquals("256 kbit/s|2048 kbit/s (software decoding limit: 1024 kbit/s)|1536 kbit/s (software decoding limit: 1024 kbit/s)",
				summaries(p, "bandwidth_mobile", "bandwidth_remote_wifi", "bandwidth_local_wifi"));

		// The platform player, hardware accelerated, has no such limit.
		soft.setChecked(false);
		// Turning off the software decoder also disables its filter option and drops the limit
		// suffix from every bandwidth summary.
		assertFalse(p.findPreference("soft_filter").isEnabled());
		assertEquals("256 kbit/s|2048 kbit/s|1536 kbit/s", summaries(p, "bandwidth_mobile", "bandwidth_remote_wifi", "bandwidth_local_wifi"));
	}
}
