/*
 * Formats values as display text: dimensions, durations, byte sizes, file names and extensions,
 * and server names and descriptions built from localized resources.
 */
package mobi.mivino.vega.util;

import android.content.Context;

import mobi.mivino.vega.R;
import mobi.mivino.vega.server.VegaServerConnection;

public final class VegaStrings
{
	public static String forDims( int width, int height )
	{
		return "" + width + "x" + height;
	}

	/**
	 * Rounds to whole seconds and adds hours only when they are nonzero: 3725.4 gives "1:02:05"
	 * and 65 gives "01:05". Negative input gives a single space.
	 */
	public static String forTime( double sec )
	{
		if( sec < 0 )
			return " ";
		int isec = (int)Math.round( sec );
		int min = (isec / 60) % 60;
		int hour = (isec / 3600);
		int sect = isec % 60;
		if( hour > 0 )
			return String.format( "%d:%02d:%02d", hour, min, sect );
		else
			return String.format( "%02d:%02d", min, sect );
	}

	/**
	 * Uses decimal units rounded half up: 1499 gives "1KB" and 1500 gives "2KB". Below ten million
	 * it shows thousands of KB with a comma, so 1234567 gives "1,235KB"; above that it shows whole
	 * MB.
	 */
	public static String forSize( long size )
	{
		if( size < 1000 )
			return size + "B";
		else if( size < 1000*1000 )
			return ((size + 500) / 1000) + "KB";
		else if( size < 10*1000*1000 )
		{
			long s = size + 500;
			return String.format( "%d,%03dKB", s / (1000*1000), (s / 1000) % 1000 );
		} else
			return ((size + 500*1000) / (1000*1000)) + "MB";
	}

	/**
	 * Keeps the text after the last '/', cuts a file's extension unless its dot comes first, and
	 * turns '_' into spaces: "/a/my_song.mp3" gives "my song".
	 */
	public static String forFileName( String file, boolean is_dir )
	{
		if( file == null || file.length() == 0 || file.equals( "/" ) )
			return "";
		int p = file.lastIndexOf( '/' );
		if( p >= 0 )
			file = file.substring( p + 1 );
		if( ! is_dir )
		{
			p = file.lastIndexOf( '.' );
			if( p > 0 )
				file = file.substring( 0, p );
		}
		return file.replace( '_', ' ' );
	}

	/**
	 * Upper-cases the text after the last dot, so "song.mp3" gives "MP3"; a name without a dot
	 * gives "".
	 */
	public static String forFileExt( String file )
	{
		if( file == null || file.length() == 0 || file.equals( "/" ) )
			return "";
		int p = file.lastIndexOf( '.' );
		if( p < 0 )
			return "";
		else
			return file.substring( p + 1 ).toUpperCase();
	}

	/**
	 * A nonempty name wins. Otherwise the hint follows the type, and a null server or an unknown
	 * type falls back to the local hint.
	 */
	public static String forServerName( Context context, VegaServerConnection.ServerInfo server )
	{
		if( server == null )
			return context.getString( R.string.hint_local_server );
		if( server.name != null && server.name.length() != 0 )
			return server.name;
		if( server.type.equals( "static" ) )
			return context.getString( R.string.hint_static_server );
		if( server.type.equals( "remote" ) )
			return context.getString( R.string.hint_remote_server );
		return context.getString( R.string.hint_local_server );
	}

	public static String forServerDescription( Context context, VegaServerConnection.ServerInfo server )
	{
		String addr;
		if( server.type.equals( "static" ) )
		{
			// The uri of a static server is expected in host:port form.
			String[] hp = server.uri.split( ":" );
			addr = context.getString( R.string.desc_static_server, hp[0], hp[1] );
		} else if( server.type.equals( "remote" ) )
		{
			String pin = server.uri;
			// A twelve-character code is shown in groups of four, so "123456789012" becomes "1234
			// 5678 9012".
			if( pin.length() == 12 )
				pin = pin.substring( 0, 4 ) + " " + pin.substring( 4, 8 ) + " " + pin.substring( 8 );
			addr = context.getString( R.string.desc_remote_server, pin );
		} else
		{
			String pin = server.pin;
			if( pin != null && pin.length() == 12 )
			{
				pin = pin.substring( 0, 4 ) + " " + pin.substring( 4, 8 ) + " " + pin.substring( 8 );
				addr = context.getString( R.string.desc_auto_server, pin );
			} else
			{
				addr = context.getString( R.string.desc_local_server );
			}
		}
		return addr;
	}
}
