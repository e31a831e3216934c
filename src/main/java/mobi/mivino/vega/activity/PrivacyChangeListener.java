package mobi.mivino.vega.activity;

import android.app.Activity;
import android.preference.Preference;

/** The privacy setting is read when each list opens, so a change needs nothing more. */
class PrivacyChangeListener implements Preference.OnPreferenceChangeListener {
    PrivacyChangeListener(Activity activity) {
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        return true;
    }
}
