/*
 * Base screen for activities shown while connected to a server. It builds the options menu
 * (refresh, optional sorting, logout), drives the refresh progress indicators, and turns a path
 * into an action bar drop-down of that path and its ancestors. Subclasses plug in through
 * getRefreshMode, onRefresh, getSortMode, onSort and onSelectPath, which this class calls from
 * menu clicks, the sort dialog and list navigation. m_refreshing starts true, so the refresh item
 * stays disabled or hidden until finishRefresh is called. setActionBarPath fills m_path_list,
 * which both PathAdapter and the navigation callback read.
 */
package mobi.mivino.vega;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.util.VegaStrings;

public class VegaSessionActivity extends VegaActivity
{
    /**
     * Holds the path and its ancestors, deepest first, with "/" always last, so index 0 is the
     * current path.
     */
    private ArrayList<String> m_path_list;
    private PathAdapter m_path_adapter;
    private MenuItem m_menu_refresh;
    /**
     * Kept apart from the menu item because startRefresh or finishRefresh may run before the menu
     * exists, and onCreateOptionsMenu applies the stored value when it does.
     */
    private boolean m_refreshing;
    private VegaChoiceAdapter m_sort_adapter;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Pairs the labels and values from the two resource arrays by index. onSort receives the
        // value, not the label.
        m_sort_adapter = new VegaChoiceAdapter(this).addItems(R.array.list_sorting, R.array.list_sorting_values);
        m_refreshing = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (getRefreshMode())
        {
            // The order values 0, 40 and 99 place refresh first, sorting second and logout last.
            m_menu_refresh = menu.add(0, 0, 0, R.string.menu_refresh).setIcon(R.drawable.option_refresh);
            m_menu_refresh.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            m_menu_refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override public boolean onMenuItemClick(MenuItem item)
                {
                    onRefresh();
                    return true;
                }
            });
            updateRefreshAction(m_refreshing);
        }

        if (getSortMode() != null)
        {
            MenuItem item = menu.add(0, 0, 40, R.string.menu_sorting).setIcon(R.drawable.option_sort);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override public boolean onMenuItemClick(MenuItem item)
                {
                    showSortDialog(getSortMode());
                    return true;
                }
            });
        }

        MenuItem logout = menu.add(0, 0, 99, R.string.menu_logout).setIcon(R.drawable.option_servers);
        logout.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        logout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override public boolean onMenuItemClick(MenuItem item)
            {
                doLogout();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isRefreshing()
    {
        return m_refreshing;
    }

    /**
     * On Honeycomb and later the item stays visible but is disabled while refreshing. On older
     * versions it is hidden instead.
     */
    private void updateRefreshAction(boolean on)
    {
        m_refreshing = on;

        if (m_menu_refresh != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                m_menu_refresh.setEnabled(!on);
            else
                m_menu_refresh.setVisible(!on);
        }
    }

    protected void startRefresh()
    {
        updateRefreshAction(true);

        // Resets the determinate progress to 0 and shows it together with the indeterminate
        // spinner.
        setSupportProgress(0);
        setSupportProgressBarVisibility(true);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    protected void finishRefresh()
    {
        updateRefreshAction(false);

        setSupportProgressBarVisibility(false);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    protected void setActionBarPath(String path)
    {
        // Collect the path and each of its parents, deepest first, ending with the root
        m_path_list = new ArrayList<String>();
        while(true)
        {
            int pos = path.lastIndexOf('/');
            // A path without any slash, or the root itself, adds nothing here and leaves the list
            // holding only the root.
            if (pos < 0 || path.equals("/")) break;

            // Example: "/music/rock" adds "/music/rock" and then "/music". The remainder "" has no
            // slash, so the loop stops, and "/" is appended, giving ["/music/rock", "/music",
            // "/"].
            m_path_list.add(path);
            path = path.substring(0, pos);
        }
        m_path_list.add("/");

        ActionBar bar = getSupportActionBar();

        // List navigation is installed only on the first call. Later calls reuse the adapter,
        // which reads the replaced list through the field, so notifying it of the change is
        // enough.
        if (m_path_adapter == null)
        {
            m_path_adapter = new PathAdapter();

            bar.setDisplayShowTitleEnabled(false);
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            bar.setListNavigationCallbacks(m_path_adapter, new ActionBar.OnNavigationListener()
            {
                @Override
                public boolean onNavigationItemSelected(int pos, long id)
                {
                    // Position 0 is the current path, so choosing it does nothing. This also
                    // ignores the selection reset to 0 done after each rebuild.
                    if (pos > 0)
                    {
                        String path = m_path_list.get(pos);
                        onSelectPath(path);
                    }
                    return true;
                }
            });
        }
        else
        {
            m_path_adapter.notifyDataSetChanged();
            // Shows the newly set current path rather than whichever entry was selected before.
            bar.setSelectedNavigationItem(0);
        }
    }

    /**
     * Default hooks: refresh is offered, sorting is off, and refreshing does nothing.
     */
    protected boolean getRefreshMode()
    {
        return true;
    }

    protected void onRefresh()
    {
    }

    protected String getSortMode()
    {
        return null;
    }

    protected void onSort(String sort)
    {
    }

    protected void onSelectPath(String path)
    {
        // The base version only handles the root, whether given as null, empty or "/". Any other
        // path is ignored unless a subclass overrides this.
        if (path == null || path.length() == 0 || path.equals("/"))
            onSelectRoot();
    }

    protected void onSelectRoot()
    {
        Intent it = new Intent(this, VegaServerActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target activity and
        // finishes the ones above it, instead of stacking a new copy.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
    }

    protected void doLogout()
    {
        Intent it = new Intent(this, VegaMainActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
    }

    protected void showConnectFailDialog()
    {
        // No dialog is shown when isTerminated() reports true.
        if (!isTerminated())
        {
            DialogFragment f = VegaDialogBuilder.createFatalDialog(R.string.title_server_error, R.string.msg_server_unreachable);
            f.show(getSupportFragmentManager(), "connect-failed");
        }
    }

    protected void showInfoFailDialog()
    {
        if (!isTerminated())
        {
            DialogFragment f = VegaDialogBuilder.createFatalDialog(R.string.title_info_fail, R.string.msg_info_fail);
            f.show(getSupportFragmentManager(), "info-fail");
        }
    }

    protected void showAudioFailDialog()
    {
        if (!isTerminated())
        {
            DialogFragment f = VegaDialogBuilder.createFatalDialog(R.string.title_audio_fail, R.string.msg_audio_fail);
            f.show(getSupportFragmentManager(), "audio-fail");
        }
    }

    private void showSortDialog(String sort)
    {
        if (!isTerminated())
        {
            // Marks the current sort value as chosen before the dialog opens.
            m_sort_adapter.setItemChoice(sort);

            DialogFragment f = VegaDialogBuilder.createChoiceDialog(R.string.menu_sorting, m_sort_adapter, new VegaDialogBuilder.OnSelectChoiceListener()
            {
                @Override
                public void onSelectChoice(ListAdapter list, int which)
                {
                    // The tapped index maps to the value at the same index in the values array.
                    String sort = m_sort_adapter.getItemValue(which);
                    onSort(sort);
                }
            });
            f.show(getSupportFragmentManager(), "sort");
        }
    }

    /**
     * Supplies the action bar drop-down entries straight from m_path_list, using each entry's
     * position as its id.
     */
    private class PathAdapter extends BaseAdapter implements SpinnerAdapter
    {
        @Override
        public int getCount()
        {
            return m_path_list.size();
        }

        @Override
        public Object getItem(int pos)
        {
            return m_path_list.get(pos);
        }

        @Override
        public long getItemId(int pos)
        {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent)
        {
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.item_path, parent, false);

            TextView title = (TextView) view;

            String path = m_path_list.get(pos);
            // The root entry shows the connection's name when a connection exists, and "/"
            // otherwise. Other entries are passed through VegaStrings.forFileName.
            if (path.equals("/"))
            {
                VegaServerConnection conn = VegaSession.getInstance().getConnection();
                if (conn == null)
                    title.setText("/");
                else
                    title.setText(conn.getName());
            }
            else
                title.setText(VegaStrings.forFileName(path, true));

            return view;
        }
    }
}
