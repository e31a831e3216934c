package mobi.mivino.vega.activity;

import android.view.View;

/** The image viewer's play button: starts or stops the slide show. */
class PlayClickListener2 implements View.OnClickListener {

    private final VegaImagePlayActivity activity;

    PlayClickListener2(VegaImagePlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.toggleSlideshow();
    }
}
