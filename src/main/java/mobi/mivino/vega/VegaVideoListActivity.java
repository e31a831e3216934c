/*
 * Browses one server folder of video and audio files and opens an info screen for a video or a
 * player for audio when a row is tapped. listFiles picks the source of the rows: the current list
 * if it is complete, a per-path cache, or a ListFileTask. That task first fetches the entries and
 * publishes them, then fills in missing media details one file at a time. The current list, the
 * path and the cache are shared between the UI thread and the task. They are also parked in the
 * session in onPause so that a recreated activity can pick them up in onCreate.
 */
package mobi.mivino.vega;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.util.VegaMediaUtil;
import mobi.mivino.vega.util.VegaStrings;

public class VegaVideoListActivity extends VegaSessionActivity implements AdapterView.OnItemClickListener {
	/**
	 * Caps the cache at five folders; onPostExecute evicts one entry before adding another once
	 * this size is reached.
	 */
	private static final int MAX_CACHE_SIZE = 5;
	private VegaSession m_session;
	private String m_path;
	private String m_sort;
	private VegaLicense m_ad;
	private Handler m_handler = new Handler();
	private ListView m_list;
	private FileListAdapter m_adapter;
	private ArrayList<FileInfo> m_files;
	/**
	 * Access-ordered map (the true argument in onCreate), so a cache hit in listFiles moves that
	 * path to the end and the first entry is the least recently used.
	 */
	private LinkedHashMap<String, ArrayList<FileInfo>> m_cache;
	private ListFileTask m_list_task;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// long overload of the Sherlock activity
		requestWindowFeature((long)Window.FEATURE_PROGRESS);
		// Window features have to be requested before setContentView below.
		requestWindowFeature((long)Window.FEATURE_INDETERMINATE_PROGRESS);
		m_session = VegaSession.getInstance();
		VegaServerConnection conn = m_session.getConnection();
		if (conn == null) {
			finish();
			return;
		}
		// On recreation the saved path takes precedence over the one in the launching intent.
		if (state == null)
			m_path = getIntent().getStringExtra("path");
		else
			m_path = state.getString("server.path");
		m_cache = m_session.getData("video.file.list.cache");
		if (m_cache == null)
			m_cache = new LinkedHashMap<String, ArrayList<FileInfo>>(MAX_CACHE_SIZE, (float) 0.8, true);
		m_files = m_session.getData("video.file.list");
		// The session's list is reused only if it was saved for this same path; otherwise an empty
		// list makes the first listing fetch from the server.
		if (m_files == null || !m_session.getData("video.path", "").equals(m_path))
			m_files = new ArrayList<FileInfo>();
		m_adapter = new FileListAdapter();
		setContentView(R.layout.list_files);
		m_list = (ListView) findViewById(R.id.list);
		m_list.focusableViewAvailable(m_list);
		m_list.setAdapter(m_adapter);
		m_list.setOnItemClickListener(this);
		m_sort = m_session.loadSortingPref(this, "video");
		m_ad = VegaLicense.create(this);
		String last_play = m_session.loadLastPlayPref(this);
		// The trailing slash keeps a last play of "/movies2/a.mp4" from matching folder "/movies",
		// while "/movies/a.mp4" reopens its info screen.
		if (last_play.startsWith(m_path + '/'))
			playVideo(last_play);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start; listFiles returns early if the list for this path already has full
		// media info.
		listFiles(m_path, null, false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		m_session.saveLastDirPref(this, m_path);
		m_session.saveSortingPref(this, "video", m_sort);
		m_session.setData("video.path", m_path);
		m_session.setData("video.file.list", m_files);
		m_session.setData("video.file.list.cache", m_cache);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the running load and drops pending handler callbacks so nothing touches the
		// views after the activity stops.
		stopLoadingList();
		m_handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("server.path", m_path);
	}			

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The shown list is kept, but the cache and the session copies are released.
		m_cache.clear();
		m_session.removeData("video.path");
		m_session.removeData("video.file.list");
		m_session.removeData("video.file.list.cache");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// pos indexes m_files directly, because the adapter's rows map one to one onto that list.
		FileInfo info = m_files.get(pos);
		if (info.isFolder)
			listFiles(info.path, null, false);
		else if (info.isAudio)
			playAudio(info.path);
		else
			playVideo(info.path);
	}	

	@Override
	protected void onSelectPath(String path) {
		listFiles(path, null, false);
	}	

	@Override
	public void onBackPressed() {
		// "/movies/kids" goes to "/movies" and passes the child as def_file so it scrolls into
		// view; "/movies" has its slash at 0 and goes to the root instead.
		int pos = m_path.lastIndexOf('/');
		if (pos > 0)
			listFiles(m_path.substring(0, pos), m_path, false);
		else
			onSelectRoot();
	}

	@Override
	protected String getSortMode() {
		return m_sort;
	}
	
	@Override
	protected void onSort(String sort) {
		m_sort = sort;
		// Cached lists were fetched in the old order, so they are all dropped before reloading.
		m_cache.clear();
		refreshFiles();
	}
	
	@Override
	protected void onRefresh() {
		refreshFiles();
	}
	
	private void refreshFiles() {
		// Remembers the top visible file so the reloaded list can scroll back to it.
		int pos = m_list.getFirstVisiblePosition();
		String def_file = null;
		if (pos < m_files.size())
			def_file = m_files.get(pos).path;
		listFiles(m_path, def_file, true);
	}
	
	private void makeFileVisible(String def_file) {
		if (def_file == null || def_file.length() == 0)
			return;
		int pos = 0;
		for (FileInfo info: m_files) {
			if (info.path.equals(def_file))
				break;
			pos++;
		}
		// Scrolls only when the row lies outside the visible range, placing it 100 pixels below
		// the list top.
		if ((pos < m_list.getFirstVisiblePosition()) || (pos > m_list.getLastVisiblePosition()))
			m_list.setSelectionFromTop(pos, 100);
	}
	
	private void listFiles(String path, String def_file, boolean force) {
		VegaServerConnection conn = m_session.getConnection();
		// An empty path or "/" means leaving the browser, as does a lost connection.
		if (conn == null || path == null || path.length() == 0 || path.equals("/")) {
			finish();
			return;
		}
		boolean same_path = path.equals(m_path);
		setActionBarPath(path);
		m_ad.setAdKeywords(VegaStrings.forFileName(path, true));
		// A non-forced request for the same folder skips loading when every row already has
		// duration text. A row with empty time still lacks media info, so the request falls
		// through.
		if (!force && same_path && !m_files.isEmpty()) {
			boolean perfect = true;
			for (FileInfo f: m_files)
				if (f.time.length() == 0) {
					perfect = false;
					break;
				}
			if (perfect) {
				makeFileVisible(def_file);
				finishRefresh();
				return;
			}
		}
		// The old task reads m_path in the background, so it is stopped before m_path changes.
		stopLoadingList();
		m_path = path;
		// A cache hit replaces the list without any network call.
		if (!force) {
			ArrayList<FileInfo> files = m_cache.get(path);
			if (files != null) {
				m_files = files;
				m_adapter.notifyDataSetChanged();
				makeFileVisible(def_file);
				finishRefresh();
				return;
			}
		}
		// The task fetches entries only on a refresh or a new folder. For the same folder with
		// incomplete info, it fills in the missing details on the existing rows.
		startLoadingList(def_file, force || !same_path);
	}
	
	private void startLoadingList(String def_file, boolean force) {
		if (m_list_task == null || m_list_task.getStatus() != AsyncTask.Status.RUNNING) {
			m_list_task = new ListFileTask();
			m_list_task.execute(def_file, force);
		}
	}
	
	private void stopLoadingList() {
		if (m_list_task != null) {
			// Passing false does not interrupt a blocking call; the task checks isCancelled
			// between files instead.
			m_list_task.cancel(false);
			m_list_task = null;
		}
	}
	
	private void playAudio(String path) {
		ArrayList<String> list = new ArrayList<String>();
		int idx = 0;
		for (FileInfo info: m_files) {
			// idx counts audio files only and is taken before the add. For [a.mp3, v.mp4, b.mp3],
			// tapping b.mp3 gives index 1.
			if (info.path.equals(path))
				idx = list.size();
			if (info.isAudio)
				list.add(info.path);
		}
		Intent it = new Intent(this, VegaAudioPlayActivity.class);
		it.putExtra("list", list.toArray(new String[list.size()]));
		it.putExtra("index", idx);
		startActivity(it);
	}
	
	private void playVideo(String path) {
		Intent it = new Intent(this, VegaVideoInfoActivity.class);
		it.putExtra("path", path);
		startActivity(it);
	}
	
	private class FileListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_files.size();
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Two view types keep recycled rows on the matching folder or file layout.
		 */
		@Override
		public int getItemViewType(int pos) {
			return m_files.get(pos).isFolder ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			FileInfo info = m_files.get(pos);
			if (view == null) {
				if (info.isFolder)
					view = getLayoutInflater().inflate(R.layout.item_folder, parent, false);
				else
					view = getLayoutInflater().inflate(R.layout.item_file, parent, false);
			}
			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView name = (TextView) view.findViewById(R.id.text_title);
			name.setText(info.name);
			if (info.isFolder) {
				TextView size = (TextView) view.findViewById(R.id.text_description);
				size.setText(info.size);			
				image.setBackgroundResource(R.drawable.icon_folder_video);
			} else {
				VegaMediaUtil.loadImage(image, info.image, R.drawable.bg_default_preview);
				View description = view.findViewById(R.id.area_description);
				// Rows whose media info has not arrived yet hide the details area until the task
				// fills in time.
				if (info.time.length() == 0)
					description.setVisibility(View.GONE);
				else {
					description.setVisibility(View.VISIBLE);
					TextView duration = (TextView) view.findViewById(R.id.text_duration);
					duration.setText(info.time);
					TextView dims = (TextView) view.findViewById(R.id.text_dims);
					dims.setText(info.dims);
					TextView size = (TextView) view.findViewById(R.id.text_size);
					size.setText(info.size);
					View icon_audio = view.findViewById(R.id.icon_audio);
					icon_audio.setVisibility(info.isAudio ? View.VISIBLE : View.GONE);
				}
			}
			return view;
		}
	}

	private static class FileInfo {
		public boolean isFolder;
		public boolean isAudio;
		public String name;
		public String path;
		public String dims;
		public String size;
		public String time;
		public byte[] image;
	}

	private class ListFileTask extends AsyncTask<Object, Object, ArrayList<FileInfo>> {
		@Override
		protected void onPreExecute() {
			startRefresh();
		}

		@Override
		protected ArrayList<FileInfo> doInBackground(Object... params) {
			VegaServerConnection conn = m_session.getConnection();
			if (conn == null)
				return null;
			String def_file = (String) params[0];
			boolean force = (Boolean) params[1];
			// A non-forced run with nothing to update has to fetch the entries anyway.
			if (!force && m_files.isEmpty())
				force = true;
			ArrayList<FileInfo> files = new ArrayList<FileInfo>();
			if (force) {
				try {
					ArrayList<VegaServerConnection.EntryInfo> entries = conn.list(m_path, "video", m_sort);
					for (VegaServerConnection.EntryInfo e: entries) {
						if (isCancelled())
							return null;
						FileInfo f = new FileInfo();
						f.isFolder = e.isFolder();
						f.path = e.path;
						f.name = VegaStrings.forFileName(e.name, f.isFolder);
						f.time = "";
						f.dims = "";
						if (f.isFolder)
							f.size = getResources().getQuantityString(R.plurals.item_count, (int) e.size, (int) e.size);
						else
							f.size = VegaStrings.forSize(e.size);
						if (e.extra != null) {
							// Entries with width 0 are marked as audio.
							f.isAudio = (e.extra.width == 0);
							f.image = e.extra.image;
							f.time = VegaStrings.forTime(e.extra.duration);
							if (!f.isAudio)
								f.dims = VegaStrings.forDims(e.extra.width, e.extra.height);
						}
						files.add(f);
					}
				} catch (IOException e) {
					Log.d("vega", "list", e);
					return null;
				}
				// n = 0 tells onProgressUpdate to install this list right away, before the slower
				// per-file media lookups.
				publishProgress(0, 0, files, def_file);
			} else
				files.addAll(m_files);
			int failed = 0;
			int i = 0;
			int n = files.size();
			ArrayList<FileInfo> invalid = null;
			for (FileInfo f: files)	{
				++i;
				if (isCancelled())
					break;
				// Only files without a duration are queried; entries that came with extra info are
				// skipped.
				if (!f.isFolder && (f.time.length() <= 0)) {
					try {
						VegaServerConnection.MediaInfo info = conn.getMediaInfo(f.path, 0.0, "list");
						if (isCancelled())
							break;
						f.isAudio = info.video == null;
						f.image = info.image;
						f.time = VegaStrings.forTime(info.duration);
						if (!f.isAudio)
							f.dims = VegaStrings.forDims(info.video.width, info.video.height);
					} catch (Exception e) {
						String err = e.getMessage();
						if (err == null)
							err = "";
						// drop files the server reports as bad path or media
						if (err.equals("err.path") || err.equals("err.media")) {
							if (invalid == null)
								invalid = new ArrayList<FileInfo>();
							invalid.add(f);
						} else {
							Log.d("vega", "list.getVideoInfo", e);
							// Five other errors abort the whole load; the null result then shows
							// the connection-failure dialog.
							if (++failed >= 5)
								return null;
						}
					}
					publishProgress(i, n);
				}
			}
			if (invalid != null) {
				// Works on a copy so that the list already installed as m_files, or stored in the
				// cache, is not changed from the background thread.
				ArrayList<FileInfo> new_files = new ArrayList<FileInfo>(files);
				new_files.removeAll(invalid);
				files = new_files;
			}
			return files;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			if (isCancelled())
				return;
			int i = (Integer) values[0];
			int n = (Integer) values[1];
			// A zero total marks the message that carries the fresh list and the file to reveal.
			if (n == 0) {
				m_files = (ArrayList<FileInfo>) values[2];
				String def_file = (String) values[3];
				m_adapter.notifyDataSetChanged();
				makeFileVisible(def_file);
			} else {
				// Scales to the window progress range: i = 3 of n = 6 sets half of PROGRESS_END.
				setSupportProgress(i * Window.PROGRESS_END / n);
				// Redraws only every third update to limit list refreshes during long loads.
				if (i % 3 == 0)
					m_adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<FileInfo> result) {
			finishRefresh();
			// Null comes from a lost connection, an IO failure while listing, or too many media
			// errors.
			if (result == null)
				showConnectFailDialog();
			else {
				m_files = result;
				m_adapter.notifyDataSetChanged();
				// Removes the least recently used folder before storing this one, keeping at most
				// five entries.
				if (m_cache.size() >= MAX_CACHE_SIZE) {
					Iterator<Map.Entry<String, ArrayList<FileInfo>>> it = m_cache.entrySet().iterator();
					it.next();
					it.remove();
				}
				m_cache.put(m_path, m_files);
			}
		}

		@Override
		protected void onCancelled() {
			finishRefresh();
		}
	}
}
