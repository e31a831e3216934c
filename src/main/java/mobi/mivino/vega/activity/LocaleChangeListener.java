package mobi.mivino.vega.activity;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.Preference;

/** The language takes effect after a restart: asks for one, and shows the new label. */
class LocaleChangeListener implements Preference.OnPreferenceChangeListener {
    private final Activity activity;

    LocaleChangeListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        VegaPrefsActivity.showRestartDialog(activity);
        VegaPrefsActivity.updateBandwidthSummary((ListPreference) pref, (String) newValue);
        return true;
    }
}
