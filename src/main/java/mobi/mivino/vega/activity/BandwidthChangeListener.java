package mobi.mivino.vega.activity;

import android.preference.ListPreference;
import android.preference.Preference;

/** A list setting shows the label of its new value (with the bandwidth hint where it applies). */
class BandwidthChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        VegaPrefsActivity.updateBandwidthSummary((ListPreference) pref, (String) newValue);
        return true;
    }
}
