/*
 * Talks to a media server over JSON requests: a connection first runs a hello handshake that
 * yields a per-server public key, then logs in for a session token, then sends browse, info and
 * playback requests that carry that token. State only moves through INIT, HELLO and LOGIN. Every
 * request method calls relogin() first, and relogin() runs hello() when still at INIT, so a caller
 * normally calls login() once and then the request methods. All traffic goes through one VegaJSON
 * channel whose cipher is swapped as the handshake advances. executeSession retries a request once
 * after re-logging in when the server reports an invalid session, and the nested classes hold the
 * parsed replies.
 */
package mobi.mivino.vega.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobi.mivino.vega.util.VegaCipher;
import mobi.mivino.vega.util.VegaSystemUI;
import mobi.mivino.vega.util.VegaUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VegaServerConnection {
	/**
	 * Sent in both the hello and the login request.
	 */
	private static final int PROTOCOL_VERSION = 14;
	/**
	 * The states are ordered so that the code can test progress with >= and <.
	 */
	private static final int STATE_INIT = 0;
	private static final int STATE_HELLO = 1;
	private static final int STATE_LOGIN = 2;

	/**
	 * Sent as the "cache" value of every browse request.
	 */
	private static final int LIST_CACHE_ITEMS = 30;

	/**
	 * Identity is type plus uri only; the remaining fields describe the server and are refreshed
	 * from server replies by loadServerInfo.
	 */
	public static class ServerInfo implements Cloneable {
		public String type;
		public String uri;
		public String local_uri;
		public String name;
		public String pin;
		public String external_address;
		public int external_port;
		public String local_address;
		public int local_port;

		@Override
		public boolean equals(Object oo) {
			// An instance lacking type or uri compares unequal to every object.
			if (oo == null || !(oo instanceof ServerInfo) || type == null || uri == null)
				return false;

			ServerInfo o = (ServerInfo) oo;
			return type.equals(o.type) && uri.equals(o.uri);
		}

		@Override
		public int hashCode() {
			// Falls back to the identity hash in the same case where equals returns false.
			if (type == null || uri == null)
				return super.hashCode();

			return type.hashCode() + uri.hashCode();
		}

		@Override
		public ServerInfo clone() {
			// A field-by-field copy; every field is a String or an int, so a reassignment on the
			// copy does not reach the source.
			try {
				return (ServerInfo) super.clone();
			} catch (CloneNotSupportedException e) {
				// The class implements Cloneable, so this exception is only rethrown as unchecked
				// to keep clone() free of a throws clause.
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * Optional per-entry details, filled from the "extra" object of a browse item.
	 */
	public static class EntryExtraInfo {
		public int width;
		public int height;
		public String artist;
		public String album;
		public String title;
		public double duration;
		public String url;
		public byte[] image;
	}

	public static class EntryInfo {
		public String path;
		public String type;
		public String name;
		public long lastModified;
		public long size;
		public EntryExtraInfo extra;

		/**
		 * Any type ending in "folder" counts as a folder; a null type never does.
		 */
		public boolean isFolder() {
			return type != null && type.endsWith("folder");
		}
	}

	/**
	 * Filled by loadVideoExtraInfo from the "video" object of an info or audio reply.
	 */
	public static class VideoExtraInfo {
		public int width;
		public int height;
		public double fps;
		public double aspect;
		/**
		 * Split from a '|'-joined string; empty when the server sends none.
		 */
		public String[] audioLangs;
		public String[] subtitleLangs;
		public boolean fastPlayable;
		public boolean audioBoostAc3;
	}

	/**
	 * Filled by loadMediaInfo, which AudioPlayInfo replies reuse.
	 */
	public static class MediaInfo {
		public String path;
		public String title;
		public long size;
		public double duration;
		public int bps;
		/**
		 * Holds only entries with non-empty values.
		 */
		public Map<String, String> metadata;
		public String artist;
		public String album;
		public byte[] image;
		public VideoExtraInfo video;
	}

	public static class VideoPlayInfo {
		public String url;
		public double aspect;
		public int width;
		public int height;
		/**
		 * Falls back to the requested seek time when the reply omits it.
		 */
		public double time;
		public double duration;
		/**
		 * Taken from the reply's "precache" value.
		 */
		public double leading;
	}

	public static class VideoSeekInfo {
		public double time;
		public byte[] image;
	}

	/**
	 * Extends MediaInfo so that loadMediaInfo can fill the shared part of an audio reply.
	 */
	public static class AudioPlayInfo extends MediaInfo {
		public String url;
		public int audioIndex;
		public int audioCount;
	}

	public static class ImageInfo {
		public String path;
		public String title;
		public long size;
		public int width;
		public int height;
		public Map<String, String> metadata;
		public byte[] thumbnail;
		public String url;
	}

	///////////////////////////////////////////////////////////////////////////

	private static VegaCipher CIPHER = null;

	/**
	 * Progress of the handshake: STATE_INIT, STATE_HELLO or STATE_LOGIN.
	 */
	private int m_state;
	/**
	 * A private copy, updated in place by loadServerInfo.
	 */
	private ServerInfo m_info;
	private String m_host;
	private int m_port;
	private String m_version;

	/**
	 * The per-server key from hello(); it encrypts the credentials and decrypts the session token.
	 */
	private VegaCipher m_cipher;
	private VegaJSON m_json;
	/**
	 * Null until a login succeeds and again after logout or an invalid-session reply.
	 */
	private String m_session;

	private boolean m_public;

	/**
	 * User and password joined by a tab, kept so that relogin() can repeat the login without the
	 * caller.
	 */
	private String m_auth;
	private String m_client;
	/**
	 * Screen size in pixels, longer side first; zero means the value is left out of the login
	 * request.
	 */
	private int m_dev_w;
	private int m_dev_h;
	private int m_dev_sh;

	/**
	 * Copies the given info so that later replies do not alter the caller's object; no request is
	 * sent until hello().
	 */
	public VegaServerConnection(String host, int port, ServerInfo info) throws IOException {
		m_info = info.clone();
		m_host = host;
		m_port = port;
		m_json = new VegaJSON(m_host, m_port, "/proc");

		m_state = STATE_INIT;
	}

	/**
	 * Returns a copy, so callers cannot change the connection's own info.
	 */
	public ServerInfo getInfo() {
		return m_info.clone();
	}

	public String getName() {
		return m_info.name;
	}

	public String getVersion() {
		return m_version;
	}

	public String getType() {
		return m_info.type;
	}

	public String getUri() {
		return m_info.uri;
	}

	public String getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	public boolean isPublic() {
		return m_public;
	}

	/**
	 * Each key falls back to the current value, so a reply without it leaves the field as it was;
	 * only the public flag is recomputed every time, and a missing "server-access" counts as
	 * private.
	 */
	private void loadServerInfo(JSONObject r) {
		m_info.name = r.optString("server-name", m_info.name);
		m_info.pin = r.optString("server-pin", m_info.pin);
		m_info.external_address = r.optString("server-external-address", m_info.external_address);
		m_info.external_port = r.optInt("server-external-port", m_info.external_port);
		m_info.local_address = r.optString("server-local-address", m_info.local_address);
		m_info.local_port = r.optInt("server-local-port", m_info.local_port);

		m_version = r.optString("server-version", m_version);
		m_public = r.optString("server-access", "private").equals("public");
	}

	/**
	 * Does nothing once the handshake has passed INIT.
	 */
	public void hello() throws IOException {
		if (m_state >= STATE_HELLO)
			return;

		// The key is static, so it is built on the first hello of the process and shared by every
		// connection.
		if (CIPHER == null) {
			// the stand-in server's handshake public key (its private part is in stubs/server/vegastub)
			CIPHER = new VegaCipher(new byte[] {
					(byte) 0x78, (byte) 0xda, (byte) 0x15, (byte) 0x91, (byte) 0xdb, (byte) 0x11, (byte) 0x04, (byte) 0x21, (byte) 0x08, (byte) 0x04, (byte) 0x53, (byte) 0x02,
					(byte) 0x04, (byte) 0x81, (byte) 0x70, (byte) 0x78, (byte) 0x46, (byte) 0x71, (byte) 0xc1, (byte) 0x9f, (byte) 0xfb, (byte) 0x45, (byte) 0x69, (byte) 0xa1,
					(byte) 0xf4, (byte) 0x34, (byte) 0xe3, (byte) 0xc6, (byte) 0x8b, (byte) 0x13, (byte) 0x77, (byte) 0xef, (byte) 0xa4, (byte) 0x5e, (byte) 0xb4, (byte) 0xa0,
					(byte) 0x2b, (byte) 0xce, (byte) 0x4a, (byte) 0x10, (byte) 0xd5, (byte) 0x0b, (byte) 0x77, (byte) 0x05, (byte) 0xf5, (byte) 0xa4, (byte) 0x95, (byte) 0x94,
					(byte) 0xaf, (byte) 0xe7, (byte) 0x6b, (byte) 0x95, (byte) 0x99, (byte) 0xdb, (byte) 0x94, (byte) 0x0b, (byte) 0xd2, (byte) 0xd8, (byte) 0x27, (byte) 0xd5,
					(byte) 0x46, (byte) 0x16, (byte) 0xf2, (byte) 0x34, (byte) 0x43, (byte) 0x95, (byte) 0x08, (byte) 0x01, (byte) 0xe4, (byte) 0x7d, (byte) 0xb7, (byte) 0xe9,
					(byte) 0xa6, (byte) 0x10, (byte) 0xce, (byte) 0x23, (byte) 0x24, (byte) 0x12, (byte) 0xa2, (byte) 0x78, (byte) 0xde, (byte) 0x98, (byte) 0xf2, (byte) 0x10,
					(byte) 0x20, (byte) 0x6c, (byte) 0xcc, (byte) 0x3e, (byte) 0xdb, (byte) 0x20, (byte) 0x65, (byte) 0x20, (byte) 0xe6, (byte) 0x87, (byte) 0x0b, (byte) 0xcf,
					(byte) 0x39, (byte) 0x4e, (byte) 0x8d, (byte) 0x26, (byte) 0x59, (byte) 0x97, (byte) 0xab, (byte) 0x8e, (byte) 0x11, (byte) 0x55, (byte) 0x7b, (byte) 0x78,
					(byte) 0xd0, (byte) 0x1c, (byte) 0x53, (byte) 0x89, (byte) 0x51, (byte) 0xd1, (byte) 0x53, (byte) 0x74, (byte) 0xcb, (byte) 0x94, (byte) 0xc1, (byte) 0x4c,
					(byte) 0x37, (byte) 0xbb, (byte) 0xcd, (byte) 0xa3, (byte) 0x83, (byte) 0x7a, (byte) 0x96, (byte) 0x5a, (byte) 0xf7, (byte) 0xd0, (byte) 0xe4, (byte) 0xcb,
					(byte) 0xd0, (byte) 0x6a, (byte) 0x99, (byte) 0x0e, (byte) 0x0b, (byte) 0xa7, (byte) 0xe0, (byte) 0xec, (byte) 0xad, (byte) 0xa3, (byte) 0x1e, (byte) 0xef,
					(byte) 0xeb, (byte) 0x86, (byte) 0x1a, (byte) 0x0b, (byte) 0x0d, (byte) 0xd2, (byte) 0x7e, (byte) 0x49, (byte) 0x23, (byte) 0x99, (byte) 0xda, (byte) 0xb8,
					(byte) 0xac, (byte) 0x90, (byte) 0x58, (byte) 0x5c, (byte) 0xef, (byte) 0x32, (byte) 0x65, (byte) 0x73, (byte) 0xca, (byte) 0xb2, (byte) 0x6a, (byte) 0xd2,
					(byte) 0x43, (byte) 0x72, (byte) 0x04, (byte) 0x9d, (byte) 0x37, (byte) 0x9e, (byte) 0xa2, (byte) 0xae, (byte) 0x3f, (byte) 0x6e, (byte) 0x86, (byte) 0xe4,
					(byte) 0xe6, (byte) 0xb9, (byte) 0x25, (byte) 0x7e, (byte) 0x9f, (byte) 0x07, (byte) 0xc2, (byte) 0x6d, (byte) 0x17, (byte) 0x85, (byte) 0x31, (byte) 0x31,
					(byte) 0xdc, (byte) 0x29, (byte) 0x26, (byte) 0x65, (byte) 0x3a, (byte) 0x9c, (byte) 0x80, (byte) 0x5a, (byte) 0xa7, (byte) 0x70, (byte) 0x2a, (byte) 0xe6,
					(byte) 0x81, (byte) 0x34, (byte) 0x98, (byte) 0x22, (byte) 0x3e, (byte) 0x0a, (byte) 0x5c, (byte) 0xb9, (byte) 0x17, (byte) 0x47, (byte) 0x79, (byte) 0xd7,
					(byte) 0xbb, (byte) 0x56, (byte) 0x01, (byte) 0xd1, (byte) 0x16, (byte) 0xc2, (byte) 0x2e, (byte) 0xc7, (byte) 0xab, (byte) 0x72, (byte) 0x9e, (byte) 0x1b,
					(byte) 0x02, (byte) 0x79, (byte) 0xd8, (byte) 0xd9, (byte) 0x18, (byte) 0x13, (byte) 0xc8, (byte) 0xd7, (byte) 0x9f, (byte) 0x79, (byte) 0xf7, (byte) 0x5c,
					(byte) 0xa2, (byte) 0x7b, (byte) 0xaf, (byte) 0xf0, (byte) 0x87, (byte) 0x2e, (byte) 0x95, (byte) 0x97, (byte) 0x5b, (byte) 0x09, (byte) 0xa5, (byte) 0x5b,
					(byte) 0x9a, (byte) 0xf9, (byte) 0x01, (byte) 0x4c, (byte) 0x98, (byte) 0x21, (byte) 0xb8, (byte) 0xc0, (byte) 0xe1, (byte) 0xcb, (byte) 0xc9, (byte) 0xfc,
					(byte) 0xce, (byte) 0xf8, (byte) 0x9e, (byte) 0x70, (byte) 0xdd, (byte) 0xa1, (byte) 0x64, (byte) 0xc5, (byte) 0x48, (byte) 0xa4, (byte) 0x6f, (byte) 0xb5,
					(byte) 0x36, (byte) 0x5b, (byte) 0x32, (byte) 0x4f, (byte) 0xad, (byte) 0xf6, (byte) 0x99, (byte) 0x7d, (byte) 0xaa, (byte) 0x1e, (byte) 0x47, (byte) 0xa9,
					(byte) 0x76, (byte) 0x24, (byte) 0x94, (byte) 0xff, (byte) 0x10, (byte) 0x00, (byte) 0xf0, (byte) 0x0f, (byte) 0x22, (byte) 0x02, (byte) 0x8e, (byte) 0x64
			}, true);
		}

		try {
			// The hello exchange uses the shared key, since no per-server key exists yet.
			m_json.withCipher(CIPHER);

			JSONObject p = new JSONObject();
			p.put("action", "hello");
			p.put("version", PROTOCOL_VERSION);

			JSONObject r = m_json.execute("/proc/hello", p, true, false);
			// A missing token throws JSONException, which resets the state below.
			String token = r.getString("token");

			// The token is base64 text; decrypting it with the shared key gives the bytes of the
			// per-server modulus.
			byte[] modulus = VegaUtil.decodeBase64(token);
			modulus = CIPHER.decrypt(modulus);

			loadServerInfo(r);

			StringBuilder buf = new StringBuilder();
			// Turns each byte into two lowercase hex digits, high nibble first; the 0x0f mask
			// undoes sign extension, so byte 0xA3 (-93) >> 4 is -6, masked to 10 giving 'a', then
			// 3, giving "a3".
			for (int i = 0; i < modulus.length; ++i) {
				buf.append(Character.forDigit((modulus[i] >> 4) & 0x0f, 16));
				buf.append(Character.forDigit(modulus[i] & 0x0f, 16));
			}

			// Builds the per-server key from the hex modulus and the fixed hex exponent "10001".
			m_cipher = new VegaCipher(buf.toString(), "10001", true);

			// Every later request on this channel uses the per-server key.
			m_json.withCipher(m_cipher);
			m_state = STATE_HELLO;
		} catch (JSONException e) {
			// Drops both keys and returns to INIT so that the next hello starts from scratch.
			m_json.withCipher(null);
			m_cipher = null;
			m_state = STATE_INIT;

			// Parse failures leave as IOException with a "json: " prefix, the same pattern every
			// request method uses.
			throw new IOException("json: " + e.getMessage());
		}
	}

	public boolean isConnected() {
		return m_state >= STATE_LOGIN;
	}

	/**
	 * Missing credentials fail before anything else, even on a connection that is already logged
	 * in.
	 */
	public void login(Context ctx, String user, String pass, String client) throws IOException {
		if (user == null || pass == null)
			throw new IOException("err.auth.required");

		// An existing login is kept; the new credentials and screen values are not stored in that
		// case.
		if (m_state == STATE_LOGIN)
			return;

		if (m_state == STATE_INIT)
			hello();

		m_auth = user + "\t" + pass;

		// Cleared first, so a call without a Context sends no size left over from an earlier
		// login.
		m_dev_w = m_dev_h = m_dev_sh = 0;
		m_client = client;

		if (ctx != null) {
			DisplayMetrics display = ctx.getResources().getDisplayMetrics();
			int w = display.widthPixels;
			int h = display.heightPixels;

			// Swaps so that width is the longer side: a portrait 720x1280 screen is sent as
			// 1280x720.
			if (w < h) {
				int t = w;
				w = h;
				h = t;
			}

			m_dev_w = w;
			m_dev_h = h;

			// The status height is only set for tablet-sized screens on Honeycomb or later;
			// otherwise it stays 0 and is not sent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && VegaSystemUI.isTabletSize(ctx))
				m_dev_sh = 75;
		}

		relogin();
	}

	/**
	 * Every request method calls this first; when already logged in it returns without a request.
	 */
	public void relogin() throws IOException {
		if (m_state == STATE_LOGIN)
			return;

		if (m_state == STATE_INIT)
			hello();

		// Requires an earlier login(); after logout() the stored credentials are gone, so requests
		// fail here with "err.auth.required".
		if (m_auth == null)
			throw new IOException("err.auth.required");

		try {
			JSONObject p = new JSONObject();
			p.put("action", "login");
			p.put("auth", m_cipher.encrypt(m_auth));
			p.put("client", m_client);
			p.put("version", PROTOCOL_VERSION);
			p.put("platform", "android");
			p.put("platform-version", Build.VERSION.SDK_INT);
			// Screen values of zero are left out of the request.
			if (m_dev_w > 0)
				p.put("screen-width", m_dev_w);
			if (m_dev_h > 0)
				p.put("screen-height", m_dev_h);
			if (m_dev_sh > 0)
				p.put("status-height", m_dev_sh);

			JSONObject r;
			try {
				r = m_json.execute("/proc/auth", p, true, false);
			} catch (IOException e) {
				String err = e.getMessage();
				// On "err.magic" the handshake is redone: the state falls to INIT, hello() fetches
				// a new key, the credentials are encrypted again with it and the login is sent
				// once more; a second failure propagates.
				if (err != null && err.equals("err.magic")) {
					m_state = STATE_INIT;
					m_session = null;

					hello();

					// Clears any magic and error entries from the request before it is resent.
					p.remove("magic");
					p.remove("error");
					p.put("auth", m_cipher.encrypt(m_auth));

					r = m_json.execute("/proc/auth", p, true, false);
				} else {
					// An authentication error also clears the public flag before the error
					// propagates.
					if (err != null && err.startsWith("err.auth."))
						m_public = false;
					throw e;
				}
			}

			// The session token comes back encrypted with the per-server key.
			m_session = m_cipher.decrypt(r.getString("token"));
			m_state = STATE_LOGIN;

			loadServerInfo(r);
		} catch (JSONException e) {
			// The state is not advanced here, so the next request tries the login again.
			m_session = null;
			throw new IOException("json: " + e.getMessage());
		}
	}

	/**
	 * Only acts when logged in; it falls back to HELLO, so the per-server key stays and a later
	 * login() needs no new hello.
	 */
	public void logout() throws IOException {
		if (m_state < STATE_LOGIN)
			return;

		try {
			JSONObject p = new JSONObject();
			p.put("action", "logout");
			p.put("session", m_session);

			m_json.execute("/proc/auth", p, true, false);

			// These changes follow a successful reply only; if the request throws, the connection
			// stays logged in.
			m_state = STATE_HELLO;
			m_session = null;
			// Cleared so that relogin() cannot silently restore the session after logout.
			m_auth = null;
		} catch (JSONException e) {
			throw new IOException("json: " + e.getMessage());
		}
	}

	public ArrayList<EntryInfo> list(String path, String media_type, String sort) throws IOException {
		relogin();

		ArrayList<EntryInfo> entries = new ArrayList<VegaServerConnection.EntryInfo>();

		try {
			JSONObject p = new JSONObject();
			p.put("action", "browse");
			p.put("media", media_type);
			p.put("path", path);
			if (sort != null)
				p.put("sort", sort);
			p.put("cache", LIST_CACHE_ITEMS);

			JSONObject r = executeSession("/proc/list", p);
			// A reply without "items" yields an empty list.
			if (r.has("items")) {
				JSONArray items = r.getJSONArray("items");
				for (int i = 0; i < items.length(); ++i) {
					JSONObject item = items.getJSONObject(i);

					EntryInfo info = new EntryInfo();
					// Name, path and type are required; one missing value aborts the whole listing
					// with an IOException.
					info.name = item.getString("name");
					info.path = item.getString("path");
					info.type = item.getString("type");
					// Optional numbers default to 0.
					info.lastModified = item.optLong("last-modified");
					info.size = item.optLong("size");

					if (item.has("extra")) {
						JSONObject e = item.getJSONObject("extra");

						EntryExtraInfo extra = new EntryExtraInfo();
						extra.title = e.optString("title");
						extra.artist = e.optString("artist");
						extra.album = e.optString("album");
						extra.image = loadImage(e.optString("image"));
						// org.json's optDouble gives NaN when the key is absent.
						extra.duration = e.optDouble("duration");
						extra.width = e.optInt("width");
						extra.height = e.optInt("height");
						extra.url = e.optString("url");

						info.extra = extra;
					}

					entries.add(info);
				}
			}
		} catch (JSONException e) {
			throw new IOException("json: " + e.getMessage());
		}

		return entries;
	}

	/**
	 * Returns null for a null object; each value is read as a string and empty ones are dropped.
	 */
	private HashMap<String, String> loadMetadata(JSONObject r) throws JSONException {
		if (r == null)
			return null;

		HashMap<String, String> metadata = new HashMap<String, String>();
		for (Iterator<?> it = r.keys(); it.hasNext(); ) {
			String key = (String) it.next();
			String value = r.optString(key);
			if (value.length() > 0)
				metadata.put(key, value);
		}

		return metadata;
	}

	private VideoExtraInfo loadVideoExtraInfo(JSONObject r) throws JSONException {
		if (r == null)
			return null;

		VideoExtraInfo v = new VideoExtraInfo();
		v.width = r.optInt("width");
		v.height = r.optInt("height");
		v.fps = r.optDouble("fps");
		// Aspect defaults to 1.0 when absent.
		v.aspect = r.optDouble("aspect", 1.0);

		v.fastPlayable = r.optBoolean("fast-playable");
		v.audioBoostAc3 = r.optBoolean("audio-boost-ac3");

		String langs = r.optString("audio-langs");
		// The pipe is escaped because split takes a regex, so "eng|fre" gives {"eng", "fre"}; the
		// empty case is tested first because split would return {""}.
		v.audioLangs = (langs.length() == 0 ? new String[0] : langs.split("\\|"));

		langs = r.optString("subtitle-langs");
		v.subtitleLangs = (langs.length() == 0 ? new String[0] : langs.split("\\|"));

		return v;
	}

	/**
	 * Decodes the string as base64; an empty string, which optString returns for a missing key,
	 * gives null.
	 */
	private byte[] loadImage(String hex) throws JSONException {
		return (hex.length() == 0 ? null : VegaUtil.decodeBase64(hex));
	}

	/**
	 * Path, title, size and duration are required and throw JSONException when missing; the rest
	 * are optional.
	 */
	private void loadMediaInfo(MediaInfo info, JSONObject r) throws JSONException {
		info.path = r.getString("path");
		info.title = r.getString("title");
		info.size = r.getLong("size");
		info.duration = r.getDouble("duration");
		info.bps = r.optInt("bps");
		info.artist = r.optString("artist");
		info.album = r.optString("album");
		info.image = loadImage(r.optString("image"));
		info.metadata = loadMetadata(r.optJSONObject("metadata"));
		info.video = loadVideoExtraInfo(r.optJSONObject("video"));
	}

	/**
	 * The seek time and image type are passed to the server as given.
	 */
	public MediaInfo getMediaInfo(String path, double seek, String img_type) throws IOException {
		relogin();

		try {
			JSONObject p = new JSONObject();
			p.put("action", "info");
			p.put("path", path);
			p.put("seek", seek);
			p.put("image-type", img_type);

			JSONObject r = executeSession("/proc/info", p);

			MediaInfo info = new MediaInfo();
			loadMediaInfo(info, r);

			return info;
		} catch (JSONException e) {
			throw new IOException("json: " + e.getMessage());
		}
	}

	/**
	 * Audio and subtitle languages are sent only when not null, and the protocol scheme only when
	 * non-empty.
	 */
	public VideoPlayInfo prepareVideo(String path, double seek, String a_lang, String s_lang, int bandwidth,
			String protocol, String scheme, boolean fast_play, boolean square_pixel, boolean boost_ac3) throws IOException {
		relogin();

		try {
			JSONObject p = new JSONObject();
			p.put("action", "play");
			p.put("path", path);
			p.put("seek", seek);
			if (a_lang != null)
				p.put("audio-lang", a_lang);
			if (s_lang != null)
				p.put("subtitle-lang", s_lang);
			p.put("bandwidth", bandwidth);
			p.put("fast-playable", fast_play);
			p.put("square-aspect", square_pixel);
			p.put("audio-boost-ac3", boost_ac3);
			p.put("protocol", protocol);
			if (scheme != null && scheme.length() > 0)
				p.put("protocol-scheme", scheme);

			JSONObject r = executeSession("/proc/video", p);

			VideoPlayInfo info = new VideoPlayInfo();
			info.url = r.getString("url");
			info.width = r.getInt("width");
			info.height = r.getInt("height");
			info.time = r.optDouble("time", seek);
			info.duration = r.getDouble("duration");
			info.aspect = r.optDouble("aspect", 1.0);

			// NaN when the reply has no "precache".
			info.leading = r.optDouble("precache");

			return info;
		} catch (JSONException e) {
			throw new IOException("json: " + e.getMessage());
		}
	}

	public VideoSeekInfo seekVideo(String path, double seek) throws IOException {
		relogin();

		try {
			JSONObject p = new JSONObject();
			p.put("action", "seek");
			p.put("path", path);
			p.put("seek", seek);

			JSONObject r = executeSession("/proc/video", p);

			VideoSeekInfo info = new VideoSeekInfo();
			// Unlike other replies, the seek image is required here; a missing key throws.
			info.image = loadImage(r.getString("image"));
			info.time = r.getDouble("time");

			return info;
		} catch (JSONException e) {
			throw new IOException("json: " + e.getMessage());
		}
	}

	public void closeVideo(String path) throws IOException {
		relogin();

		try {
			JSONObject p = new JSONObject();
			p.put("action", "close");
			p.put("path", path);

			// The reply carries nothing the caller needs and is discarded.
			executeSession("/proc/video", p);
		} catch (JSONException e) {
			throw new IOException("json: " + e.getMessage());
		}
	}

	public AudioPlayInfo prepareAudio(String path, String scope, Object position, String order, int bandwidth) throws IOException {
		relogin();

		try {
			JSONObject p = new JSONObject();
			p.put("action", "play");
			p.put("path", path);
			// org.json removes the key when the value is null, so a null position is simply not
			// sent.
			p.put("position", position);
			p.put("scope", scope);
			p.put("order", order);
			p.put("bandwidth", bandwidth);

			JSONObject r = executeSession("/proc/audio", p);

			AudioPlayInfo info = new AudioPlayInfo();
			loadMediaInfo(info, r);
			info.url = r.getString("url");
			info.audioIndex = r.optInt("audio-index");
			info.audioCount = r.optInt("audio-count");

			return info;
		} catch (JSONException e) {
			throw new IOException("json: " + e.getMessage());
		}
	}

	public ImageInfo prepareImage(String path) throws IOException {
		relogin();

		try {
			JSONObject p = new JSONObject();
			p.put("action", "play");
			p.put("path", path);

			JSONObject r = executeSession("/proc/image", p);

			ImageInfo info = new ImageInfo();
			info.path = r.getString("path");
			info.title = r.getString("title");
			info.size = r.optLong("size");
			info.width = r.optInt("width");
			info.height = r.optInt("height");
			info.thumbnail = loadImage(r.optString("thumbnail"));
			info.metadata = loadMetadata(r.optJSONObject("metadata"));
			info.url = r.optString("url");

			return info;
		} catch (JSONException e) {
			throw new IOException("json: " + e.getMessage());
		}
	}

	/**
	 * Adds the session token and sends the request; on "err.session.invalid" it logs in again with
	 * the stored credentials and retries once, and any other error or a second failure propagates.
	 */
	private JSONObject executeSession(String path, JSONObject p) throws IOException, JSONException {
		try {
			p.put("session", m_session);
			return m_json.execute(path, p, false, false);
		} catch (IOException e) {
			String err = e.getMessage();
			if (err != null && err.equals("err.session.invalid")) {
				Log.d("vega", "session is invalid, attempt to re-login");
				// Falls to HELLO rather than INIT, keeping the per-server key so relogin() skips
				// the handshake.
				m_state = STATE_HELLO;
				m_session = null;

				relogin();

				// Clears any error entry before the retry, which carries the new session token.
				p.remove("error");
				p.put("session", m_session);
				return m_json.execute(path, p, false, false);
			}
			throw e;
		}
	}

	public String getNetworkType(Context context) {
		return getNetworkType(context, m_host);
	}

	/**
	 * Returns "mobile" when there is no active network, the network is not wifi, or any step of
	 * the wifi check fails; otherwise "local_wifi" or "remote_wifi", depending on whether the host
	 * shares the device's subnet.
	 */
	public static String getNetworkType(Context context, String host) {
		ConnectivityManager net = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		String type;

		NetworkInfo info = net.getActiveNetworkInfo();
		if (info == null) {
			type = "mobile";
		} else {
			int itype = info.getType();
			if (itype == ConnectivityManager.TYPE_WIFI) {
				// Runs once; an exception inside, such as a host that does not resolve, leaves the
				// "mobile" value set at its start.
				do {
					type = "mobile";

					try {
						WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						int ip = wifi.getConnectionInfo().getIpAddress();
						// The default mask keeps the low three bytes, which in this little-endian
						// layout are the first three octets, a /24 subnet.
						int mask = 0x00FFFFFF;
						DhcpInfo dhcp = wifi.getDhcpInfo();
						// The DHCP netmask is used only when the DHCP record matches the current
						// address.
						if (dhcp != null && dhcp.ipAddress == ip)
							mask = dhcp.netmask;

						// host address in the same little-endian order as the wifi address
						byte[] addr = InetAddress.getByName(host).getAddress();
						int host_ip = ((addr[0] & 0xFF) << 0)
								| ((addr[1] & 0xFF) << 8)
								| ((addr[2] & 0xFF) << 16)
								| ((addr[3] & 0xFF) << 24);

						boolean local = (ip & mask) == (host_ip & mask);
						type = (local ? "local_wifi" : "remote_wifi");
					} catch (Exception e) { }
				} while (false);
			}
			else {
				type = "mobile";
			}
		}

		return type;
	}
}
