package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/** Base of the other version's list fragments. */
public class BaseFragment extends Fragment {

    /** Gives the view the focus. */
    protected void requestFocusById(View view) {
        view.requestFocus();
    }
}
