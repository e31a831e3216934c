/*
 * Checks VegaChoiceAdapter's rows and labels, built either from the language resource arrays or
 * from inline arrays, with and without a string of values to leave out.
 */
package mobi.mivino.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VegaChoiceAdapterTest {
	/**
	 * Renders each row as its text plus ';', with the checked row in brackets, for example
	 * "Automatic;[Off];German;".
	 */
	private static String rows(VegaChoiceAdapter adapter, ListView parent) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			CheckedTextView v = (CheckedTextView) adapter.getView(i, null, parent);
			b.append(v.isChecked() ? "[" : "").append(v.getText()).append(v.isChecked() ? "]" : "").append(';');
		}
		return b.toString();
	}

	@Test
	public void labelsServerLanguagesAndLeavesOutIgnoredValues() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView parent = new ListView(a);
		// the audio row's adapter: the languages without "!"
		VegaChoiceAdapter audio = new VegaChoiceAdapter(a).addItems(R.array.list_language, R.array.list_language_values, "!");
		// The offered values follow the "Automatic" row. Values with no label, such as "xx" or
		// "#1", show as "Unknown (...)", and the chosen "en#2" is checked.
		audio.setItemChoice(new String[] { "en", "en#2", "xx", "#1" }, "en#2");
		assertEquals("Automatic;English;[English (#2)];Unknown (xx);Unknown (#1);", rows(audio, parent));
		assertEquals("en#2", audio.getItemValue(2));
		assertEquals("French (#3)", audio.getItemLabel("fr#3"));
		assertEquals("Unknown (!)", audio.getItemLabel("!"));

		VegaChoiceAdapter subtitle = new VegaChoiceAdapter(a).addItems(R.array.list_language, R.array.list_language_values);
		// Nothing is left out here, so the chosen "!" shows as the checked "Off" row.
		subtitle.setItemChoice(new String[] { "de" }, "!");
		assertEquals("Automatic;[Off];German;", rows(subtitle, parent));

		// "|a|c|" leaves out a and c, so only B remains, yet "a" still gets a label.
		VegaChoiceAdapter some = new VegaChoiceAdapter(a).addItems(new String[] { "A", "B", "C" }, new String[] { "a", "b", "c" }, "|a|c|");
		assertEquals("B;", rows(some, parent));
		assertTrue(some.getItemLabel("a").startsWith("Unknown"));
	}
}
