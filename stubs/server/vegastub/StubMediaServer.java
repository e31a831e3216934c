package vegastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the Vega media server, its PIN directory and its LAN discovery reply: it serves
 * one real folder over the protocol that server/VegaServerConnection speaks, on 127.0.0.1 only.
 * It is not the real server; no transcoder: files are served as they are, and it knows only what
 * the JDK reads from them (sizes, dates, image sizes and thumbnails with ImageIO, WAV/AIFF/AU
 * length with javax.sound); anything else is 0 or empty. Uses the JDK and org.json only.
 *
 * Command line: folder port name pin [user password [version [discovery-port]]]
 * (user "" or "-" = none: a public server; port 0 = any free port; version defaults to 14).
 * The handshake private key is handshake.key beside this file (a class path resource, else read
 * from stubs/server/vegastub/ under the working directory); the client holds its public part.
 *
 * Choices where the client leaves them open:
 * - /proc/list at any path with media "media": the subfolders only, typed "video-folder",
 *   "audio-folder" or "image-folder" by the kind most of the media files below them have (ties
 *   and none: video). Otherwise folders ("folder") and the files of the media asked for, by
 *   extension: "video" lists video and audio files, "audio" audio files, "image" images.
 * - A folder's "size" is its item count: the number of rows listing it with the same media would
 *   give (for a typed folder, with its own kind). Folders carry no "extra".
 * - Sort: folders first, always by name; files by "name" (A to Z, ignoring case), "date" (newest
 *   first) or "size" (largest first), ties by name. "last-modified" is in milliseconds.
 * - "extra" goes with audio files (width 0, which the client reads as audio) and images (width,
 *   height, thumbnail), not with video files: their size is unknown here, and width 0 would mark
 *   them as audio, so the client asks /proc/info for them, which has "video".
 * - /proc/audio "position": an integer is an index into the folder's audio files sorted by
 *   "order" (out of range: err.media); "next" / "prev" (or "previous") is the track after or
 *   before "path" in that list, wrapping around; anything else ("one", ...) is "path" itself, or
 *   the first track when "path" is the folder.
 */
public class StubMediaServer {
	private static final String HOST = "127.0.0.1";
	private static final Map<String, String> KINDS = new HashMap<String, String>();
	private static Key HANDSHAKE;
	private static byte[] FRAME;

	static {
		String[] kinds = { "video:mp4 m4v mkv avi mov wmv flv webm mpg mpeg ts 3gp",
				"audio:mp3 m4a aac ogg oga flac wav wma aif aiff au", "image:jpg jpeg png gif bmp" };
		for (String k : kinds)
			for (String ext : k.substring(6).split(" "))
				KINDS.put(ext, k.substring(0, 5));
	}

	private static class Fail extends RuntimeException {
		Fail(String error) {
			super(error);
		}
	}

	private final File m_root;
	private final int m_want_port;
	private final String m_name;
	private final String m_pin;
	private final String m_user;
	private final String m_pass;
	private final int m_version;
	private String m_version_name = "2.0";
	private int m_discovery_port;

	private HttpServer m_http;
	private ExecutorService m_exec;
	private DatagramSocket m_udp;
	// session private keys, one per hello, newest first; and the logged-in session ids
	private final List<Key> m_keys = new ArrayList<Key>();
	private final Set<String> m_sessions = ConcurrentHashMap.newKeySet();

	public StubMediaServer(File folder, int port, String name, String pin, String user, String pass, int version)
			throws IOException {
		m_root = folder.getCanonicalFile();
		m_want_port = port;
		m_name = name;
		m_pin = pin;
		boolean open = user == null || user.equals("") || user.equals("-");
		m_user = open ? null : user;
		m_pass = open ? null : pass;
		m_version = version;
	}

	/** Answers discovery probes on 127.0.0.1:udpPort (set before start()). */
	public StubMediaServer withDiscovery(int udpPort) {
		m_discovery_port = udpPort;
		return this;
	}

	/** The "server-version" text (default "2.0"). */
	public StubMediaServer withVersionName(String name) {
		m_version_name = name;
		return this;
	}

	public synchronized void start() throws Exception {
		if (HANDSHAKE == null)
			HANDSHAKE = loadHandshakeKey();
		m_exec = Executors.newFixedThreadPool(8);
		m_http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), m_want_port), 0);
		m_http.setExecutor(m_exec);
		m_http.createContext("/proc/", x -> proc(x));
		m_http.createContext("/file/", x -> file(x));
		m_http.start();

		if (m_discovery_port > 0) {
			try {
				m_udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), m_discovery_port));
				Thread t = new Thread(() -> discovery(m_udp), "vegastub-discovery");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				m_udp = null;
			}
		}
	}

	public synchronized void stop() {
		if (m_udp != null)
			m_udp.close();
		if (m_http != null)
			m_http.stop(0);
		if (m_exec != null)
			m_exec.shutdownNow();
		m_udp = null;
		m_http = null;
	}

	/** Ends every login, so the next request gets err.session.invalid. */
	public void expireSessions() {
		m_sessions.clear();
	}

	public int getPort() {
		return m_http.getAddress().getPort();
	}

	/** The stable "server-uri" of the discovery reply. */
	public String getUri() {
		return UUID.nameUUIDFromBytes((m_root.getPath() + ":" + getPort()).getBytes(UTF_8)).toString();
	}

	private static Key loadHandshakeKey() throws Exception {
		InputStream in = StubMediaServer.class.getResourceAsStream("handshake.key");
		if (in == null)
			in = new FileInputStream("stubs/server/vegastub/handshake.key");
		String[] t;
		try {
			t = new String(in.readAllBytes(), UTF_8).trim().split("\\s+");
		} finally {
			in.close();
		}
		return KeyFactory.getInstance("RSA").generatePrivate(
				new RSAPrivateKeySpec(new BigInteger(t[0], 16), new BigInteger(t[1], 16)));
	}

	///////////////////////////////////////////////////////////////////////////
	// crypto as util/VegaCipher does it

	private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(mode, key);
		return c.doFinal(data);
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private static byte[] unb64(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	// A magic token is "NNNN|action|time", RSA-encrypted and Base64-encoded.
	private static boolean isMagic(Key key, String magic, String action) {
		try {
			String[] parts = new String(rsa(Cipher.DECRYPT_MODE, key, unb64(magic)), UTF_8).split("\\|");
			return parts.length > 1 && parts[1].equals(action);
		} catch (Exception e) {
			return false;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// HTTP

	private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	private void proc(HttpExchange x) throws IOException {
		JSONObject r;
		int code = 200;
		try {
			JSONObject p = new JSONObject(new String(x.getRequestBody().readAllBytes(), UTF_8));
			r = call(x.getRequestURI().getPath().substring("/proc/".length()), p);
		} catch (Fail e) {
			r = error(e.getMessage());
		} catch (Exception e) {
			code = 500;
			r = error("err.server");
		}
		send(x, code, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
	}

	private static JSONObject error(String error) {
		try {
			return new JSONObject().put("error", error);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject call(String what, JSONObject p) throws Exception {
		if (what.equals("hello"))
			return hello(p);
		if (what.equals("auth"))
			return auth(p);
		if (what.equals("lookup")) {
			if (!m_pin.equals(p.optString("pin")))
				throw new Fail("err.pin");
			return serverInfo(false);
		}
		if (!m_sessions.contains(p.optString("session")))
			throw new Fail("err.session.invalid");

		String action = p.optString("action");
		if (what.equals("list") && action.equals("browse"))
			return list(p);
		if (what.equals("info") && action.equals("info"))
			return mediaInfo(media(p.optString("path")));
		if (what.equals("video"))
			return video(action, p);
		if (what.equals("audio") && action.equals("play"))
			return audio(p);
		if (what.equals("image") && action.equals("play"))
			return image(p);
		throw new Fail("err.action");
	}

	private JSONObject serverInfo(boolean full) throws Exception {
		JSONObject r = new JSONObject().put("server-name", m_name).put("server-pin", m_pin);
		r.put("server-external-address", HOST).put("server-external-port", getPort());
		r.put("server-local-address", HOST).put("server-local-port", getPort());
		if (full)
			r.put("server-version", m_version_name).put("server-access", m_user == null ? "public" : "private");
		return r;
	}

	private JSONObject hello(JSONObject p) throws Exception {
		if (!isMagic(HANDSHAKE, p.optString("magic"), "hello"))
			throw new Fail("err.magic");
		int v = p.optInt("version");
		if (v != m_version)
			throw new Fail(v < m_version ? "err.protocol.old" : "err.protocol.new");

		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		synchronized (m_keys) {
			m_keys.add(0, kp.getPrivate());
		}
		// the session modulus as unsigned big-endian bytes; the client uses exponent 10001
		byte[] mod = ((RSAPublicKey) kp.getPublic()).getModulus().toByteArray();
		if (mod[0] == 0)
			mod = Arrays.copyOfRange(mod, 1, mod.length);
		return serverInfo(true).put("token", b64(rsa(Cipher.ENCRYPT_MODE, HANDSHAKE, mod)));
	}

	private JSONObject auth(JSONObject p) throws Exception {
		String action = p.optString("action");
		if (action.equals("logout")) {
			m_sessions.remove(p.optString("session"));
			return new JSONObject();
		}
		if (!action.equals("login"))
			throw new Fail("err.action");

		// Requests carry no connection id: the key is the one the magic token was made for.
		Key key = null;
		synchronized (m_keys) {
			for (Key k : m_keys) {
				if (isMagic(k, p.optString("magic"), "login")) {
					key = k;
					break;
				}
			}
		}
		if (key == null)
			throw new Fail("err.magic");
		if (m_user != null) {
			String auth;
			try {
				auth = new String(rsa(Cipher.DECRYPT_MODE, key, unb64(p.optString("auth"))), UTF_8);
			} catch (Exception e) {
				auth = null;
			}
			if (!(m_user + "\t" + m_pass).equals(auth))
				throw new Fail("err.auth.failed");
		}
		String id = UUID.randomUUID().toString();
		m_sessions.add(id);
		return serverInfo(true).put("token", b64(rsa(Cipher.ENCRYPT_MODE, key, id.getBytes(UTF_8))));
	}

	///////////////////////////////////////////////////////////////////////////
	// the folder

	private File resolve(String path) throws IOException {
		File f = new File(m_root, path).getCanonicalFile();
		if (!f.exists() || !(f.equals(m_root) || f.getPath().startsWith(m_root.getPath() + File.separator)))
			throw new Fail("err.path");
		return f;
	}

	private File media(String path) throws IOException {
		File f = resolve(path);
		if (kind(f) == null || f.isDirectory())
			throw new Fail("err.media");
		return f;
	}

	private String path(File f) {
		String s = f.getPath().substring(m_root.getPath().length()).replace(File.separatorChar, '/');
		return s.isEmpty() ? "/" : s;
	}

	private String url(File f) {
		StringBuilder b = new StringBuilder("http://" + HOST + ":" + getPort() + "/file");
		for (String s : path(f).substring(1).split("/"))
			b.append('/').append(URLEncoder.encode(s, UTF_8).replace("+", "%20"));
		return b.toString();
	}

	/** "folder", "video", "audio", "image", or null for other files. */
	private static String kind(File f) {
		if (f.isDirectory())
			return "folder";
		String n = f.getName().toLowerCase(Locale.ROOT);
		return KINDS.get(n.substring(n.lastIndexOf('.') + 1));
	}

	private static String title(File f) {
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}

	/** The rows of a listing: folders first by name, then the files of media in sort order. */
	private static List<File> entries(File dir, String media, String sort) {
		List<File> folders = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		File[] all = dir.listFiles();
		for (File f : all == null ? new File[0] : all) {
			String k = kind(f);
			if (f.getName().startsWith(".") || k == null)
				continue;
			if (k.equals("folder"))
				folders.add(f);
			else if (k.equals(media) || (media.equals("video") && k.equals("audio")))
				files.add(f);
		}
		Comparator<File> byName = Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
		Comparator<File> c = byName;
		if ("date".equals(sort))
			c = Comparator.comparingLong(File::lastModified).reversed().thenComparing(byName);
		else if ("size".equals(sort))
			c = Comparator.comparingLong(File::length).reversed().thenComparing(byName);
		folders.sort(byName);
		files.sort(c);
		folders.addAll(files);
		return folders;
	}

	private static void tally(File dir, int[] n) {
		File[] all = dir.listFiles();
		for (File f : all == null ? new File[0] : all) {
			String k = kind(f);
			if (f.isDirectory())
				tally(f, n);
			else if (k != null)
				++n[k.equals("video") ? 0 : k.equals("audio") ? 1 : 2];
		}
	}

	private JSONObject list(JSONObject p) throws Exception {
		File dir = resolve(p.optString("path"));
		if (!dir.isDirectory())
			throw new Fail("err.path");
		String media = p.optString("media");
		JSONArray items = new JSONArray();
		for (File f : entries(dir, media, p.optString("sort", "name"))) {
			String k = kind(f);
			if (media.equals("media")) {
				int[] n = new int[3];
				tally(f, n);
				k = n[1] > n[0] && n[1] >= n[2] ? "audio" : n[2] > n[0] && n[2] > n[1] ? "image" : "video";
				items.put(item(f, k + "-folder", entries(f, k, null).size()));
			} else if (k.equals("folder"))
				items.put(item(f, "folder", entries(f, media, null).size()));
			else
				items.put(item(f, k, f.length()));
		}
		return new JSONObject().put("items", items);
	}

	private JSONObject item(File f, String type, long size) throws Exception {
		JSONObject o = new JSONObject().put("name", f.getName()).put("path", path(f)).put("type", type);
		o.put("last-modified", f.lastModified()).put("size", size);
		if (type.equals("audio") || type.equals("image")) {
			JSONObject e = new JSONObject().put("title", title(f)).put("duration", duration(f)).put("url", url(f));
			BufferedImage img = type.equals("image") ? ImageIO.read(f) : null;
			e.put("width", img == null ? 0 : img.getWidth()).put("height", img == null ? 0 : img.getHeight());
			if (img != null)
				e.put("image", thumbnail(img));
			o.put("extra", e);
		}
		return o;
	}

	/** Seconds, for what javax.sound reads (WAV, AIFF, AU); otherwise 0. */
	private static double duration(File f) {
		try {
			AudioFileFormat a = AudioSystem.getAudioFileFormat(f);
			if (a.getFrameLength() > 0 && a.getFormat().getFrameRate() > 0)
				return a.getFrameLength() / (double) a.getFormat().getFrameRate();
		} catch (Exception e) {
		}
		return 0;
	}

	/** Base64 of a JPEG at most 160 pixels wide and high. */
	private static String thumbnail(BufferedImage img) throws IOException {
		double s = Math.min(1.0, 160.0 / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) Math.round(img.getWidth() * s));
		int h = Math.max(1, (int) Math.round(img.getHeight() * s));
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = t.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(t, "jpg", out);
		return b64(out.toByteArray());
	}

	/** A plain gray 160x90 PNG: the seek preview, as no frame can be decoded here. */
	private static synchronized byte[] frame() throws IOException {
		if (FRAME == null) {
			BufferedImage t = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, 160, 90);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(t, "png", out);
			FRAME = out.toByteArray();
		}
		return FRAME;
	}

	private JSONObject mediaInfo(File f) throws Exception {
		String k = kind(f);
		double d = k.equals("image") ? 0 : duration(f);
		JSONObject r = new JSONObject().put("path", path(f)).put("title", title(f)).put("size", f.length());
		r.put("duration", d).put("bps", d > 0 ? (int) (f.length() * 8 / d) : 0);
		r.put("artist", "").put("album", "").put("metadata", new JSONObject());
		BufferedImage img = k.equals("image") ? ImageIO.read(f) : null;
		if (img != null)
			r.put("image", thumbnail(img));
		if (k.equals("video")) {
			JSONObject v = new JSONObject().put("width", 0).put("height", 0).put("fps", 0).put("aspect", 1.0);
			v.put("audio-langs", "").put("subtitle-langs", "").put("fast-playable", false).put("audio-boost-ac3", false);
			r.put("video", v);
		}
		return r;
	}

	private JSONObject video(String action, JSONObject p) throws Exception {
		File f = media(p.optString("path"));
		double seek = p.optDouble("seek", 0);
		JSONObject r = new JSONObject();
		if (action.equals("play")) {
			r.put("url", url(f)).put("width", 0).put("height", 0);
			r.put("time", seek).put("duration", duration(f)).put("aspect", 1.0);
		} else if (action.equals("seek"))
			r.put("time", seek).put("image", b64(frame()));
		else if (!action.equals("close"))
			throw new Fail("err.action");
		return r;
	}

	private JSONObject audio(JSONObject p) throws Exception {
		File f = resolve(p.optString("path"));
		List<File> tracks = new ArrayList<File>();
		for (File t : entries(f.isDirectory() ? f : f.getParentFile(), "audio", p.optString("order", "name")))
			if (!t.isDirectory())
				tracks.add(t);
		int n = tracks.size();
		int i = tracks.indexOf(f);
		Object pos = p.opt("position");
		if (pos instanceof Number)
			i = ((Number) pos).intValue();
		else if ("next".equals(pos))
			i = Math.floorMod(i + 1, Math.max(n, 1));
		else if ("prev".equals(pos) || "previous".equals(pos))
			i = Math.floorMod(i - 1, Math.max(n, 1));
		else if (f.isDirectory())
			i = 0;
		if (i < 0 || i >= n)
			throw new Fail("err.media");

		File t = tracks.get(i);
		return mediaInfo(t).put("url", url(t)).put("audio-index", i).put("audio-count", n);
	}

	private JSONObject image(JSONObject p) throws Exception {
		File f = media(p.optString("path"));
		if (!kind(f).equals("image"))
			throw new Fail("err.media");
		BufferedImage img = ImageIO.read(f);
		JSONObject r = new JSONObject().put("path", path(f)).put("title", title(f)).put("size", f.length());
		r.put("width", img == null ? 0 : img.getWidth()).put("height", img == null ? 0 : img.getHeight());
		if (img != null)
			r.put("thumbnail", thumbnail(img));
		return r.put("metadata", new JSONObject()).put("url", url(f));
	}

	/** GET (or HEAD) /file/<path>: the file as it is, with a single "Range: bytes=" honoured. */
	private void file(HttpExchange x) throws IOException {
		File f;
		try {
			f = resolve(x.getRequestURI().getPath().substring("/file".length()));
		} catch (Fail e) {
			f = null;
		}
		if (f == null || !f.isFile()) {
			send(x, 404, "text/plain", new byte[0]);
			return;
		}
		long len = f.length();
		long from = 0;
		long to = len - 1;
		int code = 200;
		String range = x.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && len > 0) {
			String[] r = range.substring(6).split("-", 2);
			if (r[0].isEmpty())
				from = Math.max(0, len - Long.parseLong(r[1].trim()));
			else {
				from = Long.parseLong(r[0].trim());
				if (!r[1].trim().isEmpty())
					to = Math.min(to, Long.parseLong(r[1].trim()));
			}
			code = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		String type = Files.probeContentType(f.toPath());
		x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		long n = to - from + 1;
		boolean head = x.getRequestMethod().equals("HEAD");
		x.sendResponseHeaders(code, head || n <= 0 ? -1 : n);
		try (OutputStream out = x.getResponseBody(); InputStream in = new FileInputStream(f)) {
			if (head)
				return;
			in.skipNBytes(from);
			byte[] buf = new byte[65536];
			for (int got; n > 0 && (got = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= got)
				out.write(buf, 0, got);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// LAN discovery: a probe {"action":"discover"} gets this server's address back

	private void discovery(DatagramSocket udp) {
		byte[] buf = new byte[2048];
		while (!udp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				udp.receive(in);
				JSONObject p = new JSONObject(new String(in.getData(), 0, in.getLength(), UTF_8));
				if (!p.optString("action").equals("discover"))
					continue;
				JSONObject r = new JSONObject().put("server-uri", getUri()).put("server-name", m_name);
				r.put("server-pin", m_pin).put("server-local-address", HOST).put("server-local-port", getPort());
				byte[] b = r.toString().getBytes(UTF_8);
				udp.send(new DatagramPacket(b, b.length, in.getSocketAddress()));
			} catch (Exception e) {
			}
		}
	}

	public static void main(String[] a) throws Exception {
		if (a.length < 4) {
			System.err.println("usage: folder port name pin [user password [version [discovery-port]]]");
			System.exit(2);
		}
		StubMediaServer s = new StubMediaServer(new File(a[0]), Integer.parseInt(a[1]), a[2], a[3],
				a.length > 4 ? a[4] : "", a.length > 5 ? a[5] : "", a.length > 6 ? Integer.parseInt(a[6]) : 14);
		if (a.length > 7)
			s.withDiscovery(Integer.parseInt(a[7]));
		s.start();
		System.out.println("vegastub: \"" + a[2] + "\" serves " + s.m_root + " at http://" + HOST + ":" + s.getPort()
				+ " (pin " + a[3] + ", " + (s.m_user == null ? "public" : "private") + ", protocol " + s.m_version + ")");
		Thread.currentThread().join();
	}
}
