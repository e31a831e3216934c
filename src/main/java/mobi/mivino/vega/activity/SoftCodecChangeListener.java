package mobi.mivino.vega.activity;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * A decoder box changed: the boxes that depend on it and the bandwidth hints follow. The new value
 * is stored first, as both read the stored settings.
 */
class SoftCodecChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        ((CheckBoxPreference) pref).setChecked((Boolean) newValue);
        PreferenceManager pm = pref.getPreferenceManager();
        VegaPrefsActivity.updateCodecPrefs(pm);
        VegaPrefsActivity.refreshBandwidthPrefs(pm);
        return true;
    }
}
