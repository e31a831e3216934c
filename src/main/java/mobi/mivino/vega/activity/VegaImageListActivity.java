/*
 * Hosts an ImageListFragment for browsing images over the session's server connection. The sort,
 * filter, search, refresh and reload hooks of BaseActivity are forwarded to the fragment, and the
 * fragment's callbacks come back through the listener methods. Opening an image or starting a
 * slideshow starts the VIEW_IMAGE activity with the fragment's current image paths. The path comes
 * from the intent or from saved state and the sort order from session preferences; both are stored
 * again on pause. Without an open connection the screen finishes at once.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.R;
import mobi.mivino.vega.fragment.ImageListFragment;
import mobi.mivino.vega.fragment.ImageListListener;
import mobi.mivino.vega.util.VegaStrings;

public class VegaImageListActivity extends BaseActivity implements ImageListListener {

    private ImageListFragment imageFragment;

    private VegaLicense ad;
    private VegaSession session;

    public VegaImageListActivity() {
        super(REFRESH | SORT | SEARCH);
    }

    @Override
    public void onImageSelected(Fragment fragment, int index) {
        openAt(index);
    }

    @Override
    public void onRangeSelected(Fragment fragment, int start, int count) {
        selectRange(start, count);
    }

    @Override
    public void onPathChanged(Fragment fragment, String path) {
        // Any overlay is hidden before the fragment moves to the new path.
        hideOverlay();
        imageFragment.setPath(path);
    }

    @Override
    public void onImageOpened(Fragment fragment, String path, String url) {
        // The whole list goes along so the viewer can move between the listed images.
        ArrayList list = imageFragment.getImagePaths();

        Intent intent = new Intent("mobi.mivino.vega.action.VIEW_IMAGE").setPackage(getPackageName());
        intent.putExtra("path", path);
        // url is added only when it is non-null.
        if (url != null)
            intent.putExtra("url", url);
        intent.putExtra("list", (String[]) list.toArray(new String[list.size()]));

        startActivity(intent);
    }

    @Override
    public void onLoadStarted(Fragment fragment) {
        showLoading();
    }

    @Override
    public void onCountChanged(Fragment fragment, int count) {
        hideLoading();
        // A negative count signals a failed load and shows the error message.
        if (count < 0)
            showErrorMessage();
    }

    @Override
    public void onPathSelected(Fragment fragment, String path) {
        storePath(path);
        // The ad keywords are derived from the selected path by VegaStrings.forFileName(path, true).
        ad.setAdKeywords(VegaStrings.forFileName(path, true));
    }

    @Override
    public void onDismissed(Fragment fragment) {
        hideDialog();
    }

    @Override
    public void onSearchChanged(String pattern) {
        imageFragment.setPath(pattern);
    }

    @Override
    protected void applySort(String sort) {
        imageFragment.sortBy(sort);
    }

    @Override
    protected void applyFilter(String filter) {
        imageFragment.applyFilter(filter);
    }

    @Override
    protected void search(String pattern) {
        imageFragment.search(pattern);
    }

    @Override
    protected void refreshList() {
        imageFragment.refresh();
    }

    @Override
    protected void reloadList() {
        imageFragment.reload();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open overlay first; otherwise the fragment handles it through goBack.
        if (isOverlayShown()) {
            hideOverlay();
        } else {
            imageFragment.goBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ad.refreshAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = VegaSession.getInstance();
        // The screen cannot run without the session's connection, so it closes before
        // inflating anything.
        if (session.getConnection() == null) {
            finish();
            return;
        }
        setContentView(R.layout.view_image_list);

        final String path;
        // On first launch the path comes from the intent; after recreation the saved path is used
        // so the same place is reopened.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            path = intent.getStringExtra("path");
        } else {
            path = savedInstanceState.getString("path");
        }

        // The sort order is kept under the key "image" and is saved back in onPause.
        String sort = session.loadSortingPref(this, "image");
        imageFragment = new ImageListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("sort", sort);
        imageFragment.setArguments(bundle);
        // Replaces what the fragment manager restored after the process was killed.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frag_image_list, imageFragment);
        transaction.commit();

        ad = VegaLicense.create(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The slideshow item is added here, before super lets BaseActivity add its own items.
        MenuItem menuItem = menu.add(Menu.NONE, 0, 25, R.string.menu_slideshow).setIcon(R.drawable.op_slideshow)
                .setOnMenuItemClickListener(new SlideshowMenuListener(this));
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the current path and sort order each time the screen leaves the foreground.
        session.saveLastDirPref(this, imageFragment.getCurrentPath());
        session.saveSortingPref(this, "image", imageFragment.getSortOrder());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved here so onCreate can reopen the same path after recreation.
        outState.putString("path", imageFragment.getCurrentPath());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getSortName() {
        return imageFragment.getSortOrder();
    }

    @Override
    protected void startSearch() {
        imageFragment.setSearchMode(true);
    }

    protected void startSlideshow() {
        ArrayList list = imageFragment.getImagePaths();
        // An empty list starts nothing; the viewer gets no path, only the list and the slideshow
        // flag.
        if (list.size() == 0)
            return;

        Intent intent = new Intent("mobi.mivino.vega.action.VIEW_IMAGE").setPackage(getPackageName());
        intent.putExtra("slideshow", true);
        intent.putExtra("list", (String[]) list.toArray(new String[list.size()]));

        startActivity(intent);
    }
}
