package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

import mobi.mivino.vega.server.VegaServerConnection.AudioPlayInfo;

/** What the music fragments report of the music service to their activity. */
public interface MusicPlayerListener {

    /** The service holds another track (null: none yet). */
    void onTrackChanged(Fragment fragment, AudioPlayInfo track);

    /** The service holds a folder of count tracks; -1 if a track could not be played. */
    void onPlaylistLoaded(Fragment fragment, int count);

    /** Playback reached the end of the folder. */
    void onCloseRequested(Fragment fragment);
}
