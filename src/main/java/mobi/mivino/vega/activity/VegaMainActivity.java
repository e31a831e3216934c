/*
 * Runs the start screen: it lists saved servers, shows a welcome panel with actions when there are
 * none, and opens server screens. Actions from VegaActionList arrive in onActionSelected as ids 1
 * to 4. Creating a server returns through onActivityResult with request code 1, and viewing one
 * returns with request code 2. Each onStart closes the session's connection, stops the music
 * service and matches the panel to the server count, so coming back here ends any open session.
 * The VegaLicense check starts in onCreate and ends in onDestroy.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaSession;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.VegaMusicPlayService;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;
import mobi.mivino.vega.fragment.ActionSelectionListener;
import mobi.mivino.vega.fragment.VegaActionList;
import mobi.mivino.vega.fragment.VegaSavedServerList;
import mobi.mivino.vega.fragment.SavedServerCallbacks;
import mobi.mivino.vega.util.VegaAppUtil;

public class VegaMainActivity extends BaseActivity2 implements SavedServerCallbacks,
ActionSelectionListener {
    private View panel;
    private View welcomeView;
    private VegaSavedServerList serverList;

    private VegaLicense ad;
    private VegaSession session;

    private void openServer(ServerInfo server) {
        Intent intent = new Intent("mobi.mivino.vega.action.VIEW_SERVER").setPackage(getPackageName());
        // Only name, type and uri are passed; request code 2 makes the list reload when the server
        // screen closes.
        intent.putExtra("name", server.name);
        intent.putExtra("type", server.type);
        intent.putExtra("uri", server.uri);

        startActivityForResult(intent, 2);
    }

    private boolean updatePanelVisibility() {
        // Either may be absent when the layout has no panel or no server list fragment.
        if (panel == null || serverList == null)
            return false;

        android.app.ActionBar ab = getSupportActionBar();
        boolean hasServer = serverList.getServerCount() > 0;
        int visibility = hasServer ? View.GONE : View.VISIBLE;

        // Acts only on a real change and then returns true, so onServerListChanged refreshes the
        // menu. Example: the first saved server hides the panel and welcome view and shows the
        // action bar.
        if (panel.getVisibility() != visibility) {
            findViewById(R.id.root).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_in));

            if (hasServer) {
                ab.show();
            } else {
                ab.hide();
            }
            panel.setVisibility(visibility);
            welcomeView.setVisibility(visibility);

            return true;
        }

        return false;
    }

    @Override
    public void onActionSelected(Fragment fragment, int actionId) {
        // The ids match those given to addAction in onCreate; other ids are ignored.
        switch (actionId) {
        case 1:
            startCreateServer();
            break;
        case 2:
            showHelp();
            break;
        case 3:
            showAbout();
            break;
        case 4:
            showSettings();
            break;
        }
    }

    @Override
    public void onServerSelected(Fragment fragment, ServerInfo server) {
        openServer(server);
    }

    @Override
    public void onServerListChanged(Fragment fragment) {
        boolean changed = updatePanelVisibility();

        if (changed) {
            refreshMenu();
        }
    }

    protected void startCreateServer() {
        Intent intent = new Intent("mobi.mivino.vega.action.CREATE_SERVER").setPackage(getPackageName());

        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // For a cancelled result data is not read.
            if (resultCode == RESULT_CANCELED)
                return;

            // The created server is built from the result extras, with local-port 0 when absent,
            // and handed to the list to save.
            ServerInfo server = new ServerInfo();
            server.name = data.getStringExtra("name");
            server.type = data.getStringExtra("type");
            server.uri = data.getStringExtra("uri");
            server.local_address = data.getStringExtra("local-address");
            server.local_port = data.getIntExtra("local-port", 0);

            serverList.requestSave(server);
        } else if (requestCode == 2) {
            // Any result from the server screen, cancelled or not, reloads the saved servers.
            serverList.reloadServers();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ad.refreshAd();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_main);
        getSupportActionBar().setTitle(VegaAppUtil.getAppName());

        session = VegaSession.getInstance();

        panel = findViewById(R.id.panel);
        welcomeView = findViewById(R.id.welcome);
        serverList = (VegaSavedServerList) getSupportFragmentManager().findFragmentById(R.id.frag_server_list);
        VegaActionList actionList = (VegaActionList) getSupportFragmentManager().findFragmentById(R.id.frag_action_list);
        // The action list fragment may be missing from the layout variant in use.
        if (actionList != null) {
            actionList.addAction(1, getActionLabel(R.attr.q_act_add), R.string.menu_new_server, R.string.desc_new_server);
            actionList.addAction(2, getActionLabel(R.attr.q_act_help), R.string.menu_help, R.string.desc_help);
            actionList.addAction(3, getActionLabel(R.attr.q_act_about), R.string.menu_about, R.string.desc_about);
            actionList.addAction(4, getActionLabel(R.attr.q_act_prefs), R.string.menu_prefs, R.string.desc_prefs);
        }

        TextView tv = (TextView) findViewById(R.id.about_name);
        tv.setText(VegaAppUtil.getAppName());

        tv = (TextView) findViewById(R.id.about_verison);
        // Falls back to a fixed label when the version cannot be read.
        try {
            tv.setText(VegaAppUtil.getAppVersion(this, true));
        } catch (Exception e) {
            tv.setText("developer version");
        }

        ad = VegaLicense.create(this);
        ad.beginLicenseCheck();
        ad.refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no servers the menu gets no items, since the welcome panel offers these actions;
        // returning true still displays the menu.
        if (serverList.getServerCount() == 0)
            return true;

        {
            MenuItem menuItem = menu.add(0, 0, 10, R.string.menu_new_server)
                    .setIcon(R.drawable.op_add)
                    .setOnMenuItemClickListener(new NewServerMenuListener(this));

            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The session is cleared after super.onDestroy and before the licence check ends.
        session.closeConnection();

        ad.endLicenseCheck();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // On screens that are not large, the home and up buttons are turned off.
        if (!isLargeScreen) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Returning to this screen ends any server session and any music playback.
        session.closeConnection();

        stopService(new Intent(this, VegaMusicPlayService.class));

        // Re-checks the panel against the current server count each time the screen starts.
        updatePanelVisibility();

        ad.showAd();
    }
}
