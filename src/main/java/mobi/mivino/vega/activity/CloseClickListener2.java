/*
 * Finishes the image viewer's activity when its close button is clicked.
 */
package mobi.mivino.vega.activity;

import android.view.View;

/** The image viewer's close button. */
class CloseClickListener2 implements View.OnClickListener {

    private final VegaImagePlayActivity activity;

    CloseClickListener2(VegaImagePlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
