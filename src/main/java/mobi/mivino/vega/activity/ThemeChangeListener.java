package mobi.mivino.vega.activity;

import android.app.Activity;

/** A theme, like the language, takes effect after a restart. */
class ThemeChangeListener extends LocaleChangeListener {
    ThemeChangeListener(Activity activity) {
        super(activity);
    }
}
