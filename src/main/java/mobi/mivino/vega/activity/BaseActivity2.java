package mobi.mivino.vega.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;

/** Base of the other version's full-screen screens: a support-v4 activity with the platform action bar. */
public class BaseActivity2 extends FragmentActivity {

    /** A large or extra-large screen. */
    protected boolean isLargeScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    /** Called before onCreate. The theme is the one the manifest gives the screen, so there is nothing to pick. */
    protected void applyTheme() {
    }

    /** The drawable a theme attribute (q_act_*) names. */
    protected int getActionLabel(int attr) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /** Requests a window feature (5: the indeterminate progress that setBusy shows); call before setContentView. */
    protected void setDisplayFlags(int feature) {
        requestWindowFeature(feature);
    }

    protected void setBusy(boolean busy) {
        setProgressBarIndeterminateVisibility(busy);
    }

    protected void refreshMenu() {
        supportInvalidateOptionsMenu();
    }

    protected void showHelp() {
        startActivity(new Intent().setClassName(this, "mobi.mivino.vega.activity.VegaHelpActivity"));
    }

    protected void showAbout() {
        startActivity(new Intent().setClassName(this, "mobi.mivino.vega.activity.VegaAboutActivity"));
    }

    protected void showSettings() {
        startActivity(new Intent().setClassName(this, "mobi.mivino.vega.activity.VegaPrefsActivity"));
    }
}
