package mobi.mivino.vega.activity;

import android.widget.SeekBar;

/**
 * The video player's seek bar (in seconds): a drag closes the player and moves the time; on
 * release the server shows the reached time.
 */
class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {

    private final VegaVideoPlayActivity activity;

    SeekChangeListener(VegaVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        activity.beginSeek();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser)
            activity.seekBy(progress * 1000 - activity.startPosition, false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        activity.cancelSeek();
    }
}
