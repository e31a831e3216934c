/*
 * Plays a video that a remote server prepares on demand. ResolveVideoTask asks the server
 * connection for a play URL, start offset, duration and frame size; loadVideo then shows the
 * surface and schedules OP_OPEN, and openVideo creates the player once both the resolved info and
 * a surface holder exist. All player and view work runs on the main thread through handleMessage,
 * which paces progress ticks, loading checks, delayed stops and seeks by message code, while
 * m_state records the stage from resolving to finished. Seeking drops the player and runs
 * SeekVideoTask for a preview image. Pausing the activity saves position and zoom to media prefs
 * and tells the server to close the video.
 */
package mobi.mivino.vega;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.AndroidException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.io.IOException;

import mobi.mivino.vega.media.MediaPlayer;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.util.VegaMediaUtil;
import mobi.mivino.vega.util.VegaStrings;
import mobi.mivino.vega.util.VegaSystemUI;

public class VegaVideoPlayActivity extends VegaActivity
	implements Handler.Callback,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {

	/**
	 * Message codes dispatched by handleMessage; OP_STOP carries the absolute time to return to in
	 * arg1.
	 */
	private static final int OP_CHECK_LOADING = 1;
	private static final int OP_SHOW_PROGRESS = 2;
	private static final int OP_HIDE_AD       = 3;
	private static final int OP_OPEN          = 4;
	private static final int OP_PLAY          = 5;
	private static final int OP_UPDATE        = 6;
	private static final int OP_SEEK          = 7;
	private static final int OP_SEEK_RESUME   = 8;
	private static final int OP_RESUME        = 9;
	private static final int OP_STOP          = 10;
	private static final int OP_ZOOM          = 11;

	/**
	 * m_state goes IDLE to RESOLVE in playVideo, PREPARE in loadVideo, INIT in openVideo, READY in
	 * onPrepared and PLAY in OP_PLAY; PAUSE and FINISH come from togglePlayVideo and onCompletion,
	 * and closeVideo sets IDLE again.
	 */
	private static final int STATE_IDLE       = 0;
	private static final int STATE_RESOLVE    = 1;
	private static final int STATE_INIT       = 2;
	private static final int STATE_PREPARE    = 3;
	private static final int STATE_READY      = 4;
	private static final int STATE_PLAY       = 5;
	private static final int STATE_PAUSE      = 6;
	private static final int STATE_FINISH     = 7;

	/**
	 * Both in milliseconds: ten minutes of pause before OP_STOP releases the player, and 2500 ms
	 * after a seek before OP_SEEK_RESUME plays again.
	 */
	private static final int SESSION_TIMEOUT  = 10 * 60 * 1000;
	private static final int SEEK_TIMEOUT     = (int)(2.5 * 1000);

	/**
	 * toggleZoomMode cycles 0, 1, 2, 0; setZoomMode swaps CROP for FILL when m_can_crop is false.
	 */
	private static final int ZOOM_FIT         = 0;
	private static final int ZOOM_CROP        = 1;
	private static final int ZOOM_FILL        = 2;
	private static final int ZOOM_MODES_COUNT = 3;

	/**
	 * Entries are "manufacturer|model" in lower case, where "*" matches every model; canCropVideo
	 * checks them only below Honeycomb.
	 */
	private static final String NO_CROP_DEVICES[] = {
		"samsung|*",
		"motorola|mb525"
	};

	private VegaSession  m_session;
	private FrameLayout  m_root;
	private View         m_area_info;
	private View         m_area_control;
	private ImageView    m_image;
	private TextView     m_text_time;
	private TextView     m_text_duration;
	private View         m_progress;
	private TextView     m_progress_text;
	private SurfaceView  m_video;
	private ImageButton  m_btn_play;
	private ImageButton  m_btn_zoom;
	private SeekBar      m_seek_bar;
	private Handler      m_handler;
	private GestureDetector m_gesture;
	private VegaLicense  m_ad;
	private SeekVideoTask m_seek_task;
	private ResolveVideoTask m_info_task;

	private VegaServerConnection.VideoPlayInfo m_info;

	private SurfaceHolder m_holder;
	private MediaPlayer  m_player;
	private boolean      m_can_crop;

	private Uri    m_url;
	private int    m_state;
	/**
	 * Absolute stream offset in ms that the player's own position counts from, so getTime adds the
	 * two; the seek bar also writes the dragged target here.
	 */
	private int    m_start_time;
	private int    m_duration;
	private int    m_width;
	private int    m_height;
	private int    m_surface_width;
	private int    m_surface_height;
	private double m_aspect;
	private int    m_zoom;
	/**
	 * Last player position read by getTime, relative to m_start_time; OP_UPDATE uses it as the
	 * previous tick and onError as the played time.
	 */
	private int    m_update_time;
	/**
	 * -1 means no pending seek; otherwise the newest time requested while a SeekVideoTask was
	 * still running.
	 */
	private int    m_seek_time;
	private int    m_bandwidth;
	/**
	 * Filled by onVideoPause and consumed by onVideoResume, which restarts only when
	 * m_suspend_playing is true.
	 */
	private int    m_suspend_time;
	private boolean m_suspend_playing;
	private boolean m_seek_pause;
	/**
	 * Video resumes only once the activity is both resumed and focused; m_video_resumed keeps
	 * onVideoResume and onVideoPause to one call per cycle.
	 */
	private boolean m_resumed;
	private boolean m_focused;
	private boolean m_video_resumed;
	private boolean m_fast_play;
	private boolean m_square_pixel;
	private boolean m_soft_filter;
	private boolean m_boost_ac3;

	private String m_path;
	private String m_player_type;
	private String m_protocol;
	private String m_lang_audio;
	private String m_lang_subtitle;

	public VegaVideoPlayActivity() {
		// The handler takes the looper of the thread constructing the activity, so every OP_
		// message runs there.
		m_handler = new Handler(this);
		m_seek_time = -1;
		m_suspend_time = -1;
		m_suspend_playing = false;
		m_resumed = false;
		m_focused = false;
		m_video_resumed = false;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		getSupportActionBar().hide();

		VegaSystemUI.setFullScreen(getWindow(), true);

		// A size change, such as after rotation, posts OP_ZOOM so the video layout is recomputed
		// from the handler rather than during the size change itself.
		m_root = new FrameLayout(this) {
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				m_handler.sendEmptyMessage(OP_ZOOM);
			}
		};
		m_root.setBackgroundColor(0xff000000);
		getLayoutInflater().inflate(R.layout.view_video, m_root);
		setContentView(m_root);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		m_session = VegaSession.getInstance();
		m_can_crop = canCropVideo();
		m_state = STATE_IDLE;

		Intent it = getIntent();
		m_path          = it.getStringExtra ("path");
		// The extra is seconds as a double; 90.5 becomes 90500 ms.
		m_duration      = (int)(1000 * it.getDoubleExtra ("duration", 0));
		m_lang_audio    = it.getStringExtra("audio");
		m_lang_subtitle = it.getStringExtra("subtitle");
		m_fast_play     = it.getBooleanExtra("fast_play", false);
		m_square_pixel  = it.getBooleanExtra("square_pixel", false);
		m_soft_filter    = it.getBooleanExtra("soft_filter", false);
		m_boost_ac3     = it.getBooleanExtra("boost_ac3", false);
		m_seek_pause    = it.getBooleanExtra("seek_pause", true);
		m_bandwidth     = it.getIntExtra("bandwidth", 0);
		m_player_type   = it.getStringExtra("codec");
		m_protocol      = it.getStringExtra("protocol");
		String orientation = it.getStringExtra("orientation");

		VegaSession.MediaPrefs prefs = m_session.loadMediaPrefs(this, m_path);
		m_zoom = prefs.zoomMode;

		// Null or "free" follows the sensor; "portrait" locks portrait and any other value
		// landscape, with the sensor-driven variants only from Gingerbread on.
		if (orientation == null || orientation.equalsIgnoreCase("free"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(orientation.equalsIgnoreCase("portrait")
						? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else {
				setRequestedOrientation(orientation.equalsIgnoreCase("portrait")
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		// A fresh start takes the "seek" extra in seconds; a restored instance takes the ms value
		// saved under "time".
		if (state == null) {
			double seek = it.getDoubleExtra("seek", 0.0);
			m_start_time = (int)(1000 * seek);
		}
		else m_start_time = state.getInt("time");

		m_area_info = findViewById(R.id.area_info);
		m_area_control = findViewById(R.id.area_control);

		m_image = (ImageView)findViewById(R.id.image);
		m_text_time = (TextView)findViewById(R.id.text_time);
		m_text_duration = (TextView)findViewById(R.id.text_duration);
		m_progress = findViewById(R.id.progress);
		m_progress_text = (TextView)findViewById(R.id.text_progress);
		m_video = (SurfaceView)findViewById(R.id.video);

		m_video.getHolder().addCallback(this);

		m_btn_play = (ImageButton)findViewById(R.id.btn_play);
		m_btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayVideo();
			}
		});
		m_btn_zoom = (ImageButton)findViewById(R.id.btn_zoom);
		m_btn_zoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleZoomMode();
			}
		});
		m_seek_bar = (SeekBar)findViewById(R.id.seek_bar);
		m_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar v, int progress, boolean from_user) {
				if (from_user) {
					// The bar's maximum is whole seconds of duration, so with m_duration 125000
					// and max 125, progress 50 gives 50000 ms; only user drags change the target.
					m_start_time = (int)Math.round((double)m_duration * progress / v.getMax());
					m_text_time.setText(VegaStrings.forTime(m_start_time / 1000.0));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar v) {
				// The drag releases the player at once, and the button stays disabled until the
				// seek task that onStopTrackingTouch starts has finished.
				m_btn_play.setEnabled(false);
				m_progress_text.setText(R.string.msg_seeking);
				m_progress.setVisibility(View.VISIBLE);
				stopVideo();
			}
			@Override
			public void onStopTrackingTouch(SeekBar v) {
				startSeekingVideo(m_start_time);
			}
		});

		GestureDetector.SimpleOnGestureListener gesture_listener =
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// A disabled play button means a seek is running, so double taps are ignored
					// then.
					if (m_btn_play.isEnabled()) {
						if (m_player != null && m_player.isPlaying()) {
							// For double tap we need to show and hide control, because on single tap
							// info may already be hidden and double tap will actually show it.
							showInfo();
							togglePlayVideo();
						}
						else {
							togglePlayVideo();
							hideInfo();
						}
					}
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// The overlay toggles only when idle, playing or paused; during resolving or
					// loading a tap just hides it.
					if (m_state == STATE_IDLE || m_state == STATE_PLAY || m_state == STATE_PAUSE) {
						if (m_player != null && m_player.isPlaying() && m_area_control.isShown())
							hideInfo();
						else
							showInfo();
					}
					else hideInfo();
					return true;
				}
			};
		m_gesture = new GestureDetector(this, gesture_listener);
		m_gesture.setOnDoubleTapListener(gesture_listener);

		m_root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every event so the detector sees whole gesture
				// sequences.
				m_gesture.onTouchEvent(event);
				return true;
			}
		});

		TextView title = (TextView)findViewById(R.id.header_title);
		String name = VegaStrings.forFileName(m_path, false);
		title.setText(name);

		m_ad = VegaLicense.create(this);
		m_ad.setAdKeywords(name);

		hideInfo();
		// When the system bars reappear, the player overlay is shown along with them.
		VegaSystemUI.setVisibilityListener(m_video, new VegaSystemUI.OnVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(boolean visible) {
				if (visible) showInfo();
			}
		});
		m_root.requestFocus();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Only the first start resolves here; after a pause m_url stays set and onVideoResume
		// decides whether to play again.
		if (m_url == null)
			playVideo(m_start_time);
	}

	@Override
	public void onResume() {
		super.onResume();

		m_resumed = true;
		// Whichever of onResume and onWindowFocusChanged comes last triggers the resume.
		if (m_focused && m_resumed && !m_video_resumed) {
			onVideoResume();
			m_video_resumed = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		m_resumed = false;
		// Pausing does not wait for focus loss; losing focus alone never stops the video.
		if (m_video_resumed) {
			onVideoPause();
			m_video_resumed = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		m_focused = hasFocus;
		if (m_focused && m_resumed && !m_video_resumed) {
			onVideoResume();
			m_video_resumed = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves the absolute position in ms, which onCreate reads back into m_start_time.
		state.putInt("time", getTime());
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Returns m_start_time plus the player position, caching that position in m_update_time; start
	 * 60000 with the player at 15000 gives 75000.
	 */
	private int getTime() {
		int time = m_start_time;
		if (m_player != null) {
			m_update_time = m_player.getCurrentPosition();
			time += m_update_time;
		}
		return time;
	}

	private void showInfo() {
		// The info area stays hidden while an ad is shown; showing the overlay also leaves full
		// screen and shows the system UI.
		m_area_info.setVisibility(m_ad.isAdShown() ? View.GONE : View.VISIBLE);
		m_area_control.setVisibility(View.VISIBLE);
		VegaSystemUI.setFullScreen(getWindow(), false);
		VegaSystemUI.setVisible(m_video, true);
	}

	private void hideInfo() {
		m_area_info.setVisibility(View.GONE);
		m_area_control.setVisibility(View.GONE);
		VegaSystemUI.setFullScreen(getWindow(), true);
		VegaSystemUI.setVisible(m_video, false);
	}

	private void openVideo() throws AndroidException, IOException {
		// Does nothing until resolved info and a surface holder both exist, so whichever of
		// OP_OPEN and surfaceCreated comes last opens the player.
		if (m_player == null && m_info != null && m_holder != null) {
			m_state = STATE_INIT;
			m_update_time = 0;

			// Pause music player
			Intent it = new Intent("com.android.music.musicservicecommand");
			it.putExtra("command", "pause");
			sendBroadcast(it);

			int sw = m_root.getWidth();
			int sh = m_root.getHeight();

			Bundle attrs = new Bundle();

			// For "safe" players with soft filtering and a known root size differing in both
			// dimensions, the frame is scaled to fit the root and requested from the player:
			// 640x480 at aspect 1.0 in a 1280x720 root gives 460800 < 614400, so the else branch
			// yields 960x720.
			if (m_soft_filter && m_player_type.equals("safe") && sw != 0 && sh != 0 &&
					sw != m_info.width && sh != m_info.height) {
				int w = (int)(m_info.width * m_info.aspect);
				int h = m_info.height;

				if (w * sh > h * sw) {
					h = h * sw / w;
					w = sw;
				}
				else {
					w = w * sh / h;
					h = sh;
				}

				// Both sides are rounded down to a multiple of four, so 962 becomes 960.
				w &= ~3;
				h &= ~3;

				attrs.putInt("frame-width",  w);
				attrs.putInt("frame-height", h);

				// The frame already has square pixels at screen size, so aspect is 1 and zoom is
				// forced to fit.
				m_width = w;
				m_height = h;
				m_aspect = 1.0;
				m_zoom = ZOOM_FIT;
			}
			else {
				m_width = m_info.width;
				m_height = m_info.height;
				m_aspect = m_info.aspect;
			}

			m_player = MediaPlayer.create(m_player_type, attrs);

			m_player.setOnPreparedListener(this);
			m_player.setOnVideoSizeChangedListener(this);
			m_player.setOnCompletionListener(this);
			m_player.setOnErrorListener(this);
			// Listeners are set before prepareAsync, which returns at once; playback continues in
			// onPrepared.
			m_player.setOnBufferingUpdateListener(this);

			m_player.setDataSource(this, m_url);
			m_player.setDisplay(m_holder);
			m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_player.setScreenOnWhilePlaying(true);
			m_player.prepareAsync();
		}
	}

	private void closeVideo() {
		// Drops every pending message, including update, stop and open timers, so none of them
		// touch a released player.
		m_handler.removeCallbacksAndMessages(null);
		m_state = STATE_IDLE;
		if (m_player != null) {
			m_player.reset();
			m_player.release();
			m_player = null;
		}
	}

	private void playVideo(int time) {
		// A call while a resolve is running is ignored; otherwise the server is asked again for a
		// stream at that time.
		if (m_info_task == null || m_info_task.getStatus() != AsyncTask.Status.RUNNING) {
			m_start_time = time;
			m_state = STATE_RESOLVE;
			m_info_task = new ResolveVideoTask();
			m_info_task.execute();
		}
	}

	private void loadVideo(int time) {
		// Needs the URL and info from a successful resolve; without them the fail dialog is shown.
		if (m_url != null && m_info != null) {
			m_start_time = time;
			m_state = STATE_PREPARE;

			m_handler.removeCallbacksAndMessages(null);

			m_image.setVisibility(View.GONE);
			m_image.setImageDrawable(null);
			hideInfo();
			// The holder is set up for the player type before the surface view becomes visible.
			MediaPlayer.setupSurface(m_player_type, m_video.getHolder());
			m_video.setVisibility(View.VISIBLE);

			m_text_time.setText(VegaStrings.forTime(time / 1000.0));
			m_text_duration.setText(VegaStrings.forTime(m_duration / 1000.0));
			// The seek bar counts whole seconds of duration.
			m_seek_bar.setMax(m_duration / 1000);
			m_seek_bar.setProgress(0);

			m_btn_play.setBackgroundResource(R.drawable.icon_pause);
			m_handler.removeMessages(OP_OPEN);
			// Loading is polled every 250 ms, and the open waits the server's leading time, so a
			// leading of 1.5 delays OP_OPEN by 1500 ms.
			m_handler.sendEmptyMessageDelayed(OP_CHECK_LOADING, 250);
			m_handler.sendEmptyMessageDelayed(OP_OPEN, (int)(1000 * m_info.leading));
		}
		else showPlayFailDialog();
	}

	private void stopVideo() {
		// Shows the overlay, releases the player and lets the preview image take the video's
		// place.
		showInfo();
		closeVideo();
		m_video.setVisibility(View.INVISIBLE);
		m_image.setVisibility(View.VISIBLE);
		m_btn_play.setBackgroundResource(R.drawable.icon_play);
	}

	private void togglePlayVideo() {
		// Without a player the video is resolved again from m_start_time.
		if (m_player == null)
			playVideo(m_start_time);
		else if (m_url.getScheme().equals("rtsp")) {
			if (m_player.isPlaying()) {
				m_start_time += m_player.getCurrentPosition();
				stopVideo();
				startSeekingVideo(m_start_time);
			}
			else playVideo(m_start_time);
		}
		else {
			// Other streams pause in place; OP_STOP is posted with the paused absolute time and
			// fires after SESSION_TIMEOUT unless playback resumes first.
			if (m_player.isPlaying()) {
				m_state = STATE_PAUSE;
				m_player.pause ();
				m_btn_play.setBackgroundResource(R.drawable.icon_play);
				Message msg = m_handler.obtainMessage(OP_STOP, getTime(), 0);
				m_handler.sendMessageDelayed(msg, SESSION_TIMEOUT);
			}
			else {
				m_handler.removeMessages(OP_STOP);
				m_state = STATE_PLAY;
				m_player.start();
				m_btn_play.setBackgroundResource(R.drawable.icon_pause);
				m_handler.sendEmptyMessage(OP_UPDATE);
			}
		}
	}

	/**
	 * Shares the activity lock with SeekVideoTask.doInBackground; while a task runs, only the
	 * newest time is stored for it to pick up. Returns the time so OP_STOP can assign it.
	 */
	private synchronized int startSeekingVideo(int time) {
		if (m_seek_task != null && m_seek_task.getStatus() == AsyncTask.Status.RUNNING) {
			m_seek_time = time;
		}
		else {
			m_seek_time = -1;
			m_seek_task = new SeekVideoTask();
			m_seek_task.execute(time);
		}
		return time;
	}

	private void stopSeekingVideo() {
		m_seek_time = -1;
		if (m_seek_task != null) {
			// With cancel(false) a running request completes, but onCancelled runs instead of
			// onPostExecute.
			m_seek_task.cancel(false);
			m_seek_task = null;
		}
	}

	private void toggleZoomMode() {
		// Steps to the next mode, so FILL (2) wraps to FIT (0).
		int next_mode = (m_zoom + 1) % ZOOM_MODES_COUNT;
		setZoomMode(next_mode);
	}

	private void setZoomMode(int mode) {
		if (mode == ZOOM_CROP && !m_can_crop)
			mode = ZOOM_FILL;
		m_zoom = mode;

		// The button shows the mode the next press selects, so with FIT current and cropping off
		// it shows the fill icon.
		int next_mode = (mode + 1) % ZOOM_MODES_COUNT;
		if (next_mode == ZOOM_CROP && !m_can_crop)
			next_mode = ZOOM_FILL;
		if (next_mode == ZOOM_FIT)
			m_btn_zoom.setBackgroundResource(R.drawable.icon_zoom_fit);
		else if (next_mode == ZOOM_CROP)
			m_btn_zoom.setBackgroundResource(R.drawable.icon_zoom_crop);
		else m_btn_zoom.setBackgroundResource(R.drawable.icon_zoom_fill);

		// Layout needs resolved info, a measured root and a non-zero frame; otherwise the mode is
		// only stored.
		if (m_info != null) {
			int sw = m_root.getWidth();
			int sh = m_root.getHeight();

			if (sw == 0 || sh == 0)
				return;

			// Display width is the pixel width times the pixel aspect.
			int w = (int)(m_width * m_aspect);
			int h = m_height;

			if (w == 0 || h == 0)
				return;

			// FILL stretches to the root. CROP matches the root width when the video is narrower
			// than the root and FIT when it is wider; all other cases match the height. A 1280x720
			// frame in a 1080x1920 root: FIT gives 1080x607, CROP gives 3413x1920.
			if (mode == ZOOM_FILL) {
				w = sw;
				h = sh;
			}
			else if ((mode == ZOOM_CROP && w * sh < h * sw) ||
					(mode == ZOOM_FIT && w * sh > h * sw)) {
				h = h * sw / w;
				w = sw;
			}
			else {
				w = w * sh / h;
				h = sh;
			}

			ViewGroup.LayoutParams params = m_video.getLayoutParams();
			params.width = w;
			params.height = h;
			// The preview image shares the video's layout so it lines up with the frame.
			m_image.setLayoutParams(params);
			m_video.setLayoutParams(params);
		}
	}

	private boolean canCropVideo() {
		boolean can_crop = true;

		// Newer versions can always crop; older ones are checked against lowercased manufacturer
		// and model, and the first match disables cropping.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			String man = Build.MANUFACTURER.toLowerCase();
			String model = Build.MODEL.toLowerCase();

			for (String device : NO_CROP_DEVICES) {
				String parts[] = device.split("\\|");

				if (parts[0].equals(man) && (parts[1].equals("*") || parts[1].equals(model))) {
					can_crop = false;
					break;
				}
			}
		}

		return can_crop;
	}

	private void onVideoResume() {
		// Playback restarts only if the video was playing when paused, then the suspend state is
		// cleared.
		if (m_suspend_playing) {
			playVideo(m_suspend_time);
			m_suspend_time = -1;
			m_suspend_playing = false;
		}
	}

	private void onVideoPause() {
		// Pending resolves, seeks and messages are dropped before the player is closed so none of
		// them restart it.
		if (m_info_task != null) {
			m_info_task.cancel(false);
			m_info_task = null;
		}

		stopSeekingVideo();
		m_handler.removeCallbacksAndMessages(null);

		// A finished video is saved at position 0 so it next opens from the beginning.
		if (m_state == STATE_FINISH) {
			m_start_time = 0;
			m_suspend_time = 0;
			m_suspend_playing = false;
		}
		else if (m_player != null) {
			// A live player saves its absolute time and whether it was playing.
			m_suspend_time = m_start_time = getTime();
			m_suspend_playing = m_player.isPlaying();
		}
		else {
			m_suspend_time = m_start_time;
			m_suspend_playing = false;
		}

		closeVideo();

		VegaSession.MediaPrefs prefs = m_session.loadMediaPrefs(this, m_path);
		// Prefs hold the position in seconds.
		prefs.seek = m_suspend_time / 1000.0;
		prefs.zoomMode = m_zoom;
		m_session.saveMediaPrefs(this, prefs);

		// The server is told to close the video off the main thread, since it goes through the
		// server connection; any exception is ignored.
		new Thread() {
			@Override
			public void run() {
				try {
					VegaServerConnection conn = m_session.getConnection();
					if (conn != null)
						conn.closeVideo(m_path);
				}
				catch (Exception e) {}
			}
		}.start();
	}

	private void showPlayFailDialog() {
		// Skipped once isTerminated reports true.
		if (!isTerminated()) {
			DialogFragment f = VegaDialogBuilder.createFatalDialog(R.string.title_video_fail,
					R.string.msg_video_fail);
			f.show(getSupportFragmentManager(), "video-fail");
		}
	}

	private void showCompatibilityDialog() {
		if (!isTerminated()) {
			DialogFragment f = VegaDialogBuilder.createQuestionDialog(
			R.string.title_compatibility, R.string.msg_compatibility, R.string.btn_yes,
			R.string.btn_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes switches to "soft" or "safe" by the saved acceleration pref, uses the
					// "httplive" protocol, saves the codec pref and resolves again through
					// OP_RESUME; any other choice finishes the activity.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						m_player_type = m_session.loadSoftwareAccelerationPref(
									VegaVideoPlayActivity.this)
								? "soft" : "safe";
						m_protocol = "httplive";
						m_session.saveSoftwareCodecPref(VegaVideoPlayActivity.this, true);
						closeVideo();
						m_handler.sendEmptyMessage(OP_RESUME);
					}
					else finish();
				}
			});
			f.show(getSupportFragmentManager(), "video-compatibility");
		}
	}

	/* Video player callbacks */

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean not_compatible = false;

		// Errors are acted on only while the activity is alive and the surface view is attached to
		// a window.
		if (!isFinishing() && !isTerminated() && m_video.getWindowToken() != null) {
			// The pair 1/-1003 is handled as the end of the video.
			if (what == 1 && extra == -1003)
				onCompletion(m_player);
			else {
				// The pair 1/-9999 with the "soft" player on API 10 or lower falls back to "safe",
				// saves that choice and resolves again; otherwise it goes to the fail dialog.
				if (what == 1 && extra == -9999) {
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && m_player_type.equals("soft")) {
						m_player_type = "safe";
						m_session.saveSoftwareAccelerationPref(this, false);
						closeVideo();
						m_handler.sendEmptyMessage(OP_RESUME);
						return true;
					}
				}
				else {
					// The listed pairs mark the stream as incompatible, but the compatibility
					// dialog is offered only under five seconds of play on API 10 or lower with
					// the "android" player.
					if (what == 1 && extra == 26 ||
							what == 1 && extra == Integer.MIN_VALUE ||
							what == 1 && extra == -2147467259 ||
							what == 1 && extra == -2147219821 ||
							what == -4 && extra == -4)
						not_compatible = true;

					if (not_compatible && m_update_time < 5 * 1000 &&
							Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 &&
							m_player_type.equals("android")) {
						showCompatibilityDialog();
						return true;
					}
				}
				showPlayFailDialog();
			}
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// FINISH makes onVideoPause save position 0.
		m_state = STATE_FINISH;
		finish();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		m_width = mp.getVideoWidth();
		m_height = mp.getVideoHeight();
		m_state = STATE_READY;

		// If the surface does not match the video yet, a fixed size is requested and
		// surfaceChanged posts OP_PLAY once it does; a zero size or an already matching surface
		// plays at once.
		if (m_width != 0 && m_height != 0 &&
				(m_surface_width != m_width || m_surface_height != m_height))
		    m_video.getHolder().setFixedSize(m_width, m_height);
		else m_handler.sendEmptyMessage(OP_PLAY);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Shows 1 to 99 percent, and only while the spinner is visible.
		if (m_progress.isShown() && percent > 0 && percent < 100)
			m_progress_text.setText(percent + "%");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
		// Zero sizes are ignored; otherwise the surface and layout follow the new size while
		// m_aspect is kept.
		if (w != 0 && h != 0) {
			m_width = w;
			m_height = h;
			m_video.getHolder().setFixedSize(w, h);
			setZoomMode(m_zoom);
		}
	}

	/* Surface callbacks */

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		m_surface_width = w;
		m_surface_height = h;

		// Completes the wait started in onPrepared once the surface reaches the video size.
		if (m_player != null && m_state == STATE_READY &&
				m_surface_width == m_width && m_surface_height == m_height) {
			// Start playback through the handler instead of directly from the surface callback.
			m_handler.sendEmptyMessage(OP_PLAY);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_holder = holder;

		// A pending OP_OPEN is not queued twice. One that ran before the surface existed opened
		// nothing, so it is queued again.
		if (m_player == null && m_state == STATE_PREPARE && !m_handler.hasMessages(OP_OPEN)) {
			// Open the video through the handler instead of directly from the surface callback.
			m_handler.sendEmptyMessage(OP_OPEN);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The display is gone, so the player is released and m_state returns to IDLE.
		m_holder = null;
		closeVideo();
	}

	/* Handler messages */

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		switch (msg.what) {
		case OP_OPEN:
			try {
				// Any throwable from openVideo ends in the fail dialog; the loading text is set
				// only after the open succeeds.
				openVideo();
				m_progress_text.setText(R.string.msg_loading);
			}
			catch (Throwable e) {
				Log.i("vega", "can't open video", e);
				showPlayFailDialog();
			}
			handled = true;
			break;
		case OP_PLAY:
			m_state = STATE_PLAY;
			m_player.start();
			m_handler.sendEmptyMessage(OP_UPDATE);
			handled = true;
			break;
		case OP_UPDATE:
			if (m_player != null) {
				// The previous time is read before getTime overwrites m_update_time.
				int last_time = m_start_time + m_update_time;
				int time = getTime();
				boolean eof = false;

				if (time < 0) {
					m_text_time.setText("--:--");
					time = 0;
				}
				else if (time >= m_duration) {
					m_text_time.setText("--:--");
					eof = (m_duration > 0 && time >= m_duration + 3000);
					time = m_duration;
				}
				else m_text_time.setText(VegaStrings.forTime(time / 1000.0));

				m_seek_bar.setProgress(time / 1000);

				if (m_player.isPlaying()) {
					if (eof)
						onCompletion(m_player);
					else m_handler.sendEmptyMessageDelayed(OP_UPDATE, 1000 - (time % 1000));
				}
				else if (time == m_start_time && last_time + 3000 >= m_duration)
					onCompletion(m_player);
			}
			if (m_player == null || !m_player.isPlaying())
				m_btn_play.setBackgroundResource(R.drawable.icon_play);
			handled = true;
			break;
		case OP_CHECK_LOADING:
			// Polls every 250 ms until playback starts, then hides spinner and overlay and hides a
			// shown ad 20 s later.
			if (m_player != null && m_player.isPlaying()) {
				m_progress.setVisibility(View.GONE);
				m_area_info.setVisibility(View.GONE);
				m_area_control.setVisibility(View.GONE);
				if (m_ad.isAdShown())
					m_handler.sendEmptyMessageDelayed(OP_HIDE_AD, 20 * 1000);
			}
			else {
				m_progress.setVisibility(View.VISIBLE);
				m_handler.sendEmptyMessageDelayed(OP_CHECK_LOADING, 250);
			}
			handled = true;
			break;
		case OP_SHOW_PROGRESS:
			m_progress.setVisibility(View.VISIBLE);
			handled = true;
			break;
		case OP_HIDE_AD:
			m_ad.hideAd();
			handled = true;
			break;
		case OP_SEEK:
			// Posted when a newer seek time arrived after the task's last check; it starts a task
			// for that time and clears it.
			m_seek_task = new SeekVideoTask();
			m_seek_task.execute(m_seek_time);
			m_seek_time = -1;
			handled = true;
			break;
		case OP_SEEK_RESUME:
			m_handler.removeMessages(OP_SEEK_RESUME);
			playVideo(m_start_time);
			handled = true;
			break;
		case OP_RESUME:
			playVideo(m_start_time);
			handled = true;
			break;
		case OP_STOP:
			// The pause timeout releases the player and seeks to the paused time in arg1, so play
			// resolves again from there.
			m_btn_play.setEnabled(false);
			m_progress_text.setText(R.string.msg_seeking);
			m_progress.setVisibility(View.VISIBLE);

			stopVideo();
			m_start_time = startSeekingVideo(msg.arg1);
			handled = true;
			break;
		case OP_ZOOM:
			setZoomMode(m_zoom);
			handled = true;
			break;
		}
		return handled;
	}

	private class ResolveVideoTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// The spinner appears only after 750 ms, so quick resolves do not flash it.
			hideInfo();
			m_ad.showAd();
			m_progress_text.setText(R.string.msg_resolving);
			m_handler.sendEmptyMessageDelayed(OP_SHOW_PROGRESS, 750);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ok = false;
			try {
				// Fields are written on the background thread and read on the main thread in
				// onPostExecute.
				VegaServerConnection conn = m_session.getConnection();
				if (conn == null)
					ok = false;
				else {
					double time = m_start_time / 1000.0;
					String scheme = (m_protocol.equals("httplive"))
							? VegaMediaUtil.getHttpLiveScheme(m_player_type)
							: null;
					VegaServerConnection.VideoPlayInfo info =
						conn.prepareVideo(m_path, time, m_lang_audio, m_lang_subtitle,
								m_bandwidth, m_protocol, scheme,
								m_fast_play, m_square_pixel, m_boost_ac3);
					m_url = Uri.parse(info.url);
					// The server's start offset and duration replace the requested ones.
					m_start_time = (int)(info.time * 1000);
					m_duration = (int)(info.duration * 1000);
					m_width = info.width;
					m_height = info.height;
					m_aspect = info.aspect;
					m_info = info;
					ok = true;
				}
			}
			catch (IOException e) {
				m_info = null;
				ok = false;
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Removes the delayed spinner if the resolve finished within 750 ms.
			m_handler.removeMessages(OP_SHOW_PROGRESS);
			if (result.booleanValue()) {
				m_progress_text.setText(R.string.msg_preparing);
				loadVideo(m_start_time);
			}
			else {
				m_ad.hideAd();
				m_progress.setVisibility(View.GONE);
				showPlayFailDialog();
			}
		}

		@Override
		protected void onCancelled() {
			m_handler.removeMessages(OP_SHOW_PROGRESS);
			m_ad.hideAd();
			m_progress.setVisibility(View.GONE);
		}
	}

	private class SeekVideoTask extends AsyncTask<Integer, Void, VegaServerConnection.VideoSeekInfo> {
		@Override
		protected void onPreExecute() {
			// A new seek cancels any pending auto resume.
			m_handler.removeMessages(OP_SEEK_RESUME);
			m_progress_text.setText(R.string.msg_seeking);
			m_progress.setVisibility(View.VISIBLE);
			m_btn_play.setEnabled(false);
		}

		@Override
		protected VegaServerConnection.VideoSeekInfo doInBackground(Integer... params) {
			int time = params[0].intValue();
			VegaServerConnection.VideoSeekInfo info = null;
			// At most four requests: the asked time, then up to three follow-ups for newer times
			// left in m_seek_time; a time stored after the last check is handled by OP_SEEK.
			for (int i = 0; i <= 3; i++) {
				try {
					VegaServerConnection conn = m_session.getConnection();
					if (conn == null)
						break;
					// The server takes seconds.
					info = conn.seekVideo(m_path, time / 1000.0);
					if (i < 3) {
						// Read and cleared under the lock startSeekingVideo holds, so a newer
						// time is not lost in between.
						synchronized (VegaVideoPlayActivity.this) {
							time = m_seek_time;
							m_seek_time = -1;
						}
						if (time >= 0)
							continue;
					}
					break;
				}
				catch (IOException e) {
					Log.w("vega", e);
					break;
				}
			}
			return info;
		}

		@Override
		protected void onPostExecute(VegaServerConnection.VideoSeekInfo info) {
			m_handler.removeMessages(OP_SEEK_RESUME);
			// A null result shows the default preview.
			VegaMediaUtil.loadImage(m_image, (info != null) ? info.image : null,
					R.drawable.bg_default_preview);

			// With no newer time the seek is done: the button is enabled and, unless seek_pause is
			// set, play resumes after SEEK_TIMEOUT.
			if (m_seek_time < 0) {
				m_progress.setVisibility(View.GONE);
				m_btn_play.setEnabled(true);

				if (!m_seek_pause)
					m_handler.sendEmptyMessageDelayed(OP_SEEK_RESUME, SEEK_TIMEOUT);
			}
			else m_handler.sendEmptyMessage(OP_SEEK);
		}

		@Override
		protected void onCancelled() {
			// A cancelled seek still restores the button and hides the spinner.
			m_handler.removeMessages(OP_SEEK_RESUME);
			m_progress.setVisibility(View.GONE);
			m_btn_play.setEnabled(true);
		}
	}
}
