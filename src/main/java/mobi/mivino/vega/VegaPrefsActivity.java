/*
 * Settings screen for playback options kept in the "vega.prefs" shared preferences. On creation it
 * checks whether a software codec and software acceleration are available. It writes false into
 * any stored flag the device cannot support, then inflates the preference XML and enables the
 * codec, acceleration and filter checkboxes to match. While resumed it listens for preference
 * changes: it re-enables dependent boxes, refreshes the bandwidth summaries, and offers a restart
 * when the locale changes. A bandwidth list's summary gets a hint when its value exceeds the
 * software player's bandwidth limit for the player that would be chosen.
 */
package mobi.mivino.vega;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import mobi.mivino.vega.activity.VegaApplication;
import mobi.mivino.vega.media.MediaPlayer;
import mobi.mivino.vega.util.VegaMediaUtil;

public class VegaPrefsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Set once in onCreate from MediaPlayer.hasSoftwareCodec; gates the codec box and the player
     * choice in updatePrefSummary.
     */
    private boolean m_has_soft_codec;
    /**
     * True only when the codec exists, hardware support loads and "soft_acceleration_disabled" is
     * not set; the change listener reads it so the acceleration box never becomes enabled on an
     * unsupported device.
     */
    private boolean m_has_soft_acceleration;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        boolean soft_codec, soft_acceleration;
        
        super.onCreate(savedInstanceState);
        // Set before addPreferencesFromResource so the inflated widgets read and write this named
        // store.
        getPreferenceManager().setSharedPreferencesName("vega.prefs");
        m_has_soft_codec = MediaPlayer.hasSoftwareCodec();
        m_has_soft_acceleration = (m_has_soft_codec && VegaMediaUtil.loadHardwareSupport(this, null));
        SharedPreferences prefs = VegaSession.getPrefs(this);
        // The stored flags only count when the capability exists, so a stored true for
        // soft_acceleration gives false when acceleration is not supported.
        soft_codec = (m_has_soft_codec && prefs.getBoolean("soft_codec", false));
        soft_acceleration = (soft_codec && m_has_soft_acceleration && prefs.getBoolean("soft_acceleration", false));
        // Clearing unsupported flags before inflation keeps the checkboxes from showing a checked
        // state the device cannot honour.
        if (!m_has_soft_codec)
        {
            SharedPreferences.Editor edit = prefs.edit();
            
            edit.putBoolean("soft_codec", false);
            edit.putBoolean("soft_acceleration", false);
            edit.commit();
        }
        else if (!m_has_soft_acceleration || prefs.getBoolean("soft_acceleration_disabled", false))
        {
            m_has_soft_acceleration = false;
            soft_acceleration = false;
            SharedPreferences.Editor edit = prefs.edit();
            
            edit.putBoolean("soft_acceleration", false);
            edit.commit();
        }
        
        addPreferencesFromResource(R.xml.preferences);
        
        CheckBoxPreference soft_codec_box = (CheckBoxPreference)findPreference("soft_codec");
        soft_codec_box.setEnabled(m_has_soft_codec);
        if (!m_has_soft_codec)
            soft_codec_box.setSummaryOff(R.string.hint_not_supported);
        
        CheckBoxPreference soft_acceleration_box = (CheckBoxPreference)findPreference("soft_acceleration");
        // Acceleration can only be toggled while the software codec is on.
        soft_acceleration_box.setEnabled(soft_codec && m_has_soft_acceleration);
        if (!m_has_soft_acceleration)
            soft_acceleration_box.setSummaryOff(R.string.hint_not_supported);
        
        CheckBoxPreference soft_filter_box = (CheckBoxPreference)findPreference("soft_filter");
        // The filter applies only to software decoding without acceleration: codec on and
        // acceleration off enables it, codec on and acceleration on disables it.
        soft_filter_box.setEnabled(soft_codec && !soft_acceleration);
        if (!m_has_soft_codec)
            soft_filter_box.setSummaryOff(R.string.hint_not_supported);
        
        PreferenceScreen screen = getPreferenceScreen();
        // Categories are walked recursively by initSummary so nested list preferences also get
        // summaries.
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            initSummary(screen.getPreference(i));
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        VegaActivity.setActionBarTitle(getSupportActionBar(), R.string.title_prefs);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is registered only while the screen is in the foreground, and onPause
        // removes it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Id passed to showDialog and matched in onCreateDialog; any other id yields no dialog.
     */
    private static final int DIALOG_NEED_RESTART = 0x10;
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        if (id == DIALOG_NEED_RESTART)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(R.string.title_need_restart);
            builder.setMessage(R.string.msg_need_restart);
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // "*" is used when no locale is stored. The locale is applied to the
                    // application, and the main activity is started with CLEAR_TOP so any
                    // activities above an existing instance are cleared.
                    String locale = VegaSession.getPrefs(VegaPrefsActivity.this).getString("locale", "*");
                    VegaApplication app = (VegaApplication)getApplication();
                    app.setLocale(locale);
                    Intent it = new Intent(getBaseContext(), VegaMainActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                }
            });
            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
        }
        else
            dialog = null;
        
        return dialog;
    }
    
    /**
     * Both flags are read from the changed store, so the enabled state follows the values just
     * written.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        if (key.equals("soft_codec"))
        {
            boolean soft_codec = prefs.getBoolean("soft_codec", false);
            boolean soft_acceleration = prefs.getBoolean("soft_acceleration", false);
            
            // Combining with m_has_soft_acceleration keeps the acceleration box disabled when
            // turning the codec on on a device without acceleration support.
            findPreference("soft_acceleration").setEnabled(soft_codec && m_has_soft_acceleration);
            findPreference("soft_filter").setEnabled(soft_codec && !soft_acceleration);
            // Bandwidth summaries depend on which player would be used, which changes with the
            // codec flags.
            updatePrefBandwidth();
        }
        else if (key.equals("soft_acceleration"))
        {
            boolean soft_codec = prefs.getBoolean("soft_codec", false);
            boolean soft_acceleration = prefs.getBoolean("soft_acceleration", false);
            
            findPreference("soft_filter").setEnabled(soft_codec && !soft_acceleration);
            updatePrefBandwidth();
        }
        else if (key.equals("locale"))
        {
            // Changing the locale asks the user to restart, and the summary is still refreshed
            // whichever button is chosen.
            showDialog(DIALOG_NEED_RESTART);
            updatePrefSummary(findPreference(key));
        }
        else
            updatePrefSummary(findPreference(key));
    }
    
    /**
     * Recurses through categories and sets a summary on each leaf preference.
     */
    private void initSummary(Preference p)
    {
        if (p instanceof PreferenceCategory)
        {
            PreferenceCategory cat = (PreferenceCategory)p;
            for (int i = 0; i < cat.getPreferenceCount(); i++)
                initSummary(cat.getPreference(i));
        }
        else
            updatePrefSummary(p);
    }
    
    private void updatePrefSummary(Preference p)
    {
        if (p instanceof ListPreference)
        {
            ListPreference list = (ListPreference)p;
            String key = p.getKey();
            // Only bandwidth lists get the limit hint; every other list shows its selected entry.
            if (key.startsWith("bandwidth_"))
            {
                SharedPreferences prefs = VegaSession.getPrefs(this);
                boolean soft = prefs.getBoolean("soft_codec", false);
                // soft_accel is false whenever soft is false, so the last branch below can only
                // yield "android" or "safe".
                boolean soft_accel = (soft && prefs.getBoolean("soft_acceleration", false));
                // Pick the player type that would be used for this connection
                String player;
                // Example: with codec on and acceleration off the player is "safe". With codec
                // off, codec available, a non-local connection and no HTTP live support it is also
                // "safe". Local wifi with codec off always gives "android".
                if (soft)
                    player = (soft_accel ? "soft" : "safe");
                else if (!m_has_soft_codec || key.equals("bandwidth_local_wifi"))
                    player = "android";
                else
                    player = (VegaMediaUtil.hasHttpLive() ? "android" : (soft_accel ? "soft" : "safe"));
                // Without hardware acceleration, hint at the software bandwidth limit
                if (!MediaPlayer.hasHardwareAcceleration(player))
                {
                    // A missing or non-numeric value throws here, and the catch lets it fall
                    // through to the plain entry summary.
                    try {
                        String value = prefs.getString(p.getKey(), "0");
                        int bandwidth = Integer.parseInt(value);
                        if (bandwidth > MediaPlayer.MAX_SOFT_BANDWIDTH)
                        {
                            String limit =  String.valueOf(MediaPlayer.MAX_SOFT_BANDWIDTH);
                            String summary = list.getEntry().toString();
                            CharSequence[] labels = list.getEntries();
                            CharSequence[] values = list.getEntryValues();
                            // Looks for the list entry whose value string equals the limit and
                            // names it in the hint. If none matches, the summary is just the entry
                            // text but the method still returns early.
                            for (int i = 0; i < values.length; i++)
                            {
                                if (values[i].equals(limit))
                                {
                                    summary += ' ' + getString(R.string.hint_bandwidth_limit, labels[i]);
                                    break;
                                }
                            }
                            p.setSummary(summary);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Reached for every list preference whose value is within the limit or which uses
            // hardware acceleration.
            p.setSummary(list.getEntry());
        }
    }
    
    /**
     * Refreshes the three bandwidth lists after either codec flag changes.
     */
    private void updatePrefBandwidth()
    {
        updatePrefSummary(findPreference("bandwidth_mobile"));
        updatePrefSummary(findPreference("bandwidth_remote_wifi"));
        updatePrefSummary(findPreference("bandwidth_local_wifi"));
    }
}
