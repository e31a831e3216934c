/*
 * Shows one video's information and lets the user set up and start playback. show loads the file's
 * saved choices from the session, clears the rows and fetches the media info in the background.
 * When the info arrives, setPosition clamps the resume point and update fills the header and
 * rebuilds rows, a list of row constants that the adapter draws through row and that clicks send
 * to choose. save writes the choices back before another video is shown, on pause and before play.
 */
package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaChoiceAdapter;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.media.MediaPlayer;
import mobi.mivino.vega.server.VegaServerConnection.MediaInfo;
import mobi.mivino.vega.server.VegaServerConnection.VideoExtraInfo;
import mobi.mivino.vega.util.VegaMediaUtil;
import mobi.mivino.vega.util.VegaMediaUtils;
import mobi.mivino.vega.util.VegaStrings;

/**
 * One video's information: preview,
 * length, dimensions, size and type, then the rows resume, play, fast decoding, AC3 boost, audio,
 * subtitle and bandwidth. The choices are kept per file in the session's media records. Play
 * starts the player (action VIEW_VIDEO) with its extras and the list. A horizontal swipe moves to the next or
 * previous video of the list. Arguments "path" and "list" (optional): the video shown first.
 * Reports to its activity, a VideoInfoCallbacks.
 */
public class VideoInfoFragment extends Fragment {

    /**
     * These are row kinds; rows holds a subset of them in display order, so these values identify
     * rows and never index the list.
     */
    private static final int RESUME = 0, PLAY = 1, FAST = 2, BOOST = 3, AUDIO = 4, SUBTITLE = 5, BANDWIDTH = 6;

    private final ArrayList<Integer> rows = new ArrayList<Integer>();
    private VideoInfoCallbacks listener;
    private VegaChoiceAdapter audios, subtitles, bandwidths;
    private BaseAdapter adapter;
    private View view;
    private AsyncTask<?, ?, ?> task;
    /**
     * Stays null until the current video's info arrives; the rows are built only after it is set.
     */
    private MediaInfo info;
    private String path, audio, subtitle, bandwidth, codec, protocol;
    private String[] list;
    /**
     * The resume position in seconds; onStart compares it with the stored value to notice a change
     * made by the player.
     */
    private double seek;
    private boolean fast, boost;
    /**
     * Where the current touch went down, in pixels, so handleTouch can measure the swipe.
     */
    private float downX, downY;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (VideoInfoCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.info_file, container, false);
        ListView lv = (ListView) view.findViewById(R.id.list);
        lv.setAdapter(adapter = new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            // Three layouts: 0 is item_popup, 1 is item_subtitle for SUBTITLE, 2 is item_toggle
            // for FAST and BOOST. getItemViewType must agree with this so that a recycled view has
            // the widgets row expects.
            @Override
            public int getViewTypeCount() {
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                int row = rows.get(position);
                return row == SUBTITLE ? 1 : row == FAST || row == BOOST ? 2 : 0;
            }

            public View getView(int position, View v, ViewGroup parent) {
                int type = getItemViewType(position);
                if (v == null)
                    v = getActivity().getLayoutInflater().inflate(type == 1 ? R.layout.item_subtitle : type == 2 ? R.layout.item_toggle : R.layout.item_popup, parent, false);
                return row(rows.get(position), v);
            }
        });
        // Clicks pass the row kind, not the position, to choose.
        lv.setOnItemClickListener((parent, v, position, id) -> choose(rows.get(position)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity a = getActivity();
        audios = new VegaChoiceAdapter(a).addItems(R.array.list_language, R.array.list_language_values, "!");
        subtitles = new VegaChoiceAdapter(a).addItems(R.array.list_language, R.array.list_language_values);
        bandwidths = new VegaChoiceAdapter(a).addItems(R.array.list_bandwidth, R.array.list_bandwidth_values);
        VegaSession session = VegaSession.getInstance();
        // Bandwidth is not part of the per-file record. It is loaded once here for the current
        // network type, kept across the videos this fragment shows and not written by save.
        bandwidth = session.loadBandwidthPref(a, session.getNetworkType(a));
        // the decoder as the settings screen names it; its stream scheme
        SharedPreferences sp = VegaSession.getPrefs(a);
        boolean soft = MediaPlayer.hasSoftwareCodec() && sp.getBoolean("soft_codec", false);
        boolean accel = soft && VegaMediaUtils.checkSoftAcceleration(a, getFragmentManager()) && sp.getBoolean("soft_video_accel", false);
        // Soft codec off gives "android"; soft on but acceleration unavailable or off gives
        // "safe"; both on gives "soft-av" with audio acceleration, otherwise "soft-v".
        codec = !soft ? "android" : !accel ? "safe" : sp.getBoolean("soft_audio_accel", false) ? "soft-av" : "soft-v";
        protocol = VegaMediaUtils.getStreamScheme(codec);
        Bundle args = getArguments();
        // Without a "path" argument nothing loads until the activity calls show.
        if (args != null && args.getString("path") != null)
            show(args.getString("path"), args.getStringArray("list"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // back from the player, which keeps the position it stopped at
        if (info != null) {
            double saved = VegaSession.getInstance().loadMediaPrefs(getActivity(), path).seek;
            if (saved != seek)
                listener.onPositionChanged(this, saved);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the choices when the player activity takes over or the app leaves
        // the screen.
        if (path != null)
            save();
    }

    public String getPath() {
        return path;
    }

    /** Shows the video, with its list for swiping (may be null). */
    public void show(String path, String[] list) {
        // The outgoing video's choices are saved before the fields are overwritten; path is null
        // only before the first show.
        if (this.path != null)
            save();
        this.path = path;
        this.list = list;
        info = null;
        // The stored seek is taken as it is here; it is clamped only once the info arrives and
        // setPosition runs.
        VegaSession.MediaPrefs p = VegaSession.getInstance().loadMediaPrefs(getActivity(), path);
        SharedPreferences sp = VegaSession.getPrefs(getActivity());
        seek = p.seek;
        fast = p.fastDecoding;
        boost = p.boostAc3;
        // an empty choice falls back to the settings' language
        audio = p.audioLanguage.length() > 0 ? p.audioLanguage : sp.getString("lang_audio", "*");
        subtitle = p.subtitleLanguage.length() > 0 ? p.subtitleLanguage : sp.getString("lang_subtitle", "*");
        // Emptying the rows at once leaves nothing of the previous video to tap while the new info
        // loads.
        rows.clear();
        adapter.notifyDataSetChanged();
        listener.onPathChanged(this, path);
        // A task cancelled before it finishes gets onCancelled instead of onPostExecute, so an
        // older video's result never reaches info or the listener.
        if (task != null)
            task.cancel(false);
        task = new AsyncTask<Void, Void, MediaInfo>() {
            @Override
            protected void onPreExecute() {
                listener.onLoadStarted(VideoInfoFragment.this);
            }

            @Override
            protected MediaInfo doInBackground(Void... params) {
                try {
                    return VegaSession.getInstance().getConnection().getMediaInfo(path, seek, "preview");
                } catch (Exception e) {
                    // Any failure becomes null, which is reported to the listener as -1.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MediaInfo result) {
                // Clearing task marks that nothing is pending, so the next show has nothing to
                // cancel.
                task = null;
                info = result;
                if (result != null)
                    setPosition(seek);
                listener.onLoadFinished(VideoInfoFragment.this, result == null ? -1 : 1);
            }
        }.execute();
    }

    /** The resume position (seconds); none within 5 s of either end. */
    public void setPosition(double position) {
        // With a duration of 600, 3 becomes 0, 597 becomes 0 because it is past 595, and 300
        // stays. When the duration is 0 or less, only the start rule applies.
        seek = position < 5 || (info.duration > 0 && position > info.duration - 5) ? 0 : position;
        update();
    }

    /** A horizontal swipe shows the next (leftwards) or previous video of the list; true when it was one. */
    public boolean handleTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && list != null) {
            float dx = ev.getX() - downX;
            // The swipe must cover more than 80 dp and be more than twice as horizontal as it is
            // vertical; at a density of 2 that means more than 160 pixels.
            if (Math.abs(dx) > 80 * getResources().getDisplayMetrics().density && Math.abs(dx) > 2 * Math.abs(ev.getY() - downY)) {
                // A leftward swipe (dx < 0) moves forward. If path is not in the list, indexOf
                // gives -1, so a leftward swipe shows the first entry and a rightward one gives -2
                // and does nothing.
                int i = Arrays.asList(list).indexOf(path) + (dx < 0 ? 1 : -1);
                if (i >= 0 && i < list.length)
                    show(list[i], list);
                // A qualifying swipe is consumed even at either end of the list, where nothing
                // changes.
                return true;
            }
        }
        return false;
    }

    private void save() {
        VegaSession session = VegaSession.getInstance();
        // The stored record is loaded first and only these fields are replaced, so fields this
        // fragment does not set keep their stored values.
        VegaSession.MediaPrefs p = session.loadMediaPrefs(getActivity(), path);
        p.seek = seek;
        p.audioLanguage = audio;
        p.subtitleLanguage = subtitle;
        p.fastDecoding = fast;
        p.boostAc3 = boost;
        session.saveMediaPrefs(getActivity(), p);
    }

    private void text(int id, CharSequence text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /** The header and the rows the video offers; fast decoding hides the subtitle and bandwidth rows. */
    private void update() {
        VideoExtraInfo v = info.video;
        VegaMediaUtil.loadImage((ImageView) view.findViewById(R.id.image), info.image);
        text(R.id.text_duration, VegaStrings.forTime(info.duration));
        text(R.id.text_dims, v == null ? "" : VegaStrings.forDims(v.width, v.height));
        // The audio icon shows when the info has no video part.
        view.findViewById(R.id.icon_audio).setVisibility(v == null ? View.VISIBLE : View.GONE);
        text(R.id.text_size, VegaStrings.forSize(info.size));
        text(R.id.text_ext, VegaStrings.forFileExt(path));
        rows.clear();
        // Resume appears only for a video whose position is above 0, and setPosition has already
        // zeroed positions near either end.
        if (v != null && seek > 0)
            rows.add(RESUME);
        rows.add(PLAY);
        // A stored fast choice is dropped when the file cannot be fast played, so both the rows
        // and play use the value that actually applies.
        fast = fast && v != null && v.fastPlayable;
        if (v != null) {
            if (v.fastPlayable)
                rows.add(FAST);
            if (v.audioBoostAc3)
                rows.add(BOOST);
            // The audio row needs at least two tracks, while the subtitle row needs only one
            // subtitle.
            if (v.audioLangs.length > 1)
                rows.add(AUDIO);
            if (!fast && v.subtitleLangs.length > 0)
                rows.add(SUBTITLE);
            if (!fast)
                rows.add(BANDWIDTH);
        }
        adapter.notifyDataSetChanged();
    }

    private View row(int row, View v) {
        TextView title = (TextView) v.findViewById(R.id.text_title);
        TextView desc = (TextView) v.findViewById(R.id.text_description);
        View more = v.findViewById(R.id.area_more);
        // The arrow area is changed only in layouts that have one; resume and play never show it.
        if (more != null)
            more.setVisibility(row == RESUME || row == PLAY ? View.GONE : View.VISIBLE);
        if (row == RESUME) {
            title.setText(R.string.item_resume);
            desc.setText(getString(R.string.desc_resume, VegaStrings.forTime(seek)));
        } else if (row == PLAY) {
            title.setText(R.string.item_play);
            desc.setText(R.string.desc_play);
        } else if (row == FAST || row == BOOST) {
            title.setText(row == FAST ? R.string.item_fast_decoding : R.string.item_boost_ac3);
            desc.setText(row == FAST ? R.string.desc_fast_decoding : R.string.desc_boost_ac3);
            ((CheckBox) v.findViewById(R.id.btn_toggle)).setChecked(row == FAST ? fast : boost);
        } else if (row == AUDIO) {
            title.setText(R.string.item_lang_audio);
            desc.setText(audios.getItemLabel(audio));
        } else if (row == SUBTITLE) {
            // one subtitle: the row turns it on ("*") or off ("!")
            boolean one = info.video.subtitleLangs.length == 1;
            title.setText(R.string.item_lang_subtitle);
            desc.setText(subtitles.getItemLabel(subtitle));
            // With a single subtitle the checkbox takes the arrow's place; INVISIBLE rather than
            // GONE keeps the row's layout the same in both cases.
            v.findViewById(R.id.icon_more).setVisibility(one ? View.INVISIBLE : View.VISIBLE);
            v.findViewById(R.id.btn_toggle).setVisibility(one ? View.VISIBLE : View.INVISIBLE);
            ((CheckBox) v.findViewById(R.id.btn_toggle)).setChecked(!subtitle.equals("!"));
        } else {
            String label = bandwidths.getItemLabel(bandwidth);
            // past what the decoder can take, the limit is named
            try {
                // Only a numeric choice is compared: a non-numeric bandwidth makes parseInt throw
                // and leaves the plain label. A number above MAX_SOFT_BANDWIDTH, with no hardware
                // acceleration for codec, gets the limit hint added.
                if (!MediaPlayer.hasHardwareAcceleration(codec) && Integer.parseInt(bandwidth) > MediaPlayer.MAX_SOFT_BANDWIDTH)
                    label += " " + getString(R.string.hint_bandwidth_limit, bandwidths.getItemLabel(String.valueOf(MediaPlayer.MAX_SOFT_BANDWIDTH)));
            } catch (NumberFormatException e) {
            }
            title.setText(R.string.item_bandwidth);
            desc.setText(label);
        }
        return v;
    }

    private void choose(int row) {
        if (row == RESUME || row == PLAY) {
            play(row == RESUME ? seek : 0);
        } else if (row == FAST) {
            fast = !fast;
            // Toggling fast calls update rather than just redrawing, because it changes which rows
            // exist.
            update();
        } else if (row == BOOST) {
            boost = !boost;
            adapter.notifyDataSetChanged();
        } else if (row == AUDIO) {
            ask(R.string.item_lang_audio, audios.setItemChoice(info.video.audioLangs, audio), row);
        } else if (row == SUBTITLE && info.video.subtitleLangs.length == 1) {
            subtitle = subtitle.equals("!") ? "*" : "!";
            adapter.notifyDataSetChanged();
        } else if (row == SUBTITLE) {
            ask(R.string.item_lang_subtitle, subtitles.setItemChoice(info.video.subtitleLangs, subtitle), row);
        } else {
            ask(R.string.item_bandwidth, bandwidths.setItemChoice(bandwidth), row);
        }
    }

    private void ask(int title, VegaChoiceAdapter choices, int row) {
        String now = row == AUDIO ? audio : row == SUBTITLE ? subtitle : bandwidth;
        // The current value's position preselects an item. A pick closes the dialog and only
        // redraws; the choice is stored later, on pause or play.
        new AlertDialog.Builder(getActivity()).setTitle(title).setSingleChoiceItems(choices, choices.getItemPosition(now), (d, which) -> {
            d.dismiss();
            String value = choices.getItemValue(which);
            if (row == AUDIO)
                audio = value;
            else if (row == SUBTITLE)
                subtitle = value;
            else
                bandwidth = value;
            adapter.notifyDataSetChanged();
        }).show();
    }

    /** Starts the player at the position (seconds) with the choices; they are kept for the file first. */
    private void play(double position) {
        VideoExtraInfo v = info.video;
        // kbit/s as chosen, in bit/s; 500 kbit/s when the choice is no number
        int rate = 500 * 1024;
        try {
            // A choice of "2000" gives 2000000; a choice that is not a number keeps the default
            // above.
            rate = Integer.parseInt(bandwidth) * 1000;
        } catch (NumberFormatException e) {
        }
        // A file with no video part always plays in free orientation; otherwise the
        // "free_rotation" setting decides.
        boolean free = v == null || VegaSession.getPrefs(getActivity()).getBoolean("free_rotation", false);
        // Saving before starting means the player and the later onStart read the same record.
        save();
        // The list falls back to this path alone, so the player always receives one. A video
        // counts as portrait when width times aspect is below height: 720 wide, aspect 1 and 1280
        // high gives portrait.
        getActivity().startActivity(new Intent("mobi.mivino.vega.action.VIEW_VIDEO").setPackage(getActivity().getPackageName())
                .putExtra("path", path).putExtra("list", list != null ? list : new String[] { path }).putExtra("seek", position).putExtra("duration", info.duration)
                .putExtra("audio", audio).putExtra("subtitle", subtitle).putExtra("bandwidth", rate)
                .putExtra("codec", codec).putExtra("protocol", protocol).putExtra("fast_play", fast).putExtra("boost_ac3", boost)
                .putExtra("orientation", free ? "free" : v.width * v.aspect < v.height ? "portrait" : "landscape"));
    }
}
