/*
 * Checks compareAppVersion: dotted parts compare as numbers (2.10 after 2.9), a missing part
 * counts as zero, and a non-number part or null gives 0.
 */
package mobi.mivino.vega.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VegaAppUtilTest {
	@Test
	public void versionsCompareByNumberAndBadOnesCountAsEqual() {
		assertTrue(VegaAppUtil.compareAppVersion("1.9", "2.0") < 0);
		assertTrue(VegaAppUtil.compareAppVersion("2.10", "2.9") > 0);
		assertTrue(VegaAppUtil.compareAppVersion("2.0.1", "2.0") > 0);
		assertEquals(0, VegaAppUtil.compareAppVersion("2.0", "2.0.0"));
		// A difference only in the fifth part is expected to be ignored.
		assertEquals(0, VegaAppUtil.compareAppVersion("1.0.0.0.9", "1.0"));
		assertEquals(0, VegaAppUtil.compareAppVersion("1.5b", "2.0"));
		assertEquals(0, VegaAppUtil.compareAppVersion(null, "2.0"));
	}
}
