package mobi.mivino.vega.activity;

import android.view.View;

/** The home-up of the settings screen's own title bar (before API 11): goes back. */
class HomeClickListener implements View.OnClickListener {
    private final VegaPrefsActivity activity;

    HomeClickListener(VegaPrefsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
