/*
 * Forwards a tap on the image viewer's next button to showNextSlide on the viewer passed in at
 * construction.
 */
package mobi.mivino.vega.activity;

import android.view.View;

/** The image viewer's next button. */
class NextClickListener2 implements View.OnClickListener {

    private final VegaImagePlayActivity activity;

    NextClickListener2(VegaImagePlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showNextSlide();
    }
}
