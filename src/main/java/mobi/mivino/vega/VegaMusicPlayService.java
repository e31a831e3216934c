/*
 * Streams a server folder's audio one track at a time. Each track change goes through play: it
 * closes the current track, then starts a PrepareAudioTask. The task's onPostExecute stores the
 * info, builds a MediaPlayer and prepares it asynchronously. onPrepared starts playback, and
 * onCompletion picks the next index with step according to the shuffle and repeat modes. The
 * player state is shared: m_task, m_player and m_prepared are all reset by close before any new
 * track, so only one fetch or player exists at a time.
 */
package mobi.mivino.vega;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.AudioPlayInfo;

/**
 * Plays the audio files of a server folder, one track at a time, for VegaMusicPlayActivity and
 * VegaMusicListActivity. Each track's play info is fetched in the background with its index in the
 * folder ("one" for the track a load names), then streamed through a MediaPlayer. Listeners are
 * called on the main thread.
 */
public class VegaMusicPlayService extends Service
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener
{
	/**
	 * onUpdate comes from update, after each state change and on every whole-second tick while
	 * playing; the other methods come from fire.
	 */
	public interface Listener
	{
		void onChange(Interface intf);
		void onPrepared(Interface intf);
		void onBuffering(Interface intf, int percent);
		void onUpdate(Interface intf, boolean playing, int ms);
		void onComplete(Interface intf);
		void onError(Interface intf, int what, int extra);
	}

	/**
	 * These codes choose the Listener method that fire calls; any value not matched goes to
	 * onError.
	 */
	private static final int EV_CHANGE    = 0;
	private static final int EV_PREPARED  = 1;
	private static final int EV_BUFFERING = 2;
	private static final int EV_COMPLETE  = 3;
	private static final int EV_ERROR     = 4;

	private final Interface           m_intf = new Interface();
	private final Binder              m_binder = new Binder();
	private final ArrayList<Listener> m_listeners = new ArrayList<Listener>();
	private final Handler             m_handler = new Handler();
	private final Random              m_random = new Random();
	private MediaPlayer               m_player;
	/**
	 * True only from onPrepared until close, so position, seek and play calls reach only a
	 * prepared player.
	 */
	private boolean                   m_prepared;
	/**
	 * Set while a play-info fetch runs; cleared by onPostExecute or close.
	 */
	private PrepareAudioTask          m_task;
	private AudioPlayInfo             m_info;
	private String                    m_path;
	/**
	 * Sent with every fetch, so setSortingMode takes effect from the next track change.
	 */
	private String                    m_sort = "name";
	/**
	 * Track count of the current folder; zero after load until the first info arrives, which keeps
	 * hasNext and hasPrev false meanwhile.
	 */
	private int                       m_count;
	/**
	 * One flag per folder track for shuffle; onPostExecute marks each track it installs.
	 */
	private boolean[]                 m_played;
	private int                       m_buffering;
	private boolean                   m_shuffle;
	/**
	 * Read by onCompletion: negative repeats the current track, positive wraps at the folder's
	 * end, zero stops there.
	 */
	private int                       m_repeat;

	private final Runnable m_tick = new Runnable()
		{
			public void run()
			{
				update();
			}
		};

	/**
	 * A bound client reaches the controls through asInterface.
	 */
	public class Binder extends android.os.Binder
	{
		public Interface asInterface()
		{
			return m_intf;
		}
	}

	public class Interface
	{
		public void addListener(Listener l)
		{
			m_listeners.add(l);
		}

		public void removeListener(Listener l)
		{
			m_listeners.remove(l);
		}

		public String getPath()
		{
			return m_path;
		}

		public AudioPlayInfo getInfo()
		{
			return m_info;
		}

		public boolean isPlaying()
		{
			// m_player may be null before preparation, so m_prepared is tested first.
			return m_prepared && m_player.isPlaying();
		}

		public void togglePlay()
		{
			if (m_prepared)
			{
				if (m_player.isPlaying())
					m_player.pause();
				else
					m_player.start();
				update();
			}
			// After the end or an error the player is gone, so play fetches the track again.
			else if (m_player == null && m_task == null && m_info != null)
				play(m_info.path, "one");
		}

		public boolean hasNext()
		{
			return m_count > 1;
		}

		public void next()
		{
			// next and prev need m_info, so a track must have loaded; both wrap, e.g. index 4 of 5
			// goes to (5+5)%5 = 0.
			play(m_info.path, step(1, true));
		}

		public boolean hasPrev()
		{
			return m_count > 1;
		}

		public void prev()
		{
			// Shuffle is ignored going back: from index 0 of 5, -1 wraps to 4.
			play(m_info.path, step(-1, true));
		}

		public void seekTo(int ms)
		{
			if (m_prepared)
				m_player.seekTo(ms);
		}

		public int getTime()
		{
			return m_prepared ? m_player.getCurrentPosition() : 0;
		}

		public int getBuffering()
		{
			return m_buffering;
		}

		public boolean isShuffleMode()
		{
			return m_shuffle;
		}

		public void setShuffleMode(boolean on)
		{
			m_shuffle = on;
		}

		public int getRepeatMode()
		{
			return m_repeat;
		}

		public void setRepeatMode(int mode)
		{
			m_repeat = mode;
		}

		public void setSortingMode(String sort)
		{
			m_sort = sort;
		}

		/**
		 * Clearing m_count and m_played starts the new folder's shuffle history afresh; "one" asks
		 * for the track the path names.
		 */
		public void load(String path)
		{
			m_path = path;
			m_count = 0;
			m_played = null;
			play(path, "one");
		}
	}

	@Override
	public IBinder onBind(Intent it)
	{
		return m_binder;
	}

	@Override
	public int onStartCommand(Intent it, int flags, int id)
	{
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Cancels any fetch and releases the player before listeners are dropped.
		close();
		m_listeners.clear();
		super.onDestroy();
	}

	private void fire(int ev, int a, int b)
	{
		// A copy, since a listener may remove itself while being called.
		for (Listener l : m_listeners.toArray(new Listener[0]))
			switch (ev)
			{
			case EV_CHANGE:    l.onChange(m_intf); break;
			case EV_PREPARED:  l.onPrepared(m_intf); break;
			case EV_BUFFERING: l.onBuffering(m_intf, a); break;
			case EV_COMPLETE:  l.onComplete(m_intf); break;
			default:           l.onError(m_intf, a, b); break;
			}
	}

	private void update()
	{
		// Removing the pending tick first keeps calls from togglePlay and others from stacking two
		// ticks.
		m_handler.removeCallbacks(m_tick);
		boolean playing = m_intf.isPlaying();
		int time = m_intf.getTime();
		for (Listener l : m_listeners.toArray(new Listener[0]))
			l.onUpdate(m_intf, playing, time);
		// Aligned to the next whole second, so 3250 ms waits 750.
		if (playing)
			m_handler.postDelayed(m_tick, 1000 - time % 1000);
	}

	private int unplayed()
	{
		int n = 0;
		for (boolean b : m_played)
			if (!b)
				n++;
		return n;
	}

	/**
	 * Index of the track d steps away (shuffle picks a track not played yet for d > 0), or -1 at the
	 * end of the folder when wrap is false.
	 */
	private int step(int d, boolean wrap)
	{
		int i = m_info.audioIndex;
		if (m_shuffle && d > 0)
		{
			if (unplayed() == 0)
			{
				if (!wrap)
					return -1;
				// Every track played and wrapping: the history restarts. The current track stays
				// marked unless it is the only one, so a one-track folder can pick it again
				// instead of calling nextInt(0), which throws.
				m_played = new boolean[m_count];
				m_played[i] = m_count > 1;
			}
			int k = m_random.nextInt(unplayed());
			// Skips played tracks and stops at the k-th unplayed one: with [T,F,T,F] and k = 1 it
			// passes 1 and stops at 3.
			for (i = 0; m_played[i] || k-- > 0; i++);
			return i;
		}
		i += d;
		// Without shuffle: index 2 of 5 with d = 1 gives 3; index 4 gives 0 when wrapping, else
		// -1.
		return i >= 0 && i < m_count ? i : wrap ? (i + m_count) % m_count : -1;
	}

	private void close()
	{
		// A cancelled AsyncTask does not run onPostExecute, so a stale fetch never installs its
		// player.
		if (m_task != null)
			m_task.cancel(false);
		m_task = null;
		m_handler.removeCallbacks(m_tick);
		m_prepared = false;
		if (m_player != null)
		{
			m_player.release();
			m_player = null;
		}
	}

	private void play(String path, Object position)
	{
		close();
		m_buffering = 0;
		// Listeners see buffering start again from 0 for the new track.
		fire(EV_BUFFERING, 0, 0);
		m_task = new PrepareAudioTask();
		// Order matches doInBackground: path, position (the string "one" or an Integer index),
		// sort.
		m_task.execute(path, position, m_sort);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		m_prepared = true;
		// Playback starts as soon as preparation ends, without a further call.
		mp.start();
		fire(EV_PREPARED, 0, 0);
		update();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Repeat one starts the same track again; otherwise the next one plays, and with repeat off
		// the end of the folder ends playback.
		if (m_repeat < 0)
		{
			// Repeat one restarts the prepared player without fetching again.
			mp.start();
			update();
			return;
		}
		int i = step(1, m_repeat > 0);
		if (i >= 0)
			play(m_info.path, i);
		else
		{
			// m_info stays, so togglePlay can fetch the same track again afterwards.
			close();
			fire(EV_COMPLETE, 0, 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		close();
		fire(EV_ERROR, what, extra);
		// Handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Duplicate percentages fire no event.
		if (percent != m_buffering)
		{
			m_buffering = percent;
			fire(EV_BUFFERING, percent, 0);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		// Updates pause while the stream buffers, since each one hides the activity's spinner.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
		{
			m_handler.removeCallbacks(m_tick);
			fire(EV_BUFFERING, 0, 0);
		}
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
			update();
		// The info is reported as not handled.
		return false;
	}

	private class PrepareAudioTask extends AsyncTask<Object,Void,AudioPlayInfo>
	{
		@Override
		protected AudioPlayInfo doInBackground(Object... p)
		{
			try
			{
				VegaSession session = VegaSession.getInstance();
				VegaServerConnection conn = session.getConnection();
				// No connection gives null, which onPostExecute turns into an error event.
				if (conn == null)
					return null;
				int bandwidth = session.getBandwidth(VegaMusicPlayService.this, session.getNetworkType(VegaMusicPlayService.this));
				// Half the measured bandwidth but never less than 96000, as VegaAudioPlayActivity.
				return conn.prepareAudio((String)p[0], "folder", p[1], (String)p[2], Math.max(96000, bandwidth / 2));
			}
			catch (IOException ev)
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(AudioPlayInfo info)
		{
			// Cleared first so that, after a failure, togglePlay's m_task == null test allows a
			// new fetch.
			m_task = null;
			if (info == null)
			{
				fire(EV_ERROR, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return;
			}
			m_info = info;
			m_path = info.path;
			// At least index + 1 so m_played[audioIndex] is in range: a count of 3 with index 5
			// gives 6.
			m_count = Math.max(info.audioCount, info.audioIndex + 1);
			// Shuffle history survives while the folder size is unchanged.
			if (m_played == null || m_played.length != m_count)
				m_played = new boolean[m_count];
			m_played[info.audioIndex] = true;
			fire(EV_CHANGE, 0, 0);

			// Listeners are set before prepareAsync so that every callback of this player reaches
			// the service.
			m_player = new MediaPlayer();
			m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_player.setOnPreparedListener(VegaMusicPlayService.this);
			m_player.setOnCompletionListener(VegaMusicPlayService.this);
			m_player.setOnErrorListener(VegaMusicPlayService.this);
			m_player.setOnBufferingUpdateListener(VegaMusicPlayService.this);
			m_player.setOnInfoListener(VegaMusicPlayService.this);
			try
			{
				m_player.setDataSource(VegaMusicPlayService.this, Uri.parse(info.url));
				m_player.prepareAsync();
			}
			catch (IOException ev)
			{
				// Treated like a player error: close releases the player and listeners get
				// MEDIA_ERROR_IO as extra.
				onError(m_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
		}
	}
}
