/*
 * Shows a browsable list of audio files and folders from the server connection, marks the track
 * the play service is playing, and opens the player when a file is tapped. listFiles decides
 * whether the rows come from the current list, from a cached listing, or from a new ListFileTask.
 * The task first lists the folder and hands it to the adapter through publishProgress, then fills
 * in missing durations, art and artists one file at a time. onPause stores path, list and cache in
 * the session so a recreated activity can reuse them. The service binding made in onStart is
 * undone in onStop.
 */
package mobi.mivino.vega;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.util.VegaMediaUtil;
import mobi.mivino.vega.util.VegaStrings;

/**
 * The unchecked casts include the listing pulled out of the Object varargs in onProgressUpdate.
 */
@SuppressWarnings( "unchecked" )
public class VegaMusicListActivity extends VegaSessionActivity implements VegaMusicPlayService.Listener, AdapterView.OnItemClickListener {

   /**
    * Sort mode passed to the server listing and to the player; listings stored under one mode are
    * cleared when it changes.
    */
   private String             m_sort;
   private VegaSession       m_session;
   private String             m_path;
   /**
    * m_playing mirrors the service's play state; m_playing_sync is set when the now-playing screen
    * returns, so the next service connection jumps to the playing file's folder.
    */
   private boolean            m_playing, m_playing_sync;
   /**
    * Path reported by the service, compared with each row's path to highlight the playing track.
    */
   private String             m_play_path;
   /**
    * Rows the adapter shows, always replaced as a whole; the background task may still update the
    * FileInfo objects inside it in place.
    */
   private ArrayList<FileInfo> m_files;

   private ListView           m_list;
   private FileListAdapter    m_adapter;
   /**
    * Folder path to listing, kept to at most MAX_CACHE_SIZE entries by the eviction in
    * onPostExecute.
    */
   private LinkedHashMap<String, ArrayList<FileInfo>> m_cache;
   private VegaMusicPlayService.Interface m_intf;
   /**
    * Only one listing task is started at a time; see startLoadingList.
    */
   private ListFileTask       m_list_task;
   private MenuItem           m_menu_playing;
   private VegaLicense        m_ad;

   /**
    * REQ_NOW_PLAYING identifies the now-playing request in onActivityResult; MAX_CACHE_SIZE is the
    * number of folder listings kept.
    */
   private static final int   REQ_NOW_PLAYING = 16, MAX_CACHE_SIZE = 3;

   @Override
   protected void onCreate( Bundle state ) {
      super.onCreate( state );

      // Window features must be requested before setContentView.
      requestWindowFeature( (long)Window.FEATURE_PROGRESS );
      requestWindowFeature( (long)Window.FEATURE_INDETERMINATE_PROGRESS );
      
      m_session = VegaSession.getInstance();
   
      VegaServerConnection conn = m_session.getConnection();
      // Without a server connection there is nothing to list, so the activity closes at once.
      if ( conn == null ) {
         finish();
         return;
      }
      
      // On first launch the folder comes from the intent; after recreation it comes from the
      // bundle written in onSaveInstanceState.
      if ( state == null ) {
         m_path = getIntent().getStringExtra( "path" );
      }
      else {
         m_path = state.getString( "music.path" );
      }
      
      m_cache = m_session.getData( "music.file.list.cache" );
      if ( m_cache == null ) {
         // Access-ordered map, so iteration starts at the least recently used path. A get() in
         // listFiles counts as use, so onPostExecute evicts the oldest-touched listing.
         m_cache = new LinkedHashMap<String, ArrayList<FileInfo>>( MAX_CACHE_SIZE, 0.8f, true );
      }
      
      m_files = m_session.getData( "music.file.list" );
      // The session's list is reused only if it was saved for this same path; e.g. saved "/a" with
      // m_path "/b" gives an empty list, which later makes the task fetch from the server.
      if ( m_files == null || !m_session.getData( "music.path", "" ).equals( m_path ) ) {
         m_files = new ArrayList<FileInfo>();
      }

      m_adapter = new FileListAdapter();

      setContentView( R.layout.list_files );

      m_list = (ListView)findViewById( R.id.list );
      m_list.focusableViewAvailable( m_list );
      m_list.setAdapter( m_adapter );
      m_list.setOnItemClickListener( this );
      
      m_sort = m_session.loadSortingPref( this, "music" );
      
      m_ad = VegaLicense.create( this );
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Flags of 0 do not create the service, so this only connects when a play service is already
      // running.
      bindService( new Intent( this, VegaMusicPlayService.class ), m_conn, 0 );
      // force is false so a complete list restored in onCreate is shown without a server round
      // trip.
      listFiles( m_path, null, false );
   }
   
   @Override
   protected void onPause() {
      // Path, list and cache go into the session so onCreate can rebuild the screen without
      // refetching; onLowMemory drops them again.
      super.onPause();
      m_session.saveLastDirPref( this, m_path );
      m_session.saveSortingPref( this, "music", m_sort );
      m_session.setData( "music.path", m_path );
      m_session.setData( "music.file.list", m_files );
      m_session.setData( "music.file.list.cache", m_cache );
   }
   
   @Override
   protected void onStop() {
      super.onStop();

      // Cancels the listing so it stops updating the adapter while the activity is stopped.
      stopLoadingList();
      
      unbindService( m_conn );

      // Removing the listener stops service callbacks from reaching this stopped activity.
      if ( m_intf != null ) {
         m_intf.removeListener( this );
         m_intf = null;
      }

      // Play state is reset here and restored by later service callbacks after the next bind.
      m_playing = false;
      m_play_path = null;
   }
   
   @Override
   protected void onSaveInstanceState( Bundle state ) {
      super.onSaveInstanceState( state );
      // Only the path is stored; the list itself is recovered from the session.
      state.putString( "music.path", m_path );
   }
   
   @Override
   public void onLowMemory() {
      super.onLowMemory();
      // The shown m_files stays; only the cache and the session copies are dropped.
      m_cache.clear();
      m_session.removeData( "music.path" );
      m_session.removeData( "music.file.list" );
      m_session.removeData( "music.file.list.cache" );
   }
   
   public void onItemClick( AdapterView<?> parent, View v, int pos, long id ) {
      // Adapter positions are indexes into m_files, so the row is read directly.
      FileInfo info = m_files.get( pos );
      if ( info.isFolder ) {
         listFiles( info.path, null, false );
      }
      else {
         // The player receives the file path and the current sort mode.
         Intent it = new Intent( this, VegaMusicPlayActivity.class );
         it.putExtra( "path", info.path );
         it.putExtra( "sort", m_sort );
         startActivity( it );
      }
   }
   
   @Override
   protected void onSelectPath( String path ) {
      listFiles( path, null, false );
   }
   
   @Override
   public void onBackPressed() {
      // Goes up one folder and passes the current folder as def_file so it is scrolled into view;
      // e.g. "/music/rock" lists "/music". A path whose only slash is at index 0 goes to the root
      // chooser instead.
      int pos = m_path.lastIndexOf( '/' );
      if ( pos > 0 ) {
         listFiles( m_path.substring( 0, pos ), m_path, false );
      }
      else {
         onSelectRoot();
      }
   }

   @Override
   protected String getSortMode() {
      return m_sort;
   }
   
   @Override
   protected void onSort( String sort ) {
      m_sort = sort;
      // Cached listings are in the old order, so they are dropped and the current folder is
      // fetched again with force.
      m_cache.clear();
      refreshFiles();
   }

   @Override
   protected void onRefresh() {
      refreshFiles();
   }
   
   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      // The item stays hidden until setPlayState reports playback.
      m_menu_playing = menu.add( 0, 0, 20, R.string.menu_playing )
         .setIcon( R.drawable.option_playing )
         .setShowAsActionFlags( MenuItem.SHOW_AS_ACTION_IF_ROOM )
         .setVisible( false )
         .setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick( MenuItem item ) {
               Intent it = new Intent( VegaMusicListActivity.this, VegaMusicPlayActivity.class );
               startActivityForResult( it, REQ_NOW_PLAYING );
               return true;
            }
         } );
      return super.onCreateOptionsMenu( menu );
   }

   @Override
   protected void onActivityResult( int req, int result, Intent data ) {
      if ( req == REQ_NOW_PLAYING ) {
         // onServiceConnected checks and clears this flag, then opens the folder of the playing
         // file.
         m_playing_sync = true;
      }
   }

   public void onChange( VegaMusicPlayService.Interface intf ) {
      setPlayState( true );
   }

   public void onBuffering( VegaMusicPlayService.Interface intf, int percent ) {
   }

   public void onError( VegaMusicPlayService.Interface intf, int what, int extra ) {
      showAudioFailDialog();
   }

   public void onPrepared( VegaMusicPlayService.Interface intf ) {
   }

   public void onUpdate( VegaMusicPlayService.Interface intf, boolean play, int ms ) {
      // Updates arrive repeatedly with the play position, so the list is redrawn only when the
      // play state flips.
      if ( m_playing != play ) {
         setPlayState( play );
      }
   }

   public void onComplete( VegaMusicPlayService.Interface intf ) {
      setPlayState( false );
   }

   private void setPlayState( boolean play ) {
      m_playing = play;
      m_play_path = m_intf != null ? m_intf.getPath() : null;
      m_adapter.notifyDataSetChanged();
      m_menu_playing.setVisible( play );
   }
   
   private void refreshFiles() {
      // Remembers the path of the first visible row so the reload scrolls back to it; gives null
      // when the list is empty.
      int pos = m_list.getFirstVisiblePosition();
      String def_file = pos < m_files.size() ? m_files.get( pos ).path : null;
      listFiles( m_path, def_file, true );
   }
   
   private void makeFileVisible( String def_file ) {
      if ( def_file == null || def_file.length() == 0 ) {
         return;
      }
      
      // Linear search by path; if no row matches, pos ends at m_files.size().
      int pos = 0;
      for ( FileInfo info : m_files ) {
         if ( info.path.equals( def_file ) ) {
            break;
         }
         ++pos;
      }

      // Scrolls only when the row is outside the visible range, placing it 100 pixels from the
      // top.
      if ( pos < m_list.getFirstVisiblePosition() || pos > m_list.getLastVisiblePosition() ) {
         m_list.setSelectionFromTop( pos, 100 );
      }
   }

   private ServiceConnection m_conn = new ServiceConnection() {

      public void onServiceConnected( ComponentName className, IBinder service ) {
         // Detaches from any earlier interface before taking the new one, so this activity is not
         // registered twice.
         if ( m_intf != null ) {
            m_intf.removeListener( VegaMusicListActivity.this );
         }
         m_intf = null;
         // Only this binder type yields an interface; any other binder leaves m_intf null.
         if ( service instanceof VegaMusicPlayService.Binder ) {
            m_intf = ( (VegaMusicPlayService.Binder)service ).asInterface();
            m_intf.addListener( VegaMusicListActivity.this );
         }

         if ( m_playing_sync ) {
            m_playing_sync = false;
            listPlayFiles();
         }
         // Redraws so rows pick up the playing state of the new connection.
         m_adapter.notifyDataSetChanged();
      }

      public void onServiceDisconnected( ComponentName className ) {
         m_intf.removeListener( VegaMusicListActivity.this );
         m_intf = null;
         m_adapter.notifyDataSetChanged();
      }
   };

   private void listFiles( String path, String def_file, boolean force ) {
      VegaServerConnection conn = m_session.getConnection();
      // A null, empty or "/" path finishes the activity rather than listing anything.
      if ( conn == null || path == null || path.length() == 0 || path.equals( "/" ) ) {
         finish();
         return;
      }

      boolean same = path.equals( m_path );
      setActionBarPath( path );
      m_ad.setAdKeywords( VegaStrings.forFileName( path, true ) );

      // For the same folder without force, the current list is kept when every row, folders
      // included, already has a non-empty time, meaning no media lookups remain.
      if ( !force && same && !m_files.isEmpty() ) {
         boolean perfect = true;
         for ( FileInfo f : m_files ) {
            if ( f.time.length() == 0 ) {
               perfect = false;
               break;
            }
         }
         if ( perfect ) {
            makeFileVisible( def_file );
            finishRefresh();
            return;
         }
      }

      // Any running task is cancelled before m_path changes, because the task reads m_path while
      // fetching and when storing its result.
      stopLoadingList();

      m_path = path;

      if ( !force ) {
         ArrayList<FileInfo> files = m_cache.get( path );
         if ( files != null ) {
            m_files = files;
            m_adapter.notifyDataSetChanged();
            makeFileVisible( def_file );
            finishRefresh();
            return;
         }
      }
      
      // A different folder is always fetched fresh; the same folder with gaps runs the task with
      // force false, so it only fills in the missing rows of m_files.
      startLoadingList( def_file, force || !same );
   }

   private void listPlayFiles() {
      if ( m_intf != null ) {
         // Opens the folder containing the playing file and scrolls to that file; a path with no
         // slash past index 0 does nothing.
         String path = m_intf.getPath();
         int i = path.lastIndexOf( '/' );
         if ( i > 0 ) {
            listFiles( path.substring( 0, i ), path, false );
         }
      }
   }

   private void startLoadingList( String def_file, boolean force ) {
      // listFiles calls stopLoadingList first, so a request is only dropped here if a task is
      // still running.
      if ( m_list_task == null || m_list_task.getStatus() != AsyncTask.Status.RUNNING ) {
         m_list_task = new ListFileTask();
         m_list_task.execute( def_file, Boolean.valueOf( force ) );
      }
   }

   private void stopLoadingList() {
      if ( m_list_task != null ) {
         m_list_task.cancel( false );
         m_list_task = null;
      }
   }

   private class ListFileTask extends AsyncTask<Object, Object, ArrayList<FileInfo>> {

      @Override
      protected void onPreExecute() {
         // Runs on the UI thread before the background work and starts the progress indicator that
         // finishRefresh ends.
         startRefresh();
      }
      
      @Override
      protected ArrayList<FileInfo> doInBackground( Object... params ) {
         VegaServerConnection conn = m_session.getConnection();
         if ( conn == null ) {
            return null;
         }
         
         // Parameter order matches the execute call: def_file, then force.
         String def_file = (String)params[ 0 ];
         boolean force = (Boolean)params[ 1 ];
         
         // With an empty list there is nothing to fill in, so the task falls back to a full fetch.
         if ( !force && m_files.isEmpty() ) {
            force = true;
         }
         
         ArrayList<FileInfo> files = new ArrayList<FileInfo>();
         if ( force ) {
            try {
               // Asks the server for audio entries of the current folder, already in the chosen
               // sort order.
               ArrayList<VegaServerConnection.EntryInfo> entries = conn.list( m_path, "audio", m_sort );
               for ( VegaServerConnection.EntryInfo e : entries ) {
                  if ( isCancelled() ) {
                     return null;
                  }
                  FileInfo f = new FileInfo();
                  f.isFolder = e.isFolder();
                  f.path = e.path;
                  f.name = VegaStrings.forFileName( e.name, f.isFolder );
                  // An empty time marks a row whose media info is still missing; the loop below
                  // fills it in.
                  f.time = "";
                  if ( f.isFolder ) {
                     // For folders the entry size is used as an item count in a plural string,
                     // e.g. 3 gives the "3 items" form.
                     f.meta = getResources().getQuantityString( R.plurals.item_count, (int)e.size, (int)e.size );
                  }
                  // Extra data supplies art, duration and artist directly; for a folder it
                  // replaces the count text in meta.
                  if ( e.extra != null ) {
                     f.image = e.extra.image;
                     f.time = VegaStrings.forTime( e.extra.duration );
                     f.meta = e.extra.artist;
                  }
                  files.add( f );
               }
            }
            catch ( IOException e ) {
               Log.d( "vega", "list", e );
               // A null result makes onPostExecute show the connection failure dialog.
               return null;
            }

            // Progress with n of 0 tells onProgressUpdate to show this new listing before the
            // per-file lookups start.
            publishProgress( 0, 0, files, def_file );
         }
         else {
            // Copies the same FileInfo objects, so the lookups below update the rows already on
            // screen.
            files.addAll( m_files );
         }
         
         ArrayList<FileInfo> invalid = null;
         // i counts every row, folders included, so progress runs over the whole list.
         int failed = 0, i = 0, n = files.size();
         for ( FileInfo f : files ) {
            ++i;
            if ( isCancelled() ) {
               break;
            }
            // Only files without a time are looked up; folders and already known files are
            // skipped.
            if ( !f.isFolder && f.time.length() <= 0 ) {
               try {
                  VegaServerConnection.MediaInfo info = conn.getMediaInfo( f.path, 0.0, "list" );
                  if ( isCancelled() ) {
                     break;
                  }
                  // The FileInfo is changed in place while the adapter may be showing it. The
                  // periodic notify in onProgressUpdate makes the change visible.
                  f.image = info.image;
                  f.time = VegaStrings.forTime( info.duration );
                  f.meta = info.artist;
               }
               catch ( Exception e ) {
                  String err = e.getMessage();
                  if ( err == null ) {
                     err = "";
                  }
                  // Files the server reports as bad path or bad media are removed from the result
                  // rather than counted as failures.
                  if ( err.equals( "err.path" ) || err.equals( "err.media" ) ) {
                     if ( invalid == null ) {
                        invalid = new ArrayList<FileInfo>();
                     }
                     invalid.add( f );
                  }
                  else {
                     Log.d( "vega", "list.getMusicInfo", e );
                     // Other errors are counted; the fifth one abandons the whole listing with
                     // null.
                     ++failed;
                     if ( failed >= 5 ) {
                        return null;
                     }
                  }
               }
               // Progress is published only after a lookup, carrying the row count and total.
               publishProgress( i, n );
            }
         }

         if ( invalid != null ) {
            // Work on a copy, because `files` was already handed to the adapter through
            // publishProgress above. Removing from it here would change the list the UI is
            // showing.
            ArrayList<FileInfo> new_files = new ArrayList<FileInfo>( files );
            new_files.removeAll( invalid );
            files = new_files;
         }

         return files;
      }
      
      @Override
      protected void onProgressUpdate( Object... values ) {
         // Updates that arrive after cancellation are ignored, so a stale task cannot replace the
         // list.
         if ( !isCancelled() ) {
            int i = (Integer)values[ 0 ], n = (Integer)values[ 1 ];
            if ( n == 0 ) {
               m_files = (ArrayList<FileInfo>)values[ 2 ];
               String def_file = (String)values[ 3 ];
               m_adapter.notifyDataSetChanged();
               makeFileVisible( def_file );
            }
            else {
               // Scales the count to the progress bar range; e.g. i = 3 of n = 12 gives a quarter
               // of Window.PROGRESS_END.
               setSupportProgress( i * Window.PROGRESS_END / n );
               // Redraws only every third row to limit repainting during long lookups.
               if (i % 3 ==0){
            	   m_adapter.notifyDataSetChanged();
               }
            }
         }
      }
      
      @Override
      protected void onPostExecute( ArrayList<FileInfo> result ) {
         finishRefresh();
         if ( result == null ){ 
            showConnectFailDialog();
         }
         else {
            m_files = result;
            m_adapter.notifyDataSetChanged();
            // When full, the first entry in iteration order, the least recently used, is removed
            // before the new listing goes in.
            if ( m_cache.size() >= MAX_CACHE_SIZE ) {
               Iterator<Map.Entry<String, ArrayList<FileInfo>>> it = m_cache.entrySet().iterator();
               it.next();
               it.remove();
            }
            // Stored under m_path, which listFiles cannot change while this task runs without
            // cancelling it first.
            m_cache.put( m_path, m_files );
         }
      }
      
      @Override
      protected void onCancelled() {
         // A cancelled AsyncTask does not call onPostExecute, so the progress indicator is ended
         // here.
         finishRefresh();
      }
   }

   /**
    * One list row; time stays empty until the duration is known, and image holds raw art bytes for
    * VegaMediaUtil.loadImage.
    */
   private static class FileInfo {
      public boolean isFolder;
      public String  path, name, time, meta;
      public byte[]  image;
   }
   
   private class FileListAdapter extends BaseAdapter {

      @Override
      public int getCount() {
         return m_files.size();
      }

      @Override
      public Object getItem( int pos ) {
         // Returns the position itself; callers read m_files directly.
         return pos;
      }

      @Override
      public long getItemId( int pos ) {
         return pos;
      }

      @Override
      public int getItemViewType( int pos ) {
         // Two view types keep recycled views on the matching layout: 1 for folders, 0 for files.
         return m_files.get( pos ).isFolder ? 1 : 0;
      }
      
      @Override
      public int getViewTypeCount() {
         return 2;
      }
      
      public View getView( int pos, View v, ViewGroup parent ) {
         FileInfo info = m_files.get( pos );

         // Because of the view types, a recycled view already has the right layout, so it is only
         // inflated when none is supplied.
         if ( v == null ) {
            if ( info.isFolder ) {
               v = getLayoutInflater().inflate( R.layout.item_folder, parent, false );
            }
            else {
               v = getLayoutInflater().inflate( R.layout.item_music_file, parent, false );
            }
         }

         ImageView image = (ImageView)v.findViewById( R.id.image );

         TextView name = (TextView)v.findViewById( R.id.text_title );
         name.setText( info.name );

         if ( info.isFolder ) {
            TextView desc = (TextView)v.findViewById( R.id.text_description );
            desc.setText( info.meta );

            image.setBackgroundResource( R.drawable.icon_folder_audio );
         }
         else {
            VegaMediaUtil.loadImage( image, info.image, R.drawable.bg_default_album );

            // A file row is highlighted when playback is active and its path equals the service's
            // path.
            boolean playing = m_playing && m_play_path.equals( info.path );

            int color = getResources().getColor( playing ? R.color.text_playing : R.color.text_item );
            name.setTextColor( color );
            
            ImageView icon = (ImageView)v.findViewById( R.id.icon_audio );
            icon.setBackgroundResource( playing ? R.drawable.icon_music_playing : R.drawable.icon_music_tiny );

            View description = v.findViewById( R.id.area_description );
            // The duration and artist area is hidden until the lookup has filled in the time.
            if ( info.time.length() == 0 ) {
               description.setVisibility( View.GONE );
            }
            else {
               description.setVisibility( View.VISIBLE );

               TextView duration = (TextView)v.findViewById( R.id.text_duration );
               duration.setText( info.time );

               TextView desc = (TextView)v.findViewById( R.id.text_description );
               desc.setText( info.meta );
            }
         }

         return v;
      }
   }
}
