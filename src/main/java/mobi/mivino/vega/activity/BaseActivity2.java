package mobi.mivino.vega.activity;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

/** Base of the other version's full-screen screens: a support-v4 activity with the platform action bar. */
public class BaseActivity2 extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
