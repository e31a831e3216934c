/*
 * Provides app-level values: name and icon resources chosen by license ad-feature checks, a
 * display version read from the package manager, version comparison, properties from the
 * server.properties asset, and server details from raw JSON resources. getAppVersion and
 * compareAppVersion both go through parseAppVersion, which turns a dotted version name into a
 * fixed array of ints.
 */
package mobi.mivino.vega.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;
import java.util.Scanner;

import org.json.JSONObject;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaLicense;

public class VegaAppUtil
{
	public static int getAppName()
	{
		// Feature 2 selects the free name, which becomes the trial name when feature 4 is also
		// present; without feature 2 the plain name is used.
		if( VegaLicense.hasAdFeature( 2 ) )
			if( VegaLicense.hasAdFeature( 4 ) )
				return R.string.app_name_trial;
			else
				return R.string.app_name_free;
		return R.string.app_name;
	}

	public static int getAppIcon()
	{
		// The same two features as getAppName: the free icon appears only when feature 2 is
		// present and feature 4 is absent.
		if( VegaLicense.hasAdFeature( 2 ) &&
			! VegaLicense.hasAdFeature( 4 ) )
			return R.drawable.icon_app_free;
		return R.drawable.icon_app;
	}

	public static String getAppVersion( Context context, boolean show_beta ) throws PackageManager.NameNotFoundException
	{
		PackageInfo pi = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
		int[] ver = parseAppVersion( pi.versionName, show_beta );
		if( ver == null )
			return pi.versionName;
		StringBuilder sb = new StringBuilder();
		for( int n = 3; n >= 0; n -- )
		{
			int v = ver[n];
			if( sb.length() == 0 && v <= 0 && n > 1 )
				continue;
			if( sb.length() > 0 )
				sb.insert( 0, '.' );
			sb.insert( 0, v );
		}
		if( show_beta && ver[4] > 0 )
			sb.append( " beta" ).append( ver[4] );
		return sb.toString();
	}

	/**
	 * Fills up to four components, plus a fifth for the beta number when with_beta is set. Missing
	 * parts stay 0, extra parts are ignored, and any non-integer part makes the result null. With
	 * beta, a part above 100 after the first bumps the previous component: "1.2.103" gives
	 * [1,3,0,0,3], which getAppVersion shows as "1.3 beta3".
	 */
	private static int[] parseAppVersion( String version_name, boolean with_beta )
	{
		String[] parts = version_name.split( "\\." );
		int[] ver = new int[(with_beta ? 5 : 4)];
		for( int i = 0; i < parts.length && i < ver.length; i++ )
			try
			{
				int d = Integer.parseInt( parts[i] );
				if( with_beta && i > 0 && d > 100 )
				{
					ver[i-1] ++;
					ver[4] = d - 100;
				} else
				{
					ver[i] = d;
				}
			} catch( Exception e )
			{
				ver = null;
				break;
			}
		return ver;
	}

	/**
	 * Returns the first nonzero difference of the four components, so "1.10" against "1.9" gives
	 * 1; null or unparsable input compares as 0.
	 */
	public static int compareAppVersion( String a, String b )
	{
		if( a != null && b != null )
		{
			int[] va = parseAppVersion( a, false );
			int[] vb = parseAppVersion( b, false );
			if( va != null && vb != null )
			{
				for( int i = 0; i < 4; i++ )
				{
					int d = va[i] - vb[i];
					if( d != 0 )
						return d;
				}
			}
		}
		return 0;
	}

	/**
	 * Any failure to open or load the asset is swallowed, so callers get an empty or partly filled
	 * Properties instead of an exception.
	 */
	public static Properties getAppServerProperties( Context context )
	{
		AssetManager am = context.getAssets();
		Properties p = new Properties();
		try
		{
			InputStream in = am.open( "server.properties" );
			try
			{
				p.load( in );
			} finally
			{
				in.close();
			}
		} catch( Exception e )
		{
		}
		return p;
	}

	/**
	 * A server described by a raw JSON resource: name, type, uri, optional user and pass.
	 */
	public static JSONObject getServerInfo( Context context, int raw_res ) throws Exception
	{
		InputStream in = context.getResources().openRawResource( raw_res );
		try
		{
			// The \A delimiter makes the Scanner return the whole UTF-8 stream as one token; an
			// empty resource makes next() throw.
			return new JSONObject( new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next() );
		} finally
		{
			in.close();
		}
	}
}
