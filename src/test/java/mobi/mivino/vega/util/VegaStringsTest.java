/*
 * Pins VegaStrings' display text for durations, byte sizes, file names, extensions and dimensions,
 * and server names and descriptions by server type.
 */
package mobi.mivino.vega.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VegaStringsTest {
	@Test
	public void formatsTimesSizesAndNames() {
		// 3725.4 s is 1 h 2 min 5 s with the fraction dropped; under an hour the minutes take two
		// digits.
		assertEquals("1:02:05", VegaStrings.forTime(3725.4));
		assertEquals("01:05", VegaStrings.forTime(65));
		assertEquals(" ", VegaStrings.forTime(-1));
		assertEquals("999B", VegaStrings.forSize(999));
		// Sizes divide by 1000 and round: 1234567 gives 1,235KB with grouping, and 12600000 gives
		// 13MB.
		assertEquals("1KB", VegaStrings.forSize(1499));
		assertEquals("1,235KB", VegaStrings.forSize(1234567));
		assertEquals("13MB", VegaStrings.forSize(12600000));
		assertEquals("my clip", VegaStrings.forFileName("/a/my_clip.mp4", false));
		// With true the name is taken whole, so the dot in "Vol.2" stays.
		assertEquals("Vol.2", VegaStrings.forFileName("/Vol.2", true));
		assertEquals("MKV", VegaStrings.forFileExt("/a/b.mkv"));
		assertEquals("1920x1080", VegaStrings.forDims(1920, 1080));
	}

	@Test
	public void describesServersByType() {
		Context ctx = RuntimeEnvironment.getApplication();
		ServerInfo s = new ServerInfo();
		s.type = "remote";
		s.uri = "123456789012";
		// A remote server shows its PIN in groups of four digits.
		assertEquals("PIN 1234 5678 9012", VegaStrings.forServerDescription(ctx, s));
		assertEquals("Remote server", VegaStrings.forServerName(ctx, s));
		s.type = "static";
		s.uri = "media.lan:8080";
		assertEquals("media.lan, port 8080", VegaStrings.forServerDescription(ctx, s));
		s.type = "local";
		s.pin = "";
		assertEquals("Local network", VegaStrings.forServerDescription(ctx, s));
		s.name = "Den";
		// A set name replaces the type's default name.
		assertEquals("Den", VegaStrings.forServerName(ctx, s));
	}
}
