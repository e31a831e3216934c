/*
 * Plays a list of server-side audio paths, one track at a time. onCreate reads the list, index and
 * start offset from the intent or saved state. onStart runs PrepareAudioTask to fetch play info
 * off the UI thread, and its result feeds playAudio, which fills the track views and posts OP_PLAY
 * so the Handler creates a MediaPlayer and prepares it asynchronously. MediaPlayer callbacks and
 * Handler messages share m_player, m_prepared and m_start_time to carry seek offsets and to drive
 * the spinner, the time display and the play button. On pause the position is stored and the
 * player released; audio restarts only once the activity is both resumed and window-focused, and
 * the activity finishes after every listed track has been marked played.
 */
package mobi.mivino.vega;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.io.IOException;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.AudioPlayInfo;
import mobi.mivino.vega.util.VegaMediaUtil;
import mobi.mivino.vega.util.VegaStrings;

public class VegaAudioPlayActivity extends VegaActivity
implements Handler.Callback, OnErrorListener, OnCompletionListener,
	OnPreparedListener, OnBufferingUpdateListener, OnSeekCompleteListener, OnInfoListener
{
	/**
	 * Handler message codes: OP_CHECK_LOADING polls every 250 ms until playback starts,
	 * OP_SHOW_PROGRESS and OP_HIDE_PROGRESS toggle the spinner, OP_PLAY opens the URL in obj with
	 * the start offset in arg1, and OP_UPDATE refreshes the time and seek bar.
	 */
	private static final int OP_CHECK_LOADING = 1;
	private static final int OP_SHOW_PROGRESS = 2;
	private static final int OP_HIDE_PROGRESS = 3;
	private static final int OP_PLAY          = 4;
	private static final int OP_UPDATE        = 5;

	private VegaSession         m_session;
	private PrepareAudioTask    m_info_task;
	private VegaLicense         m_ad;
	private Handler             m_handler = new Handler(this);
	private AudioPlayInfo       m_info;
	private MediaPlayer         m_player;
	private ImageButton         m_btn_play;
	private ImageButton         m_btn_prev;
	private ImageButton         m_btn_next;
	private SeekBar             m_seek_bar;
	private View                m_progress;
	private ImageView           m_image;
	private TextView            m_text_duration;
	private TextView            m_text_time;
	private String[]            m_path_list;
	/**
	 * Parallel to m_path_list; an entry turns true when prepareAudio selects that index, and
	 * onCompletion finishes once all are true.
	 */
	private boolean[]           m_mark_list;
	private int                 m_path_idx;
	/**
	 * Pending offset in ms, applied by the next seek and then reset to 0, so this plus the
	 * player's position gives the absolute place in the track.
	 */
	private int                 m_start_time = -1;
	/**
	 * Last position seen while playing, and how many OP_UPDATE ticks it stayed unchanged; used to
	 * detect a stalled player.
	 */
	private int                 m_alive_time = -1;
	private int                 m_alive_rep;
	/**
	 * Set by onAudioPause: where playback stood and whether it was playing, read by onAudioResume.
	 */
	private int                 m_suspend_time = -1;
	private boolean             m_suspend_playing = false;
	private boolean             m_resumed = false;
	private boolean             m_focused = false;
	/**
	 * Keeps onAudioResume and onAudioPause alternating, so each runs once per resumed-and-focused
	 * period.
	 */
	private boolean             m_audio_resumed = false;
	/**
	 * True from onPrepared until closeAudio; seekTo and start are only called while it holds.
	 */
	private boolean             m_prepared = false;

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getSupportActionBar().hide();

		Intent it = getIntent();
		m_session = VegaSession.getInstance();
		// A "list" extra takes precedence over a single "path".
		if (it.hasExtra("list"))
			m_path_list = it.getStringArrayExtra("list");
		else
		{
			String path = it.getStringExtra("path");
			if (path != null)
				m_path_list = new String[] { path };
		}

		if (state == null)
		{
			m_path_idx = it.getIntExtra("index", 0);
			// The "seek" extra is in seconds; for example 12.5 becomes 12500 ms.
			m_start_time = (int)(it.getDoubleExtra("seek", 0.0) * 1000.0);
			m_mark_list = new boolean[m_path_list.length];
		}
		else
		{
			// "time" is the absolute ms position written by onSaveInstanceState.
			m_path_idx = state.getInt("index", 0);
			m_start_time = state.getInt("time", 0);
			m_mark_list = state.getBooleanArray("played");
		}

		initUI();
	}

	/**
	 * Also called from onConfigurationChanged, so every view field and listener is replaced there.
	 */
	private void initUI()
	{
		setContentView(R.layout.view_audio);
		m_image = (ImageView)findViewById(R.id.image);
		m_progress = findViewById(R.id.progress);
		m_text_time = (TextView)findViewById(R.id.text_time);
		m_text_duration = (TextView)findViewById(R.id.text_duration);

		m_btn_play = (ImageButton)findViewById(R.id.btn_play);
		m_btn_play.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					togglePlayAudio();
				}
			});

		m_btn_prev = (ImageButton)findViewById(R.id.btn_prev);
		m_btn_prev.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Prev and next wrap around the list through getAudioIndex.
					prepareAudio(getAudioIndex(-1));
				}
			});

		m_btn_next = (ImageButton)findViewById(R.id.btn_next);
		m_btn_next.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					prepareAudio(getAudioIndex(1));
				}
			});

		m_seek_bar = (SeekBar)findViewById(R.id.seek_bar);
		m_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar v, int progress, boolean from_user)
				{
					if (from_user && m_info != null)
					{
						// The seek bar max is the duration in whole seconds, so with duration 200
						// s, max 200 and progress 50, the offset becomes 50000 ms.
						m_start_time = (int)(m_info.duration * 1000.0 * progress / v.getMax());
						m_text_time.setText(VegaStrings.forTime(m_start_time / 1000.0));
					}
				}
	
				public void onStartTrackingTouch(SeekBar v)
				{
					// Stops ticks so OP_UPDATE does not move the thumb while the user drags it.
					m_handler.removeMessages(OP_UPDATE);
					if (m_info != null)
					{
						// streams show the progress at once, others only after a delay
						if (m_info.url.startsWith("rtsp:"))
							m_progress.setVisibility(View.VISIBLE);
						else
							m_handler.sendEmptyMessageDelayed(OP_SHOW_PROGRESS, 500);
					}
				}
	
				public void onStopTrackingTouch(SeekBar v)
				{
					if (m_info != null)
					{
						// With a prepared player, playing or paused, seek at once. Otherwise the
						// offset stays in m_start_time for onPrepared or the next playAudio.
						if (m_prepared)
						{
							m_player.seekTo(m_start_time);
							m_start_time = 0;
						}
						else
							m_handler.sendEmptyMessageDelayed(OP_HIDE_PROGRESS, 500);
					}
				}
			});

		View view = findViewById(R.id.area_image);
		if (view != null)
			view.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Where the layout has area_image, a tap hides the seek and extra-info
						// areas and fits the whole image; the next tap restores them and crops
						// again.
						boolean to_large = findViewById(R.id.area_seek)
							.getVisibility() == View.VISIBLE;
						int vis = to_large ? View.GONE : View.VISIBLE;
						findViewById(R.id.area_seek).setVisibility(vis);
						findViewById(R.id.area_info_extra).setVisibility(vis);
						m_image.setScaleType(to_large ?
							ImageView.ScaleType.FIT_CENTER :
							ImageView.ScaleType.CENTER_CROP);
					}
				});
		else
		{
			// Without area_image, a tap only toggles between crop and fit.
			m_image.setClickable(true);
			m_image.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						boolean crop = m_image.getScaleType() == ImageView.ScaleType.CENTER_CROP;
						m_image.setScaleType(crop ?
							ImageView.ScaleType.FIT_CENTER :
							ImageView.ScaleType.CENTER_CROP);
					}
				});
		}

		String name = "";
		// The current file name serves as ad keywords.
		if (m_path_list != null)
			name = VegaStrings.forFileName(m_path_list[m_path_idx], false);

		m_ad = VegaLicense.create(this);
		m_ad.setAdKeywords(name);
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		initUI();
		// The new layout shows the current track as playAudio did; OP_UPDATE brings back time and
		// progress, and a paused player's play button.
		if (m_info != null)
		{
			updateAudioInfo(m_info.title, R.id.text_song);
			updateAudioInfo(m_info.artist, R.id.text_artist);
			updateAudioInfo(m_info.album, R.id.text_album);
			VegaMediaUtil.loadImage(m_image, m_info.image, R.drawable.bg_default_album);
			m_btn_next.setVisibility(m_path_list.length > 1 ? View.VISIBLE : View.GONE);
			m_btn_prev.setVisibility(m_path_list.length > 1 ? View.VISIBLE : View.GONE);
			m_btn_play.setBackgroundResource(R.drawable.icon_pause);
			m_text_duration.setText(VegaStrings.forTime(m_info.duration));
			m_seek_bar.setMax((int)m_info.duration);
			m_handler.removeMessages(OP_UPDATE);
			// While a player is still preparing, onPrepared sends OP_UPDATE instead.
			if (m_player == null || m_prepared)
				m_handler.sendEmptyMessage(OP_UPDATE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// m_info is null on the first start and after onAudioPause dropped a track whose fetch was
		// still running.
		if (m_info == null)
			prepareAudio(m_path_idx);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		m_resumed = true;
		// Whichever of onResume and onWindowFocusChanged comes second starts the audio.
		if (m_focused && m_resumed && !m_audio_resumed)
		{
			onAudioResume();
			m_audio_resumed = true;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		m_resumed = false;
		if (m_audio_resumed)
		{
			onAudioPause();
			m_audio_resumed = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// Losing focus alone never pauses audio; only onPause does.
		m_focused = focused;
		if (m_focused && m_resumed && !m_audio_resumed)
		{
			onAudioResume();
			m_audio_resumed = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// After onAudioPause the player is null and m_start_time already holds the full position.
		int time = m_start_time;
		if (m_player != null)
			time += m_player.getCurrentPosition();
		state.putInt("time", time);
		state.putInt("index", m_path_idx);
		state.putBooleanArray("played", m_mark_list);
	}

	@Override
	public boolean onSearchRequested()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}

	private int getAudioIndex(int delta)
	{
		// Adding the length before the modulo keeps delta -1 non-negative: index 0 of 3 gives
		// (0-1+3)%3 = 2.
		return m_path_list == null ? 0 : (m_path_idx + delta + m_path_list.length) % m_path_list.length;
	}

	private void updateAudioInfo(String info, int id_text)
	{
		TextView text = (TextView)findViewById(id_text);
		// Null or empty info hides the text view.
		if (info != null && info.length() > 0)
		{
			text.setVisibility(View.VISIBLE);
			text.setText(info);
		}
		else
			text.setVisibility(View.GONE);
	}

	private void openAudio()
	{
		// An existing player is reused; a new one gets this activity as every listener.
		if (m_player == null)
		{
			m_player = new MediaPlayer();
			m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_player.setScreenOnWhilePlaying(true);
			m_player.setOnErrorListener(this);
			m_player.setOnCompletionListener(this);
			m_player.setOnPreparedListener(this);
			m_player.setOnBufferingUpdateListener(this);
			m_player.setOnSeekCompleteListener(this);
			m_player.setOnInfoListener(this);
		}
	}

	private void closeAudio()
	{
		if (m_player != null)
		{
			m_player.reset();
			m_player.release();
			m_player = null;
			// Seek and start paths then wait for the next onPrepared.
			m_prepared = false;
		}
	}

	private void prepareAudio(int idx)
	{
		// Any index outside the list, or no list, shows the fatal dialog.
		if (m_path_list == null || idx < 0 || idx >= m_path_list.length)
		{
			showAudioFailDialog();
			return;
		}

		m_path_idx = idx;
		// Set before the task starts, because onPostExecute compares the fetched path with this
		// index.
		m_mark_list[idx] = true;
		String path = m_path_list[idx];
		// While a task is running, a new request only moves the index and marks it; no second task
		// is started, and the running one fetches the marked track when it ends.
		if (m_info_task == null || m_info_task.getStatus() != AsyncTask.Status.RUNNING)
		{
			m_info_task = new PrepareAudioTask();
			m_info_task.execute(path);
		}
	}

	private void playAudio(AudioPlayInfo info, int time)
	{
		// Drops every pending message from the previous track, including ticks and spinner
		// changes.
		m_handler.removeCallbacksAndMessages(null);

		if (info == null)
			showAudioFailDialog();
		else
		{
			m_info = info;

			updateAudioInfo(m_info.title, R.id.text_song);
			updateAudioInfo(m_info.artist, R.id.text_artist);
			updateAudioInfo(m_info.album, R.id.text_album);
			VegaMediaUtil.loadImage(m_image, m_info.image, R.drawable.bg_default_album);

			m_btn_next.setVisibility(m_path_list.length > 1 ? View.VISIBLE : View.GONE);
			m_btn_prev.setVisibility(m_path_list.length > 1 ? View.VISIBLE : View.GONE);
			m_btn_play.setBackgroundResource(R.drawable.icon_pause);
			m_text_time.setText(VegaStrings.forTime(0.0));
			m_text_duration.setText(VegaStrings.forTime(info.duration));
			// Seconds, to match the time / 1000 progress set by OP_UPDATE.
			m_seek_bar.setMax((int)info.duration);
			m_seek_bar.setProgress(0);

			m_handler.sendEmptyMessageDelayed(OP_CHECK_LOADING, 250);
			// Callers reach here with m_player closed or null, so openAudio in OP_PLAY builds a
			// fresh player.
			m_handler.sendMessage(m_handler.obtainMessage(OP_PLAY, time, 0, m_info.url));
		}
	}

	private void togglePlayAudio()
	{
		// With no player, the current track is replayed from the pending offset.
		if (m_player == null)
			playAudio(m_info, m_start_time);
		else if (m_player.isPlaying())
		{
			m_player.pause();
			m_btn_play.setBackgroundResource(R.drawable.icon_play);
		}
		// While the player still prepares, onPrepared starts it; start now would be an error.
		else if (m_prepared)
		{
			if (m_start_time > 0)
				m_player.seekTo(m_start_time);
			m_start_time = 0;
			m_player.start();
			m_btn_play.setBackgroundResource(R.drawable.icon_pause);
			m_handler.sendEmptyMessage(OP_UPDATE);
		}
	}

	private void onAudioResume()
	{
		// A track that was paused stays stopped; the play button later restarts it from
		// m_start_time.
		if (m_suspend_playing)
		{
			playAudio(m_info, m_suspend_time);
			m_suspend_time = -1;
			m_suspend_playing = false;
		}
	}

	private void onAudioPause()
	{
		if (m_info_task != null)
		{
			// A track chosen but not fetched yet is fetched by the next onStart, instead of
			// resuming the one before it.
			if (m_info_task.getStatus() == AsyncTask.Status.RUNNING)
			{
				m_info = null;
				closeAudio();
			}
			// cancel(false) lets the background call end, but onCancelled then runs instead of
			// onPostExecute.
			m_info_task.cancel(false);
			m_info_task = null;
		}

		// No tick or OP_PLAY may run against the released player.
		m_handler.removeCallbacksAndMessages(null);
		if (m_player != null)
		{
			// Kept so onAudioResume can restart at the same spot if it was playing, and so play and
			// saved state start there otherwise.
			m_suspend_time = m_start_time += m_player.getCurrentPosition();
			m_suspend_playing = m_player.isPlaying();
			closeAudio();
		}
		else
		{
			m_suspend_time = m_start_time;
			m_suspend_playing = false;
		}
	}

	private void showAudioFailDialog()
	{
		if (!isTerminated())
		{
			DialogFragment f = VegaDialogBuilder.createFatalDialog(R.string.title_audio_fail, R.string.msg_audio_fail);
			f.show(getSupportFragmentManager(), "audio-fail");
		}
	}

	// OnErrorListener
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		showAudioFailDialog();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	// OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// With 3 tracks starting at index 1, the order is 1, 2, 0; the next completion finds every
		// track marked and finishes.
		boolean all_played = true;
		for (boolean played : m_mark_list)
			if (!played)
			{
				all_played = false;
				break;
			}

		if (all_played)
			finish();
		else
			prepareAudio(getAudioIndex(1));
	}

	// OnPreparedListener
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		m_prepared = true;
		// Applies the offset from OP_PLAY, or one from a drag made while preparing.
		if (m_start_time > 0)
		{
			mp.seekTo(m_start_time);
			m_start_time = 0;
		}
		mp.start();
		m_handler.sendEmptyMessage(OP_UPDATE);
	}

	// OnInfoListener
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		// Buffering start pauses ticks and shows the spinner after 100 ms; buffering end hides it
		// and resumes ticks.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
		{
			m_handler.removeMessages(OP_HIDE_PROGRESS);
			m_handler.removeMessages(OP_UPDATE);
			m_handler.sendEmptyMessageDelayed(OP_SHOW_PROGRESS, 100);
		}
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
		{
			m_handler.removeMessages(OP_SHOW_PROGRESS);
			m_handler.sendEmptyMessage(OP_HIDE_PROGRESS);
			m_handler.sendEmptyMessage(OP_UPDATE);
		}

		return false;
	}

	// OnBufferingUpdateListener
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Scales percent to the max in seconds: max 200 at 25% gives 50.
		m_seek_bar.setSecondaryProgress(m_seek_bar.getMax() * percent / 100);
	}

	// OnSeekCompleteListener
	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Hides the spinner and restarts ticks that onStartTrackingTouch removed.
		m_handler.sendEmptyMessageDelayed(OP_HIDE_PROGRESS, 500);
		m_handler.sendEmptyMessageDelayed(OP_UPDATE, 500);
	}

	// Handler.Callback
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case OP_CHECK_LOADING:
			// Reschedules itself until the first tick that sees playback.
			if (m_player != null && m_player.isPlaying())
				m_progress.setVisibility(View.GONE);
			else
			{
				m_progress.setVisibility(View.VISIBLE);
				m_handler.sendEmptyMessageDelayed(OP_CHECK_LOADING, 250);
			}
			return true;

		case OP_SHOW_PROGRESS:
			m_progress.setVisibility(View.VISIBLE);
			return true;

		case OP_HIDE_PROGRESS:
			m_handler.removeMessages(OP_SHOW_PROGRESS);
			m_progress.setVisibility(View.GONE);
			return true;

		case OP_PLAY:
			try
			{
				openAudio();
				// Stored before prepareAsync so onPrepared seeks to it.
				m_start_time = msg.arg1;
				m_player.setDataSource(this, Uri.parse((String)msg.obj));
				m_player.prepareAsync();
			}
			catch (IOException ev)
			{
				showAudioFailDialog();
			}
			return true;

		case OP_UPDATE:
		{
			if (m_player != null)
			{
				int time = m_player.getCurrentPosition();
				// Aims the next tick at the next whole second: position 3400 gives 600 ms.
				int delay = 1000 - (time % 1000);
				m_text_time.setText(VegaStrings.forTime(time / 1000.0));
				m_seek_bar.setProgress(time / 1000);

				if (m_player.isPlaying())
				{
					// If the position stays frozen while playing, ticks come every 500 ms, and
					// after 11 repeats (about 5.5 s) the track is treated as complete.
					if (time != m_alive_time)
					{
						m_alive_time = time;
						m_alive_rep = 0;
					}
					else
					{
						m_alive_rep++;
						delay = 500;
						if (m_alive_rep > 10)
						{
							m_alive_rep = 0;
							onCompletion(m_player);
							return true;
						}
					}

					// Ticks continue only while playing; a paused player stops them and gets the
					// play icon below.
					m_handler.sendEmptyMessageDelayed(OP_UPDATE, delay);
				}
			}

			if (m_player == null || !m_player.isPlaying())
				m_btn_play.setBackgroundResource(R.drawable.icon_play);
			return true;
		}
		}

		// Other codes are left unhandled.
		return false;
	}

	/**
	 * Fetches play info for one path off the UI thread; onPostExecute runs on the UI thread and
	 * decides whether to play, refetch or fail.
	 */
	private class PrepareAudioTask extends AsyncTask<String,Void,AudioPlayInfo>
	{
		/**
		 * The path this task fetched, compared with the current index when it ends.
		 */
		private String m_path;

		@Override
		protected void onPreExecute()
		{
			// The spinner appears only if the fetch takes longer than 750 ms.
			m_handler.sendEmptyMessageDelayed(OP_SHOW_PROGRESS, 750);
		}

		@Override
		protected AudioPlayInfo doInBackground(String... params)
		{
			m_path = params[0];
			try
			{
				VegaServerConnection conn = m_session.getConnection();
				// No connection, like an IOException, yields null, which leads to the fail dialog.
				if (conn == null)
					return null;

				String path = params[0];
				String net_type = m_session.getNetworkType(VegaAudioPlayActivity.this);
				int bandwidth = m_session.getBandwidth(VegaAudioPlayActivity.this, net_type);
				// Asks for half the measured bandwidth but never below 96000: 400000 gives 200000,
				// 150000 gives 96000.
				return conn.prepareAudio(path, "folder", "one", "name", Math.max(96000, bandwidth / 2));
			}
			catch (IOException ev)
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(AudioPlayInfo info)
		{
			m_handler.removeMessages(OP_SHOW_PROGRESS);
			// The index moved on while this fetch ran, so the track now chosen is fetched instead.
			if (!m_path_list[m_path_idx].equals(m_path))
			{
				m_info_task = new PrepareAudioTask();
				m_info_task.execute(m_path_list[m_path_idx]);
			}
			else if (info != null)
			{
				// The old player is closed so OP_PLAY opens a new one at the pending m_start_time.
				closeAudio();
				playAudio(info, m_start_time);
			}
			else
			{
				m_progress.setVisibility(View.GONE);
				showAudioFailDialog();
			}
		}

		@Override
		protected void onCancelled()
		{
			// Runs instead of onPostExecute after a cancel, so the spinner cleanup is repeated
			// here.
			m_handler.removeMessages(OP_SHOW_PROGRESS);
			m_progress.setVisibility(View.GONE);
		}
	}
}
