/*
 * Controls system UI visibility, full-screen window flags and a tablet-size test. The visibility
 * calls reach the API 11 methods through reflection, and the change listener through a nested
 * proxy class looked up by name, only on API 11 or later; reflection errors are swallowed. Visible
 * means neither the low-profile flag nor the hide-navigation flag is set.
 */
package mobi.mivino.vega.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public final class VegaSystemUI
{
	/**
	 * Returns false below API 11 or when the reflective call fails.
	 */
	public static boolean isVisible( View v )
	{
		boolean visible = false;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			try
			{
				Method m = v.getClass().getMethod( "getSystemUiVisibility" );
				int uiv = (Integer)m.invoke( v );
				visible = ((uiv & (View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0);
			} catch( Exception e )
			{
			}
		}
		return visible;
	}

	public static void setVisible( View v, boolean visible )
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			try
			{
				Method m = v.getClass().getMethod( "setSystemUiVisibility", Integer.TYPE );
				// Showing clears every flag with 0. Hiding uses hide-navigation on phone-sized
				// screens from API 14 and low-profile otherwise.
				if( visible )
					m.invoke( v, 0 );
				else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && ! isTabletSize( v.getContext() ) )
					m.invoke( v, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
				else
					m.invoke( v, View.SYSTEM_UI_FLAG_LOW_PROFILE );
			} catch( Exception e )
			{
			}
		}
	}

	/**
	 * Adapts raw visibility flags to the boolean listener; it is reached only through the
	 * reflection in setVisibilityListener.
	 */
	@TargetApi(11)
	static class OnVisibilityChangeListenerProxy implements View.OnSystemUiVisibilityChangeListener
	{
		private OnVisibilityChangeListener m_listener;

		private OnVisibilityChangeListenerProxy( OnVisibilityChangeListener listener )
		{
			m_listener = listener;
		}

		@Override
		public void onSystemUiVisibilityChange( int visibility )
		{
			m_listener.onSystemUiVisibilityChange( (visibility & (View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0 );
		}

		/**
		 * Public and static so that getMethod finds it and invoke can pass null as the target.
		 */
		public static void connect( View v, OnVisibilityChangeListener listener )
		{
			v.setOnSystemUiVisibilityChangeListener( new OnVisibilityChangeListenerProxy( listener ) );
		}
	}

	public interface OnVisibilityChangeListener
	{
		void onSystemUiVisibilityChange( boolean visible );
	}

	public static void setVisibilityListener( View v, OnVisibilityChangeListener listener )
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			try
			{
				// A nested class is looked up by its binary name, which uses '$'.
				Class<?> c = Class.forName( VegaSystemUI.class.getName() + "$OnVisibilityChangeListenerProxy" );
				Method m = c.getMethod( "connect", View.class, OnVisibilityChangeListener.class );
				m.invoke( null, v, listener );
			} catch( Exception e )
			{
			}
		}
	}

	public static boolean isFullScreen( Window win )
	{
		WindowManager.LayoutParams attrs = win.getAttributes();
		return ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	public static void setFullScreen( Window win, boolean on )
	{
		if( on )
			win.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		else
			win.clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
	}

	/**
	 * Computes the diagonal in inches from pixel counts over physical dpi, and 6.5 or more counts
	 * as tablet: 1280x800 at 160 dpi gives about 9.4. Errors are logged and count as not tablet.
	 */
	public static boolean isTabletSize( Context context )
	{
		boolean tablet = false;
		try
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float w = (metrics.widthPixels / metrics.xdpi);
			float h = (metrics.heightPixels / metrics.ydpi);
			float diag = FloatMath.sqrt( w * w + h * h );
			if( diag >= 6.5 )
				tablet = true;
		} catch( Exception e )
		{
			Log.w( "vega", "fail to calc screen size", e );
		}
		return tablet;
	}

	/** Lets go of a view tree that a new layout replaces: its views are removed. */
	public static void cleanup( View v )
	{
		// Views that are not groups are left untouched.
		if( v instanceof ViewGroup )
			((ViewGroup)v).removeAllViews();
	}
}
