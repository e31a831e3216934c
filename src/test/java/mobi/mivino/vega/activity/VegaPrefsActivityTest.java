/*
 * Tests the settings screen opened by the VIEW_PREFS action: its groups and summaries, the
 * audio-language values, the decoder boxes, the bandwidth hints and the restart after a locale
 * change. tap finds a preference's row by identity and clicks it as a touch would, and pick then
 * chooses an entry from the dialog that tap opened. Stored values are seeded through
 * VegaSession.getPrefs before the screen opens. codec() switches software decoder support, and
 * restore() resets it and the default Locale after each test, because the restart path changes the
 * Locale.
 */
package mobi.mivino.vega.activity;

import static mobi.mivino.vega.VegaPrefsActivityTest.codec;
import static mobi.mivino.vega.VegaPrefsActivityTest.summaries;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import java.util.Locale;

import mobi.mivino.vega.VegaMainActivity;
import mobi.mivino.vega.VegaSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen, opened by the action the other screens send. */
@RunWith(RobolectricTestRunner.class)
public class VegaPrefsActivityTest {
    /**
     * Captured when the test instance is created, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() throws Exception {
        Locale.setDefault(locale);
        codec(false);
    }

    private static VegaPrefsActivity open() {
        return Robolectric.buildActivity(VegaPrefsActivity.class, new Intent("mobi.mivino.vega.action.VIEW_PREFS")).setup().get();
    }

    /** Taps the row of a setting, as a person does. */
    private static void tap(VegaPrefsActivity p, String key) {
        ListView list = p.getListView();
        // Compares adapter items with the preference by identity. A key with no row fails with an
        // AssertionError naming the key.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == p.findPreference(key)) {
                // Passing a real row view makes the click behave like a touch on that row.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError(key);
    }

    /** Picks an entry of a list setting's dialog. */
    private static void pick(VegaPrefsActivity p, String key, int entry) {
        tap(p, key);
        // Clicks an entry, counted from 0, in the latest alert dialog, which is the one tap just
        // opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheGroupsWithSummariesAndUnsupportedDecoderBoxesOff() {
        VegaPrefsActivity p = open();
        PreferenceScreen screen = p.getPreferenceScreen();
        String groups = "";
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (screen.getPreference(i) instanceof PreferenceCategory)
                groups += screen.getPreference(i).getTitle() + "|";
        // Only PreferenceCategory children are counted, in order, each followed by "|".
        assertEquals("Interface|Language|Bandwidth|Decoder|About|", groups);
        // The platform player has no bandwidth limit: no hint.
        assertEquals("System default|Automatic|Automatic|256 kbit/s|384 kbit/s|1024 kbit/s", summaries(p,
                "locale", "lang_audio", "lang_subtitle", "bandwidth_mobile", "bandwidth_remote_wifi", "bandwidth_local_wifi"));
        assertArrayEquals(new CharSequence[] { "*", "en", "fr", "de", "es", "it", "ja", "zh" },
                ((ListPreference) p.findPreference("lang_audio")).getEntryValues());
        // Without codec(true), each of the three decoder boxes is disabled and unchecked and shows
        // its off summary.
        for (String k : new String[] { "soft_codec", "soft_video_accel", "soft_audio_accel" }) {
            CheckBoxPreference box = (CheckBoxPreference) p.findPreference(k);
            assertFalse(k, box.isEnabled() || box.isChecked());
            assertEquals("Not supported on this device", box.getSummaryOff());
        }
        // Entry 3 of bandwidth_mobile is 512 kbit/s, and the summary updates at once.
        pick(p, "bandwidth_mobile", 3);
        assertEquals("512 kbit/s", p.findPreference("bandwidth_mobile").getSummary());

        tap(p, "about");
        Intent about = shadowOf(p).getNextStartedActivity();
        assertEquals("mobi.mivino.vega.action.VIEW_ABOUT " + p.getPackageName(), about.getAction() + " " + about.getPackage());
    }

    @Test
    public void aLanguageChangeAsksToRestartAndYesRestartsInIt() {
        // the none audio choice, which the screen does not offer, as stored
        VegaSession.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("lang_audio", "!").commit();
        VegaPrefsActivity p = open();
        // The stored "!" is not among the entry values, so the summary is null.
        assertEquals(null, p.findPreference("lang_audio").getSummary());
        // Entry 1 of locale is English. Changing it opens a dialog titled "Restart".
        pick(p, "locale", 1);
        assertEquals("English", p.findPreference("locale").getSummary());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Yes sets the default Locale to en and restarts the main screen with
        // FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        assertEquals(new Locale("en"), Locale.getDefault());
        Intent restart = shadowOf(p).getNextStartedActivity();
        assertEquals(VegaMainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags());
    }

    @Test
    public void withTheSoftwareDecoderBandwidthAboveItsLimitIsHinted() throws Exception {
        codec(true);
        // As after a failed acceleration probe (the hardware libraries are absent).
        VegaSession.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("soft_acceleration_disabled", true).commit();
        VegaPrefsActivity p = open();
        Preference soft = p.findPreference("soft_codec");
        // With codec support, soft_codec is enabled and checked, while video acceleration stays
        // disabled because soft_acceleration_disabled is set.
        assertTrue(soft.isEnabled() && ((CheckBoxPreference) soft).isChecked());
        assertFalse(p.findPreference("soft_video_accel").isEnabled());
        // Entry 7 is 2048 kbit/s, above the 1024 kbit/s limit, so a hint is appended. Local Wi-Fi
        // at 1024 kbit/s equals the limit and gets no hint.
        pick(p, "bandwidth_remote_wifi", 7);
        assertEquals("256 kbit/s|2048 kbit/s (software decoding limit: 1024 kbit/s)|1024 kbit/s",
                summaries(p, "bandwidth_mobile", "bandwidth_remote_wifi", "bandwidth_local_wifi"));

        // Off: the platform player, which has no such limit.
        tap(p, "soft_codec");
        // Unchecking switches to the platform player, so the hint disappears.
        assertFalse(((CheckBoxPreference) soft).isChecked());
        assertEquals("256 kbit/s|2048 kbit/s|1024 kbit/s", summaries(p, "bandwidth_mobile", "bandwidth_remote_wifi", "bandwidth_local_wifi"));
    }
}
