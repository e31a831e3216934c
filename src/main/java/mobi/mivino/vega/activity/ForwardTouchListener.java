package mobi.mivino.vega.activity;

/** The video player's forward button: as the backward one, 15 s ahead. */
class ForwardTouchListener extends BackwardTouchListener {

    ForwardTouchListener(VegaVideoPlayActivity activity) {
        super(activity, 15000);
    }
}
