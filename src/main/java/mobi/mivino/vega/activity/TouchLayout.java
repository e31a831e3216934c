package mobi.mivino.vega.activity;

import android.content.Context;
import android.widget.RelativeLayout;

/** The video player's frame (video and preview): a new size lays the video out again for the zoom mode. */
class TouchLayout extends RelativeLayout {

    private final VegaVideoPlayActivity activity;

    TouchLayout(Context context, VegaVideoPlayActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        activity.handler.sendEmptyMessage(VegaVideoPlayActivity.MSG_APPLY_ZOOM);
    }
}
