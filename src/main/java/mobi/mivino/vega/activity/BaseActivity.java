package mobi.mivino.vega.activity;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.Arrays;

import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.ErrorDialogFragment;

/**
 * Base of the list screens, on the platform action bar.
 * The constructor's flags choose the options items: REFRESH (calls refreshList; a spinner while
 * loading), SORT (a choice over list_sorting, then applySort and reloadList), SEARCH (a text
 * field: a path starting with "/" goes to onSearchChanged, other text to search). Also the
 * folder path as the title, and the connect-failed dialog, which finishes the screen.
 */
public abstract class BaseActivity extends FragmentActivity {

    public static final int REFRESH = 1, SORT = 2, SEARCH = 4;

    private final int flags;
    private MenuItem refreshItem;
    private AlertDialog dialog;
    // A screen starts loading, so the menu shows the spinner until told not to.
    private boolean loading = true;
    private boolean searching;

    public BaseActivity(int flags) {
        this.flags = flags;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ((flags & REFRESH) != 0) {
            refreshItem = menu.add(0, REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.option_refresh)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            setLoading(loading);
        }
        if ((flags & SEARCH) != 0)
            menu.add(0, SEARCH, 30, R.string.menu_search).setIcon(android.R.drawable.ic_menu_search)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if ((flags & SORT) != 0)
            menu.add(0, SORT, 40, R.string.menu_sorting).setIcon(R.drawable.option_sort)
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case REFRESH:
            refreshList();
            return true;
        case SORT:
            String[] values = getResources().getStringArray(R.array.list_sorting_values);
            show(new AlertDialog.Builder(this).setTitle(R.string.menu_sorting).setSingleChoiceItems(R.array.list_sorting,
                    Arrays.asList(values).indexOf(getSortName()), (d, which) -> {
                        d.dismiss();
                        applySort(values[which]);
                        reloadList();
                    }));
            return true;
        case SEARCH:
            EditText edit = new EditText(this);
            startSearch();
            searching = true;
            show(new AlertDialog.Builder(this).setTitle(R.string.menu_search).setView(edit)
                    .setPositiveButton(android.R.string.search_go, (d, which) -> {
                        String text = edit.getText().toString();
                        if (text.startsWith("/")) {
                            hideOverlay();
                            onSearchChanged(text);
                        } else
                            search(text);
                    }).setOnCancelListener(d -> hideOverlay()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void show(AlertDialog.Builder builder) {
        hideDialog();
        dialog = builder.show();
    }

    protected void hideDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /** Shows the connect-failed dialog; OK or cancel finishes the screen. */
    protected void showErrorMessage() {
        if (!isFinishing())
            show(new AlertDialog.Builder(this).setTitle(R.string.title_server_error).setMessage(R.string.msg_server_unreachable)
                    .setPositiveButton(android.R.string.ok, (d, which) -> finish()).setOnCancelListener(d -> finish()));
    }

    protected void showLoading() {
        setLoading(true);
    }

    protected void hideLoading() {
        setLoading(false);
    }

    private void setLoading(boolean on) {
        loading = on;
        if (refreshItem != null)
            refreshItem.setActionView(on ? new ProgressBar(this) : null);
    }

    /** Shows the folder path as the title. */
    protected void storePath(String path) {
        setTitle(path);
    }

    /** The overlay is a search's result: the rows filtered by the searched text. */
    protected boolean isOverlayShown() {
        return searching;
    }

    protected void hideOverlay() {
        if (searching) {
            searching = false;
            applyFilter(null);
            onSearchClosed();
        }
    }

    protected void openAt(int index) {
        selectRange(index, 1);
    }

    /** Scrolls the list so that its rows start..start+count-1 are in view. */
    protected void selectRange(int start, int count) {
        ListView list = (ListView) findViewById(android.R.id.list);
        if (start < list.getFirstVisiblePosition() || start + count > list.getLastVisiblePosition() + 1)
            list.setSelection(start);
    }

    public void onSearchChanged(String pattern) {
    }

    protected void applySort(String sort) {
    }

    protected void applyFilter(String filter) {
    }

    protected void search(String pattern) {
    }

    /** Lists the folder again; by default as reloadList does. */
    protected void refreshList() {
        reloadList();
    }

    protected void reloadList() {
    }

    protected void startSearch() {
    }

    protected String getSortName() {
        return null;
    }

    /** Called when a search ends and all the rows are shown again. */
    protected void onSearchClosed() {
    }

    /** Shows the audio-fail dialog. */
    protected void showPlaybackError() {
        ErrorDialogFragment.newInstance(R.string.title_audio_fail, R.string.msg_audio_fail)
                .show(getSupportFragmentManager(), "audio-fail");
    }

    /** The server and recent screens: the refresh item only. */
    public BaseActivity() {
        this(REFRESH);
    }

    private Handler handler;

    /** A handler on the main thread whose messages go to handleMessage. */
    public Handler getHandler() {
        if (handler == null)
            handler = new Handler(this::handleMessage);
        return handler;
    }

    /** Handles a message sent through getHandler; true when handled. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /** Shows the info-fail dialog; OK or cancel finishes the screen. */
    protected void onInfoLoadFailed() {
        if (!isFinishing())
            show(new AlertDialog.Builder(this).setTitle(R.string.title_info_fail).setMessage(R.string.msg_info_fail)
                    .setPositiveButton(android.R.string.ok, (d, which) -> finish()).setOnCancelListener(d -> finish()));
    }
}
