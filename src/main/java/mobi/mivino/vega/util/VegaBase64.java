package mobi.mivino.vega.util;

import android.util.Base64;

/**
 * Standard Base64, the Java path beside the native decoder of vega-util.
 */
public final class VegaBase64
{
	/**
	 * wrap breaks the text into lines; the protocol's values are sent unwrapped.
	 */
	public static byte[] encode( byte[] data, boolean wrap )
	{
		return Base64.encode( data, wrap ? Base64.DEFAULT : Base64.NO_WRAP );
	}

	public static byte[] decode( byte[] base64 )
	{
		return Base64.decode( base64, Base64.DEFAULT );
	}

	public static byte[] decode( String base64 )
	{
		return Base64.decode( base64, Base64.DEFAULT );
	}
}
