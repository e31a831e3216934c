/*
 * Shows a grid of action items and reports the id of the tapped item to the host activity.
 * onCreate builds the item list and adapter, addAction appends entries and refreshes the grid, and
 * onItemClick looks up the item at the tapped position and passes its id to the
 * ActionSelectionListener captured in onAttach.
 */
package mobi.mivino.vega.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import mobi.mivino.vega.R;

public class VegaActionList
extends BaseFragment
implements AdapterView.OnItemClickListener
{

    ArrayList<ActionItem> items;
    private ServerActionAdapter adapter;
    private GridView gridView;
    private ActionSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = layoutinflater.inflate(R.layout.list_action, viewgroup, false);
        gridView = (GridView)view.findViewById(R.id.list);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        return view;
    }

    /**
     * Must run after onCreate, since items and adapter are created there; each call appends, so
     * adding the same id twice shows two cells.
     */
    public void addAction(int id, int icon, int title, int summary)
    {
        ActionItem actionitem = new ActionItem();
        actionitem.id = id;
        actionitem.icon = icon;
        actionitem.title = title;
        actionitem.summary = summary;
        items.add(actionitem);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must implement ActionSelectionListener, otherwise this cast throws
        // ClassCastException.
        listener = (ActionSelectionListener)activity;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        items = new ArrayList<>();
        adapter = new ServerActionAdapter(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        gridView.focusableViewAvailable(gridView);
        requestFocus(gridView);
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        // Reports the action's own id from the item, not the grid position or the row id passed
        // in.
        listener.onActionSelected(this, items.get(position).id);
    }
}
