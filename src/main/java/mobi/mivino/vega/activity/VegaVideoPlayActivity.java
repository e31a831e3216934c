/*
 * Runs full-screen playback of one stream, with all timing and sequencing passed through a single
 * Handler whose messages this class handles itself. Playing a video has three steps:
 * startPrepareTask launches a background task, startPlaybackAt shows the surface and queues
 * MSG_OPEN_PLAYER, and openPlayer builds a MediaPlayer whose onPrepared or surfaceChanged callback
 * posts MSG_START. The playback position is kept as startPosition plus playerPosition. Pausing an
 * rtsp stream, seeking or leaving therefore releases the player and folds its offset into
 * startPosition, and the next open starts from there. Touch, key and button input all lead to
 * seekBy, togglePlayback, setZoomMode or the lock flag. The position and zoom are saved per path,
 * and a playlist advance reruns the same prepare path with the next entry.
 */
package mobi.mivino.vega.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AndroidException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession.MediaPrefs;
import mobi.mivino.vega.server.VegaServerConnection.VideoPlayInfo;
import mobi.mivino.vega.fragment.MessageDialog;
import mobi.mivino.vega.fragment.ErrorDialogFragment;
import mobi.mivino.vega.media.MediaPlayer;
import mobi.mivino.vega.util.ActionMenu;
import mobi.mivino.vega.util.VegaStrings;
import mobi.mivino.vega.util.VegaSystemUI;

/**
 * Vega Video Player Activity
 */
public class VegaVideoPlayActivity extends BaseActivity2 implements Handler.Callback, SurfaceHolder.Callback,
        View.OnTouchListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Feature switches read once when the class loads. LIMITED_ZOOM turns crop into fill and
     * removes pinch zoom and its help entry. FIT_ZOOM_ONLY turns fill and both aspect modes into
     * fit.
     */
    private static final boolean LIMITED_ZOOM = VegaLicense.isEnabled(8);
    private static final boolean FIT_ZOOM_ONLY = VegaLicense.isEnabled(10);
    /**
     * Chooses where setFixedSize is called. When true, setVideoLayout sizes the buffer to the
     * on-screen size. When false, setSurfaceSize sizes it to the video size and returns true,
     * which makes onPrepared wait for surfaceChanged.
     */
    private static final boolean RESIZE_SURFACE_ON_LAYOUT = VegaLicense.isEnabled(9);
    /**
     * Indexed by zoomMode in cycleZoom, so its order must match the fixed modes 0 to 4 handled by
     * setZoomMode.
     */
    private static final int[] ZOOM_HINTS = new int[]{
            R.string.hint_zoom_auto_fit,
            R.string.hint_zoom_auto_crop,
            R.string.hint_zoom_fill,
            R.string.hint_zoom_4x3,
            R.string.hint_zoom_16x9,
    };

    // playback states
    private static final int STATE_IDLE = 0;
    /**
     * The usual order is PREPARING, then WAIT_SURFACE, OPENING, PREPARED and PLAYING. PAUSED and
     * COMPLETED branch off from that, and releasePlayer returns to IDLE. toggleControls lets the
     * controls appear only in IDLE, PLAYING or PAUSED.
     */
    private static final int STATE_PREPARING = 1;
    private static final int STATE_OPENING = 2;
    private static final int STATE_WAIT_SURFACE = 3;
    private static final int STATE_PREPARED = 4;
    private static final int STATE_PLAYING = 5;
    private static final int STATE_PAUSED = 6;
    private static final int STATE_COMPLETED = 7;

    // handler messages
    private static final int MSG_CHECK_STARTED = 1;
    /**
     * The constants without private are package-visible, so other classes in the package can post
     * these messages to this handler.
     */
    static final int MSG_SHOW_PROGRESS = 2;
    private static final int MSG_HIDE_OVERLAY = 3;
    private static final int MSG_OPEN_PLAYER = 4;
    private static final int MSG_START = 5;
    private static final int MSG_UPDATE_TIME = 6;
    private static final int MSG_SEEK = 7;
    private static final int MSG_REPEAT_SEEK = 8;
    static final int MSG_RUN_PENDING_SEEK = 9;
    static final int MSG_PREPARE_ONCE = 10;
    private static final int MSG_PREPARE = 11;
    private static final int MSG_STOP_PAUSED = 12;
    static final int MSG_APPLY_ZOOM = 13;
    private static final int MSG_USE_SOFT_CODEC = 14;
    private static final int MSG_CANCEL = 15;
    private static final int MSG_NEXT_COUNTDOWN = 16;
    private static final int MSG_PLAY_NEXT = 17;
    static final int MSG_HIDE_CONTROLS = 18;

    // zoom modes at or above this value are a free zoom height plus this base
    private static final int ZOOM_LEVEL_BASE = 10000;

    /**
     * Set from the auto_next_video preference. The value "none" disables advancing, and "episode"
     * also sets autoNextEpisode.
     */
    private boolean autoNext;
    boolean autoNextEpisode;
    boolean squarePixel;
    boolean videoCrf;
    boolean audioVbr;
    boolean seekPause;
    boolean uniformSubtitle;
    /**
     * Pinch state for onTouch: the midpoint Y of the two fingers and the video height that drag
     * distances are added to.
     */
    float pinchY;
    float pinchHeight;
    private GestureDetector gestureDetector;
    boolean locked;
    private boolean backLongPressed;
    private RelativeLayout frame;
    /**
     * Held weakly so onConfigurationChanged can re-lay out an open help menu without keeping a
     * dismissed one alive.
     */
    private WeakReference helpMenuRef;
    private BroadcastReceiver screenOffReceiver;
    private View infoArea;
    private TextView titleText;
    /**
     * Set by showTitleInfo and read by restoreInfo. It is -1 when an ad was hidden to show the
     * title, 1 when the info area was already visible, and 0 when it was hidden.
     */
    private int infoState;
    View controlArea;
    private TextView timeText;
    private TextView durationText;
    ImageButton playButton;
    private ImageButton zoomButton;
    private ImageButton backwardButton;
    private ImageButton forwardButton;
    private ImageButton nextButton;
    boolean fastPlay;
    boolean boostAc3;
    String protocol;
    /**
     * Video size in pixels. It starts from the media item and is replaced by the player's reported
     * size. Width times pixelAspect gives the display width that the zoom code uses.
     */
    int videoWidth;
    int videoHeight;
    double pixelAspect;
    private PrepareTask prepareTask;
    private SeekTask seekTask;
    /**
     * Passed to the seek task together with the target. It is set on both the direct path and the
     * queued path of startSeekTask.
     */
    boolean seekImmediately;
    boolean prepared;
    private boolean seeking;
    boolean firstVideo;
    private View statusArea;
    private ImageView statusIcon;
    private ProgressBar statusProgress;
    private TextView statusText;
    View progressView;
    TextView progressText;
    private Toast toast;
    ProgressBar seekBar;
    int gestureStart;
    float gestureLevel;
    ImageView thumbnailView;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Last size reported by surfaceChanged. It is compared with the video size before MSG_START is
     * sent.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private MediaPlayer player;
    String codec;
    String path;
    VideoPlayInfo mediaItem;
    String[] playlist;
    String streamUrl;
    /**
     * Milliseconds where the current player began, or the seek target while seeking. The true
     * position is this plus playerPosition.
     */
    int startPosition;
    /**
     * Milliseconds the current player has advanced. It is cached by currentPosition, so the last
     * read value survives releasePlayer.
     */
    private int playerPosition;
    /**
     * Total length in milliseconds. It is 0 when unknown, in which case completion and percentage
     * checks are skipped.
     */
    int duration;
    String audioTrack;
    String subtitle;
    int bandwidth;
    private int state;
    /**
     * Either a fixed mode 0 to 4, or ZOOM_LEVEL_BASE plus a free video height in pixels (10720
     * means a height of 720). It is saved per path by persistPosition.
     */
    private int zoomMode;
    /**
     * 0 means no gesture, 3 a seek gesture, 4 a two-finger zoom, and -1 ignores moves until the
     * last finger lifts. The seek gesture is handled on release here.
     */
    int touchMode;
    VegaSession session;
    VegaLicense ad;
    private boolean fullFileName;

    Handler handler;
    /**
     * Target of a seek requested while a seek task was running. It is -1 when none is waiting, and
     * only the newest request is kept.
     */
    int pendingSeek;
    /**
     * These flags make playback resume only when the activity is both resumed and focused, and
     * only once per resume. onPause undoes only a resume that was actually handled.
     */
    private boolean resumed;
    private boolean windowFocused;
    private boolean resumeHandled;
    private boolean pausedByFocus;


    /**
     * The Handler is built with this activity as its Callback on the constructing thread, so every
     * message below runs in handleMessage on that thread.
     */
    public VegaVideoPlayActivity() {
        handler = new Handler(this);
        pendingSeek = -1;
        resumed = false;
        windowFocused = false;
        resumeHandled = false;
        pausedByFocus = false;
    }

    /**
     * position == startPosition + playerPosition
     */
    final int currentPosition() {
        // Reads the player's position into playerPosition when a player exists. Without a player,
        // the cached offset is reused. Example: startPosition 60000 and a player at 5000 give
        // 65000.
        int pos = startPosition;
        if (player != null) {
            this.playerPosition = player.getCurrentPosition();
        }
        return pos + this.playerPosition;
    }

    private void refreshVideoInfo() {
        updateControls(this.path);
    }

    /**
     * Returns -1 without a player, 0 for a negative position, the duration once the end is
     * reached, and otherwise the position. The seek bar counts seconds, so 65400 ms shows as 65.
     * While seeking, the texts are left to seekBy and only the position is returned.
     */
    private int updateTimeDisplay() {
        int pos = 0;
        if (player == null) {
            this.timeText.setText("--:--");
            this.seekBar.setProgress(0);
            pos = -1;
        } else {
            int current = currentPosition();
            if (!this.seeking) {
                if (current < 0) {
                    this.timeText.setText("--:--");
                } else if (current >= this.duration) {
                    this.timeText.setText("--:--");
                    pos = this.duration;
                } else {
                    this.timeText.setText(VegaStrings.forTime(current / 1000.0D));
                    pos = current;
                }
                this.seekBar.setProgress(pos / 1000);
            } else {
                pos = current;
            }
        }
        return pos;
    }

    /**
     * Does nothing unless there is no player yet, a media item exists and a surface holder is
     * available. Otherwise it stays waiting, and surfaceCreated can post the open again.
     */
    private void openPlayer() throws AndroidException, IOException {
        if (player == null && mediaItem != null && surfaceHolder != null) {
            // Reset before creation so the new player's offset counts from startPosition.
            state = STATE_OPENING;
            this.playerPosition = 0;
            this.seeking = false;

            // 停止其他播放器
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            sendBroadcast(i);

            Bundle metaData = new Bundle();
            // These are seeded from the item so zoom math works before the player reports its real
            // size in onPrepared or onVideoSizeChanged.
            videoWidth = mediaItem.width;
            videoHeight = mediaItem.height;
            pixelAspect = mediaItem.aspect;
            player = MediaPlayer.create(codec, metaData);
            // Listeners are attached before setDataSource and prepareAsync, so no early callback
            // is missed.
            player.setOnPreparedListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setDataSource(streamUrl);
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);

            // Returns at once. Playback continues in onPrepared, which either posts MSG_START or
            // waits for surfaceChanged.
            player.prepareAsync();
        }
    }

    private void releasePlayer() {
        // Drops every queued message first, such as time ticks, a pending open, a countdown or a
        // stop timer, so none of them acts after the player is gone.
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Pausing here tears down the player instead of pausing it. The thumbnail covers the hidden
     * surface, and the position is folded into startPosition so the next open resumes from it.
     */
    private void pausePlayback() {
        if (touchMode == 0) {
            showControls();
        }
        releasePlayer();
        surfaceView.setVisibility(View.INVISIBLE);
        thumbnailView.setVisibility(View.VISIBLE);
        playButton.setImageResource(R.drawable.ic_video_play);
        // The player is already null here, so currentPosition adds the cached playerPosition from
        // its last read.
        startPosition = currentPosition();
        playerPosition = 0;
    }

    private boolean hasNextVideo() {
        // The next index is the current index plus one. A path not in the list gives index -1, so
        // this is true for any non-empty list. playNextVideo checks index >= 0 on its own.
        return mediaItem != null && Arrays.asList(playlist).indexOf(path) + 1 < playlist.length;
    }

    /**
     * Advances right away without a countdown, or closes the activity at the end of the list.
     */
    final void playNext() {
        if (hasNextVideo()) {
            playNextVideo(true, false);
        } else {
            finish();
        }
    }

    private boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * cancel(false) lets a running seek task finish its current step and only marks it cancelled.
     * The queued target is dropped as well.
     */
    private void cancelPendingSeek() {
        pendingSeek = -1;
        if (seekTask != null) {
            seekTask.cancel(false);
            seekTask = null;
        }
    }

    /**
     * Restarts only playback that pauseActivityPlayback stopped, so a video the user paused stays
     * paused.
     */
    private void resumeIfNeeded() {
        if (pausedByFocus) {
            togglePlayPause(true);
            pausedByFocus = false;
        }
    }

    /**
     * Records whether the video was playing before pausing it, for resumeIfNeeded. When the
     * activity is finishing, it saves and releases instead of pausing.
     */
    private void pauseActivityPlayback() {
        if (prepareTask != null) {
            prepareTask.cancel(false);
            prepareTask = null;
        }
        cancelPendingSeek();
        pausedByFocus = player != null && player.isPlaying();
        if (isFinishing()) {
            saveProgressAndStop();
        } else {
            togglePlayPause(false);
            hideControls();
        }
    }

    /**
     * If playback completed within 10 s of the end, the saved position snaps to the duration.
     * Example: duration 600000 and pos 592000 give 602000 >= 600000, so 600000 is saved.
     */
    private void saveProgressAndStop() {
        int pos = startPosition + playerPosition;
        if (state == STATE_COMPLETED && duration > 0 && pos + 10000 >= duration) {
            pos = duration;
        }
        releasePlayer();
        startPosition = pos;
        playerPosition = 0;
        // Saves in the background and records this path as the last one played, waiting up to 5 s
        // for the background save.
        persistPosition(startPosition, true, true);
    }

    final void showLoadError() {
        ErrorDialogFragment.newInstance(Integer.valueOf(R.string.title_video_fail),
                Integer.valueOf(R.string.msg_video_fail))
                .show(getSupportFragmentManager(), "video-fail");
    }

    /**
     * The dialog carries two prepared messages for this handler. Yes posts MSG_USE_SOFT_CODEC, and
     * No posts MSG_CANCEL, which finishes the activity.
     */
    final void showCompatibilityDialog() {
        MessageDialog.newInstance(android.R.drawable.ic_dialog_alert,
                Integer.valueOf(R.string.title_compatibility),
                Integer.valueOf(R.string.msg_compatibility),
                Integer.valueOf(R.string.btn_yes),
                handler.obtainMessage(MSG_USE_SOFT_CODEC),
                Integer.valueOf(R.string.btn_no),
                handler.obtainMessage(MSG_CANCEL))
                .show(getSupportFragmentManager(), "video-compatibility");
    }

    /**
     * While locked, dispatchKeyEvent and dispatchTouchEvent swallow input. Only volume keys and a
     * long back press get through.
     */
    private void toggleScreenLock() {
        locked = !locked;
        if (locked) {
            hideControls();
            showToastResource(R.drawable.ic_video_ind_lock, 0, R.string.hint_video_lock_on);
        } else {
            showToastResource(R.drawable.ic_video_ind_unlock, 0, R.string.hint_video_lock_off);
        }
    }

    /**
     * Only one seek task runs at a time. A request made while one is running is stored in
     * pendingSeek, replacing any earlier one, so a burst of seeks ends on the last target. The
     * target is returned unchanged.
     */
    private int startSeekTask(int timeMs, boolean immediately, boolean pauseFirst) {
        if (seekTask == null || seekTask.getStatus() != AsyncTask.Status.RUNNING) {
            pendingSeek = -1;
            seekImmediately = immediately;
            seekTask = new SeekTask(this);
            seekTask.execute(timeMs);
        } else {
            pendingSeek = timeMs;
            seekImmediately = immediately;
        }
        return timeMs;
    }

    /**
     * Centres the surface and thumbnail in the frame, and any odd pixel goes to the right or
     * bottom margin. Example: frame 1280 wide, video 959 wide, dw 321, giving margins 160 left and
     * 161 right. Larger-than-frame sizes give negative margins, which crop evenly.
     */
    private void setVideoLayout(int width, int height) {
        if (RESIZE_SURFACE_ON_LAYOUT) {
            surfaceView.getHolder().setFixedSize(width, height);
        }
        android.widget.RelativeLayout.LayoutParams lay = new android.widget.RelativeLayout.LayoutParams(width, height);
        int dw = frame.getWidth() - width;
        int dh = frame.getHeight() - height;
        lay.setMargins(dw / 2, dh / 2, dw - dw / 2, dh - dh / 2);
        surfaceView.setLayoutParams(lay);
        thumbnailView.setLayoutParams(lay);
    }

    /**
     * Returns false without a current item or when the path is last or missing from the list.
     * Otherwise it saves the position and releases the player.
     */
    boolean playNextVideo(boolean immediately, boolean markLast) {
        if (mediaItem != null) {
            String nextPath = null;
            int index = Arrays.asList(playlist).indexOf(path);
            if (index >= 0 && index + 1 < playlist.length) {
                nextPath = playlist[index + 1];
            } else {
                return false;
            }
            int pos = currentPosition();
            persistPosition(pos, markLast, false);
            pausePlayback();
            // mediaItem is cleared so updateControls disables the buttons until the next item is
            // prepared.
            mediaItem = null;
            updateControls(nextPath);
            durationText.setText("--:--");
            showTitleInfo(VegaStrings.forFileName(nextPath, false));
            if (immediately) {
                // The immediate path plays the next entry at once. The other path starts a
                // 5-second countdown handled by MSG_NEXT_COUNTDOWN, which carries the path in obj.
                handler.obtainMessage(MSG_PLAY_NEXT, nextPath).sendToTarget();
            } else {
                handler.obtainMessage(MSG_NEXT_COUNTDOWN, 5, 0, nextPath).sendToTarget();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always stores the seek in seconds and the zoom mode in the session's per-path prefs. With
     * background set, it also starts a save thread given the watched percentage and records the
     * last-played path. With wait also set, it joins that thread for up to 5 s.
     */
    private void persistPosition(int pos, boolean background, boolean wait) {
        Thread savingThread = null;
        if (background) {
            // Example: pos 300000 of duration 1200000 gives 25.0. An unknown duration sends -1.
            double percent = duration > 0 ? 100.0D * pos / duration : -1.0D;
            savingThread = new SaveProgressThread(this, percent);
            savingThread.start();
        }
        MediaPrefs record = session.loadMediaPrefs(this, path);
        record.seek = pos / 1000.0D;
        record.zoomMode = zoomMode;
        session.saveMediaPrefs(this, record);
        if (background) {
            session.saveLastPlayPref(this, path);
        }
        if (savingThread != null && wait) {
            try {
                savingThread.join(5000L);
            } catch (InterruptedException e) {
                // stop waiting for the save
            }
        }
    }

    /**
     * Refreshes the title and buttons for the given path. infoState is reset to 0, and playback
     * buttons stay disabled while no media item is loaded.
     */
    private void updateControls(String name) {
        String fileName = VegaStrings.forFileName(name, fullFileName);
        titleText.setText(fileName);
        infoState = 0;
        boolean hasCurrent = mediaItem != null;
        boolean playing = hasCurrent && player != null && player.isPlaying();
        boolean hasNext = hasNextVideo();
        if (backwardButton != null) {
            backwardButton.setEnabled(hasCurrent);
        }
        playButton.setEnabled(hasCurrent);
        playButton.setImageResource(playing ? R.drawable.ic_video_pause : R.drawable.ic_video_play);
        if (forwardButton != null) {
            forwardButton.setEnabled(hasCurrent);
        }
        if (nextButton != null) {
            nextButton.setEnabled(hasCurrent);
            // The next button stays in the layout but is hidden at the end of the playlist.
            nextButton.setVisibility(!hasNext ? View.INVISIBLE : View.VISIBLE);
        }
        updateTimeDisplay();
    }

    /**
     * The flag tells the retry task whether to switch codecs, as onError decides.
     */
    private void retryPlayback(boolean codecSwitch) {
        new RetryTask(this).execute(codecSwitch);
    }

    /**
     * Negative positions are clamped to 0. The call is ignored while an earlier prepare task is
     * still running, and in that case startPosition is not changed either.
     */
    private void startPrepareTask(int position) {
        if (position < 0) {
            position = 0;
        }
        if (prepareTask == null || prepareTask.getStatus() != AsyncTask.Status.RUNNING) {
            startPosition = position;
            playerPosition = 0;
            state = STATE_PREPARING;
            prepareTask = new PrepareTask(this);
            prepareTask.execute(new Void[0]);
        }
    }

    /**
     * Requires both a stream URL and a media item, otherwise it shows the load error. It clears
     * every queued message before scheduling the open.
     */
    final void startPlaybackAt(int position) {
        if (streamUrl != null && mediaItem != null) {
            startPosition = position;
            playerPosition = 0;
            state = STATE_WAIT_SURFACE;
            handler.removeCallbacksAndMessages(null);
            hideControls();
            // The surface is set up for the codec before it becomes visible, so the surface
            // created afterwards has the right type.
            MediaPlayer.setupSurface(codec, surfaceView.getHolder());
            surfaceView.setVisibility(View.VISIBLE);
            timeText.setText(VegaStrings.forTime(position / 1000.0D));
            durationText.setText(VegaStrings.forTime(duration / 1000.0D));
            // The seek bar range is in whole seconds, matching setProgress in updateTimeDisplay
            // and seekBy.
            seekBar.setMax(duration / 1000);
            seekBar.setProgress(0);
            playButton.setImageResource(R.drawable.ic_video_pause);
            handler.removeMessages(MSG_OPEN_PLAYER);
            // This polls every 250 ms until frames appear. The open waits for the item's leading
            // seconds, and surfaceCreated sends it instead if the surface is not ready yet.
            handler.sendEmptyMessageDelayed(MSG_CHECK_STARTED, 250L);
            // The item's leading time is in seconds. Example: 1.5 delays the open by 1500 ms.
            handler.sendEmptyMessageDelayed(MSG_OPEN_PLAYER, (int) (mediaItem.leading * 1000.0D));
        } else {
            showLoadError();
        }
    }

    /**
     * Zooms to the given video height, clamped between fit and crop;
     * returns the negative lower bound, the upper bound, or 0 in between.
     */
    private int applyZoomLevel(int zoom) {
        if (mediaItem == null) {
            return 0;
        }
        // Example: frame 1280x720 with a 640x480 square-pixel video. The video is not wider than
        // the screen, so maxH is 960 and minH is 720. A request of 1000 clamps to 960 at width
        // 1280, and 960 is returned.
        int screenW = frame.getWidth();
        int screenH = frame.getHeight();
        if (screenW == 0 || screenH == 0) {
            return 0;
        }
        int videoW = (int) (videoWidth * pixelAspect);
        int videoH = videoHeight;
        if (videoW == 0 || videoH == 0) {
            return 0;
        }
        int maxH;
        int minH;
        if (videoW * screenH > videoH * screenW) {
            minH = screenW * videoH / videoW;
            maxH = screenH;
        } else {
            maxH = screenW * videoH / videoW;
            minH = screenH;
        }
        zoom = Math.max(minH, Math.min(zoom, maxH));
        int zoomW = videoW * zoom / videoH;
        setVideoLayout(zoomW, zoom);
        // The height is stored as a free zoom mode, so later MSG_APPLY_ZOOM or a saved pref
        // re-applies this exact height.
        zoomMode = zoom + ZOOM_LEVEL_BASE;
        if (zoomButton != null) {
            zoomButton.setImageLevel(zoomMode);
        }
        if (zoom <= minH) {
            return -minH;
        }
        if (zoom >= maxH) {
            return maxH;
        }
        return 0;
    }

    /**
     * The value is clamped to 0.05 through 1.0, so the screen never goes fully dark. The applied
     * value is returned.
     */
    protected float setScreenBrightness(float value) {
        WindowManager.LayoutParams lay = getWindow().getAttributes();
        lay.screenBrightness = value = Math.max(0.05F, Math.min(value, 1.0F));
        getWindow().setAttributes(lay);
        return value;
    }

    /**
     * progress is a fraction from 0 to 1 scaled to the bar's maximum. Example: 0.4 on a 100-step
     * bar sets 40.
     */
    protected void showStatus(int icon, float progress, String message) {
        statusIcon.setImageResource(icon);
        statusText.setText(message);
        statusProgress.setProgress(Math.round(statusProgress.getMax() * progress));
        statusArea.setVisibility(View.VISIBLE);
    }

    protected void showToastResource(int icon, int progress, int messageId) {
        showToast(icon, progress, getString(messageId));
    }

    /**
     * One Toast and view are built on first use and reused, so a rapid hint replaces the one
     * shown. A negative progress leaves the image level unchanged, and cycleZoom passes the mode
     * as the level.
     */
    protected void showToast(int icon, int progress, CharSequence message) {
        if (toast == null) {
            toast = new Toast(this);
            View view = getLayoutInflater().inflate(R.layout.info_toast, null);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        View view = toast.getView();
        ImageView iv = (ImageView) view.findViewById(R.id.image);
        iv.setImageResource(icon);
        if (progress >= 0) {
            iv.setImageLevel(progress);
        }
        ((TextView) view.findViewById(R.id.text_status))
                .setText(message);
        toast.show();
    }

    /**
     * Acts only between beginSeek and endSeek. It moves startPosition within 0 to duration.
     * Example: 5000 minus 15000 gives 0.
     */
    protected void seekBy(int delta, boolean updateBar) {
        if (seeking) {
            startPosition += delta;
            if (startPosition < 0) {
                startPosition = 0;
            } else if (startPosition > duration) {
                startPosition = duration;
            }
            timeText.setText(VegaStrings.forTime(startPosition / 1000.0D));
            if (updateBar) {
                seekBar.setProgress(startPosition / 1000);
            }
            // Steps of 12 s or more restart a 500 ms timer, so a burst of large steps triggers
            // only one seek. Smaller steps wait for endSeek.
            if (Math.abs(delta) >= 12000) {
                handler.removeMessages(MSG_SEEK);
                handler.sendEmptyMessageDelayed(MSG_SEEK, 500L);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With a next entry and auto-advance on, it starts the countdown and marks the path as
        // last played. Otherwise it sets COMPLETED before finishing, so saveProgressAndStop can
        // snap the saved position to the end.
        if (autoNext && hasNextVideo()) {
            playNextVideo(false, true);
        } else {
            state = STATE_COMPLETED;
            finish();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percentDone) {
        // Only values strictly between 0 and 100 are shown, and only while the progress view is on
        // screen.
        if (progressView.isShown() && percentDone > 0 && percentDone < 100) {
            progressText.setText(percentDone + "%");
        }
    }

    /**
     * Returns true when it resized the buffer itself, meaning surfaceChanged will follow. A zoom
     * re-apply is always queued, and it is deduplicated by removing any earlier one.
     */
    protected boolean setSurfaceSize(SurfaceView sv, int w, int h) {
        if (!RESIZE_SURFACE_ON_LAYOUT) {
            sv.getHolder().setFixedSize(w, h);
        }
        handler.removeMessages(MSG_APPLY_ZOOM);
        handler.sendEmptyMessage(MSG_APPLY_ZOOM);
        return !RESIZE_SURFACE_ON_LAYOUT;
    }

    @Override
    public boolean onError(MediaPlayer mp, int messageType, int errorCode) {
        // Errors are ignored once finishing or after the surface has left the window. The method
        // returns true on every path.
        if (!isFinishing() && surfaceView.getWindowToken() != null) {
            // This code pair is treated as the end of the stream.
            if (messageType == 1 && errorCode == -1003) {
                onCompletion(player);
            } else {
                if (messageType == 1 && errorCode == -9999) {
                    // On old platforms with a soft codec, the codec falls back to "safe", both
                    // acceleration prefs are turned off, and preparation restarts from
                    // startPosition. If the platform or codec does not match, it falls through to
                    // the plain retry below.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && codec.startsWith("soft")) {
                        codec = "safe";
                        VegaSession.getPrefs(this).edit().putBoolean("soft_video_accel", false).commit();
                        VegaSession.getPrefs(this).edit().putBoolean("soft_audio_accel", false).commit();
                        releasePlayer();
                        handler.sendEmptyMessage(MSG_PREPARE);
                        return true;
                    }
                } else if (((messageType == 1 && errorCode == 26) || (messageType == 1 && errorCode == -2147483648)
                        || (messageType == 1 && errorCode == -2147467259)
                        || (messageType == 1 && errorCode == -2147219821) || (messageType == -4 && errorCode == -4))
                        && playerPosition < 5000 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && codec.equals("android")) {
                    retryPlayback(true);
                    return true;
                }
                // Any other error retries without switching codecs.
                retryPlayback(false);
            }
        }
        return true;
    }

    /**
     * Example: max 15 and fraction 0.5 round to 8, so 8/15 (about 0.533) is returned as the real
     * level.
     */
    protected float setVolumeFraction(float fraction) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = Math.round(max * fraction);
        volume = Math.max(0, Math.min(volume, max));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        return (float) volume / max;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        state = STATE_PREPARED;
        if (width != 0 && height != 0) {
            videoWidth = width;
            videoHeight = height;
            // wait for surfaceChanged when the surface still has to be resized
            if (setSurfaceSize(surfaceView, width, height) && (surfaceWidth != width || surfaceHeight != height)) {
                return;
            }
        }
        handler.sendEmptyMessage(MSG_START);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Zero sizes are skipped so the zoom math never divides by zero.
        if (width == 0 || height == 0) {
            return;
        }
        videoWidth = width;
        videoHeight = height;
        setSurfaceSize(surfaceView, width, height);
    }

    /**
     * Records what was visible in infoState before showing the title, so restoreInfo can put it
     * back.
     */
    protected void showTitleInfo(String title) {
        if (ad.isAdShown()) {
            infoState = -1;
            ad.hideAd();
        } else if (infoArea.isShown()) {
            infoState = 1;
        } else {
            infoState = 0;
        }
        infoArea.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    /**
     * Acts only when the wanted state differs from the player's state, so repeated calls are
     * harmless.
     */
    protected void togglePlayPause(boolean playing) {
        if (playing != isPlaying()) {
            togglePlayback();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.isLongPress()) {
                if (!backLongPressed) {
                    backLongPressed = true;
                    toggleScreenLock();
                }
            } else if (e.getAction() == KeyEvent.ACTION_UP) {
                if (backLongPressed) {
                    backLongPressed = false;
                } else if (locked) {
                    showToastResource(R.drawable.ic_video_ind_lock, 0,
                            R.string.hint_video_lock_prompt);
                } else {
                    onBackPressed();
                }
            }
            return true;
        }
        // While locked, every key except the three volume keys is swallowed.
        if (locked
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) {
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (locked) {
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * resume prepares a new player at the target. Otherwise a seek task runs at once with the
     * target.
     */
    protected void endSeek(boolean resume) {
        if (seeking) {
            seeking = false;
            handler.removeMessages(MSG_SEEK);
            if (resume) {
                startPrepareTask(startPosition);
            } else {
                startSeekTask(startPosition, true, false);
            }
        }
    }

    /**
     * Zoom modes: 0 fit, 1 crop, 2 fill, 3 4:3, 4 16:9; others show the video at its own size.
     */
    protected void setZoomMode(int zoom) {
        // A free zoom height stored above the base is re-applied through the clamped path.
        if (zoom >= ZOOM_LEVEL_BASE) {
            applyZoomLevel(zoom - ZOOM_LEVEL_BASE);
            return;
        }

        // These remaps run first, so zoomMode and the button level store the applied mode.
        if (LIMITED_ZOOM && zoom == 1) {
            zoom = 2;
        }
        if (FIT_ZOOM_ONLY && (zoom == 2 || zoom == 3 || zoom == 4)) {
            zoom = 0;
        }
        zoomMode = zoom;
        if (zoomButton != null) {
            zoomButton.setImageLevel(zoom);
        }
        if (this.mediaItem != null) {
            int screenW = this.frame.getWidth();
            int screenH = this.frame.getHeight();
            if (screenW == 0 || screenH == 0) {
                return;
            }
            int videoW = (int) (this.videoWidth * this.pixelAspect);
            int videoH = this.videoHeight;
            if (videoW == 0 || videoH == 0) {
                return;
            }

            // The aspect modes replace the height with a forced ratio and are then fitted.
            // Example: a width of 1920 with mode 3 gives a height of 1440.
            if (zoom == 3) {
                videoH = videoW * 3 / 4;
                zoom = 0;
            } else if (zoom == 4) {
                videoH = videoW * 9 / 16;
                zoom = 0;
            }
            int finalW = screenW;
            int finalH = screenH;
            // Fit letterboxes the wider side. Example: frame 1280x720 and video 1920x800 give a
            // height of 533 at width 1280.
            if (zoom == 0) {
                if (videoW * screenH > videoH * screenW)
                    finalH = videoH * screenW / videoW;
                else
                    finalW = videoW * screenH / videoH;
            } else if (zoom == 1) {
                if (videoW * screenH < videoH * screenW)
                    finalH = videoH * screenW / videoW;
                else
                    finalW = videoW * screenH / videoH;
            } else if (zoom != 2) {
                finalW = videoW;
                finalH = videoH;
            }
            setVideoLayout(finalW, finalH);
        }
    }

    protected void seekRelative(int delta) {
        seekBy(delta, true);
    }

    /**
     * beginSeek releases the player first, so the step only moves startPosition.
     */
    protected void seekWithOsd(int delta) {
        beginSeek();
        seekRelative(delta);
        // After 2.5 s, the same step repeats every second until endRepeatSeek.
        handler.removeMessages(MSG_REPEAT_SEEK);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_REPEAT_SEEK, delta, 0), 2500L);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_STARTED:
                // Frames count as shown once the player is playing and has advanced past 0. Then
                // the overlays are cleared, and a visible ad is hidden 60 s later.
                if (player != null && player.isPlaying() && player.getCurrentPosition() > 0) {
                    thumbnailView.setVisibility(View.GONE);
                    thumbnailView.setImageDrawable(null);
                    progressView.setVisibility(View.GONE);
                    infoArea.setVisibility(View.GONE);
                    controlArea.setVisibility(View.GONE);
                    if (ad.isAdShown()) {
                        handler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 60000L);
                    }
                    refreshVideoInfo();
                    return true;
                }
                // Until then the spinner stays visible and the check repeats every 250 ms.
                progressView.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(MSG_CHECK_STARTED, 250L);
                return true;

            case MSG_SHOW_PROGRESS:
                progressView.setVisibility(View.VISIBLE);
                return true;

            case MSG_HIDE_OVERLAY:
                ad.hideAd();
                return true;

            case MSG_OPEN_PLAYER:
                try {
                    openPlayer();
                    progressText.setText(R.string.msg_loading);
                } catch (Throwable e) {
                    Log.i("vega", "can't open video", e);
                    showLoadError();
                }
                return true;

            case MSG_START:
                // Reached from onPrepared or surfaceChanged after preparation. The time tick
                // starts right after start().
                state = STATE_PLAYING;
                player.start();
                handler.sendEmptyMessage(MSG_UPDATE_TIME);
                return true;

            case MSG_UPDATE_TIME:
                if (player != null) {
                    int pos = startPosition + playerPosition;

                    int shown = updateTimeDisplay();
                    if (player.isPlaying()) {
                        // The shown time stops at the duration, so the position itself is compared.
                        if (duration > 0 && currentPosition() >= duration + 3000) {
                            onCompletion(player);
                        } else {
                            // The next tick is aligned to the next whole second. Example: shown
                            // 12340 waits 660 ms.
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000 - (shown % 1000));
                        }
                    } else if (shown == startPosition) {
                        pos += 3000;
                        if (pos >= duration) {
                            onCompletion(player);
                        }
                    }
                }
                // While stopped, ticks stop rescheduling, so the controls are refreshed once here.
                if (player == null || !player.isPlaying()) {
                    refreshVideoInfo();
                }
                return true;

            // Sent by seekBy's 500 ms timer. It seeks to the accumulated target without ending the
            // seek.
            case MSG_SEEK:
                startSeekTask(startPosition, false, true);
                return true;

            case MSG_REPEAT_SEEK:
                // Repeats the same step every second until endRepeatSeek removes the message.
                seekRelative(msg.arg1);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_REPEAT_SEEK, msg.arg1, 0), 1000L);
                return true;

            case MSG_RUN_PENDING_SEEK:
                // Runs the queued target and clears it so it is not replayed.
                seekTask = new SeekTask(this);
                seekTask.execute(pendingSeek);
                pendingSeek = -1;
                return true;

            case MSG_PREPARE_ONCE:
                // Removes duplicates queued by other senders, so a burst prepares only once.
                handler.removeMessages(MSG_PREPARE_ONCE);
                startPrepareTask(startPosition);
                return true;

            case MSG_PREPARE:
                startPrepareTask(startPosition);
                return true;

            case MSG_STOP_PAUSED:
                // Sent 10 minutes after a pause with the paused position in arg1. It releases the
                // idle player and keeps that position through a seek task.
                pausePlayback();
                startSeekTask(msg.arg1, false, false);
                return true;

            case MSG_APPLY_ZOOM:
                setZoomMode(zoomMode);
                return true;

            // 拒绝硬解
            case MSG_USE_SOFT_CODEC:
                // The codec follows the soft video acceleration pref. The soft codec choice is
                // saved, and preparation restarts from startPosition.
                codec = VegaSession.getPrefs(this).getBoolean("soft_video_accel", false) ? "soft-v" : "safe";
                protocol = "httplive";
                VegaSession.getPrefs(this).edit().putBoolean("soft_codec", true).commit();
                releasePlayer();
                handler.sendEmptyMessage(MSG_PREPARE);
                return true;

            // 取消播放
            case MSG_CANCEL:
                finish();
                return true;

            case MSG_NEXT_COUNTDOWN:
                // arg1 counts the seconds left, and the path rides in obj. Each second shows the
                // count and sends the message again with one less. At 0 it plays the next entry.
                if (msg.arg1 > 0) {
                    progressView.setVisibility(View.VISIBLE);
                    progressText.setText(getString(R.string.msg_wait_for_next, Integer.valueOf(msg.arg1)));
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_NEXT_COUNTDOWN, msg.arg1 - 1, 0, msg.obj),
                            1000L);
                    return true;
                }
                handler.obtainMessage(MSG_PLAY_NEXT, msg.obj).sendToTarget();
                return true;

            case MSG_PLAY_NEXT:
                progressText.setText("");
                // The new path is read from the message, and preparation starts from 0, since the
                // saved position was already stored for the old path.
                path = (String) msg.obj;
                mediaItem = null;
                firstVideo = false;
                startPrepareTask(0);
                return true;

            case MSG_HIDE_CONTROLS:
                hideControls();
                return true;
        }

        return false;
    }

    protected void toggleControls() {
        // In the loading or opening states the controls are always hidden, and a tap cannot show
        // them.
        if (state == STATE_IDLE || state == STATE_PLAYING || state == STATE_PAUSED) {
            if (controlArea.isShown()) {
                hideControls();
            } else {
                showControls();
            }
        } else {
            hideControls();
        }
    }

    protected void showControls() {
        // The info area stays hidden while an ad is shown, so they do not overlap.
        infoArea.setVisibility(ad.isAdShown() ? View.GONE : View.VISIBLE);
        controlArea.setVisibility(View.VISIBLE);
        VegaSystemUI.setFullScreen(getWindow(), false);
        VegaSystemUI.setVisible(getWindow().getDecorView(), true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActionMenu menu = (helpMenuRef != null ? (ActionMenu) helpMenuRef.get() : null);
        if (menu != null) {
            menu.relayout();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // On the oldest platforms the window format is set before super.onCreate, while the window
        // can still take it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            getWindow().setFormat(PixelFormat.RGBA_8888);
        }

        super.onCreate(savedInstanceState);
        VegaSystemUI.setFullScreen(getWindow(), true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The touch frame is inserted at index 0 of the decor view, so it lies under the inflated
        // controls added on top of it.
        frame = new TouchLayout(this, this);
        frame.setBackgroundColor(Color.BLACK);
        getLayoutInflater().inflate(R.layout.view_video_frame, frame);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        View cv = getWindow().getDecorView();
        if (cv instanceof ViewGroup) {
            ((ViewGroup) cv).addView(frame, 0, lp);
        } else {
            addContentView(frame, lp);
        }
        View mainView = getLayoutInflater().inflate(R.layout.view_video_play, null, false);
        addContentView(mainView, lp);

        session = VegaSession.getInstance();

        state = STATE_IDLE;
        firstVideo = true;
        locked = false;
        backLongPressed = false;

        Intent intent = this.getIntent();
        // A fresh start reads seconds from the intent and converts them to milliseconds, so a seek
        // of 12.5 becomes 12500. A restore reads the milliseconds saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            this.path = intent.getStringExtra("path");
            this.duration = (int) (intent.getDoubleExtra("duration", 0.0D) * 1000.0D);
            this.startPosition = (int) (intent.getDoubleExtra("seek", 0.0D) * 1000.0D);
        } else {
            this.path = savedInstanceState.getString("path");
            this.duration = savedInstanceState.getInt("duration", 0);
            this.startPosition = savedInstanceState.getInt("time");
        }

        // These extras are read from the launching intent even on restore.
        this.audioTrack = intent.getStringExtra("audio");
        this.subtitle = intent.getStringExtra("subtitle");
        this.fastPlay = intent.getBooleanExtra("fast_play", false);
        this.boostAc3 = intent.getBooleanExtra("boost_ac3", false);
        this.bandwidth = intent.getIntExtra("bandwidth", 0);
        this.codec = intent.getStringExtra("codec");
        this.protocol = intent.getStringExtra("protocol");
        this.playlist = intent.getStringArrayExtra("list");
        String orientation = intent.getStringExtra("orientation");

        SharedPreferences prefs = VegaSession.getPrefs(this);
        this.fullFileName = prefs.getBoolean("full_file_name", false);
        String autoNextPref = prefs.getString("auto_next_video", "episode");
        this.autoNext = !autoNextPref.equals("none");
        this.autoNextEpisode = autoNextPref.equals("episode");

        this.squarePixel = prefs.getBoolean("square_pixel", false);
        // The codec extra must be present, since equals is called on it. The "safe" codec forces
        // both flags on.
        this.videoCrf = codec.equals("safe") || prefs.getBoolean("video_crf", true);
        this.audioVbr = codec.equals("safe") || prefs.getBoolean("audio_vbr", true);
        this.seekPause = prefs.getBoolean("seek_pause", false);
        this.uniformSubtitle = prefs.getBoolean("uniform_subtitle", false);

        // The zoom mode saved for this path is restored and applied once the layout and size are
        // known.
        zoomMode = session.loadMediaPrefs(this, path).zoomMode;
        // The orientation follows the sensor when free orientation is set or when the extra is
        // missing or "free". Otherwise it is locked to portrait or landscape.
        if (freeOrientation || orientation == null || orientation.equalsIgnoreCase("free")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Sensor-based portrait and landscape exist from Gingerbread on. Older platforms use
            // the fixed variants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(orientation.equalsIgnoreCase("portrait")
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(orientation.equalsIgnoreCase("portrait")
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        playerPosition = 0;

        thumbnailView = (ImageView) frame.findViewById(R.id.image);
        surfaceView = (SurfaceView) frame.findViewById(R.id.video);
        surfaceView.getHolder().addCallback(this);

        infoArea = findViewById(R.id.area_info);
        titleText = (TextView) findViewById(R.id.text_title);
        progressView = findViewById(R.id.progress);
        progressText = (TextView) findViewById(R.id.text_progress);
        statusArea = findViewById(R.id.area_status);
        statusIcon = (ImageView) findViewById(R.id.icon_status);
        statusText = (TextView) findViewById(R.id.text_status);
        statusProgress = (ProgressBar) findViewById(R.id.bar_status_progress);

        controlArea = findViewById(R.id.area_control);
        timeText = (TextView) findViewById(R.id.text_time);
        durationText = (TextView) findViewById(R.id.text_duration);
        playButton = (ImageButton) findViewById(R.id.btn_play);
        playButton.setOnClickListener(new PlayClickListener(this));

        zoomButton = (ImageButton) findViewById(R.id.btn_zoom);
        if (zoomButton != null) {
            zoomButton.setOnClickListener(new ZoomClickListener(this));
        }

        backwardButton = (ImageButton) findViewById(R.id.btn_backward);
        if (backwardButton != null) {
            backwardButton.setOnTouchListener(new BackwardTouchListener(this));
        }

        forwardButton = (ImageButton) findViewById(R.id.btn_forward);
        if (forwardButton != null) {
            forwardButton.setOnTouchListener(new ForwardTouchListener(this));
        }

        nextButton = (ImageButton) findViewById(R.id.btn_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(new NextClickListener(this));
        }

        ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new CloseClickListener(this));
        }

        ImageButton helpButton = (ImageButton) findViewById(R.id.btn_help);
        if (helpButton != null) {
            helpButton.setOnClickListener(new HelpClickListener(this));
        }

        seekBar = (ProgressBar) findViewById(R.id.bar_seek);
        // The seek view may be a plain ProgressBar, and only a real SeekBar gets drag listeners.
        if (seekBar instanceof SeekBar) {
            ((SeekBar) seekBar).setOnSeekBarChangeListener(new SeekChangeListener(this));
            seekBar.setOnTouchListener(new SeekTouchListener(this));
        }

        ad = VegaLicense.create(this);
        frame.setOnTouchListener(this);

        hideControls();

        VegaSystemUI.setVisibilityListener(getWindow().getDecorView(), new LayoutListener(this));

        // The receiver is registered for the whole activity life and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver(this);
        registerReceiver(screenOffReceiver, filter);

        frame.getParent().requestLayout();
        frame.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                playButton.setPressed(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (nextButton != null) {
                    nextButton.setPressed(true);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (backwardButton != null) {
                    backwardButton.setPressed(true);
                }
                beginSeek();
                seekRelative(-15000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (forwardButton != null) {
                    forwardButton.setPressed(true);
                }
                beginSeek();
                seekRelative(15000);
                return true;
            case KeyEvent.KEYCODE_PROG_RED:
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (zoomButton != null) {
                    zoomButton.setPressed(true);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekRelative(-300000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekRelative(300000);
                return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayback();
                playButton.setPressed(false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                togglePlayPause(false);
                playButton.setPressed(false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (nextButton != null) {
                    nextButton.setPressed(false);
                }
                playNextVideo(true, true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                cancelSeek();
                if (backwardButton != null) {
                    backwardButton.setPressed(false);
                }
                if (forwardButton != null) {
                    forwardButton.setPressed(false);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                togglePlayPause(true);
                playButton.setPressed(false);
                return true;
            case KeyEvent.KEYCODE_PROG_RED:
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (zoomButton != null) {
                    zoomButton.setPressed(false);
                }
                cycleZoom();
                return true;
            case KeyEvent.KEYCODE_PROG_YELLOW:
            case KeyEvent.KEYCODE_PROG_BLUE:
                toggleControls();
                return true;

        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (resumeHandled) {
            pauseActivityPlayback();
            resumeHandled = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (windowFocused && !resumeHandled) {
            resumeIfNeeded();
            resumeHandled = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("path", path);
        outState.putInt("duration", duration);
        // The position is saved in milliseconds under "time", the same unit onCreate reads back on
        // restore.
        outState.putInt("time", currentPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (streamUrl == null) {
            refreshVideoInfo();
            startPrepareTask(startPosition);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(this, new GestureListener(this));
        }
        gestureDetector.onTouchEvent(e);
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchMode == 0 && e.getPointerCount() == 2) {
                    // The midpoint of the two fingers is recorded as the anchor for pinch zoom.
                    pinchY = (e.getY(0) + e.getY(1)) * 0.5F;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (touchMode == 3) {
                    cancelSeek();
                    touchMode = -1;
                    restoreInfo();
                    if (seekPause) {
                        showControls();
                    }
                }
                // A pointer count of 1 means the last finger is lifting, which ends any gesture
                // mode, including -1.
                if (e.getPointerCount() == 1) {
                    touchMode = 0;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 0 || touchMode == 4) {
                    if (e.getPointerCount() == 2) {
                        // two-finger vertical drag zooms the video
                        if (!LIMITED_ZOOM
                                && VegaLicense.supportsMultiTouch()) {
                            if (touchMode == 0) {
                                // The starting height is taken only when the pinch begins.
                                pinchHeight = surfaceView.getHeight();
                            }
                            touchMode = 4;
                            float y = (e.getY(0) + e.getY(1)) * 0.5F;
                            // Dragging up grows the video at three quarters of the finger
                            // distance. Example: a midpoint moving from 400 to 360 with a start
                            // height of 720 requests 750.
                            float diff = (pinchY - y) * 0.75F;
                            int zoom = Math.round(pinchHeight + diff);
                            zoom = applyZoomLevel(zoom);
                            // When clamped and pushing further past the bound, the anchor and
                            // height move to the bound so reversing takes effect at once.
                            if ((zoom < 0 && diff < 0) || (zoom > 0 && diff > 0)) {
                                this.pinchHeight = Math.abs(zoom);
                                pinchY = y;
                            }
                            break;
                        }
                        // Without pinch support, the rest of this two-finger gesture is ignored.
                        touchMode = -1;
                    }
                }
                break;

        }
        // The status overlay stays only during an active gesture.
        if (touchMode == 0 || touchMode == -1) {
            hideStatus();
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        saveProgressAndStop();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
        if (windowFocused) {
            if (resumed && !resumeHandled) {
                resumeIfNeeded();
                resumeHandled = true;
            }
        }
    }

    /**
     * Returns to full screen with the system bars hidden, and redraws the decor view so the change
     * shows at once.
     */
    protected void hideControls() {
        infoArea.setVisibility(View.GONE);
        controlArea.setVisibility(View.GONE);
        VegaSystemUI.setFullScreen(getWindow(), true);
        VegaSystemUI.setVisible(getWindow().getDecorView(), false);
        getWindow().getDecorView().invalidate();
    }

    /**
     * With no player it prepares a new one. rtsp streams are never paused in place: pausing
     * releases the player and seeks to the stopped position, and playing prepares again.
     */
    protected void togglePlayback() {
        if (player == null) {
            startPrepareTask(startPosition);
        } else if (streamUrl.startsWith("rtsp://")) {
            if (player.isPlaying()) {
                pausePlayback();
                startSeekTask(startPosition, false, false);
            } else {
                startPrepareTask(startPosition);
            }
        } else {
            if (player.isPlaying()) {
                // Pausing clears all queued messages, including time ticks, then arms a 10-minute
                // release carrying the current position.
                handler.removeCallbacksAndMessages(null);
                state = STATE_PAUSED;
                player.pause();
                playButton.setImageResource(R.drawable.ic_video_play);
                Message msg = handler.obtainMessage(MSG_STOP_PAUSED, currentPosition(), 0);
                handler.sendMessageDelayed(msg, 600000L);
                if (touchMode == 0) {
                    showControls();
                }
            } else {
                // Resuming cancels that release and restarts the time tick.
                handler.removeMessages(MSG_STOP_PAUSED);
                state = STATE_PLAYING;
                player.start();
                playButton.setImageResource(R.drawable.ic_video_pause);
                handler.sendEmptyMessage(MSG_UPDATE_TIME);
                if (touchMode == 0) {
                    hideControls();
                }
            }
        }
    }

    protected void cycleZoom() {
        // A free zoom returns to fit, and fixed modes advance in a loop. Example: 4 wraps to 0.
        setZoomMode(zoomMode >= ZOOM_LEVEL_BASE ? 0 : (zoomMode + 1) % 5);
        // zoomMode is read after setZoomMode's remaps, so the hint matches the applied mode.
        showToastResource(R.drawable.ic_video_zoom, zoomMode, ZOOM_HINTS[zoomMode]);
    }

    /**
     * Runs only once per seek. It disables the play button and releases the player, so later steps
     * move startPosition only.
     */
    protected void beginSeek() {
        if (!seeking) {
            seeking = true;
            playButton.setEnabled(false);
            if (touchMode == 0) {
                progressText.setText(R.string.msg_seeking);
                progressView.setVisibility(View.VISIBLE);
            }
            pausePlayback();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
        // Start only once there is a prepared player and a surface of exactly the video size.
        // onPrepared leaves MSG_START to this point when the surface still has to be resized.
        if (player != null && state == STATE_PREPARED && surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
            handler.sendEmptyMessage(MSG_START);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (state == STATE_WAIT_SURFACE && player == null && !handler.hasMessages(MSG_OPEN_PLAYER)) {
            handler.sendEmptyMessage(MSG_OPEN_PLAYER);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // The player draws into this surface, so it must not outlive it. Without a player (the
        // surface hides once it is released) the queue is kept: a next video or countdown.
        if (player != null) releasePlayer();
    }

    /**
     * Commits the target through an immediate seek task without resuming playback.
     */
    protected void cancelSeek() {
        endSeek(false);
    }

    /**
     * Stops the repeating step before committing, so no repeat can fire after the seek ends.
     */
    protected void endRepeatSeek() {
        handler.removeMessages(MSG_REPEAT_SEEK);
        cancelSeek();
    }

    /**
     * A negative window value means the system default, so the system setting from 0 to 255 is
     * read instead. 128 is used if it is missing, and 200 becomes about 0.78.
     */
    protected float getScreenBrightness() {
        float value = getWindow().getAttributes().screenBrightness;
        if (value < 0) {
            value = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 128) / 255.0F;
        }
        return value;
    }

    /**
     * Example: a volume of 8 with a maximum of 15 gives about 0.533, the same scale
     * setVolumeFraction uses.
     */
    protected float getVolumeFraction() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return (float) volume / max;
    }

    /**
     * The controls are hidden first so the panel sits alone. The zoom entry is left out when pinch
     * zoom is disabled.
     */
    protected void showHelpOverlay() {
        hideControls();
        ActionMenu menu = new ActionMenu(this, R.layout.info_video_help,
                R.layout.item_video_help, true);
        menu.setBackground(R.drawable.bg_video_panel);
        menu.addItem(R.drawable.help_brightness, R.string.help_brightness,
                R.string.help_brightness_desc, null);
        menu.addItem(R.drawable.help_volume,
                R.string.help_volume,
                R.string.help_volume_desc, null);
        if (!LIMITED_ZOOM) {
            menu.addItem(R.drawable.help_zoom,
                    R.string.help_zoom,
                    R.string.help_zoom_desc, null);
        }
        menu.addItem(R.drawable.help_seek,
                R.string.help_seek,
                R.string.help_seek_desc, null);
        menu.addItem(R.drawable.help_skip,
                R.string.help_skip,
                R.string.help_skip_desc, null);
        menu.addItem(R.drawable.help_play,
                R.string.help_play,
                R.string.help_play_desc, null);
        menu.show(this.frame, Gravity.CENTER, 0, 0);
        // Only a weak reference is kept, for relayout on configuration changes.
        helpMenuRef = new WeakReference<>(menu);
    }

    protected void hideStatus() {
        statusArea.setVisibility(View.GONE);
    }

    /**
     * Undoes showTitleInfo. For -1 the ad comes back only if its hide timer is still pending. For
     * 0 the info area hides, and for 1 it stays. The title returns to the short file name.
     */
    protected void restoreInfo() {
        if (infoState < 0) {
            if (handler.hasMessages(MSG_HIDE_OVERLAY)) {
                ad.showAd();
            }
        } else if (infoState == 0) {
            infoArea.setVisibility(View.GONE);
        }
        String fileName = VegaStrings.forFileName(path, false);
        titleText.setText(fileName);
        infoState = 0;
    }

}
