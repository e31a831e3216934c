/*
 * Keeps the app's locale in step with a tag saved in preferences and re-applies it whenever the
 * configuration changes. onCreate reads the "locale" preference and setLocale parses it.
 * applyLocale then writes the chosen locale into the configuration and the base resources; a null
 * locale means following the system.
 */
package mobi.mivino.vega.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

public class VegaApplication extends Application {

	private Locale locale = null;

	private void applyLocale(Configuration newConfig) {
		// With no chosen locale the system locale is used, and nothing is written when the
		// configuration already matches.
		Locale target = locale != null ? locale : Resources.getSystem().getConfiguration().locale;

		if (target != null && !newConfig.locale.equals(target)) {
			newConfig.locale = target;

			try {
				Locale.setDefault(target);

				// Flag the locale as chosen by the user
				Class clazz = newConfig.getClass();
				// userSetLocale is set through reflection; if that fails it is only logged, and
				// the resources are still updated below.
				Field f = clazz.getField("userSetLocale");
				f.setBoolean(newConfig, true);
			} catch (Throwable ex) {
				Log.d("vega", "apply locale change", ex);
			}

			final Resources res = getBaseContext().getResources();
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}
	}

	public void setLocale(String tag) {
		if (tag == null || tag.length() == 0 || tag.equals("*")) {
			locale = null;
		} else {
			// Splits on '-' or '_': "pt_BR" gives Locale("pt","BR") and "en" gives Locale("en");
			// parts past the third are ignored.
			String[] ss = tag.split("[-_]");

			if (ss.length <= 1) {
				locale = new Locale(tag);
			} else if (ss.length == 2) {
				locale = new Locale(ss[0], ss[1]);
			} else {
				locale = new Locale(ss[0], ss[1], ss[2]);
			}
		}

		applyLocale(getBaseContext().getResources().getConfiguration());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		applyLocale(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences pref = getSharedPreferences("vega.prefs", Context.MODE_PRIVATE);
		setLocale(pref.getString("locale", "*"));
	}
}
