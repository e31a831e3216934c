/*
 * Connects to one media server, named by the type and URI in the launching intent, logs in, and
 * lists its top-level media folders; tapping a folder opens the music, image or video list for it.
 * LoginTask runs first. It reuses the session's connection when type and URI match, or else
 * builds, greets and stores a new one. It returns an integer code that its onPostExecute turns
 * into a login prompt, a failure or version dialog, or a posted folder listing. ListFolderTask
 * then fills m_folders for FolderListAdapter and, on a fresh start, jumps once into the saved last
 * directory. onStop cancels both tasks and flags which were cut short, so onRestart can run them
 * again.
 */
package mobi.mivino.vega;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import mobi.mivino.vega.activity.VegaImageListActivity;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerRegistry;
import mobi.mivino.vega.util.VegaAppUtil;
import mobi.mivino.vega.util.VegaStrings;

public class VegaServerActivity extends VegaSessionActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Carries the folder listing posted after a successful login; onStop empties its queue so a
	 * pending listing never runs on a stopped activity.
	 */
	private Handler m_handler = new Handler();

	private VegaSession m_session;

	private ListView m_list;
	private FolderListAdapter m_adapter;
	/**
	 * Replaced as a whole by each finished listing and read by position in both the adapter and
	 * onItemClick; starts empty so getCount works before any listing.
	 */
	private ArrayList<FolderInfo> m_folders;
	private VegaLicense m_ad;

	private LoginTask m_login_task;
	private ListFolderTask m_list_task;

	private String m_server_type;
	private String m_server_uri;
	private String m_server_name;

	private String m_user;
	private String m_pass;
	private boolean m_remember;

	/**
	 * True only on a fresh start (no saved state); the first successful listing clears it, so the
	 * jump to the last directory happens at most once.
	 */
	private boolean m_jump;
	// Set by onStop when it cut the login or the listing short; onRestart runs it again.
	private boolean m_relogin;
	private boolean m_relist;

	@Override
	public void onCreate( Bundle saves )
	{
		super.onCreate( saves );

		// long overload of the Sherlock activity
		requestWindowFeature( (long)Window.FEATURE_PROGRESS );
		requestWindowFeature( (long)Window.FEATURE_INDETERMINATE_PROGRESS );

		m_session = VegaSession.getInstance();

		m_adapter = new FolderListAdapter();
		m_folders = new ArrayList<FolderInfo>();

		Intent it = getIntent();
		m_server_type = it.getStringExtra( "type" );
		m_server_uri = it.getStringExtra( "uri" );

		// A fresh start takes the name from the intent and the credentials from the connection
		// preferences; a recreated activity takes them from the bundle that onSaveInstanceState
		// fills under the same keys, and never jumps.
		if( saves == null ) {
			m_jump = true;
			m_server_name = it.getStringExtra( "name" );
			loadAuthInfo();
		}
		else {
			m_jump = false;
			m_server_name = saves.getString( "server.name" );
			m_user = saves.getString( "server.user" );
			m_pass = saves.getString( "server.pass" );
			m_remember = saves.getBoolean( "server.remember" );
		}

		setContentView( R.layout.list_files );
		m_list = (ListView)findViewById( R.id.list );
		m_list.focusableViewAvailable( m_list );
		m_list.setAdapter( m_adapter );
		m_list.setOnItemClickListener( this );

		m_ad = VegaLicense.create( this );
		m_ad.refreshAd();

		setActionBarTitle( m_server_name );
		// True lets LoginTask ask for credentials before logging in to a non-public server whose
		// remember flag is off.
		startConnectingServer( true );
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Each return to this screen stores root as the last directory.
		m_session.saveLastDirPref( this, "/" );
		// A relogin takes precedence, since a successful login ends by listing the folders anyway.
		if( m_relogin ) {
			startConnectingServer( true );
		}
		else if( m_relist ) {
			listFolders();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Credentials are written on every pause, so they persist even if the activity is then
		// killed.
		saveAuthInfo();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Statuses are read before the stop methods null the task fields; reversing the order
		// would always leave both flags false.
		m_relogin = m_login_task != null && m_login_task.getStatus() != AsyncTask.Status.FINISHED;
		m_relist = m_list_task != null && m_list_task.getStatus() != AsyncTask.Status.FINISHED;
		stopConnectingServer();
		stopLoadingList();
		m_handler.removeCallbacksAndMessages( null );
	}

	@Override
	protected void onSaveInstanceState( Bundle saves )
	{
		super.onSaveInstanceState( saves );
		saves.putString( "server.name", m_server_name );
		saves.putString( "server.user", m_user );
		saves.putString( "server.pass", m_pass );
		saves.putBoolean( "server.remember", m_remember );
	}

	private void startConnectingServer( boolean popup_login )
	{
		// Only a task still running blocks a new start; a pending or finished one is simply
		// replaced.
		if( m_login_task == null || m_login_task.getStatus() != AsyncTask.Status.RUNNING ) {
			m_login_task = new LoginTask();
			m_login_task.execute( popup_login );
		}
	}

	private void stopConnectingServer()
	{
		if( m_login_task != null ) {
			// cancel(false) lets the background work finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so no result dialog appears.
			m_login_task.cancel( false );
			m_login_task = null;
		}
	}

	private void loadAuthInfo()
	{
		SharedPreferences prefs = m_session.getConnectionPrefs( this, m_server_type, m_server_uri );

		// Without preferences the fields keep their current values; the defaults are an empty user
		// and password with remember on.
		if( prefs != null ) {
			m_user = prefs.getString( "username", "" );
			m_pass = prefs.getString( "password", "" );
			m_remember = prefs.getBoolean( "remember", true );
		}
	}

	private void saveAuthInfo()
	{
		SharedPreferences prefs = m_session.getConnectionPrefs( this, m_server_type, m_server_uri );

		if( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString( "username", m_user );
			// With remember off the stored password becomes an empty string, while m_pass in
			// memory stays usable for this activity's lifetime.
			edit.putString( "password", m_remember ? m_pass : "" );
			edit.putBoolean( "remember", m_remember );
			edit.commit();
		}
	}

	private void listFolders()
	{
		VegaServerConnection conn = m_session.getConnection();

		// Stopping first nulls the task field, so a refresh always replaces an in-flight listing
		// instead of being ignored by startLoadingList's running check.
		if( conn != null ) {
			stopLoadingList();
			startLoadingList();
		}
	}

	private void startLoadingList()
	{
		if( m_list_task == null || m_list_task.getStatus() != AsyncTask.Status.RUNNING ) {
			m_list_task = new ListFolderTask();
			m_list_task.execute();
		}
	}

	private void stopLoadingList()
	{
		if( m_list_task != null ) {
			m_list_task.cancel( false );
			m_list_task = null;
		}
	}

	private void openFolder( String type, String path )
	{
		// Any type other than "audio-folder" or "image-folder" opens the video list.
		if( type.equals( "audio-folder" ) ) {
			Intent it = new Intent( this, VegaMusicListActivity.class );
			it.putExtra( "path", path );
			startActivity( it );
		}
		else if( type.equals( "image-folder" ) ) {
			Intent it = new Intent( this, VegaImageListActivity.class );
			it.putExtra( "path", path );
			startActivity( it );
		}
		else {
			Intent it = new Intent( this, VegaVideoListActivity.class );
			it.putExtra( "path", path );
			startActivity( it );
		}
	}

	//
	// events
	//

	@Override
	public void onItemClick( AdapterView<?> parent, View v, int pos, long id )
	{
		// pos indexes m_folders directly, matching the adapter's getCount.
		FolderInfo info = m_folders.get( pos );
		openFolder( info.type, info.path );
	}

	@Override
	protected void onRefresh()
	{
		// Pull-to-refresh from the session activity re-runs only the listing, not the login.
		listFolders();
	}

	//
	// dialogs
	//

	private void showLoginDialog()
	{
		if( !isTerminated() ) {

			DialogFragment f = new SherlockDialogFragment() {
				public Dialog onCreateDialog( Bundle saves )
				{
					// The fields are prefilled with the current credentials, so after a failure
					// the user edits what was last typed.
					final View v = getActivity().getLayoutInflater().inflate( R.layout.info_auth, null );

					EditText user = (EditText)v.findViewById( R.id.edit_user );
					EditText pass = (EditText)v.findViewById( R.id.edit_pass );
					CheckBox remember = (CheckBox)v.findViewById( R.id.toggle_remember );
						
					user.setText( m_user );
					pass.setText( m_pass );
					remember.setChecked( m_remember );
	
					AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
					builder.setIcon( android.R.drawable.ic_dialog_info );
					builder.setTitle( R.string.title_login );
					builder.setView( v );
					builder.setPositiveButton( R.string.btn_login, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which )
						{
							// The views are looked up again through v, the final reference this
							// listener can capture.
							EditText user = (EditText)v.findViewById( R.id.edit_user );
							EditText pass = (EditText)v.findViewById( R.id.edit_pass );
							CheckBox remember = (CheckBox)v.findViewById( R.id.toggle_remember );
								
							m_user = user.getText().toString();
							m_pass = pass.getText().toString();
							m_remember = remember.isChecked();
		
							dialog.dismiss();
							// Passing false skips the prompt this time, so a rejected password now
							// returns -2 and shows the failure dialog rather than looping to this
							// one.
							startConnectingServer( false );
						}
					} );
					builder.setNegativeButton( R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.cancel();
						}
					} );
					return builder.create();
				}

				// Cancel or back both end the activity, since there is nothing to show without a
				// login.
				public void onCancel( DialogInterface dialog )
				{
					finish();
				}
			};
			f.show( getSupportFragmentManager(), "login" );
		}
	}

	private void showLoginFailDialog()
	{
		if( !isTerminated() ) {

			DialogFragment f = new SherlockDialogFragment() {
				public Dialog onCreateDialog( Bundle saves )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
					builder.setIcon( android.R.drawable.ic_dialog_alert );
					builder.setTitle( R.string.title_login );
					builder.setMessage( R.string.msg_login_failed );
					builder.setPositiveButton( R.string.btn_try_again, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which )
						{
							dialog.dismiss();
							// Reopens the prompt with the rejected values already filled in.
							showLoginDialog();
						}
					});
					builder.setNegativeButton( R.string.btn_disconnect, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which )
						{
							finish();
						}
					});
					return builder.create();
				}
			};
			f.show( getSupportFragmentManager(), "login-fail" );
		}
	}

	private void showServerTooOldDialog( Properties props )
	{
		if( !isTerminated() ) {
			Integer id = R.string.msg_server_too_old;
			String url = props.getProperty( "url" );
			// msg is either the formatted text with the download URL or the plain resource id as
			// an Integer; createFatalDialog takes either as an Object.
			Object msg = ( url != null ) ? getString( R.string.msg_server_too_old_download , url )
					: id;

			DialogFragment f = VegaDialogBuilder.createFatalDialog(
					Integer.valueOf( R.string.title_incompatible ), msg );
			f.show( getSupportFragmentManager(), "server-too-old" );
		}
	}

	private void showServerTooNewDialog()
	{
		if( !isTerminated() ) {
			int id = R.string.msg_server_too_new;
			DialogFragment f = VegaDialogBuilder.createFatalDialog(
					Integer.valueOf( R.string.title_incompatible ), Integer.valueOf( id ) );
			f.show( getSupportFragmentManager(), "server-too-new" );
		}
	}

	private void showServerDeprecatedDialog( Properties props )
	{
		if( !isTerminated() ) {
			// A missing URL is formatted in as an empty string; this dialog is only a message, so
			// the listing still goes ahead.
			String url = props.getProperty( "url", "" );
			String msg = getString( R.string.msg_server_deprecated, url );

			DialogFragment f = VegaDialogBuilder.createMessageDialog(
					Integer.valueOf( R.string.title_deprecated ), msg);
			f.show( getSupportFragmentManager(), "server-deprecated" );
		}
	}

	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    m_session.removeCachedData();
	}

	//
	// tasks
	//

	private class LoginTask extends AsyncTask< Boolean, Integer, Integer >
	{
		/**
		 * Created lazily on the first progress update; a reused connection publishes no progress,
		 * so no dialog appears.
		 */
		ProgressDialog m_progress;

		@Override
		protected Integer doInBackground( Boolean... params )
		{
			// Result codes: 1 success, 0 connection failure, -1 show the prompt, -2 login
			// rejected, -3 on "err.protocol.new", -4 on "err.protocol.old".
			boolean popup_login = params[0];

			try {
				VegaServerConnection conn = m_session.getConnection();

				// An existing connection is reused only when both its type and URI equal this
				// screen's server.
				if( conn == null || !conn.getType().equals( m_server_type )
						|| !conn.getUri().equals( m_server_uri ) ) {
					publishProgress( 0 );
					VegaServerConnection.ServerInfo info = m_session.loadServerPref( VegaServerActivity.this, m_server_type, m_server_uri );
					conn = VegaServerRegistry.getServer( VegaServerActivity.this, info );
					publishProgress( 1 );
					conn.hello();
					m_session.setConnection( conn );
					// Reloaded after a new connection is stored, so credentials come from this
					// server's preferences.
					loadAuthInfo();
					publishProgress( 2 );
				}

				// Public servers skip the credential checks and log in directly.
				if( !conn.isPublic() ) {
					// For example, first attempt with remember off gives -1 even with a stored
					// user; a later attempt with an empty user also gives -1.
					if( ( popup_login && !m_remember ) || m_user.length() == 0 )
						return -1;
				}

				String license = VegaLicense.hasAdFeature( 2 )? "free" : "normal";
				conn.login( VegaServerActivity.this, m_user, m_pass, license );
			}
			catch( IOException e ) {
				String err = e.getMessage();

				// Auth errors keep the connection open for the retry: -1 on the first attempt, -2
				// after the prompt.
				if( err != null && err.startsWith( "err.auth" ) ) {
					return ( popup_login ? -1 : -2 );
				}

				// Any other IO error drops the connection, so the next attempt builds a fresh one.
				m_session.closeConnection();

				if( err != null && err.equals( "err.protocol.old" ))
					return -4;

				if( err != null && err.equals( "err.protocol.new" ))
					return -3;

				return 0;
			}
			catch( Exception e ) {
				m_session.closeConnection();
				Log.d( "vega", "fail to login", e );
				return 0;
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate( Integer... values )
		{
			if( !isFinishing() ) {
				int step = values[0];

				// Cancelling this dialog ends the activity rather than just the login.
				if( m_progress == null ) {
					m_progress = ProgressDialog.show( VegaServerActivity.this, m_server_name,
							getString( R.string.msg_resolving ), true, true, new DialogInterface.OnCancelListener() {
								public void onCancel( DialogInterface dialog )
								{
									m_progress.dismiss();
									finish();
								}
							} );
				}

				// Step 0 keeps the initial resolving message.
				if( step == 1 ) {
					m_progress.setMessage( getString( R.string.msg_connecting ) );
				}
				else if( step == 2 ) {
					m_progress.setMessage( getString( R.string.msg_logging_in ) );
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			if( m_progress != null ) {
				m_progress.dismiss();
			}
		}

		@Override
		protected void onPostExecute( Integer result )
		{
			if( m_progress != null && !isFinishing() ) {
				m_progress.dismiss();
			}

			// handle result
			if( result == 0 ) {
				showConnectFailDialog();
			}
			else if( result == -1 ) {
				showLoginDialog();
			}
			else if( result == -2 ) {
				showLoginFailDialog();
			}
			else if( result == -3 ) {
				Properties props = VegaAppUtil.getAppServerProperties( VegaServerActivity.this );
				showServerTooOldDialog( props );
			}
			else if( result == -4 ) {
				showServerTooNewDialog();
			}
			else if( m_session.getConnection() == null ) {
				showConnectFailDialog();
			}
			else {
				// start server
				VegaServerConnection conn = m_session.getConnection();
				m_session.updateServerPref( VegaServerActivity.this, conn.getInfo() );

				Properties props = VegaAppUtil.getAppServerProperties( VegaServerActivity.this );

				// A server version lower than the app's expected one only warns through the
				// deprecated dialog; the listing still runs.
				if( VegaAppUtil.compareAppVersion( conn.getVersion(), props.getProperty( "version" ) ) < 0 ) {
					showServerDeprecatedDialog( props );
				}

				// Posted through m_handler so onStop's removeCallbacksAndMessages can drop it.
				m_handler.post( new Runnable() {
					public void run()
					{
						listFolders();
					}
				} );
			}
		}
	}

	private class ListFolderTask extends AsyncTask< Void, Void, ArrayList< FolderInfo > >
	{
		@Override
		protected void onPreExecute()
		{
			// startRefresh here pairs with finishRefresh in onPostExecute or onCancelled, so the
			// indicator stops on both paths.
			startRefresh();
		}

		@Override
		protected ArrayList< FolderInfo > doInBackground( Void... params )
		{
			VegaServerConnection conn = m_session.getConnection();

			if( conn == null )
				return null;

			ArrayList< FolderInfo > files = new ArrayList< FolderInfo >();

			try {
				ArrayList< VegaServerConnection.EntryInfo > entries = conn.list( "/", "media", null );

				for( VegaServerConnection.EntryInfo e : entries ) {
					// Checked per entry; the null goes nowhere, because a cancelled task gets
					// onCancelled instead of onPostExecute.
					if( isCancelled() )
						return null;

					FolderInfo f = new FolderInfo();
					f.path = e.path;
					f.name = VegaStrings.forFileName( e.name, e.isFolder() );
					f.type = e.type;
					// The size text is a plural item count, with the entry size cast to int for
					// both quantity and format argument.
					f.size = getResources().getQuantityString(
							R.plurals.item_count, (int)e.size, (int)e.size );
					files.add( f );
				}
				return files;
			}
			catch( IOException e ) {
				Log.d( "vega", "list", e );
			}
			return null;
		}

		@Override
		protected void onPostExecute( ArrayList< FolderInfo > result )
		{
			finishRefresh();

			// Null covers both a missing connection and an IO error while listing.
			if( result == null ) {
				showConnectFailDialog();
			}
			else {
				m_folders = result;
				m_adapter.notifyDataSetChanged();

				if( m_jump ) {
					// jump to last dir
					m_jump = false;

					String target = m_session.loadLastDirPref( VegaServerActivity.this );
					// The trailing slashes make the match whole-segment: target "/Movies/Drama"
					// becomes "/Movies/Drama/", which matches folder "/Movies" via "/Movies/" but
					// not folder "/Mov".
					String target_dir = target + "/";

					for( FolderInfo folder : m_folders ) {
						if( target_dir.startsWith( folder.path + "/" ) ) {
							// Opens the saved target path itself with the matched folder's type,
							// not the top-level folder.
							openFolder( folder.type, target );
							break;
						}
					}
				}
			}

		}

		@Override
		protected void onCancelled()
		{
			finishRefresh();
		}
	}

	/**
	 * One row of the listing; path and type come from the server entry, name and size are display
	 * text built in ListFolderTask.
	 */
	private static class FolderInfo
	{
		public String path;
		public String type;
		public String name;
		public String size;
		public boolean isFolder;
	}

	private class FolderListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{ 
			return m_folders.size();
		}

		@Override
		public Object getItem( int pos )
		{
			return pos;
		}

		@Override
		public long getItemId( int pos )
		{
			return pos;
		}

		@Override
		public View getView( int pos, View view,  ViewGroup parent )
		{
			FolderInfo info = m_folders.get( pos );

			if( view == null )
				view = getLayoutInflater().inflate( R.layout.item_folder, parent, false );

			TextView name = (TextView)view.findViewById( R.id.text_title );
			name.setText( info.name );

			TextView size = (TextView)view.findViewById( R.id.text_description );
			size.setText( info.size );

			ImageView image = (ImageView)view.findViewById( R.id.image );

			// A null or empty type gets the video icon; other types are sorted by their "audio-"
			// or "image-" prefix, with the rest shown as video.
			if( info.type == null || info.type.length() == 0 ) {
				image.setBackgroundResource( R.drawable.icon_folder_video );	// default type
			} else if( info.type.startsWith( "audio-" ) ) {
				image.setBackgroundResource( R.drawable.icon_folder_audio );
			} else if( info.type.startsWith( "image-" ) ) {
				image.setBackgroundResource( R.drawable.icon_folder_image );
			} else {
				image.setBackgroundResource( R.drawable.icon_folder_video );
			}

			return view;
		}
	}
}
