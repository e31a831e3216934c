/*
 * Exercises the VegaSession singleton's stored preferences under Robolectric: the saved server
 * list and single-server updates, per-file media choices, bandwidth settings by network type, and
 * the capped media history. Every test uses the one instance from getInstance and the application
 * context, so stored values can outlive a single test. The media tests set a connection before
 * loading or saving media choices and close it at the end.
 */
package mobi.mivino.vega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VegaSessionTest {
	private final Context m_ctx = RuntimeEnvironment.getApplication();
	private final VegaSession m_session = VegaSession.getInstance();

	/**
	 * Builds a ServerInfo of the given type, uri and name, with pin and the three address fields
	 * set to empty strings rather than left null.
	 */
	private static ServerInfo server(String type, String uri, String name) {
		ServerInfo s = new ServerInfo();
		s.type = type;
		s.uri = uri;
		s.name = name;
		s.pin = s.external_address = s.local_uri = s.local_address = "";
		return s;
	}

	@Test
	public void serverListIsSavedLoadedAndUpdated() {
		ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
		list.add(server("static", "h:1", "One"));
		// A remote entry whose uri is a twelve-digit number and whose name is empty.
		list.add(server("remote", "123456789012", ""));
		m_session.saveServerListPref(m_ctx, list);

		ArrayList<ServerInfo> loaded = m_session.loadServerListPref(m_ctx);
		// The loaded list must equal the saved one, element by element and in the same order.
		assertEquals(list, loaded);
		assertEquals("One", loaded.get(0).name);

		// An update is matched to the saved entry by type and uri: this same remote entry, now
		// named "Den" with local port 8080, replaces it, and updateServerPref returns true.
		ServerInfo named = server("remote", "123456789012", "Den");
		named.local_port = 8080;
		assertTrue(m_session.updateServerPref(m_ctx, named));
		ServerInfo back = m_session.loadServerPref(m_ctx, "remote", "123456789012");
		assertEquals("Den", back.name);
		assertEquals(8080, back.local_port);
		// A server absent from the saved list is not added by an update: the call returns false
		// and loading it gives null.
		assertFalse(m_session.updateServerPref(m_ctx, server("static", "x:2", "")));
		assertNull(m_session.loadServerPref(m_ctx, "static", "x:2"));

		// Saving a shorter list replaces the stored one instead of merging with it, so one entry
		// remains.
		list.remove(0);
		m_session.saveServerListPref(m_ctx, list);
		assertEquals(1, m_session.loadServerListPref(m_ctx).size());
	}

	@Test
	public void mediaPrefsAreKeptPerFileOfTheServer() throws Exception {
		m_session.setConnection(new VegaServerConnection("127.0.0.1", 1, server("static", "127.0.0.1:1", "")));
		VegaSession.MediaPrefs p = m_session.loadMediaPrefs(m_ctx, "/v/a.mp4");
		// A path never saved starts at seek 0.
		assertEquals(0.0, p.seek, 0);
		p.seek = 12.5;
		p.audioLanguage = "en#2";
		p.subtitleLanguage = "!";
		p.zoomMode = 2;
		p.boostAc3 = true;
		m_session.saveMediaPrefs(m_ctx, p);

		VegaSession.MediaPrefs q = m_session.loadMediaPrefs(m_ctx, "/v/a.mp4");
		assertEquals(12.5, q.seek, 0);
		assertEquals("en#2", q.audioLanguage);
		assertEquals("!", q.subtitleLanguage);
		assertEquals(2, q.zoomMode);
		assertTrue(q.boostAc3);
		// Another path has its own record, with an empty audio language.
		assertEquals("", m_session.loadMediaPrefs(m_ctx, "/v/b.mp4").audioLanguage);
		m_session.closeConnection();
		assertNull(m_session.getConnection());
	}

	@Test
	public void bandwidthFollowsTheNetworkType() {
		// With nothing stored, mobile gives 256000 and remote wifi 384000, while the local wifi
		// setting reads "1024"; getBandwidth returns the kbit/s setting multiplied by 1000.
		assertEquals(256000, m_session.getBandwidth(m_ctx, "mobile"));
		assertEquals(384000, m_session.getBandwidth(m_ctx, "remote_wifi"));
		assertEquals("1024", m_session.loadBandwidthPref(m_ctx, "local_wifi"));
		// Settings are written straight into the shared preferences, bypassing the session's own
		// setters.
		VegaSession.getPrefs(m_ctx).edit().putString("bandwidth_mobile", "768").putString("bandwidth_local_wifi", "fast").commit();
		// An unknown network type, "other", uses the mobile setting: "768" becomes 768000.
		assertEquals(768000, m_session.getBandwidth(m_ctx, "other"));
		// An unparsable setting, "fast", gives 256000, not the 768 now stored for mobile.
		assertEquals(256000, m_session.getBandwidth(m_ctx, "local_wifi"));
	}

	@Test
	public void historyKeepsAtMost36PathsOnceEach() throws Exception {
		m_session.setConnection(new VegaServerConnection("127.0.0.1", 1, server("static", "127.0.0.1:1", "")));
		// Forty paths, each saved twice; the history must hold 36 distinct entries and keep the
		// newest, /v/39.
		for (int i = 0; i < 40; i++) {
			VegaSession.MediaPrefs p = m_session.loadMediaPrefs(m_ctx, "/v/" + i);
			m_session.saveMediaPrefs(m_ctx, p);
			m_session.saveMediaPrefs(m_ctx, p);
		}
		List<String> history = Arrays.asList(m_session.loadMediaPrefsList(m_ctx));
		assertEquals(36, history.size());
		assertEquals(36, new HashSet<String>(history).size());
		assertTrue(history.contains("/v/39"));
		m_session.closeConnection();
	}
}
