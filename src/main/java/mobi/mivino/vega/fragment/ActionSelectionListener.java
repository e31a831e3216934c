package mobi.mivino.vega.fragment;

import android.support.v4.app.Fragment;

/** Host of a VegaActionList: told the id of the action picked. */
public interface ActionSelectionListener {
    void onActionSelected(Fragment fragment, int id);
}
