/*
 * Builds connections from saved server entries and runs local discovery. getServer picks a host
 * and port by type; for "remote" it first asks the directory named in the settings file and uses
 * the reply. Discovery's constructor opens a UDP socket and starts a thread that loops over three
 * steps: send a probe, read replies for about a second and pass each to update(), then call
 * expire(). m_servers, m_seen and m_listeners are only touched under the Discovery instance's
 * lock. Listeners are called outside that lock, each with info.clone(). close() ends the loop by
 * closing the socket.
 */
package mobi.mivino.vega.server;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a saved server (type and uri) into a connection: "static" is "host:port", "remote" is a
 * PIN resolved by the PIN directory, "local" is the address discovery found.
 */
public class VegaServerRegistry {
	/**
	 * In milliseconds, used three ways: the socket's receive timeout, the length of each listening
	 * round after a probe, and the pause after a network error.
	 */
	private static final int PROBE_INTERVAL = 1000;
	/**
	 * A server with no reply for more than 3500 ms is dropped at the next expire(), which is
	 * roughly three missed rounds.
	 */
	private static final int EXPIRE_TIME = 3500;

	public static interface ServerListener {
		public void onServerUpdated(ServerInfo info);

		public void onServerRemoved(ServerInfo info);
	}

	/**
	 * Loaded on the first getSetting call and then shared by every caller; the method's lock
	 * guards this lazy load.
	 */
	private static Properties s_settings;

	/**
	 * The directory and discovery addresses, from the app's assets/server.properties.
	 */
	private static synchronized String getSetting(String key) throws IOException {
		// If the load throws, s_settings stays null, so the next call tries again.
		if (s_settings == null) {
			InputStream in = VegaServerRegistry.class.getClassLoader().getResourceAsStream("assets/server.properties");
			if (in == null)
				throw new IOException("err.settings");

			Properties p = new Properties();
			try {
				p.load(in);
			} finally {
				in.close();
			}
			s_settings = p;
		}

		String value = s_settings.getProperty(key);
		// A missing key raises the same error as a missing file.
		if (value == null)
			throw new IOException("err.settings");
		return value;
	}

	/**
	 * With no Context, a "remote" server always gets its external address.
	 */
	public static VegaServerConnection getServer(String type, String uri) throws IOException {
		ServerInfo info = new ServerInfo();
		info.type = type;
		info.uri = uri;
		return getServer(null, info);
	}

	public static VegaServerConnection getServer(Context ctx, ServerInfo info) throws IOException {
		if (info == null || info.type == null || info.uri == null)
			throw new IOException("err.server");

		String host;
		int port;

		if (info.type.equals("static")) {
			int i = info.uri.lastIndexOf(':');
			host = info.uri.substring(0, Math.max(i, 0));
			port = parsePort(info.uri.substring(i + 1));
		} else if (info.type.equals("remote")) {
			// lookup's result replaces info, so the names and addresses below come from the
			// directory reply.
			info = lookup(info);
			// The local address is used only on the server's own network.
			boolean local = ctx != null && info.local_port != 0
					&& VegaServerConnection.getNetworkType(ctx, info.local_address).equals("local_wifi");
			host = local ? info.local_address : info.external_address;
			port = local ? info.local_port : info.external_port;
		} else {
			// Any other type, "local" included, uses the address that discovery stored.
			host = info.local_address;
			port = info.local_port;
		}

		// Rejects an empty static host and a lookup reply without addresses, since optString gives
		// "" and optInt gives 0. Negative ports are rejected too.
		if (host == null || host.length() == 0 || port <= 0)
			throw new IOException("err.server");
		return new VegaServerConnection(host, port, info);
	}

	private static int parsePort(String port) throws IOException {
		try {
			// Non-numeric text becomes the same error that callers already raise for a bad server.
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			throw new IOException("err.server");
		}
	}

	/**
	 * Asks the PIN directory for the addresses of the server with the PIN info.uri.
	 */
	private static ServerInfo lookup(ServerInfo info) throws IOException {
		try {
			JSONObject p = new JSONObject();
			p.put("action", "lookup");
			p.put("pin", info.uri);

			String url = getSetting("directory");
			JSONObject r = new VegaJSON(url).execute(url, p, false, false);

			info = info.clone();
			// A missing name keeps the old one and a missing pin falls back to the uri.
			info.name = r.optString("server-name", info.name);
			info.pin = r.optString("server-pin", info.uri);
			info.external_address = r.optString("server-external-address");
			info.external_port = r.optInt("server-external-port");
			info.local_address = r.optString("server-local-address");
			info.local_port = r.optInt("server-local-port");
			return info;
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException, so getServer's callers handle one type.
			throw new IOException("json: " + e.getMessage());
		}
	}

	/**
	 * Probes the network for local servers until closed. Servers are reported as they answer,
	 * and removed once they stop answering.
	 */
	public static class Discovery {
		private final ArrayList<ServerListener> m_listeners = new ArrayList<ServerListener>();
		/**
		 * Keyed by server-uri and holding the last info reported to listeners; m_seen has the same
		 * keys mapped to the time of the last reply.
		 */
		private final HashMap<String, ServerInfo> m_servers = new HashMap<String, ServerInfo>();
		private final HashMap<String, Long> m_seen = new HashMap<String, Long>();
		private final DatagramSocket m_socket;
		private final InetSocketAddress m_address;

		public Discovery() throws IOException {
			String[] hp = getSetting("discovery").split(":");
			m_address = new InetSocketAddress(hp[0], parsePort(hp[1]));
			m_socket = new DatagramSocket();
			// The timeout bounds each receive, so the loop keeps probing and expiring even when no
			// server answers.
			m_socket.setSoTimeout(PROBE_INTERVAL);

			// Replies can arrive before any listener is added; addListener replays the known
			// servers for that case.
			new Thread() {
				public void run() {
					discover();
				}
			}.start();
		}

		/**
		 * The servers already known are reported to the new listener at once.
		 */
		public void addListener(ServerListener listener) {
			ArrayList<ServerInfo> known;
			synchronized (this) {
				m_listeners.add(listener);
				known = new ArrayList<ServerInfo>(m_servers.values());
			}
			// Runs outside the lock, so the listener may add or remove listeners without blocking
			// discovery.
			for (ServerInfo info : known)
				listener.onServerUpdated(info.clone());
		}

		public synchronized void removeListener(ServerListener listener) {
			m_listeners.remove(listener);
		}

		public void close() {
			m_socket.close();
		}

		private void discover() {
			byte[] probe = "{\"action\":\"discover\"}".getBytes();
			// A reply longer than 4096 bytes is cut off.
			byte[] buf = new byte[4096];

			while (!m_socket.isClosed()) {
				try {
					m_socket.send(new DatagramPacket(probe, probe.length, m_address));
					// A receive timeout throws SocketTimeoutException, which ends the round and
					// goes on to expire(). A malformed reply ends the round the same way.
					long end = System.currentTimeMillis() + PROBE_INTERVAL;
					while (System.currentTimeMillis() < end) {
						DatagramPacket reply = new DatagramPacket(buf, buf.length);
						m_socket.receive(reply);
						update(new JSONObject(new String(reply.getData(), 0, reply.getLength(), "UTF-8")), reply);
					}
				} catch (SocketTimeoutException e) {
				} catch (JSONException e) {
				} catch (IOException e) {
					// Only errors other than timeouts reach here, because SocketTimeoutException
					// is an IOException and is caught first. A socket closed by close() breaks the
					// loop.
					if (m_socket.isClosed())
						break;
					// The network is down: probe again later.
					try {
						Thread.sleep(PROBE_INTERVAL);
					} catch (InterruptedException ex) {
					}
				}
				// Runs after every round, however the round ended.
				expire();
			}
		}

		private void update(JSONObject r, DatagramPacket reply) throws JSONException {
			ServerInfo info = new ServerInfo();
			info.type = "local";
			// server-uri and server-local-port are required; a reply without them throws and is
			// ignored. The address falls back to the sender's address.
			info.uri = r.getString("server-uri");
			info.name = r.optString("server-name", info.uri);
			info.pin = r.optString("server-pin");
			info.local_address = r.optString("server-local-address", reply.getAddress().getHostAddress());
			info.local_port = r.getInt("server-local-port");

			ArrayList<ServerListener> listeners;
			synchronized (this) {
				// Refreshed on every reply, changed or not, so a server that keeps answering does
				// not expire.
				m_seen.put(info.uri, System.currentTimeMillis());
				ServerInfo old = m_servers.get(info.uri);
				// Listeners hear only about new servers or about a change in name, pin, address or
				// port.
				if (old != null && old.name.equals(info.name) && old.pin.equals(info.pin)
						&& old.local_address.equals(info.local_address) && old.local_port == info.local_port)
					return;
				m_servers.put(info.uri, info);
				listeners = new ArrayList<ServerListener>(m_listeners);
			}
			for (ServerListener l : listeners)
				l.onServerUpdated(info.clone());
		}

		private void expire() {
			ArrayList<ServerInfo> removed = new ArrayList<ServerInfo>();
			ArrayList<ServerListener> listeners;
			synchronized (this) {
				long now = System.currentTimeMillis();
				for (Iterator<String> it = m_seen.keySet().iterator(); it.hasNext(); ) {
					String uri = it.next();
					// Example: last reply at t, now t+3600, which is over 3500, so the server is
					// removed. It is removed from m_seen and m_servers together so the two maps
					// stay in step.
					if (now - m_seen.get(uri) > EXPIRE_TIME) {
						it.remove();
						removed.add(m_servers.remove(uri));
					}
				}
				listeners = new ArrayList<ServerListener>(m_listeners);
			}
			for (ServerInfo info : removed)
				for (ServerListener l : listeners)
					l.onServerRemoved(info.clone());
		}
	}
}
