/*
 * Binds to the music service in onCreate and unbinds in onDestroy, but listens to its changes only
 * between onStart and onStop. Once connected, the service's Interface decides what is shown. A
 * play request waits in path, sort and play until the connection exists, then start passes
 * shuffle, sort and path to the service. While the user seeks, seekTarget holds the shown time
 * still, and endSeek sends the result to the service. The playback controls do nothing while no
 * service is connected.
 */
package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaMusicPlayService;
import mobi.mivino.vega.server.VegaServerConnection.AudioPlayInfo;
import mobi.mivino.vega.util.VegaStrings;

/**
 * Plays a music folder through VegaMusicPlayService: the track's title, time and length, a seek
 * bar, and play, next and previous buttons (layout view_audio). Reports to its activity, a
 * MusicPlayerListener. Arguments: "path" (a
 * track or folder; none shows what the service holds), "sort" ("shuffle": the service's shuffle
 * mode) and "play" (start the service and play path).
 */
public class MusicInfoFragment extends Fragment implements ServiceConnection, VegaMusicPlayService.Listener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private MusicPlayerListener listener;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Callers check it for null
     * before use.
     */
    private VegaMusicPlayService.Interface intf;
    private String path, sort;
    /**
     * Kept so that a play asked for before the connection exists still reaches the service once it
     * connects.
     */
    private boolean play;
    // The time a seek goes to, in ms; -1 while not seeking.
    private int seekTarget = -1;
    private View view;
    private SeekBar seekBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (MusicPlayerListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getArguments().getString("path");
        sort = getArguments().getString("sort");
        play = getArguments().getBoolean("play");
        // The service is started before the bind, so the bind finds it running. Without play, the
        // bind only connects to a service that already runs.
        if (play)
            getActivity().startService(service());
        // Flags 0: the service lives as long as it is started, so it can play on after the screen.
        getActivity().bindService(service(), this, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_audio, container, false);
        view.findViewById(R.id.btn_play).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.btn_prev).setOnClickListener(this);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Before the first connection intf is null, and onServiceConnected adds the listener
        // itself. Later starts add back the listener removed in onStop and refresh the view at
        // once.
        if (intf != null) {
            intf.addListener(this);
            onChange(intf);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (intf != null)
            intf.removeListener(this);
    }

    /** Unbinds; the service stops unless it plays. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Whether it plays is read while still bound. A playing service is left running after the
        // unbind, and an idle one is stopped.
        boolean playing = intf != null && intf.isPlaying();
        getActivity().unbindService(this);
        if (!playing)
            getActivity().stopService(service());
    }

    private Intent service() {
        return new Intent(getActivity(), VegaMusicPlayService.class);
    }

    /** The track shown, or the one asked for. */
    public String getPath() {
        return path;
    }

    /** Shows path; with play, plays it (a folder from its first track) in sort. */
    public void load(String path, String sort, boolean play) {
        this.path = path;
        this.sort = sort;
        this.play = play;
        // Without play only the fields change. What is shown follows the next change the service
        // reports.
        if (play) {
            getActivity().startService(service());
            // If the service has not connected yet, onServiceConnected calls start when the
            // binding completes.
            if (intf != null)
                start();
        }
    }

    private void start() {
        // "shuffle" turns shuffle on and leaves the sorting mode as it is. Any other non-null sort
        // turns shuffle off and is passed on as the sorting mode. A null sort only turns shuffle
        // off.
        boolean shuffle = "shuffle".equals(sort);
        intf.setShuffleMode(shuffle);
        if (sort != null && !shuffle)
            intf.setSortingMode(sort);
        intf.load(path);
    }

    public void togglePlay() {
        if (intf != null)
            intf.togglePlay();
    }

    public void setPlaying(boolean on) {
        // The service is toggled only when its state differs, so setPlaying(true) on a playing
        // track does nothing.
        if (intf != null && intf.isPlaying() != on)
            intf.togglePlay();
    }

    public void playNext() {
        if (intf != null && intf.hasNext())
            intf.next();
    }

    public void playPrevious() {
        if (intf != null && intf.hasPrev())
            intf.prev();
    }

    public void beginSeek() {
        // Starts from the service's current time. While disconnected seekTarget stays -1, so
        // seekBy and endSeek then do nothing.
        seekTarget = intf == null ? -1 : intf.getTime();
    }

    public void seekBy(int ms) {
        if (seekTarget >= 0) {
            // The target is clamped at 0 but not at the track length. For example, target 3000
            // with ms -5000 gives 0.
            seekTarget = Math.max(0, seekTarget + ms);
            showTime(seekTarget);
        }
    }

    public void endSeek() {
        if (seekTarget >= 0 && intf != null)
            intf.seekTo(seekTarget);
        // Reset even without a service, so the shown time follows playback again.
        seekTarget = -1;
    }

    /** Shuffle on or off. */
    public void handleYellowKey() {
        if (intf != null)
            intf.setShuffleMode(!intf.isShuffleMode());
    }

    /** Repeat: cycles one, off, folder, one. */
    public void handleBlueKey() {
        if (intf != null)
            intf.setRepeatMode(intf.getRepeatMode() < 0 ? 0 : intf.getRepeatMode() == 0 ? 1 : -1);
    }

    private void showTime(int ms) {
        ((TextView) view.findViewById(R.id.text_time)).setText(VegaStrings.forTime(ms / 1000.0));
        // The bar counts whole seconds: 65400 ms sets progress 65.
        seekBar.setProgress(ms / 1000);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play)
            togglePlay();
        else if (v.getId() == R.id.btn_next)
            playNext();
        else
            playPrevious();
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        beginSeek();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser && seekTarget >= 0)
            seekBy(progress * 1000 - seekTarget);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        endSeek();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // With any other binder intf stays null, so the controls stay inactive.
        if (!(binder instanceof VegaMusicPlayService.Binder))
            return;
        intf = ((VegaMusicPlayService.Binder) binder).asInterface();
        intf.addListener(this);
        // A track the service holds already is shown as it plays.
        if (play && path != null && !path.equals(intf.getPath()))
            start();
        else
            onChange(intf);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        intf = null;
    }

    @Override
    public void onChange(VegaMusicPlayService.Interface intf) {
        AudioPlayInfo info = intf.getInfo();
        // Path then follows the track the service holds, so getPath reports that track rather than
        // the one asked for.
        if (info != null)
            path = info.path;
        ((TextView) view.findViewById(R.id.text_song)).setText(info == null ? null : info.title);
        ((TextView) view.findViewById(R.id.text_duration)).setText(VegaStrings.forTime(info == null ? 0 : info.duration));
        // Info.duration is in seconds, the same unit showTime uses for progress, so the bar's
        // range and position match.
        seekBar.setMax(info == null ? 0 : (int) info.duration);
        onUpdate(intf, intf.isPlaying(), intf.getTime());
        listener.onTrackChanged(this, info);
        listener.onPlaylistLoaded(this, info == null ? 0 : info.audioCount);
    }

    @Override
    public void onUpdate(VegaMusicPlayService.Interface intf, boolean playing, int ms) {
        // While a seek is pending, the shown time stays on seekTarget instead of the playing time.
        if (seekTarget < 0)
            showTime(ms);
        view.findViewById(R.id.btn_play).setBackgroundResource(playing ? R.drawable.icon_pause : R.drawable.icon_play);
    }

    @Override
    public void onComplete(VegaMusicPlayService.Interface intf) {
        // The end of playback asks the activity to close this view.
        listener.onCloseRequested(this);
    }

    @Override
    public void onError(VegaMusicPlayService.Interface intf, int what, int extra) {
        // -1 is the same count that reports a failed load.
        listener.onPlaylistLoaded(this, -1);
    }

    @Override
    public void onPrepared(VegaMusicPlayService.Interface intf) {
    }

    @Override
    public void onBuffering(VegaMusicPlayService.Interface intf, int percent) {
    }
}
