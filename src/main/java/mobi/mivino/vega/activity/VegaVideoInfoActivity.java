/*
 * Shows the details of one video in a VideoInfoFragment, built from a path and an optional list of
 * sibling paths. The path comes from the intent or the saved state, but the list always comes from
 * the intent. The stored last-played path follows the fragment's current path and is cleared on
 * Back. Touch events are offered to the fragment before normal dispatch.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.VideoInfoFragment;
import mobi.mivino.vega.fragment.VideoInfoCallbacks;
import mobi.mivino.vega.util.VegaStrings;

public class VegaVideoInfoActivity extends BaseActivity implements VideoInfoCallbacks
{
	private VegaLicense ad;

	private VegaSession session;

	private VideoInfoFragment infoFragment;

	public VegaVideoInfoActivity()
	{
		// Passes no option flags, where the list screen passes REFRESH, SORT and SEARCH.
		super(0);
	}

	@Override
	public void onPositionChanged(Fragment frag, double value)
	{
		infoFragment.setPosition(value);
	}

	@Override
	public void onLoadStarted(Fragment frag)
	{
		showLoading();
	}

	@Override
	public void onLoadFinished(Fragment frag, int count)
	{
		hideLoading();
		if (count < 0)
		{
			onInfoLoadFailed();
		}
	}

	@Override
	public void onPathChanged(Fragment frag, String path)
	{
		// Updates the title and stored last-played path each time the fragment moves to another
		// video.
		String title = VegaStrings.forFileName(path, false);
		setTitle(title);
		ad.setAdKeywords(title);
		session.saveLastPlayPref(this, path);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// A touch the fragment consumes never reaches normal dispatch.
		return infoFragment.handleTouch(event) || super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		// Clears the last-played path so leaving this screen is not remembered as an open video.
		session.saveLastPlayPref(this, "");
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ad.refreshAd();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_video_info);
		String path;
		String[] list;
		Intent intent = getIntent();
		if (savedInstanceState == null)
		{
			path = intent.getStringExtra("path");
		}
		else
		{
			path = savedInstanceState.getString("path");
		}
		// Read from the intent even when recreated, since only the path comes from saved state.
		list = intent.getStringArrayExtra("list");
		infoFragment = new VideoInfoFragment();
		Bundle param = new Bundle();
		param.putString("path", path);
		param.putStringArray("list", list);
		param.putBoolean("prefs", true);
		infoFragment.setArguments(param);
		// Replaces what the fragment manager restored after the process was killed.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frag_video_info, infoFragment);
		ft.commit();
		session = VegaSession.getInstance();
		// Records the opening path at once, before the fragment reports any change.
		session.saveLastPlayPref(this, path);
		ad = VegaLicense.create(this);
	}
}
