/*
 * Forwards a tap on the image viewer's previous button to showPreviousSlide on the viewer passed
 * in at construction.
 */
package mobi.mivino.vega.activity;

import android.view.View;

/** The image viewer's previous button. */
class PrevClickListener implements View.OnClickListener {

    private final VegaImagePlayActivity activity;

    PrevClickListener(VegaImagePlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showPreviousSlide();
    }
}
