/*
 * Plays audio through a background playback service and mirrors the service's track info,
 * position, buffering and modes onto this screen. The activity starts and binds the service;
 * m_intf stays null until onServiceConnected, and the button and seek listeners check it before
 * acting. The service reports back through the Listener callbacks, which refresh the views. If the
 * requested path differs from what the service already holds, the connection applies saved repeat
 * and shuffle prefs and the sort mode, then loads the path. A Handler delays showing the spinner
 * so short seeks or buffering don't make it flash. On destroy the service is stopped unless it is
 * still playing.
 */
package mobi.mivino.vega;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.util.VegaMediaUtil;
import mobi.mivino.vega.util.VegaStrings;

public class VegaMusicPlayActivity extends VegaActivity
	implements Handler.Callback, VegaMusicPlayService.Listener
{
	/**
	 * Message codes for handleMessage. SHOW is posted with a delay, and HIDE or onUpdate cancels
	 * it, so the spinner only appears if nothing clears it first.
	 */
	private static final int OP_SHOW_PROGRESS = 1;
	private static final int OP_HIDE_PROGRESS = 2;

	private Handler m_handler;
	private ImageView m_image;
	private View m_progress;
	private TextView m_text_time;
	private TextView m_text_duration;
	private ImageButton m_btn_play;
	private ImageButton m_btn_prev;
	private ImageButton m_btn_next;
	private ImageButton m_btn_shuffle;
	private ImageButton m_btn_repeat;
	private SeekBar m_seek_bar;
	private VegaLicense m_ad;

	private VegaMusicPlayService.Interface m_intf;
	private VegaServerConnection.AudioPlayInfo m_info;
	private String m_path;
	private String m_sort;
	/**
	 * Seek target in milliseconds, chosen while the thumb is dragged; -1 means no seek is pending.
	 */
	private int m_start_time;

	public VegaMusicPlayActivity()
	{
		// Handler(Callback) attaches to the constructing thread's Looper, so messages are handled
		// on the UI thread that builds the activity.
		m_handler = new Handler(this);
	}

	@Override
	public void onCreate(Bundle instance_state)
	{
		super.onCreate(instance_state);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getSupportActionBar().hide();

		Intent it = getIntent();
		m_path = it.getStringExtra("path");
		m_sort = it.getStringExtra("sort");
		m_start_time = -1;

		initUI();
		// m_intf is still null here, so the views show defaults and the controls are disabled
		// until the service connects.
		updateInfo(true);

		Intent it_play = new Intent(VegaMusicPlayActivity.this, VegaMusicPlayService.class);
		startService(it_play);
		// Binding with flags 0 does not create the service, so startService must come first; it
		// also keeps the service alive after unbinding.
		bindService(it_play, m_conn, 0);
	}

	private void initUI()
	{
		setContentView(R.layout.view_audio);
		m_image = (ImageView)findViewById(R.id.image);
		m_progress = findViewById(R.id.progress);
		m_text_time = (TextView)findViewById(R.id.text_time);
		m_text_duration = (TextView)findViewById(R.id.text_duration);

		View root = findViewById(R.id.root);
		root.requestFocus();

		m_btn_play = (ImageButton)findViewById(R.id.btn_play);
		m_btn_play.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_intf != null)
					m_intf.togglePlay();
			}
		});

		m_btn_prev = (ImageButton)findViewById(R.id.btn_prev);
		m_btn_prev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_intf != null && m_intf.hasPrev())
					m_intf.prev();
			}
		});

		m_btn_next = (ImageButton)findViewById(R.id.btn_next);
		m_btn_next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_intf != null && m_intf.hasNext())
					m_intf.next();
			}
		});

		m_btn_shuffle = (ImageButton)findViewById(R.id.btn_shuffle);
		m_btn_shuffle.setVisibility(View.VISIBLE);
		m_btn_shuffle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_intf != null) {
					m_intf.setShuffleMode(!m_intf.isShuffleMode());
					m_btn_shuffle.setBackgroundResource(
						m_intf.isShuffleMode() ? R.drawable.icon_shuffle_on : R.drawable.icon_shuffle_off
					);
				}
			}
		});

		m_btn_repeat = (ImageButton)findViewById(R.id.btn_repeat);
		m_btn_repeat.setVisibility(View.VISIBLE);
		m_btn_repeat.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_intf != null) {
					// Cycle repeat mode: one -> off -> folder -> one
					int repeat_mode = m_intf.getRepeatMode();
					if (repeat_mode < 0)
						repeat_mode = 0;
					else if (repeat_mode == 0)
						repeat_mode = 1;
					else
						repeat_mode = -1;
					m_intf.setRepeatMode(repeat_mode);
					updateRepeatIcon();
				}
			}
		});

		m_seek_bar = (SeekBar)findViewById(R.id.seek_bar);
		m_seek_bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
				if (from_user && m_info != null) {
					// The seek bar counts whole seconds, because updateInfo sets max to the
					// duration cast to int. Example: duration 200 s, max 200, progress 50 gives
					// 200*1000*50/200 = 50000 ms.
					m_start_time = (int)(m_info.duration * 1000.0 * progress / seek_bar.getMax());
					m_text_time.setText(VegaStrings.forTime(m_start_time / 1000.0));
				}
			}
			public void onStartTrackingTouch(SeekBar seek_bar) {
				if (m_info != null)
				{
					// RTSP streams show the spinner at once; other sources show it only if the
					// seek hasn't finished within 500 ms.
					if (m_info.url.startsWith("rtsp:"))
						m_progress.setVisibility(View.VISIBLE);
					else
						m_handler.sendEmptyMessageDelayed(OP_SHOW_PROGRESS, 500);
				}
			}
			public void onStopTrackingTouch(SeekBar seek_bar) {
				if (m_info != null) {
					// Only a moved thumb seeks; -1 marks that none was moved since the last seek.
					if (m_intf != null && m_start_time >= 0) {
						m_intf.seekTo(m_start_time);
						m_start_time = -1;
					}
					// While playing, onUpdate hides the spinner. Otherwise a HIDE is posted so the
					// spinner doesn't stay up.
					if (m_intf == null || !m_intf.isPlaying())
						m_handler.sendEmptyMessageDelayed(OP_HIDE_PROGRESS, 500);
				}
			}
		});

		View area_image = findViewById(R.id.area_image);
		if (area_image != null) {
			area_image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					View area_seek = findViewById(R.id.area_seek);
					View area_info_extra = findViewById(R.id.area_info_extra);
					// If the seek area is visible, it and the extra info are hidden and the image
					// switches to FIT_CENTER; the next click restores both and uses CENTER_CROP.
					boolean small = area_seek.getVisibility() == View.VISIBLE;
					int visibility = small ? View.GONE : View.VISIBLE;
					area_seek.setVisibility(visibility);
					area_info_extra.setVisibility(visibility);
					m_image.setScaleType(small ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
				}
			});
		} else {
			// Layouts without an image area let the image itself toggle between the two scale
			// types.
			m_image.setClickable(true);
			m_image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean wide = m_image.getScaleType() == ScaleType.CENTER_CROP;
					m_image.setScaleType(wide ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
				}
			});
		}

		// Ad keywords come from the file name of m_path; updateInfo keeps m_path set to the
		// service's current track.
		String adk = VegaStrings.forFileName(m_path, false);
		m_ad = VegaLicense.create(this);
		m_ad.setAdKeywords(adk);
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// The layout is inflated again and every view and listener is rebound, so all view fields
		// are replaced before updateInfo refills them.
		initUI();
		updateInfo(true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// On the first start the binding hasn't finished, and onServiceConnected adds the listener
		// instead. Later starts re-add the listener that onStop removed.
		if (m_intf != null) {
			m_intf.addListener(this);
			updateInfo(true);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (m_intf != null)
			m_intf.removeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Prefs are saved only when connected and not playing. A service that is still playing
		// keeps running after unbind with its modes intact.
		boolean playing = m_intf != null && m_intf.isPlaying();
		if (m_intf != null && !playing)
			savePref();
		unbindService(m_conn);
		if (!playing) {
			Intent it_play = new Intent(VegaMusicPlayActivity.this, VegaMusicPlayService.class);
			stopService(it_play);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onSearchRequested()
	{
		// Search is disabled on this screen.
		return false;
	}

	private void loadPref()
	{
		if (m_intf != null)
		{
			VegaSession session = VegaSession.getInstance();
			SharedPreferences pref = session.getConnectionPrefs(VegaMusicPlayActivity.this);
			if (pref != null)
			{
				// Missing keys fall back to repeat 0, shown as off, and shuffle off.
				m_intf.setRepeatMode(pref.getInt("audio_repeat", 0));
				m_intf.setShuffleMode(pref.getBoolean("audio_shuffle", false));
			}
		}
	}

	private void savePref()
	{
		if (m_intf != null)
		{
			VegaSession session = VegaSession.getInstance();
			SharedPreferences pref = session.getConnectionPrefs(VegaMusicPlayActivity.this);
			if (pref != null)
			{
				Editor ed = pref.edit();
				ed.putInt("audio_repeat", m_intf.getRepeatMode());
				ed.putBoolean("audio_shuffle", m_intf.isShuffleMode());
				// commit writes synchronously before onDestroy goes on to unbind.
				ed.commit();
			}
		}
	}

	private void updateInfoField(String text, int id_text)
	{
		TextView tv = (TextView)findViewById(id_text);
		// Null or empty text hides the field, so the layout collapses instead of leaving a blank
		// line.
		if (text != null && text.length() > 0) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	private void updateRepeatIcon()
	{
		int id = R.drawable.icon_repeat_off;
		if (m_intf != null) {
			int repeat_mode = m_intf.getRepeatMode();
			if (repeat_mode < 0)
				id = R.drawable.icon_repeat_one;
			else if (repeat_mode > 0)
				id = R.drawable.icon_repeat_folder;
		}
		m_btn_repeat.setBackgroundResource(id);
	}

	private void updateInfo(boolean update_controls)
	{
		if (isFinishing())
			return;
		// Drops pending SHOW and HIDE messages, so a full refresh also cancels a delayed spinner.
		m_handler.removeCallbacksAndMessages(null);

		m_info = m_intf != null ? m_intf.getInfo() : null;
		if (m_info != null)
			m_path = m_info.path;
		updateInfoField(m_info != null ? m_info.title : null, R.id.text_song);
		updateInfoField(m_info != null ? m_info.artist : null, R.id.text_artist);
		updateInfoField(m_info != null ? m_info.album : null, R.id.text_album);

		VegaMediaUtil.loadImage(m_image, m_info != null ? m_info.image : null, R.drawable.bg_default_album);

		m_btn_next.setVisibility(m_intf != null && m_intf.hasNext() ? View.VISIBLE : View.GONE);
		m_btn_prev.setVisibility(m_intf != null && m_intf.hasPrev() ? View.VISIBLE : View.GONE);
		m_btn_play.setBackgroundResource(m_intf != null && m_intf.isPlaying() ? R.drawable.icon_pause : R.drawable.icon_play);
		m_btn_shuffle.setBackgroundResource(m_intf != null && m_intf.isShuffleMode() ? R.drawable.icon_shuffle_on : R.drawable.icon_shuffle_off);
		m_text_time.setText(VegaStrings.forTime(0.0));
		m_text_duration.setText(VegaStrings.forTime(m_info != null ? m_info.duration : 0.0));
		// Max is 0 when there is no info, which together with progress 0 leaves the bar empty.
		m_seek_bar.setMax(m_info != null ? (int)m_info.duration : 0);
		m_seek_bar.setProgress(m_intf != null ? m_intf.getTime() / 1000 : 0);
		// Buffering is a percentage scaled to the bar. For example, max 200 and 40 % gives a
		// secondary progress of 80.
		m_seek_bar.setSecondaryProgress(m_intf != null ? m_intf.getBuffering() * m_seek_bar.getMax() / 100 : 0);
		updateRepeatIcon();

		if (update_controls)
			updateControls(m_intf != null);
	}

	private void showAudioFailDialog()
	{
		if (!isTerminated()) {
			DialogFragment df_fail = VegaDialogBuilder.createFatalDialog(
				R.string.title_audio_fail, R.string.msg_audio_fail
			);
			df_fail.show(getSupportFragmentManager(), "audio-fail");
		}
	}

	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case OP_SHOW_PROGRESS:
			m_progress.setVisibility(View.VISIBLE);
			return true;
		case OP_HIDE_PROGRESS:
			// Also removes a SHOW that is still queued, so the spinner can't reappear after being
			// hidden.
			m_handler.removeMessages(OP_SHOW_PROGRESS);
			m_progress.setVisibility(View.GONE);
			return true;
		default:
			break;
		}
		return false;
	}

	private void updateControls(boolean playing)
	{
		m_btn_next.setEnabled(playing);
		m_btn_prev.setEnabled(playing);
		m_btn_play.setEnabled(playing);
		m_btn_shuffle.setEnabled(playing);
		m_btn_repeat.setEnabled(playing);
		m_seek_bar.setEnabled(playing);
	}

	private ServiceConnection m_conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Detaches from any earlier interface before replacing it, so no stale listener is
			// left registered.
			if (m_intf != null)
				m_intf.removeListener(VegaMusicPlayActivity.this);
			m_intf = null;

			if (service instanceof VegaMusicPlayService.Binder) {
				m_intf = ((VegaMusicPlayService.Binder)service).asInterface();
				m_intf.addListener(VegaMusicPlayActivity.this);

				// With no requested path, or the one already loaded, a refresh is enough.
				// Otherwise load() runs and the change callbacks refresh the screen.
				if (m_path == null || m_path.equals(m_intf.getPath())) {
					updateInfo(true);
				} else {
					loadPref();
					if (m_sort != null)
						m_intf.setSortingMode(m_sort);
					m_intf.load(m_path);
				}
			} else {
				// Any other binder leaves m_intf null, so the screen shows the empty state with
				// its controls disabled.
				updateInfo(true);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Once the service goes away nothing can be controlled, so the activity closes itself.
			m_intf.removeListener(VegaMusicPlayActivity.this);
			m_intf = null;
			VegaMusicPlayActivity.this.finish();
		}
	};

	public void onChange(VegaMusicPlayService.Interface intf)
	{
		// Info is refreshed but the controls stay disabled until onPrepared enables them for the
		// new track.
		updateInfo(false);
		updateControls(false);
	}

	public void onPrepared(VegaMusicPlayService.Interface intf)
	{
		updateControls(true);
	}

	public void onError(VegaMusicPlayService.Interface intf, int what, int extra)
	{
		showAudioFailDialog();
	}

	public void onComplete(VegaMusicPlayService.Interface intf)
	{
		// The screen closes when playback completes.
		finish();
	}

	public void onBuffering(VegaMusicPlayService.Interface intf, int percent)
	{
		// At 0 % a SHOW is posted after 250 ms, and the next onUpdate cancels it. Positive values
		// only advance the secondary bar.
		if (percent == 0)
			m_handler.sendEmptyMessageDelayed(OP_SHOW_PROGRESS, 250);
		if (percent > 0)
			m_seek_bar.setSecondaryProgress(m_seek_bar.getMax() * percent / 100);
	}

	public void onUpdate(VegaMusicPlayService.Interface intf, boolean playing, int time)
	{
		double time_value = time / 1000.0;
		m_handler.removeMessages(OP_SHOW_PROGRESS);
		m_progress.setVisibility(View.GONE);
		m_text_time.setText(VegaStrings.forTime(time_value));
		m_seek_bar.setProgress(time / 1000);
		m_btn_play.setBackgroundResource(playing ? R.drawable.icon_pause : R.drawable.icon_play);
		// When the reported time passes the known duration, the duration label follows the time so
		// it never reads shorter than the position.
		if (m_info != null && time_value > m_info.duration)
			m_text_duration.setText(VegaStrings.forTime(time_value));
	}
}
