package mobi.mivino.vega.activity;

/** The video list's Recent item: opens the recent videos. */
class VideoMenuListener extends RecentMenuListener {

    VideoMenuListener(VegaVideoListActivity activity) {
        super(activity);
    }
}
