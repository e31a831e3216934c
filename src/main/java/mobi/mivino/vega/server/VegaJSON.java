/*
 * Posts a JSON object to an HTTP endpoint and returns the server's JSON reply, optionally stamping
 * the request with a token from a VegaCipher and checking the token that comes back. The
 * constructors build an Apache HttpClient over a thread-safe connection manager and may fix a base
 * URI that each call's URI is resolved against. execute adds the token, sends the body, resends
 * while the status is 400, rebuilds the client after a transport exception, unwraps gzip and
 * parses the reply. Error fields, non-2xx statuses and token mismatches are all turned into
 * IOExceptions.
 */
package mobi.mivino.vega.server;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import mobi.mivino.vega.util.VegaCipher;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class VegaJSON {
	private final static int CONNECT_TIMEOUT = 15000;
	private final static int SOCKET_TIMEOUT = 30000;

	private URI          m_uri;
	private VegaCipher   m_cipher;
	/**
	 * Replaced by execute when a send throws, so the swap happens inside the instance lock.
	 */
	private HttpClient   m_http;

	public VegaJSON () {
		m_http = createHttpClient();
	}

	
	/**
	 * Redirects are turned off, so a 3xx reply reaches the status check in execute and is thrown
	 * rather than followed.
	 */
	private HttpClient createHttpClient () {
		String userAgent = System.getProperty("http.agent");
		if (userAgent == null)
			userAgent = "JSON (Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + ")";
							
		// configure the underlying apache http client with a thread-safe connection manager
		HttpParams httpParams = new BasicHttpParams();		
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        HttpClientParams.setRedirecting(httpParams, false);
                
        // Register the plain http and the https protocols.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        return new DefaultHttpClient(manager, httpParams);
	}
	
	public VegaJSON (String uri) throws IOException {
		this();
		try {
			m_uri = new URI(uri);
		} catch (URISyntaxException e) {
			throw new IOException("url error: " + e.getMessage());
		}
	}
	
	/**
	 * Builds the client itself instead of calling this(), then forms a plain http URI from the
	 * given host, port and path.
	 */
	public VegaJSON (String host, int port, String path) throws IOException {
		try {
			m_http = createHttpClient();
			m_uri = new URI("http", "", host, port, path, "", "");
		} catch (URISyntaxException e) {
			throw new IOException("url error: " + e.getMessage());
		}
	}
	
	public VegaJSON withCipher (VegaCipher cipher) {
		m_cipher = cipher;
		return this;
	}
	
	public JSONObject execute (String uri, JSONObject p, boolean magic_req, boolean magic_resp) throws IOException {
		try {
			return execute (new URI(uri), p, magic_req, magic_resp);
		} catch (URISyntaxException e) {
			throw new IOException("url error: " + e.getMessage());
		}		
	}
	
	public JSONObject execute (URI uri, JSONObject p, boolean magic_req, boolean magic_resp) throws IOException {
		
		URI target = m_uri != null ? m_uri.resolve(uri) : uri;
		HttpPost post = new HttpPost(target);
		post.setHeader ("Accept", "application/json");
		post.setHeader ("Accept-Encoding", "gzip, identity");
		post.setHeader ("Content-Type", "application/json");
		
		try {
			// pre process cipher
			if (magic_req && m_cipher != null) {
				// The caller's object is changed in place; a magic value already present is kept
				// instead of being regenerated.
				if (p.has("action") == false)
					throw new IOException("err.action");
				if (!p.has("magic")) {
					String action = p.getString("action");
					p.put("magic", m_cipher.createMagicToken(action));
				}
			}
			
			StringEntity se = new StringEntity (p.toString(), "UTF-8");	
			post.setEntity(se);
			int err = 200;
			HttpResponse resp = null;
			// At most three sends; only status 400 triggers another, so after three 400s err is
			// still 400 and is thrown below.
			for (int i = 0; i < 3; i++) {
				
				// Serialises sends on this instance so that one thread cannot replace m_http while
				// another is using it.
				synchronized (this) {
					try {
						resp = m_http.execute(post);
					} catch (Exception e) {
						// reset http client 
						Log.d("vega", "http execution failed, restart http client", e);
						try {
							m_http.getConnectionManager().shutdown();
						} catch (Exception ex) {
						}
						m_http = createHttpClient();
						// This one retry after rebuilding the client is not caught, so its
						// exception leaves execute.
						resp = m_http.execute(post);
					}
				}
				
				err = resp.getStatusLine().getStatusCode();
				if (err != 400)
					break;				
				resp.getEntity().consumeContent(); // release the connection before sending again
			}
			
			// Any status outside 200–299, including a 400 left over from the loop, becomes an
			// HttpResponseException carrying that code.
			if (err < 200 || err >= 300) {
				if (resp.getEntity() != null)
					resp.getEntity().consumeContent(); // release the connection
				throw new HttpResponseException(err, resp.getStatusLine().getReasonPhrase());
			}
			
			HttpEntity entity = resp.getEntity();
			if (entity == null) {
				throw new IOException("err.empty");
			}
			
			InputStream content = entity.getContent();
			Header enc = entity.getContentEncoding();
			// Only a gzip encoding is unwrapped; any other encoding is read as it arrives.
			if (enc != null && enc.getValue().equalsIgnoreCase("gzip"))
				content = new GZIPInputStream(content);
			
			JSONObject r;
			try {	
				r = parseJSON(content);
			} catch (OutOfMemoryError e) {
				throw new IOException("err.no.memory");	
			} finally {
				entity.consumeContent(); // release the connection
			}
			
			// extract error
			if (r.has("error"))
				throw new IOException(r.optString ("error", "err.unknown"));
				
			// post process cipher
			if (magic_resp && m_cipher != null) {
				// Both fields must be in the reply, but the token is verified against the
				// request's action rather than the reply's.
				if (r.has("action") == false)
					throw new IOException("err.action");
				if (r.has("magic") == false)
					throw new IOException("err.magic");
				
				String action = p.getString("action");
				String magic = r.getString("magic");
				if (m_cipher.verifyMagicToken(magic, action) == false) {
					throw new IOException("err.magic");
				}
			}
			
			return r;
			
		} catch (JSONException e) {
			throw new IOException (e.getMessage());
		}
		
	}
	
	
	/**
	 * Returns an empty object for a null stream; otherwise reads the whole body as UTF-8 in 8 KB
	 * chunks, closes the reader even on failure and parses the text.
	 */
	private JSONObject parseJSON (InputStream in) throws IOException, JSONException {
		if (in == null)
		    return new JSONObject();
		
	    final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
	    final StringBuilder buffer = new StringBuilder(8192);
	    try {
            final char[] tmp = new char[8192];
            int c;
            while((c = reader.read(tmp)) != -1)
                buffer.append(tmp, 0, c);
        }
        finally {
            reader.close();
        }
	    
	    final String body = buffer.toString();
	    return new JSONObject(body);
	}
	
	
}
