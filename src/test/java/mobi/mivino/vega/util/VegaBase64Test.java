/*
 * Checks that VegaBase64 encodes without line breaks when its flag is false, and that decode
 * restores the bytes from both forms.
 */
package mobi.mivino.vega.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VegaBase64Test {
	@Test
	public void encodesUnwrappedAndDecodesBothForms() {
		byte[] data = new byte[100];
		// i * 7 runs past 127 and wraps, so the data includes negative bytes.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		String text = new String(VegaBase64.encode(data, false));
		assertEquals(-1, text.indexOf('\n'));
		// Twelve Base64 characters carry exactly the first nine bytes.
		assertEquals("AAcOFRwjKjE4", text.substring(0, 12));
		assertArrayEquals(data, VegaBase64.decode(text));
		assertArrayEquals(data, VegaBase64.decode(VegaBase64.encode(data, true)));
	}
}
