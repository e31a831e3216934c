/*
 * Decides which media support the device gets: it loads the vega-media-util native library, loads
 * a hardware library matched to CPU and platform level, picks the URL scheme for HTTP Live
 * streams, and decodes image bytes into an ImageView. loadHardwareSupport sets a testing flag in
 * shared preferences before the native load and clears it afterwards. If the process dies during
 * the load, the next call finds the flag, shows an incompatibility message and stores hardware
 * support as disabled.
 */
package mobi.mivino.vega.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaDialogBuilder;
import mobi.mivino.vega.VegaSession;

public class VegaMediaUtil
{
	private static final String TAG = "vega-media-util";

	/**
	 * Set to false when the native helper fails to load; its JNI methods are then never called.
	 */
	private static boolean _has_native = true;

	static
	{
		try
		{
			System.loadLibrary( TAG );
		} catch( Throwable e )
		{
			_has_native = false;
		}
	}

	private native static boolean jniLoadMediaLibrary( String path );
	private native static String jniGetHttpLiveScheme( int platformVersion );

	/**
	 * Ensures the hardware library load is tried at most once per process.
	 */
	private static boolean _init_hw = false;

	/**
	 * Tried only when the native helper is present and on API 8 to 10. The name gets "-neon" on
	 * NEON CPUs and "-8" on API 8, otherwise "-9", so NEON on API 10 loads "vega-hw-neon-9" from
	 * the app's lib directory. Any throwable counts as failure.
	 */
	private static synchronized boolean loadHardwareLibrary( Context context )
	{
		String lib_name = "vega-hw";
		boolean result = false;
		if( ! _has_native || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO || Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 )
		{
			Log.i( TAG, "skip " + lib_name + " : not supported" );
		} else
		{
			lib_name += (VegaUtil.hasArmNeon() ? "-neon" : "");
			lib_name += (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "-8" : "-9");
			try
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo( context.getPackageName(), 0 );
				String path = pi.applicationInfo.dataDir + "/lib/" +
					System.mapLibraryName( lib_name );
				result = jniLoadMediaLibrary( path );
				if( result )
					Log.i( TAG, "load " + lib_name + " : succeed" );
				else
					Log.i( TAG, "skip " + lib_name + " : load failed" );
			} catch( Throwable e )
			{
				Log.i( TAG, "skip " + lib_name + " : load failed", e );
			}
		}
		return result;
	}

	/**
	 * Returns true unless hardware support ends up disabled, whatever the soft_acceleration
	 * preference holds. When fm is given, the failure message is shown as a dialog fragment;
	 * otherwise it is a plain dialog.
	 */
	public static synchronized boolean loadHardwareSupport( Context context, FragmentManager fm )
	{
		SharedPreferences prefs = VegaSession.getPrefs( context );
		boolean testing = prefs.getBoolean( "soft_acceleration_testing", false );
		boolean disabled = prefs.getBoolean( "soft_acceleration_disabled", false );
		boolean avail = (! disabled && prefs.getBoolean( "soft_acceleration", false ));
		if( testing )
		{
			if( fm != null )
				VegaDialogBuilder.createMessageDialog(
					R.string.title_incompatible, R.string.msg_hardware_support_fail )
						.show( fm, "video-hw-fail" );
			else
				VegaDialogBuilder.createMessageDialog( context,
					R.string.title_incompatible, R.string.msg_hardware_support_fail ).show();
			disabled = true;
			avail = false;
		}
		if( ! disabled && ! _init_hw )
		{
			_init_hw = true;
			SharedPreferences.Editor editor = prefs.edit();
			// commit writes synchronously, so the flag is stored before the native load starts.
			editor.putBoolean( "soft_acceleration_testing", true );
			editor.commit();
			testing = true;
			disabled = (! loadHardwareLibrary( context ));
			if( disabled )
				avail = false;
		}
		// Rewrites the preferences only to clear the testing flag or when a stored value changed.
		if( testing || disabled != prefs.getBoolean( "soft_acceleration_disabled", false ) ||
			avail != prefs.getBoolean( "soft_acceleration", false ) )
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove( "soft_acceleration_testing" );
			editor.putBoolean( "soft_acceleration_disabled", disabled );
			editor.putBoolean( "soft_acceleration", avail );
			editor.commit();
		}
		return ! disabled;
	}

	public static boolean loadImage( ImageView view, byte[] image )
	{
		return loadImage( view, image, 0 );
	}

	/**
	 * A null or undecodable image or OutOfMemoryError falls back to def_res, or to no drawable
	 * when def_res is 0.
	 */
	public static boolean loadImage( ImageView view, byte[] image, int def_res )
	{
		boolean found = false;
		if( image != null )
		{
			try
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = false;
				// Purgeable, input-shareable decoding lets the platform free the pixels and keep a
				// reference to the source array instead of copying it.
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				Bitmap bm = BitmapFactory.decodeByteArray( image, 0, image.length, opts );
				// A null bitmap from undecodable data is also set here; the fallback below then
				// replaces it.
				view.setImageBitmap( bm );
				found = ( bm != null );
			} catch( OutOfMemoryError e )
			{
			}
		}
		if( ! found )
			if( def_res != 0 )
				view.setImageResource( def_res );
			else
				view.setImageDrawable( null );
		return found;
	}

	/**
	 * False below API 9, where the scheme for the android player is empty.
	 */
	public static boolean hasHttpLive()
	{
		return (getHttpLiveScheme( "android" ).length() > 0);
	}

	private static String _http_live_scheme = null;

	/**
	 * The soft and safe players always get "http" without caching. Other players share one cached
	 * result: "" below API 9, "http" without the native helper or from API 11 on, and otherwise
	 * the native answer for API 9 or 10, with "*" mapped to "httplive".
	 */
	public synchronized static String getHttpLiveScheme( String player_type )
	{
		String result;
		if( player_type.equals( "soft" ) || player_type.equals( "safe" ) )
		{
			result = "http";
		} else
		{
			if( _http_live_scheme == null )
			{
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )
					_http_live_scheme = "";
				else if( ! _has_native || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					_http_live_scheme = "http";
				else
				{
					_http_live_scheme =
						jniGetHttpLiveScheme( Build.VERSION.SDK_INT );
					if( _http_live_scheme.equals( "*" ) )
						_http_live_scheme = "httplive";
				}
			}
			result = _http_live_scheme;
		}
		return result;
	}
}
