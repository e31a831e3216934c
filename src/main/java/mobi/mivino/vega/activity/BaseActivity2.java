package mobi.mivino.vega.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.fragment.ErrorDialogFragment;

/** Base of the full-screen screens: a support-v4 activity with the platform action bar. */
public class BaseActivity2 extends FragmentActivity {

    /** While true, the settings screen leaves out its home-up button. */
    static boolean homeUpDisabled;

    /** A large or extra-large screen. */
    protected boolean isLargeScreen;

    /** The setting "free_rotation": the screen follows the sensor whatever a screen asks for. */
    protected boolean freeOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        freeOrientation = VegaSession.getPrefs(this).getBoolean("free_rotation", false);
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    /** Called before super.onCreate: the theme that gives these screens their attributes. */
    protected void applyTheme() {
        setTheme(R.style.Theme_Vega);
    }

    /** The value of a theme attribute. */
    public TypedValue getResourceValue(int attr) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attr, value, true);
        return value;
    }

    /** The drawable a theme attribute (q_act_*) names. */
    protected int getActionLabel(int attr) {
        return getResourceValue(attr).resourceId;
    }

    /** Requests a window feature (such as the indeterminate progress that setBusy shows); call before setContentView. */
    protected void setDisplayFlags(int feature) {
        requestWindowFeature(feature);
    }

    protected void setBusy(boolean busy) {
        setProgressBarIndeterminateVisibility(busy);
    }

    protected void refreshMenu() {
        supportInvalidateOptionsMenu();
    }

    private void show(String action) {
        startActivity(new Intent("mobi.mivino.vega.action." + action).setPackage(getPackageName()));
    }

    public void showHelp() {
        show("VIEW_HELP");
    }

    public void showAbout() {
        show("VIEW_ABOUT");
    }

    public void showSettings() {
        show("VIEW_PREFS");
    }

    /** Says that what was asked for could not be opened. */
    public void showErrorMessage() {
        ErrorDialogFragment.newInstance(R.string.title_server_error, R.string.msg_server_unreachable)
                .show(getSupportFragmentManager(), "error");
    }
}
