/*
 * Handles the yes button of the restart dialog: it reads the stored locale, passes it to the
 * application, then brings up the main screen.
 */
package mobi.mivino.vega.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import mobi.mivino.vega.VegaMainActivity;
import mobi.mivino.vega.VegaSession;

/** Yes to the restart: applies the chosen language and starts over from the main screen. */
class RestartConfirmListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    RestartConfirmListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // "*" is the fallback when no locale has been stored; the value goes to setLocale as it
        // is.
        String locale = VegaSession.getPrefs(activity).getString("locale", "*");
        ((VegaApplication) activity.getApplication()).setLocale(locale);
        Intent intent = new Intent(activity.getBaseContext(), VegaMainActivity.class);
        // With CLEAR_TOP, the activities above an existing main screen are removed from the back
        // stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
