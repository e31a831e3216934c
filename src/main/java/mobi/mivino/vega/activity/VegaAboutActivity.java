/*
 * Shows the about screen: the app name, the version and a list of entries, each tied to a keyword
 * that onItemClick turns into an action. onCreate fills the parallel titles and values lists
 * before initViews binds the adapter. initViews runs again on each configuration change to
 * re-inflate the layout with the same adapter. A keyword either names a built-in action (feedback,
 * demo server, FAQ, upgrade page) or carries a URI or dialog text after a prefix.
 */
package mobi.mivino.vega.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaLicense;
import mobi.mivino.vega.fragment.ErrorDialogFragment;
import mobi.mivino.vega.fragment.FeedbackDialog;
import mobi.mivino.vega.util.VegaAppUtil;

public class VegaAboutActivity extends BaseActivity2 implements
AdapterView.OnItemClickListener {
    /**
     * Parallel to values: index i holds the label shown for the keyword at index i of values.
     */
    ArrayList titles;
    ArrayList values;
    private ServerListAdapter adapter;
    private ListView listView;

    private void showFeedback() {
        FeedbackDialog feedback = FeedbackDialog.newInstance("");
        feedback.show(getSupportFragmentManager(), "feedback");
    }

    private void startDemoServer() {
        try {
            // getString throws when name, type or uri is missing from the demo server JSON, and
            // the catch then shows the error message; user and pass fall back to empty strings.
            JSONObject server = VegaAppUtil.getServerInfo(this, R.raw.demo_server);
            Intent intent = new Intent("mobi.mivino.vega.action.VIEW_SERVER").setPackage(getPackageName());

            intent.putExtra("name", server.getString("name"));
            intent.putExtra("type", server.getString("type"));
            intent.putExtra("uri", server.getString("uri"));
            intent.putExtra("user", server.optString("user", ""));
            intent.putExtra("pass", server.optString("pass", ""));

            startActivity(intent);
        } catch (Exception e) {
            showErrorMessage();
        }
    }

    protected void initViews() {
        setContentView(R.layout.view_about);

        TextView tv = (TextView) findViewById(R.id.about_name);
        tv.setText(VegaAppUtil.getAppName());

        // If the version cannot be read, the label keeps the text given by the layout.
        try {
            tv = (TextView) findViewById(R.id.about_verison);
            tv.setText(VegaAppUtil.getAppVersion(this, true));
        } catch (Exception e1) {
        }

        TextView tvT = (TextView) findViewById(R.id.about_translator);
        // The translator line is hidden when the layout leaves it empty.
        tvT.setVisibility(tvT.getText().length() == 0 ? View.GONE : View.VISIBLE);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        titles = new ArrayList();
        values = new ArrayList();
        adapter = new ServerListAdapter(this);
        Resources res = getResources();
        String[] labels = res.getStringArray(R.array.about_items);
        String[] keywords = res.getStringArray(R.array.about_items_value);
        String[] actions = res.getStringArray(R.array.about_actions);
        boolean pro = VegaLicense.hasAdFeature(2);
        // Each value is "<action>|<keyword>"; pick the first value per action
        for (int j = 0; j < actions.length; j++) {
            // The upgrade entry is kept only when VegaLicense.hasAdFeature(2) returns true.
            // labels[i] is taken for the matching keywords[i], so the two arrays must line up by
            // index. Example: action "faq" with keyword "faq|do:faq" adds the value "do:faq"; an
            // action with no matching keyword adds nothing.
            if (pro || !actions[j].equals("upgrade")) {
                String key = actions[j] + "|";

                for (int i = 0; i < keywords.length; i++) {
                    if (keywords[i].startsWith(key)) {
                        titles.add(labels[i]);
                        values.add(keywords[i].substring(key.length()));
                        break;
                    }
                }
            }
        }

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int idx, long id) {
        // idx is the list position, which matches titles and values because both lists are filled
        // in the same order.
        String keyword = (String) values.get(idx);

        if (keyword.equals("do:feedback")) {
            showFeedback();
        } else if (keyword.equals("do:demo")) {
            startDemoServer();
        } else if (keyword.equals("do:faq")) {
            showHelp();
        } else if (keyword.equals("do:upgrade")) {
            String url = getString(R.string.about_uri_upgrade);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (keyword.startsWith("uri:")) {
            // Strips the four-character "uri:" prefix and opens the rest with ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(keyword.substring(4))));
        } else if (keyword.startsWith("dialog:")) {
            // Strips the seven-character "dialog:" prefix and passes the entry's title and the
            // remaining text to ErrorDialogFragment.
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(titles.get(idx),
                    keyword.substring(7));
            dialog.show(getSupportFragmentManager(), "message");
        }
    }
}
