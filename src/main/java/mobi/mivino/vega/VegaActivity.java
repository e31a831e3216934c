package mobi.mivino.vega;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;

/**
 * Base of the app's screens. onCreate sets no content, so subclasses can still request
 * window features after it.
 */
public class VegaActivity extends SherlockFragmentActivity
{
	private boolean m_terminated;

	/**
	 * True once the screen is finishing, destroyed or has saved its state, when a dialog can no
	 * longer be shown.
	 */
	public boolean isTerminated()
	{
		return m_terminated || isFinishing();
	}

	/**
	 * The app's dialogs are anonymous fragments, which cannot be made again from saved state,
	 * so a screen that is made again restores none of them.
	 */
	@Override protected void onCreate(Bundle state)
	{
		super.onCreate(null);
	}

	@Override protected void onStart()
	{
		super.onStart();
		m_terminated = false;
	}

	@Override protected void onResume()
	{
		super.onResume();
		m_terminated = false;
	}

	@Override protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		m_terminated = true;
	}

	@Override protected void onDestroy()
	{
		m_terminated = true;
		super.onDestroy();
	}

	/**
	 * The settings screen is reached from here; the players offer no menu.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 100, R.string.title_prefs).setIntent(new Intent(this, VegaPrefsActivity.class));
		return super.onCreateOptionsMenu(menu);
	}

	public void setActionBarTitle(int resId)
	{
		setActionBarTitle(getSupportActionBar(), resId);
	}

	public void setActionBarTitle(String title)
	{
		getSupportActionBar().setTitle(title);
	}

	public static void setActionBarTitle(ActionBar bar, int resId)
	{
		bar.setTitle(resId);
	}
}
