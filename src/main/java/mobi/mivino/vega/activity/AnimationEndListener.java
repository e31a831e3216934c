/*
 * Each instance is tied to one outgoing image's animation and keeps the bitmap that image showed,
 * so the bitmap is freed only after the animation has ended.
 */
package mobi.mivino.vega.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;

/** Once the outgoing image has animated away, clears and hides it and frees its bitmap. */
class AnimationEndListener implements Animation.AnimationListener {

    private final VegaImagePlayActivity activity;
    private final Bitmap old;

    AnimationEndListener(VegaImagePlayActivity activity, Bitmap old) {
        this.activity = activity;
        this.old = old;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.oldImageView.setImageDrawable(null);
        activity.oldImageView.setVisibility(View.INVISIBLE);
        // old is null when no image was shown before; recycling after the view drops its drawable
        // keeps it from drawing a recycled bitmap.
        if (old != null)
            old.recycle();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
