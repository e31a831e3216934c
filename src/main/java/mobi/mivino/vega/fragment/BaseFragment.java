package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/** Base of the list fragments. */
public class BaseFragment extends Fragment {

    /** Gives the view the focus. */
    protected void requestFocus(View view) {
        view.requestFocus();
    }
}
