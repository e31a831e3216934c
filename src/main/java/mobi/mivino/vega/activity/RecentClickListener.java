/*
 * Forwards a tap on the server screen's clear-recent button to showClearRecentDialog; nothing is
 * cleared here, only the dialog is opened.
 */
package mobi.mivino.vega.activity;

import android.view.View;

/** The server screen's clear-recent button: asks first. */
class RecentClickListener implements View.OnClickListener {

    private final VegaServerActivity activity;

    RecentClickListener(VegaServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showClearRecentDialog();
    }
}
