package mobi.mivino.vega.activity;

/** Opens the video last shown, once the video list has started. */
class ShowRecentRunnable implements Runnable {

    private final VegaVideoListActivity activity;
    private final String path;

    ShowRecentRunnable(VegaVideoListActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        activity.openVideo(path);
    }
}
