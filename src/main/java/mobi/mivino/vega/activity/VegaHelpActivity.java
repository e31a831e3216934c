/*
 * Loads the raw help text, turns its bracket markup into a list of titled HTML sections, and shows
 * the chosen section in a WebView beside the list or in its place. loadHelpText parses the text
 * and calls addSection for each heading or entry, and the adapter lists the sections. A tap goes
 * through selectSection to showSection, which skips headings and renders the body. In the panel
 * layout the list and content stay side by side; otherwise the list slides out for the content and
 * back returns to it. selectedIndex is shared by these paths so the section already shown is not
 * rendered again.
 */
package mobi.mivino.vega.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import mobi.mivino.vega.R;
import mobi.mivino.vega.VegaLicense;

public class VegaHelpActivity extends BaseActivity2 implements AdapterView.OnItemClickListener {

    ArrayList sections;
    private HelpSectionAdapter adapter;
    private ListView listView;
    private WebView webView;
    private int selectedIndex;
    private boolean hasPanel;
    private VegaLicense ad;

    /**
     * Text with no title is dropped, such as anything before the first [quote] or [h1]. A blank
     * body becomes null, which marks the section as a heading.
     */
    private void addSection(String title, String body) {
        if (title == null)
            return;

        if (body != null) {
            body = body.trim();
            if (body.length() == 0) {
                body = null;
            } else {
                // Newlines become <br/>, then breaks next to list tags are removed and each item
                // is closed. Example: "<ul>\n<li>a\n<li>b\n</ul>" becomes
                // "<ul><li>a</li><li>b</li></ul>".
                body = body.replaceAll("(\r\n|\r|\n|\n\r)", "<br/>").replace("<ul><br/>", "<ul>")
                        .replace("<br/><li>", "</li><li>").replace("<br/></ul>", "</ul>").replace("</ul><br/>", "</ul>")
                        .replace("</ul>", "</li></ul>");
            }
        }

        HelpSection section = new HelpSection();
        section.title = title;
        section.body = body;
        sections.add(section);
    }

    private void selectSection(int idx) {
        showSection(idx, false);
    }

    private void initViews() {
        setContentView(R.layout.view_help);

        // Detaches the old list before re-inflating, so it no longer holds the adapter and this
        // listener.
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
        }
        // Only the layout variant that shows list and content together has a panel view, and this
        // flag decides the whole navigation mode.
        hasPanel = findViewById(R.id.panel) != null;
        listView = (ListView) findViewById(R.id.list);
        webView = (WebView) findViewById(R.id.content);

        if (hasPanel)
            webView.getSettings().setDefaultFontSize(20);
        else
            webView.getSettings().setDefaultFontSize(18);

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        ad = VegaLicense.create(this);
    }

    private void showSection(int idx, boolean force) {
        if (idx < 0 || idx >= sections.size())
            return;

        // Example: with sections [heading, entry], a tap on 0 shows the entry and sets
        // selectedIndex to 1.
        HelpSection section = (HelpSection) sections.get(idx);

        // Headings have no body; show the next entry instead, or nothing when no entry follows
        while (section.body == null && idx < sections.size()) {
            idx++;
            if (idx == sections.size())
                return;
            section = (HelpSection) sections.get(idx);
        }

        // Tapping the section already shown does nothing unless force is set; force is needed
        // after a re-inflate leaves the new WebView empty.
        if (!force && selectedIndex == idx)
            return;
        selectedIndex = idx;

        if (!hasPanel) {
            listView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
            listView.setVisibility(View.GONE);
        }
        // The base style comes from the theme attribute q_css_faq; platforms before Honeycomb also
        // get left padding.
        String style = getResourceValue(R.attr.q_css_faq).string + ";padding-top:6px";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            style += ";padding-left:6px";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<html><body style='");
        sb.append(style);
        sb.append("'><div style='border-style:dotted;border-color:grey;border-width:2px;padding:8px'>");
        // Title and body go into the page as HTML without escaping; addSection has already
        // converted the body's line breaks and list markup.
        sb.append(section.title);
        sb.append("</div><div style='padding:4px;margin-top:12px'>");
        sb.append(section.body);
        sb.append("</div>");
        sb.append("</body></html>");
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
        webView.setVisibility(View.VISIBLE);
        webView.startAnimation(AnimationUtils.loadAnimation(this, hasPanel ? R.anim.transition_in : R.anim.slide_left_in));
    }

    private void showSectionList() {
        if (!hasPanel) {
            webView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
            webView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
            // No section is shown now, so a tap on the last one shows it again.
            selectedIndex = -1;
        }
    }

    private void loadHelpText() {
        String text;
        try {
            final Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.help), "UTF-8");
            // Reads the whole resource as UTF-8 in 1024-character chunks; any failure is logged
            // and leaves sections empty.
            StringBuilder sb = new StringBuilder();
            char[] chunk = new char[1024];
            while (true) {
                int n = reader.read(chunk);
                if (n < 0)
                    break;
                sb.append(chunk, 0, n);
            }
            reader.close();
            text = sb.toString();
        } catch (Exception e) {
            Log.d("vega", "error in loading help", e);
            return;
        }

        // Converts the bracket markup of the help text to HTML sections
        StringBuilder fragment = new StringBuilder();
        String title = null;
        int idx = 0;

        loop:
        while (idx < text.length()) {
            char ch = text.charAt(idx++);
            // Tags not matched below are consumed and dropped; a '[' with no ']' after it ends
            // parsing.
            if (ch == '[') {
                int end = text.indexOf(']', idx);
                if (end < 0)
                    break loop;

                String tag = text.substring(idx, end);
                idx = end + 1;

                // Both [h1] and [quote] flush the text gathered so far as the body of the current
                // title.
                if (tag.equals("h1")) {
                    addSection(title, fragment.toString());
                    fragment.setLength(0);
                } else if (tag.equals("/h1")) {
                    // [/h1] turns the gathered text into a heading with no body, then clears
                    // title, so following text is dropped until a [/quote].
                    title = fragment.toString().trim();
                    addSection(title, null);
                    fragment.setLength(0);
                    title = null;
                } else if (tag.equals("quote")) {
                    addSection(title, fragment.toString());
                    fragment.setLength(0);
                } else if (tag.equals("/quote")) {
                    // [/quote] makes the gathered text the title of the next entry; its body is
                    // whatever follows, up to the next [h1], [quote] or the end.
                    title = fragment.toString().trim();
                    fragment.setLength(0);
                } else if (tag.equals("list")) {
                    fragment.append("<ul>");
                } else if (tag.equals("/list")) {
                    fragment.append("</ul>");
                } else if (tag.equals("*")) {
                    fragment.append("<li>");
                } else if (tag.equals("b") || tag.equals("i") || tag.equals("u") || tag.equals("s")) {
                    fragment.append("<" + tag + ">");
                } else if (tag.equals("/b") || tag.equals("/i") || tag.equals("/u") || tag.equals("/s")) {
                    fragment.append("<" + tag + ">");
                } else if (tag.equals("url")) {
                    // A [url] with no closing [/url] ends parsing and keeps what was gathered;
                    // adding 6 skips the length of "[/url]".
                    end = text.indexOf("[/url]", idx);
                    if (end < 0)
                        break;

                    String url = text.substring(idx, end);
                    fragment.append("<a href=\"" + url + "\">" + url + "</a>");
                    idx = end + 6;
                } else if (tag.startsWith("url=")) {
                    end = text.indexOf("[/url]", idx);
                    if (end < 0)
                        break;

                    // [url=target]text[/url] links the text to the target found after the
                    // four-character "url=" prefix.
                    fragment.append("<a href=\"" + tag.substring(4) + "\">" + text.substring(idx, end) + "</a>");
                    idx = end + 6;
                }
            } else {
                fragment.append(ch);
            }
        }

        // Flushes the final entry. Example: "[h1]Basics[/h1][quote]Connect[/quote]Tap add." yields
        // a heading "Basics" and an entry "Connect" with the body "Tap add.".
        addSection(title, fragment.toString());
    }

    @Override
    public void onBackPressed() {
        // In the single-pane layout, back first returns from the content to the list.
        if (!hasPanel && webView.isShown()) {
            showSectionList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the panel layout is rebuilt, and the current section is redrawn with force because
        // the new WebView is empty; otherwise only the ad is refreshed.
        if (hasPanel) {
            initViews();
            showSection(selectedIndex, true);
        } else {
            ad.refreshAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        sections = new ArrayList();
        adapter = new HelpSectionAdapter(this);

        // Starts at -1 so the first selection is never treated as already shown.
        selectedIndex = -1;
        initViews();
        loadHelpText();
        // The adapter is notified after loadHelpText because the sections are filled after the
        // list is bound.
        adapter.notifyDataSetChanged();
        // The panel layout shows the first displayable section at once.
        if (hasPanel)
            selectSection(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int idx, long id) {
        selectSection(idx);
    }

}
