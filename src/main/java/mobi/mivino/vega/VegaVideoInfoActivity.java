/*
 * Shows the details of one media file, named by the "path" extra, above a list of actions for
 * playing it or tuning playback. onCreate builds the choice adapters and reuses MediaInfo cached
 * in the session for the same path. onStart chooses the player type and protocol, then loadMedia
 * either uses that info or starts VideoInfoTask, whose result goes to updateActions. updateActions
 * gives each visible action a list position, which ActionAdapter and onItemClick both read.
 * Per-file preferences are reloaded on each start and saved in onPause, and playMedia packs the
 * chosen fields into an Intent for the video or audio player.
 */
package mobi.mivino.vega;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import mobi.mivino.vega.VegaDialogBuilder.OnSelectChoiceListener;
import mobi.mivino.vega.VegaSession.MediaPrefs;
import mobi.mivino.vega.media.MediaPlayer;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.MediaInfo;
import mobi.mivino.vega.util.VegaMediaUtil;
import mobi.mivino.vega.util.VegaStrings;

public class VegaVideoInfoActivity extends VegaSessionActivity implements OnItemClickListener {
  /**
   * Key for the per-file preferences, the session cache and the info request.
   */
  private String m_path;
  private String m_lang_audio;
  private String m_lang_subtitle;
  /**
   * Set in onStart to "soft", "safe" or "android"; m_protocol gets "httplive" or "rtsp" at the
   * same time.
   */
  private String m_player_type;
  /**
   * Value from the bandwidth choice list. It stays empty until onStart loads the stored preference
   * for the current network type.
   */
  private String m_bandwidth;
  private String m_protocol;

  private MediaInfo m_info;
  /**
   * Resume position, in the same units as MediaInfo.duration. It is loaded per file and is also
   * passed to the info request.
   */
  private double m_seek;
  private boolean m_free_rotation;
  private boolean m_fast_play;
  private boolean m_square_pixel;
  private boolean m_soft_filter;
  private boolean m_boost_ac3;
  private boolean m_seek_pause;

  private ListView m_list;
  private ActionAdapter m_adapter;
  /**
   * Each m_item_* field holds a list position set by updateActions, or -1 when that action is
   * hidden. Clicks and rows never reach -1 because list positions start at 0.
   */
  private int m_item_count;
  private int m_item_resume;
  private int m_item_play;
  private int m_item_fastplay;
  private int m_item_boost_ac3;
  private int m_item_audio;
  private int m_item_subtitle;
  private int m_item_bandwidth;

  private VegaChoiceAdapter m_audio_adapter;
  private VegaChoiceAdapter m_subtitle_adapter;
  private VegaChoiceAdapter m_bandwidth_adapter;

  private VegaSession m_session;
  private VegaLicense m_ad;
  private VideoInfoTask m_info_task;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // long overload of the support action bar, not Activity.requestWindowFeature(int)
    requestWindowFeature((long)Window.FEATURE_INDETERMINATE_PROGRESS);

    m_adapter = new ActionAdapter();
    m_session = VegaSession.getInstance();

    m_audio_adapter = new VegaChoiceAdapter(this)
      .addItems(
        R.array.list_language, R.array.list_language_values, "!");
    m_subtitle_adapter = new VegaChoiceAdapter(this)
      .addItems(
        R.array.list_language, R.array.list_language_values);
    m_bandwidth_adapter = new VegaChoiceAdapter(this)
      .addItems(
        R.array.list_bandwidth, R.array.list_bandwidth_values);

    m_path = getIntent().getStringExtra("path");
    m_lang_audio = "";
    m_lang_subtitle = "";
    m_free_rotation = false;
    m_fast_play = false;
    m_square_pixel = false;
    m_soft_filter = false;
    m_boost_ac3 = false;
    m_seek_pause = false;

    // An empty bandwidth tells onStart to load the stored preference. A saved value keeps the
    // user's choice across recreation.
    if (state == null) {
      m_bandwidth = "";
    } else {
      m_bandwidth = state.getString("bandwidth");
    }

    // Cached info is used only when it was stored for this same path. Otherwise m_info stays null,
    // so loadMedia fetches it.
    if (m_session.getData("file.path", "").equals(m_path)) {
      m_info = m_session.getData("file.info");
    }
    // Records this file as the last played path; onBackPressed clears the record again.
    m_session.saveLastPlayPref(this, m_path);
    initUI();
  }

  /**
   * Also called from onConfigurationChanged, which inflates the layout again and rebuilds the
   * license/ad object.
   */
  private void initUI() {
    setContentView(R.layout.info_file);
    m_list = (ListView)findViewById(R.id.list);
    m_list.focusableViewAvailable(m_list);
    m_list.setAdapter(m_adapter);
    m_list.setOnItemClickListener(this);
    m_ad = VegaLicense.create(this);
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    initUI();
    // Only refreshes with info present, because updateActions with null info shows the failure
    // dialog.
    if (m_info != null) {
      updateActions();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    String net_type = m_session.getNetworkType(this);
    // Skips the lookup after a restore from saved state or an earlier start, so a choice made on
    // this screen is kept.
    if (m_bandwidth.length() == 0) {
      m_bandwidth = m_session.loadBandwidthPref(this, net_type);
    }

    boolean soft = MediaPlayer.hasSoftwareCodec();
    boolean soft_codec = soft && m_session.loadSoftwareCodecPref(this);
    // soft_acceleration can only be true when soft_codec is, and loadHardwareSupport runs only
    // after both earlier checks pass.
    boolean soft_acceleration = soft_codec && m_session.loadSoftwareAccelerationPref(this) &&
      VegaMediaUtil.loadHardwareSupport(this, getSupportFragmentManager());

    if (soft_codec) {
      m_player_type = soft_acceleration ? "soft" : "safe";
      m_protocol = "httplive";
    } else if (soft && !net_type.equals("local_wifi")) {
      m_player_type = VegaMediaUtil.hasHttpLive() ? "android" : (soft_acceleration ? "soft" : "safe");
      m_protocol = "httplive";
    } else {
      m_player_type = "android";
      m_protocol = VegaMediaUtil.hasHttpLive() ? "httplive" : "rtsp";
    }

    boolean can_accel = MediaPlayer.hasHardwareAcceleration(m_player_type);
    // A "soft" choice falls back to "safe" when the player reports no hardware acceleration for
    // it.
    if (m_player_type.equals("soft") && ! can_accel) {
      m_player_type = "safe";
    }
    // Runs on every start, so returning from the player picks up the newly saved seek position.
    loadMedia();
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePref();
    // Caches the info under the same keys that onCreate and loadMedia check, so reopening the same
    // path skips the fetch.
    if (m_info != null) {
      m_session.setData("file.path", m_path);
      m_session.setData("file.info", m_info);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (m_info_task != null) {
      // cancel(false) lets the background loop finish, but AsyncTask then calls onCancelled
      // instead of onPostExecute. Clearing the field lets loadMedia start a new task.
      m_info_task.cancel(false);
      m_info_task = null;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("bandwidth", m_bandwidth);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // Only the session cache is dropped; this screen keeps its own m_info.
    m_session.removeData("file.path");
    m_session.removeData("file.info");
  }

  @Override
  public void onBackPressed() {
    m_session.saveLastPlayPref(this, "");
    super.onBackPressed();
  }

  @Override
  protected boolean getRefreshMode() {
    return false;
  }

  /**
   * Per-file values come first. Empty language values fall back to the global
   * "lang_audio"/"lang_subtitle" settings, and to "*" when those are unset. seek_pause defaults to
   * true, the other flags to false.
   */
  private void loadPref() {
    MediaPrefs prefs = m_session.loadMediaPrefs(this, m_path);
    m_seek = prefs.seek;
    m_lang_audio = prefs.audioLanguage;
    m_lang_subtitle = prefs.subtitleLanguage;
    m_boost_ac3 = prefs.boostAc3;

    SharedPreferences def_prefs = VegaSession.getPrefs(this);

    if (m_lang_audio.length() == 0) {
      m_lang_audio = def_prefs.getString("lang_audio", "*");
    }
    if (m_lang_subtitle.length() == 0) {
      m_lang_subtitle = def_prefs.getString("lang_subtitle", "*");
    }

    m_free_rotation = def_prefs.getBoolean("free_rotation", false);
    m_fast_play = prefs.fastDecoding;
    m_square_pixel = def_prefs.getBoolean("square_pixel", false);
    m_soft_filter = def_prefs.getBoolean("soft_filter", false);
    m_seek_pause = def_prefs.getBoolean("seek_pause", true);
  }

  private void savePref() {
    // Starts from the stored record for this path and overwrites only these five fields before
    // saving it.
    MediaPrefs prefs = m_session.loadMediaPrefs(this, m_path);
    prefs.seek = m_seek;
    prefs.audioLanguage = m_lang_audio;
    prefs.subtitleLanguage = m_lang_subtitle;
    prefs.fastDecoding = m_fast_play;
    prefs.boostAc3 = m_boost_ac3;
    m_session.saveMediaPrefs(this, prefs);
  }

  private void loadMedia() {
    // Keeps the seek value from before loadPref so a change made while playing can be detected.
    double seek = m_seek;
    loadPref();

    // Video info was requested with the old seek position ("preview"), so a move of more than 0.5
    // discards it. Example: cached at 30.0, reloaded seek 120.0 gives a difference of 90, so the
    // info is fetched again. Audio-only info is kept.
    if (Math.abs(seek - m_seek) > 0.5 && m_info != null &&
        m_info.video != null) {
      m_info = null;
      m_session.removeData("file.path");
      m_session.removeData("file.info");
    }

    // With no connection there is nothing to fetch. updateActions then shows the failure dialog if
    // no info exists.
    if (m_info != null ||
        m_session.getConnection() == null) {
      updateActions();
    } else {
      // Empties the list while the fetch runs.
      m_item_count = 0;
      m_adapter.notifyDataSetChanged();

      // Avoids starting a second fetch while one is still running.
      if (m_info_task == null || m_info_task.getStatus() != Status.RUNNING) {
        m_info_task = new VideoInfoTask();
        m_info_task.execute();
      }
    }
  }

  private void updateActions() {
    if (m_info == null) {
      showInfoFailDialog();
      return;
    }
    ImageView image = (ImageView)findViewById(R.id.image);
    VegaMediaUtil.loadImage(image, m_info.image);

    String name = VegaStrings.forFileName(m_path, false);
    setActionBarTitle(name);
    m_ad.setAdKeywords(name);

    TextView text_duration = (TextView)findViewById(R.id.text_duration);
    text_duration.setText(VegaStrings.forTime(m_info.duration));

    TextView text_dims = (TextView)findViewById(R.id.text_dims);
    View icon_audio = findViewById(R.id.icon_audio);
    if (m_info.video != null) {
      text_dims.setText(VegaStrings.forDims(m_info.video.width, m_info.video.height));
      icon_audio.setVisibility(View.GONE);
    } else {
      text_dims.setText("");
      icon_audio.setVisibility(View.VISIBLE);
    }

    TextView text_size = (TextView)findViewById(R.id.text_size);
    text_size.setText(VegaStrings.forSize(m_info.size));

    TextView text_ext = (TextView)findViewById(R.id.text_ext);
    text_ext.setText(VegaStrings.forFileExt(m_path));

    // Positions are handed out in a fixed order: resume, play, fast play, AC3 boost, audio,
    // subtitle, bandwidth. Example: a video with seek 0, fastPlayable, no AC3 boost, two audio
    // languages, one subtitle and fast play off gives play 0, fastplay 1, audio 2, subtitle 3,
    // bandwidth 4, count 5.
    m_item_count = 0;
    if (m_info.video != null) {
      m_item_resume = (m_seek > 0) ? m_item_count++ : -1;
      m_item_play = m_item_count++;
      m_item_fastplay = m_info.video.fastPlayable ? m_item_count++ : -1;
      m_item_boost_ac3 = m_info.video.audioBoostAc3 ? m_item_count++ : -1;
      m_item_audio = (m_info.video.audioLangs.length > 1) ? m_item_count++ : -1;
      // Turning fast play on hides the subtitle and bandwidth rows. Otherwise m_fast_play is
      // forced off, so a saved preference cannot stay on for a file that is not fast-playable.
      if (m_item_fastplay >= 0 && m_fast_play) {
        m_item_subtitle = -1;
        m_item_bandwidth = -1;
      } else {
        m_item_subtitle = (m_info.video.subtitleLangs.length > 0) ? m_item_count++ : -1;
        m_item_bandwidth = m_item_count++;
        m_fast_play = false;
      }
    } else {
      m_item_resume = -1;
      m_item_play = m_item_count++;
      m_item_fastplay = -1;
      m_item_boost_ac3 = -1;
      m_item_audio = -1;
      m_item_subtitle = -1;
      m_item_bandwidth = -1;
      m_fast_play = false;
    }
    m_adapter.notifyDataSetChanged();
  }

  public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    if (m_info == null) {
      showInfoFailDialog();
    } else if (pos == m_item_resume) {
      playMedia(m_seek);
    } else if (pos == m_item_play) {
      playMedia(0);
    } else if (pos == m_item_fastplay) {
      // Toggling rebuilds the positions, because fast play shows or hides the subtitle and
      // bandwidth rows.
      m_fast_play = !m_fast_play;
      updateActions();
    } else if (pos == m_item_boost_ac3) {
      m_boost_ac3 = !m_boost_ac3;
      updateActions();
    } else if (pos == m_item_audio) {
      showSelectAudioDialog();
    } else if (pos == m_item_subtitle) {
      if (m_info.video != null) {
        // With a single subtitle track the row acts as an on/off switch between "!" and "*",
        // matching the checkbox drawn in ActionAdapter.
        if (m_info.video.subtitleLangs.length == 1) {
          m_lang_subtitle = m_lang_subtitle.equals("!") ? "*" : "!";
          m_adapter.notifyDataSetChanged();
        } else {
          showSelectSubtitleDialog();
        }
      }
    } else if (pos == m_item_bandwidth) {
      showSelectBandwidthDialog();
    }
  }

  private void playMedia(double seek) {
    if (m_info != null) {
      if (m_info.video != null) {
        // Falls back to 500*1024 when m_bandwidth does not parse, for example when it is empty.
        // Otherwise the value is scaled by 1000, so "800" becomes 800000.
        int bandwidth = 500 * 1024;
        try {
          bandwidth = Integer.parseInt(m_bandwidth) * 1000;
        } catch (Exception ex) {}

        String orientation = "free";
        if (! m_free_rotation) {
          // Width scaled by aspect is compared with height. Example: 720 × 1.0 < 1280 gives
          // portrait, while 1920 × 1.0 against 1080 gives landscape.
          if (m_info.video.width * m_info.video.aspect < m_info.video.height) {
            orientation = "portrait";
          } else {
            orientation = "landscape";
          }
        }

        Intent it = new Intent(this, VegaVideoPlayActivity.class);
        it.putExtra("path", m_path);
        it.putExtra("seek", seek);
        it.putExtra("duration", m_info.duration);
        it.putExtra("audio", m_lang_audio);
        it.putExtra("subtitle", m_lang_subtitle);
        it.putExtra("bandwidth", bandwidth);
        it.putExtra("codec", m_player_type);
        it.putExtra("protocol", m_protocol);
        it.putExtra("fast_play", m_fast_play);
        it.putExtra("square_pixel", m_square_pixel);
        it.putExtra("soft_filter", m_soft_filter);
        it.putExtra("boost_ac3", m_boost_ac3);
        it.putExtra("seek_pause", m_seek_pause);
        it.putExtra("orientation", orientation);
        startActivity(it);
      } else {
        // Audio-only files pass just the path; the playback options on this screen apply only to
        // video.
        Intent it = new Intent(this, VegaAudioPlayActivity.class);
        it.putExtra("path", m_path);
        startActivity(it);
      }
    }
  }

  private void showSelectAudioDialog() {
    if (isTerminated()) return;

    if (m_info != null && m_info.video != null) {
      // Marks the current language among those the file offers before the dialog opens.
      m_audio_adapter.setItemChoice(m_info.video.audioLangs, m_lang_audio);
    }

    DialogFragment f = VegaDialogBuilder.createChoiceDialog(
      R.string.item_lang_audio, m_audio_adapter, new OnSelectChoiceListener() {
        public void onSelectChoice(ListAdapter list, int which) {
          m_lang_audio = m_audio_adapter.getItemValue(which);
          m_adapter.notifyDataSetChanged();
        }
      });
    f.show(getSupportFragmentManager(), "select-audio");
  }

  private void showSelectSubtitleDialog() {
    if (isTerminated()) return;

    if (m_info != null && m_info.video != null) {
      m_subtitle_adapter.setItemChoice(m_info.video.subtitleLangs, m_lang_subtitle);
    }

    DialogFragment f = VegaDialogBuilder.createChoiceDialog(
      R.string.item_lang_subtitle, m_subtitle_adapter, new OnSelectChoiceListener() {
        public void onSelectChoice(ListAdapter list, int which) {
          m_lang_subtitle = m_subtitle_adapter.getItemValue(which);
          m_adapter.notifyDataSetChanged();
        }
      });
    f.show(getSupportFragmentManager(), "select-subtitle");
  }

  private void showSelectBandwidthDialog() {
    if (isTerminated()) return;

    // Preselects the current value; the choice callback stores the new value and redraws the list.
    m_bandwidth_adapter.setItemChoice(m_bandwidth);
    DialogFragment f = VegaDialogBuilder.createChoiceDialog(
      R.string.item_bandwidth, m_bandwidth_adapter, new OnSelectChoiceListener() {
        public void onSelectChoice(ListAdapter list, int which) {
          m_bandwidth = m_bandwidth_adapter.getItemValue(which);
          m_adapter.notifyDataSetChanged();
        }
      });
    f.show(getSupportFragmentManager(), "select-bandwidth");
  }

  private class VideoInfoTask extends AsyncTask<Void, Void, MediaInfo> {
    @Override
    protected void onPreExecute() {
      setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected MediaInfo doInBackground(Void... params) {
      MediaInfo info = null;
      // Makes up to three attempts. An IOException with message "err.media" waits 500 ms and
      // retries. Any other IOException, or an interrupted wait, is logged and ends the loop. A
      // null connection leaves info null, so the loop simply retries.
      for (int tries = 0; info == null && tries < 3; ++tries) {
        try {
          VegaServerConnection conn = m_session.getConnection();
          if (conn != null) {
            info = conn.getMediaInfo(m_path, m_seek, "preview");
          }
          continue;
        } catch (IOException ex) {
          String msg = ex.getMessage();
          if (msg != null && msg.equals("err.media")) {
            try {
              Thread.sleep(500);
              continue;
            } catch (InterruptedException ex2) {}
          }
          Log.d("vega", "info.getMediaInfo", ex);
        }
        break;
      }
      return info;
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
      setSupportProgressBarIndeterminateVisibility(false);
      m_info = info;

      if (info != null) {
        // A seek within 5 of the start or of the end is reset to 0, which hides the resume row.
        // Example: duration 600 and seek 597 is past 595, so it becomes 0.
        if (m_seek < 5.0 ||
            (info.duration > 0 && m_seek > info.duration - 5.0)) {
          m_seek = 0;
        }
      }
      // Also runs on a null result, which then shows the failure dialog.
      updateActions();
    }

    @Override
    protected void onCancelled() {
      // Hides the progress spinner that onPreExecute showed when the task is cancelled.
      setSupportProgressBarIndeterminateVisibility(false);
    }
  }

  /**
   * Maps each list position back to an action through the m_item_* fields, so it must be notified
   * after any of them change.
   */
  private class ActionAdapter extends BaseAdapter {
    public int getCount() { return m_item_count; }
    public Object getItem(int pos) { return pos; }
    public long getItemId(int pos) { return pos; }

    @Override
    public int getItemViewType(int pos) {
      if (pos == m_item_subtitle) {
        return 1;
      } else if (pos == m_item_fastplay ||
                 pos == m_item_boost_ac3) {
        return 2;
      } else{
        return 0;
      }
    }

    @Override
    public int getViewTypeCount() { return 3; }

    public View getView(int pos, View view, ViewGroup parent) {
      // A recycled view is only reused for the same view type, so it always has the layout this
      // position needs.
      if (view == null) {
        switch (getItemViewType(pos)) {
        case 1:
          view = getLayoutInflater().inflate(R.layout.item_subtitle, parent, false);
          break;
        case 2:
          view = getLayoutInflater().inflate(R.layout.item_toggle, parent, false);
          break;
        default:
          view = getLayoutInflater().inflate(R.layout.item_popup, parent, false);
          break;
        }
      }

      String label;
      TextView name = (TextView)view.findViewById(R.id.text_title);
      TextView desc = (TextView)view.findViewById(R.id.text_description);
      View more = view.findViewById(R.id.area_more);

      if (pos == m_item_resume) {
        name.setText(R.string.item_resume);
        desc.setText(getString(R.string.desc_resume,
          VegaStrings.forTime(m_seek)));
        more.setVisibility(View.GONE);
      } else if (pos == m_item_play) {
        name.setText(R.string.item_play);
        desc.setText(R.string.desc_play);
        more.setVisibility(View.GONE);
      } else if (pos == m_item_fastplay) {
        name.setText(R.string.item_fast_decoding);
        desc.setText(R.string.desc_fast_decoding);
        CheckBox btn_toggle = (CheckBox)view.findViewById(R.id.btn_toggle);
        btn_toggle.setChecked(m_fast_play);
      } else if (pos == m_item_boost_ac3) {
        name.setText(R.string.item_boost_ac3);
        desc.setText(R.string.desc_boost_ac3);
        CheckBox btn_toggle = (CheckBox)view.findViewById(R.id.btn_toggle);
        btn_toggle.setChecked(m_boost_ac3);
      } else if (pos == m_item_audio) {
        label = m_audio_adapter.getItemLabel(m_lang_audio);
        name.setText(R.string.item_lang_audio);
        desc.setText(label);
        more.setVisibility(View.VISIBLE);
      } else if (pos == m_item_subtitle) {
        label = m_subtitle_adapter.getItemLabel(m_lang_subtitle);
        name.setText(R.string.item_lang_subtitle);
        desc.setText(label);

        View btn_more = view.findViewById(R.id.icon_more);
        CheckBox btn_toggle = (CheckBox)view.findViewById(R.id.btn_toggle);
        // The subtitle layout carries both a "more" icon and a checkbox. Exactly one of them is
        // shown, depending on whether there is a single track or several.
        if (m_info != null && m_info.video != null) {
          if (m_info.video.subtitleLangs.length == 1) {
            btn_more.setVisibility(View.INVISIBLE);
            btn_toggle.setVisibility(View.VISIBLE);
            btn_toggle.setChecked(! m_lang_subtitle.equals("!"));
          } else {
            btn_more.setVisibility(View.VISIBLE);
            btn_toggle.setVisibility(View.INVISIBLE);
          }
        } else {
          btn_more.setVisibility(View.INVISIBLE);
          btn_toggle.setVisibility(View.INVISIBLE);
        }
      } else if (pos == m_item_bandwidth) {
        label = m_bandwidth_adapter.getItemLabel(m_bandwidth);
        // A note is added only when the player lacks hardware acceleration and the parsed
        // bandwidth exceeds MAX_SOFT_BANDWIDTH. A value that does not parse skips the note.
        if (! MediaPlayer.hasHardwareAcceleration(m_player_type)) {
          try {
            int bandwidth = Integer.parseInt(m_bandwidth);
            if (bandwidth > MediaPlayer.MAX_SOFT_BANDWIDTH) {
              label += " ";
              label += getString(R.string.hint_bandwidth_limit,
                m_bandwidth_adapter.getItemLabel(String.valueOf(MediaPlayer.MAX_SOFT_BANDWIDTH)));
            }
          } catch (Exception ex) {}
        }
        name.setText(R.string.item_bandwidth);
        desc.setText(label);
        more.setVisibility(View.VISIBLE);
      }
      return view;
    }
  }
}
