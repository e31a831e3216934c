/*
 * Tests the help screen's section list and its switch between that list and a WebView page. open
 * starts the screen through its intent action, and tap clicks a row and returns the HTML last
 * loaded into the WebView. Sections with a null body are headings.
 */
package mobi.mivino.vega.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import mobi.mivino.vega.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help screen, built from raw/help. */
@RunWith(RobolectricTestRunner.class)
public class VegaHelpActivityTest {

    private static VegaHelpActivity open() {
        return Robolectric.buildActivity(VegaHelpActivity.class, new Intent("mobi.mivino.vega.action.VIEW_HELP")).setup().get();
    }

    /** Taps a row; gives the page then shown. */
    private static String tap(VegaHelpActivity a, int row) {
        ListView list = (ListView) a.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Reads the data of the last loadDataWithBaseURL, so a tap that loads nothing returns the
        // previous page.
        return shadowOf((WebView) a.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void listsTheSectionsAndATapShowsTheSectionText() {
        VegaHelpActivity a = open();
        String titles = "";
        // Headings are marked "*": 10 sections, 4 of them headings.
        for (Object s : a.sections)
            titles += ((HelpSection) s).title + (((HelpSection) s).body == null ? "*|" : "|");
        assertEquals("Servers*|Adding a server|Saved servers|Browsing*|Folders|Playing*|Videos|Music and pictures|Settings*|"
                + "Language and bandwidth|", titles);
        assertEquals(10, ((ListView) a.findViewById(R.id.list)).getCount());

        // Row 1 is "Adding a server"; its page is wrapped in the styled html shell, and the list
        // gives way to the page.
        String page = tap(a, 1);
        assertTrue(page, page.startsWith("<html><body style='color:#E0E0E0;background-color:#000000;font-family:sans-serif;padding-top:6px'>"));
        assertTrue(page, page.contains("Adding a server</div><div style='padding:4px;margin-top:12px'>Tap <b>New server</b>, then pick"));
        assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void backReturnsToTheListAndHeadingsOpenTheirFirstSection() {
        VegaHelpActivity a = open();
        // Row 7 is "Music and pictures".
        tap(a, 7);
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.content).getVisibility());
        // The same section again, after Back: shown again.
        String page = tap(a, 7);
        assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
        assertTrue(page, page.contains("<ul><li>A song plays on while you browse.</li><li>Pictures open full screen"));
        assertTrue(page, page.endsWith("slide show.</li></ul></div></body></html>"));
        a.onBackPressed();
        // Row 5 is the "Playing" heading; its tap shows its first section, "Videos".
        assertTrue(tap(a, 5).contains("Videos</div>"));
        // a text that ends with a heading: its row shows nothing
        a.onBackPressed();
        // A heading with nothing after it is appended as entry 10, and onItemClick is called
        // directly at that position.
        HelpSection end = new HelpSection();
        end.title = "End";
        a.sections.add(end);
        a.onItemClick(null, null, 10, 10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.list).getVisibility());
    }
}
