package mobi.mivino.vega;

import android.app.Activity;
import android.view.Window;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A screen's options menu as the window builds it (ActionBarSherlock adds its items through
 * onCreatePanelMenu); the screen keeps its items, so one menu serves a whole test.
 */
public class OptionsMenu {
	public static RoboMenu of(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	public static RoboMenuItem item(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return (RoboMenuItem) menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}
}
