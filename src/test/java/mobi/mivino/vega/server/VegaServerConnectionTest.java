/*
 * Tests the server connection against a StubMediaServer started on a fresh temporary folder from
 * StubFolder. The tests cover the handshake, login, listing, media info, video, audio and image
 * playback, logout, protocol version checks, PIN lookup and LAN discovery. A test that calls
 * connect leaves the server in m_server, and stop() shuts it down afterwards. The last test uses a
 * bare JDK HTTP server instead, to check that error answers give their pooled connections back.
 */
package mobi.mivino.vega.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import mobi.mivino.vega.server.VegaServerConnection.EntryInfo;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vegastub.StubMediaServer;

@RunWith(RobolectricTestRunner.class)
public class VegaServerConnectionTest {
	private StubMediaServer m_server;

	private VegaServerConnection connect(String user, int version) throws Exception {
		m_server = new StubMediaServer(StubFolder.create(), 0, "Den", "123456789012", user, "secret", version);
		m_server.start();
		return VegaServerRegistry.getServer("static", "127.0.0.1:" + m_server.getPort());
	}

	@After
	public void stop() {
		if (m_server != null)
			m_server.stop();
	}

	/**
	 * Login must throw an IOException whose message starts with code, so the prefix err.auth also
	 * matches the stub's err.auth.failed.
	 */
	private static void assertFails(String code, VegaServerConnection conn, String user, String pass) {
		try {
			conn.login(RuntimeEnvironment.getApplication(), user, pass, "free");
			fail(code);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code));
		}
	}

	@Test
	public void privateServerLogsInListsAndPlays() throws Exception {
		VegaServerConnection conn = connect("ann", 14);
		conn.hello();
		assertEquals("Den", conn.getName());
		assertEquals("2.0", conn.getVersion());
		assertFalse(conn.isPublic());
		assertFails("err.auth", conn, "ann", "wrong");
		conn.login(RuntimeEnvironment.getApplication(), "ann", "secret", "free");

		// At "/" with media "media" the stub lists only the three subfolders, by name, and types
		// each by the kind most of the files below it have. Movies holds one video and one audio
		// file, a tie, so it is a video-folder.
		ArrayList<EntryInfo> top = conn.list("/", "media", null);
		assertEquals(3, top.size());
		assertEquals("video-folder", top.get(0).type);
		assertEquals("audio-folder", top.get(1).type);
		assertEquals("image-folder", top.get(2).type);

		// Series comes first as a folder, then film.mp4 (5000 bytes), then sound.wav, whose extra
		// width of 0 marks it as audio.
		ArrayList<EntryInfo> movies = conn.list(top.get(0).path, "video", "name");
		assertEquals(3, movies.size());
		assertTrue(movies.get(0).isFolder());
		assertEquals(5000, movies.get(1).size);
		assertEquals(0, movies.get(2).extra.width);
		// sound.wav holds 16000 one-byte frames at 8000 a second: 2.0 seconds.
		assertEquals(2.0, conn.getMediaInfo(movies.get(2).path, 0.0, "list").duration, 0.01);
		assertNotNull(conn.getMediaInfo(movies.get(1).path, 0.0, "preview").video);

		VegaServerConnection.VideoPlayInfo play = conn.prepareVideo(movies.get(1).path, 30.0, null, null, 384000, "httplive", "http", false, false, false);
		assertTrue(play.url.startsWith("http://127.0.0.1:"));
		assertEquals(30.0, conn.seekVideo(movies.get(1).path, 30.0).time, 0);
		conn.closeVideo(movies.get(1).path);

		// The stub now answers the old session with err.session.invalid, yet the next call is
		// still expected to succeed.
		m_server.expireSessions();
		// Music sorted by name is a_song, b_song, and position "one" keeps the given file, so this
		// is index 1 of 2, lasting 3 seconds.
		VegaServerConnection.AudioPlayInfo song = conn.prepareAudio(top.get(1).path + "/b_song.wav", "folder", "one", "name", 96000);
		assertEquals(3.0, song.duration, 0.01);
		assertEquals(1, song.audioIndex);
		assertEquals(2, song.audioCount);
		assertEquals("/Music/a_song.wav", conn.prepareAudio(top.get(1).path, "folder", 0, "name", 96000).path);

		VegaServerConnection.ImageInfo image = conn.prepareImage(top.get(2).path + "/one.png");
		assertEquals(64, image.width);
		assertNotNull(image.url);

		conn.logout();
		try {
			conn.list("/", "media", null);
			fail("logged out");
		} catch (IOException e) {
			assertEquals("err.auth.required", e.getMessage());
		}
	}

	@Test
	public void publicServerNeedsNoPassword() throws Exception {
		VegaServerConnection conn = connect("-", 14);
		conn.hello();
		assertTrue(conn.isPublic());
		conn.login(null, "", "", "free");
		assertEquals(3, conn.list("/", "media", null).size());
		try {
			conn.list("/Nowhere", "video", null);
			fail("no such folder");
		} catch (IOException e) {
			assertEquals("err.path", e.getMessage());
		}
	}

	@Test
	public void protocolVersionsMustMatch() throws Exception {
		try {
			// The stub compares the client's hello version with its own: at 15 it finds the client
			// older (err.protocol.old), at 13 newer (err.protocol.new).
			connect("-", 15).hello();
			fail("server is newer");
		} catch (IOException e) {
			assertEquals("err.protocol.old", e.getMessage());
		}
		// connect replaces m_server, so the first server is stopped here; @After stops only the
		// second.
		m_server.stop();
		try {
			connect("-", 13).hello();
			fail("server is older");
		} catch (IOException e) {
			assertEquals("err.protocol.new", e.getMessage());
		}
	}

	@Test
	public void remoteAndDiscoveredServersConnect() throws Exception {
		m_server = new StubMediaServer(StubFolder.create(), 8341, "Den", "123456789012", "-", "-", 14).withDiscovery(8342);
		m_server.start();
		VegaServerConnection conn = VegaServerRegistry.getServer("remote", "123456789012");
		conn.hello();
		assertEquals("Den", conn.getName());
		try {
			VegaServerRegistry.getServer("remote", "000000000000");
			fail("unknown pin");
		} catch (IOException e) {
		}

		final ArrayList<ServerInfo> found = new ArrayList<ServerInfo>();
		VegaServerRegistry.Discovery discovery = new VegaServerRegistry.Discovery();
		discovery.addListener(new VegaServerRegistry.ServerListener() {
			public synchronized void onServerUpdated(ServerInfo info) {
				found.add(info);
			}

			public synchronized void onServerRemoved(ServerInfo info) {
				found.remove(info);
			}
		});
		// Discovery answers arrive on another thread, so this polls up to 5 s (50 × 100 ms) for
		// the first one.
		for (int i = 0; i < 50 && found.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(1, found.size());
		assertEquals(m_server.getUri(), found.get(0).uri);
		VegaServerRegistry.getServer(RuntimeEnvironment.getApplication(), found.get(0)).hello();

		m_server.stop();
		for (int i = 0; i < 80 && !found.isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(found.isEmpty());
		discovery.close();
	}

	@Test
	public void failedRequestsGiveBackTheirConnections() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", VegaServerConnectionTest::send);
		http.start();
		// The pool holds two connections a route; one kept by an answer makes a later send wait
		// the connect timeout (15 s) for it.
		long start = System.currentTimeMillis();
		VegaJSON json = new VegaJSON("http://127.0.0.1:" + http.getAddress().getPort() + "/");
		// Four failing statuses go through a pool of two connections, so if any error answer kept
		// its connection, a later request would wait.
		for (String code : new String[] { "400", "404", "500", "404" }) {
			try {
				json.execute(code, new JSONObject(), false, false);
				fail(code);
			} catch (HttpResponseException e) {
				assertEquals(code, "" + e.getStatusCode());
			}
		}
		http.stop(0);
		// 10 s is below the 15 s connect timeout, so any such wait fails the test.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	private static void send(HttpExchange x) throws IOException {
		// The path names the status, "/404" giving 404; the length 2 matches the "{}" body.
		x.sendResponseHeaders(Integer.parseInt(x.getRequestURI().getPath().substring(1)), 2);
		x.getResponseBody().write("{}".getBytes());
		x.close();
	}
}
