/*
 * Reports CPU family, feature bits and core count, decodes Base64 and checks for native functions
 * through the vega-util library. When that library fails to load, it returns fixed answers
 * instead: unknown family, no features, one CPU, the Java VegaBase64 decoder, and false.
 */
package mobi.mivino.vega.util;

public final class VegaUtil
{
	public static final int CPU_UNKNOWN	= 0;
	public static final int CPU_ARM		= 1;
	public static final int CPU_X86		= 2;
 
	/**
	 * Bit masks tested against the value getCpuFeatures returns.
	 */
	public static final int FEATURE_ARM_V7			= 0x1;
	public static final int FEATURE_ARM_VFPV3		= 0x2;
	public static final int FEATURE_ARM_NEON		= 0x4;
	public static final int FEATURE_ARM_LDREX_STREX	= 0x8;
 
	/**
	 * Guards every JNI call below.
	 */
	private static boolean _has_native = true;

	static
	{
		try
		{
			System.loadLibrary( "vega-util" );
		} catch( Throwable ex )
		{
			_has_native = false;
		}
	}

	private native static int jniGetCpuFamily();
	private native static int jniGetCpuFeatures();
	private native static int jniGetCpuCount();
	private native static byte[] jniDecodeBase64( byte[] base64 );
	private native static byte[] jniDecodeBase64( String base64 );
	private native static boolean jniHasNativeProc( String lib, String func );

	public static int getCpuFamily()
	{
		if( ! _has_native )
			return CPU_UNKNOWN;
		else
			return jniGetCpuFamily();
	}

	public static int getCpuFeatures()
	{
		if( ! _has_native )
			return 0;
		else
			return jniGetCpuFeatures();
	}

	public static int getCpuCount()
	{
		if( ! _has_native )
			return 1;
		else
			return jniGetCpuCount();
	}

	/**
	 * True if any bit of the mask is set, so FEATURE_ARM_V7|FEATURE_ARM_NEON matches either one;
	 * it queries the native side on each call.
	 */
	public static boolean hasCpuFeature( int feature )
	{
		return (_has_native && (jniGetCpuFeatures() & feature) != 0);
	}

	public static boolean hasArmV7()
	{
		// Feature bits count only when the family is ARM.
		return (getCpuFamily() == CPU_ARM && hasCpuFeature( VegaUtil.FEATURE_ARM_V7 ));
	}

	public static boolean hasArmNeon()
	{
		return (getCpuFamily() == CPU_ARM && hasCpuFeature( VegaUtil.FEATURE_ARM_NEON ));
	}

	public static byte[] decodeBase64( byte[] base64 )
	{
		if( ! _has_native )
			return VegaBase64.decode( base64 );
		else
			return jniDecodeBase64( base64 );
	}

	public static byte[] decodeBase64( String base64 )
	{
		if( ! _has_native )
			return VegaBase64.decode( base64 );
		else
			return jniDecodeBase64( base64 );
	}

	public static boolean hasNativeProc( String lib, String func )
	{
		if( ! _has_native )
			return false;
		else
			return jniHasNativeProc( lib, func );
	}
}
