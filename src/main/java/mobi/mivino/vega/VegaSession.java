/*
 * Keeps one process-wide session holding the current server connection and a name-keyed map of
 * cached objects that activities use to hand state to later instances, plus helpers over several
 * SharedPreferences files. Server entries live in "vega.servers" as index-prefixed keys with a
 * "count"; global settings live in "vega.prefs", upgraded and filled with defaults by getPrefs.
 * Per-server data (last directory, last played path, playback history and per-file media settings)
 * lives in a file named from the current connection's type and uri. Replacing or closing the
 * connection clears the cached map, and the per-connection helpers fall back to a default or do
 * nothing when there is no connection.
 */
package mobi.mivino.vega;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobi.mivino.vega.media.MediaPlayer;
import mobi.mivino.vega.server.VegaServerConnection;
import mobi.mivino.vega.server.VegaServerConnection.ServerInfo;

public class VegaSession
{
    /**
     * Fields map to positions 1 to 6 of the '|'-joined string saveMediaPrefs writes; position 0 is
     * the save time.
     */
    public static class MediaPrefs
    {
        public String path;
        public double seek;
        public String audioLanguage;
        public String subtitleLanguage;
        public boolean fastDecoding;
        public int zoomMode;
        public boolean boostAc3;
    }

    private static VegaSession m_instance;
    /**
     * Cached session objects; keys starting with "." survive removeCachedData, all are dropped by
     * removeAllData.
     */
    private HashMap<String, Object> m_data = new HashMap<String, Object>();
    private VegaServerConnection m_conn;

    /**
     * Lazily created singleton; synchronized on the class so two threads cannot each create an
     * instance.
     */
    public synchronized static VegaSession getInstance()
    {
        if(m_instance == null) {
            m_instance = new VegaSession();
        }
        return m_instance;
    }

    public synchronized VegaServerConnection getConnection()
    {
        return m_conn;
    }

    public synchronized void setConnection(VegaServerConnection conn)
    {
        // Logs out the previous connection and clears all cached data before storing conn.
        closeConnection();
        m_conn = conn;
    }

    public synchronized void closeConnection()
    {
        if(m_conn != null) {
            // Logout runs on its own thread, so this synchronized method returns without waiting
            // for it; an IOException from logout is discarded.
            final VegaServerConnection conn = m_conn;
            m_conn = null;
            new Thread() { public void run() {
                try { conn.logout(); } catch(IOException e) {}
            }}.start();
        }
        // Runs even with no connection, so a call always empties the cache.
        removeAllData();
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    public synchronized boolean containsData(String name)
    {
        return m_data.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getData(String name)
    {
        // Unchecked cast: a wrong T only fails where the caller uses the result, with
        // ClassCastException.
        return (T)m_data.get(name);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getData(String name, T def)
    {
        T value = (T)m_data.get(name);
        // A stored null and a missing key both yield def.
        return value != null ? value : def;
    }

    public synchronized void setData(String name, Object value)
    {
        m_data.put(name, value);
    }

    public synchronized void removeData(String name)
    {
        m_data.remove(name);
    }

    public synchronized void removeCachedData()
    {
        // Keeps only names starting with "."; removal goes through the iterator to avoid
        // ConcurrentModificationException.
        for(Iterator<String> it = m_data.keySet().iterator(); it.hasNext(); ) {
            if(!it.next().startsWith(".")) it.remove();
        }
    }

    public synchronized void removeAllData()
    {
        m_data.clear();
    }

    /**
     * Keys are "<index>.<field>", e.g. id 2 reads "2.name"; a missing type reads as "local", ports
     * as 0 and other strings as "".
     */
    private ServerInfo loadServerPref(SharedPreferences prefs, int id)
    {
        ServerInfo info = new ServerInfo();
        info.name = prefs.getString(id+".name", "");
        info.type = prefs.getString(id+".type", "local");
        info.uri = prefs.getString(id+".uri", "");
        info.pin = prefs.getString(id+".pin", "");
        info.external_address = prefs.getString(id+".external_address", "");
        info.external_port = prefs.getInt(id+".external_port", 0);
        info.local_uri = prefs.getString(id+".local_uri", "");
        info.local_address = prefs.getString(id+".local_address", "");
        info.local_port = prefs.getInt(id+".local_port", 0);
        return info;
    }

    private void saveServerPref(SharedPreferences.Editor edit, int id, ServerInfo info)
    {
        edit.putString(id+".name", info.name);
        edit.putString(id+".type", info.type);
        edit.putString(id+".uri", info.uri);
        edit.putString(id+".pin", info.pin);
        edit.putString(id+".external_address", info.external_address);
        edit.putInt(id+".external_port", info.external_port);
        edit.putString(id+".local_uri", info.local_uri);
        edit.putString(id+".local_address", info.local_address);
        edit.putInt(id+".local_port", info.local_port);
    }

    /**
     * Linear scan matching both type and uri; returns the first match, or null when none matches.
     */
    public ServerInfo loadServerPref(Context context, String ref_type, String ref_uri)
    {
        SharedPreferences prefs = context.getSharedPreferences("vega.servers", Context.MODE_PRIVATE);
        int count = prefs.getInt("count", 0);

        for(int i = 0; i < count; ++i) {
            String type = prefs.getString(i+".type", "local");
            String uri = prefs.getString(i+".uri", "");

            if(type.equals(ref_type) && uri.equals(ref_uri)) {
                return loadServerPref(prefs, i);
            }
        }
        return null;
    }

    public ArrayList<ServerInfo> loadServerListPref(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("vega.servers", Context.MODE_PRIVATE);
        int count = prefs.getInt("count", 0);

        ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>(count);

        for(int i = 0; i < count; ++i) {
            ServerInfo info = loadServerPref(prefs, i);
            servers.add(info);
        }
        return servers;
    }

    /**
     * Overwrites the first entry matching type and uri; when none matches it writes nothing and
     * returns false, never appending.
     */
    public boolean updateServerPref(Context context, ServerInfo info)
    {
        SharedPreferences prefs = context.getSharedPreferences("vega.servers", Context.MODE_PRIVATE);
        int count = prefs.getInt("count", 0);
        boolean updated = false;

        for(int i = 0; i < count; ++i) {
            String type = prefs.getString(i+".type", "local");
            String uri = prefs.getString(i+".uri", "");

            if(type.equals(info.type) && uri.equals(info.uri)) {
                SharedPreferences.Editor edit = prefs.edit();
                saveServerPref(edit, i, info);
                edit.commit();
                updated = true;
                break;
            }
        }
        return updated;
    }

    public void saveServerListPref(Context context, ArrayList<ServerInfo> servers)
    {
        SharedPreferences prefs = context.getSharedPreferences("vega.servers", Context.MODE_PRIVATE);
        boolean created = prefs.getBoolean("created", false);

        SharedPreferences.Editor edit = prefs.edit();
        // Clears the whole file so entries beyond the new count disappear; only the "created"
        // flag, when true, is carried over.
        edit.clear();
        if(created) {
            edit.putBoolean("created", true);
        }
        edit.putInt("count", servers.size());

        for(int i = 0; i < servers.size(); ++i) {
            ServerInfo info = servers.get(i);
            saveServerPref(edit, i, info);
        }

        edit.commit();
    }

    ///////////////////////////////////////////////////////////////////

    private static final int PREF_VERSION = 6;

    /**
     * Fills only absent keys, so values already set survive an upgrade.
     */
    private static void initPrefsValue(Map<String,Object> map, String key, Object value)
    {
        if(!map.containsKey(key)) {
            map.put(key, value);
        }
    }

    /**
     * Defaults for the global settings; bandwidth values are strings that getBandwidth multiplies
     * by 1000.
     */
    private static void initPrefs(Map<String,Object> map, int old_ver)
    {
        VegaLicense.initPrefs(map);

        initPrefsValue(map, "locale", "*");
        initPrefsValue(map, "free_rotation", false);
        initPrefsValue(map, "seek_pause", true);
        initPrefsValue(map, "lang_audio", "*");
        initPrefsValue(map, "lang_subtitle", "*");
        initPrefsValue(map, "bandwidth_mobile", "256");
        initPrefsValue(map, "bandwidth_remote_wifi", "384");
        initPrefsValue(map, "bandwidth_local_wifi", String.valueOf(Math.min(1536, MediaPlayer.MAX_SOFT_BANDWIDTH)));

        // On API 14 and later with a software codec present, soft_codec is set to true over any
        // saved value; otherwise it is only defaulted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && MediaPlayer.hasSoftwareCodec()) {
            map.put("soft_codec", true);
        }
        else {
            initPrefsValue(map, "soft_codec", false);
        }

        initPrefsValue(map, "soft_acceleration", false);
        initPrefsValue(map, "soft_filter", false);
        initPrefsValue(map, "fast_decoding", false);
        initPrefsValue(map, "square_pixel", false);
    }

    public static SharedPreferences getPrefs(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("vega.prefs", Context.MODE_PRIVATE);
        int version = prefs.getInt("version", 0);

        // Runs only while the stored version is below PREF_VERSION, so raising PREF_VERSION
        // reapplies initPrefs on the next call; saved values persist because initPrefs only adds
        // missing keys, except soft_codec.
        if(version < PREF_VERSION) {
            Map<String, Object> map = new HashMap<String, Object>(prefs.getAll());
            initPrefs(map, version);

            SharedPreferences.Editor edit = prefs.edit();
            // The file is cleared and rewritten from the map; a Double becomes a float, and values
            // of any type not matched below, such as string sets, are not written back.
            edit.clear();

            for(Map.Entry<String, Object> e : map.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();

                if(v instanceof String) {
                    edit.putString(k, (String)v);
                }
                else if(v instanceof Integer) {
                    edit.putInt(k, (Integer)v);
                }
                else if(v instanceof Long) {
                    edit.putLong(k, (Long)v);
                }
                else if(v instanceof Boolean) {
                    edit.putBoolean(k, (Boolean)v);
                }
                else if(v instanceof Float || v instanceof Double) {
                    edit.putFloat(k, ((Number)v).floatValue());
                }
            }

            // Written in the same commit as the values, so later calls skip the upgrade.
            edit.putInt("version", PREF_VERSION);
            edit.commit();
        }

        return prefs;
    }

    public SharedPreferences getConnectionPrefs(Context context)
    {
        // Null when no connection is set.
        return m_conn == null ? null : getConnectionPrefs(context, m_conn.getType(), m_conn.getUri());
    }

    public SharedPreferences getConnectionPrefs(Context context, String type, String uri)
    {
        SharedPreferences prefs = null;
        // The file name joins type and uri, e.g. type "local" and uri "u" give "vega.local.u"; any
        // exception yields null, which callers treat like no connection.
        try { prefs = context.getSharedPreferences("vega."+type+"."+uri, Context.MODE_PRIVATE); } catch(Exception e) {}
        return prefs;
    }

    public String loadLastDirPref(Context context)
    {
        SharedPreferences prefs = getConnectionPrefs(context);
        if(prefs == null) return "/";

        String path = prefs.getString("last_dir", "");
        // An unset or empty last_dir means the root "/".
        return (path.length() == 0 ? "/" : path);
    }

    public void saveLastDirPref(Context context, String dir)
    {
        SharedPreferences prefs = getConnectionPrefs(context);
        if(prefs == null) return;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("last_dir", dir);
        edit.commit();
    }

    public String loadLastPlayPref(Context context)
    {
        SharedPreferences prefs = getConnectionPrefs(context);
        return prefs == null ? "" : prefs.getString("last_play", "");
    }

    public void saveLastPlayPref(Context context, String path)
    {
        SharedPreferences prefs = getConnectionPrefs(context);
        if(prefs == null) return;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("last_play", path);
        edit.commit();
    }

    /**
     * Cap on the '|'-joined history; once this many paths are stored, saveMediaPrefs replaces one
     * instead of appending.
     */
    private static final int MAX_RECENT_VIDEOS = 36;

    public String[] loadMediaPrefsList(Context context)
    {
        SharedPreferences prefs = getConnectionPrefs(context);
        if(prefs == null) return new String[]{};

        return prefs.getString("history", "").split("\\|");
    }

    public MediaPrefs loadMediaPrefs(Context context, String path)
    {
        SharedPreferences prefs = getConnectionPrefs(context);

        MediaPrefs info;
        String[] v;

        if(prefs != null) {
            // Stored as time|seek|audio|subtitle|fast|zoom|boost; fewer than 4 fields, including
            // no entry at all, falls back to defaults. Fields 5 to 7 are optional, e.g.
            // "t|12.5|en|*" loads seek 12.5 with zoomMode 0 and both flags false.
            v = prefs.getString("path."+path, "").split("\\|");

            if(v.length >= 4) {
                info = new MediaPrefs();
                info.path = path;
                info.seek = Double.parseDouble(v[1]);
                info.audioLanguage = v[2];
                info.subtitleLanguage = v[3];
                info.fastDecoding = (v.length >= 5 && v[4].equals("y"));
                info.zoomMode = (v.length >= 6 ? Integer.parseInt(v[5]) : 0);
                info.boostAc3 = (v.length >= 7 && v[6].equals("y"));
                return info;
            }
        }

        info = new MediaPrefs();
        info.path = path;
        info.audioLanguage = "";
        info.subtitleLanguage = "";
        // Default case: seek and zoomMode stay 0, boostAc3 false, and fastDecoding follows the
        // global setting.
        info.fastDecoding = getPrefs(context).getBoolean("fast_decoding", false);
        return info;
    }

    public void saveMediaPrefs(Context context, MediaPrefs info)
    {
        SharedPreferences prefs = getConnectionPrefs(context);
        if(prefs == null) return;

        String[] list = prefs.getString("history", "").split("\\|");
        String history;

        // A path already in history leaves the list unchanged; only its entry, with a new
        // timestamp, is rewritten below.
        if(Arrays.asList(list).contains(info.path)) history = prefs.getString("history", "");
        else if(list.length >= MAX_RECENT_VIDEOS) {
            int pos = -1; long pos_time = 0; // Replace an invalid entry or the oldest recent video
            // Takes the first entry whose stored string has fewer than 4 fields; otherwise keeps
            // the one with the smallest timestamp, the oldest save.
            for(int i = 0; i < list.length; ++i) {
                String path = list[i];
                String[] v = prefs.getString("path."+path, "").split("\\|");
                if(v.length < 4) { pos = i; break; }

                long time = Long.parseLong(v[0]);
                if(pos < 0 || time < pos_time) { pos = i; pos_time = time; }
            }
            list[pos] = info.path;
            history = joinString("|", (Object[])list);
        }
        else {
            // joinString flattens the array, e.g. list {"a","b"} plus "c" gives "a|b|c"; an empty
            // history splits to {""}, giving just "c" because the buffer is still empty when "c"
            // is added.
            history = joinString("|", list, info.path);
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("history", history);
        // Field 0 is the save time in milliseconds, which the replacement scan above compares;
        // booleans are stored as "y" or "n".
        edit.putString("path."+info.path, joinString("|", new Date().getTime(), info.seek, info.audioLanguage, info.subtitleLanguage, (info.fastDecoding ? "y" : "n"), info.zoomMode, (info.boostAc3 ? "y" : "n")));
        edit.commit();
    }

    /**
     * An array argument is joined recursively and its result appended without a separator before
     * it; other arguments get sep only once the buffer is non-empty.
     */
    private static String joinString(String sep, Object... args)
    {
        StringBuilder buf = new StringBuilder();
        for(Object arg : args) {
            if(arg.getClass().isArray()) {
                Object[] array = (Object[])arg;
                buf.append(joinString(sep, array));
            }
            else {
                if(buf.length() > 0) buf.append(sep);
                buf.append(arg);
            }
        }
        return buf.toString();
    }

    public String getNetworkType(Context context)
    {
        // Falls back to "mobile" with no connection.
        return m_conn == null ? "mobile" : m_conn.getNetworkType(context);
    }

    public String loadBandwidthPref(Context context, String net_type)
    {
        SharedPreferences prefs = getPrefs(context);
        // Any net_type other than "local_wifi" or "remote_wifi" reads the mobile setting.
        return (net_type.equals("local_wifi") ? prefs.getString("bandwidth_local_wifi", "256") :
                    net_type.equals("remote_wifi") ? prefs.getString("bandwidth_remote_wifi", "256") :
                    prefs.getString("bandwidth_mobile", "256"));
    }

    public int getBandwidth(Context context, String net_type)
    {
        // Kept when the stored string is not an integer; otherwise e.g. "384" gives 384000.
        int bandwidth = 256000;
        try {
            String str = loadBandwidthPref(context, net_type);
            bandwidth = Integer.parseInt(str) * 1000;
        }
        catch(Exception e) {}
        return bandwidth;
    }

    public boolean loadSoftwareCodecPref(Context context)
    {
        return getPrefs(context).getBoolean("soft_codec", false);
    }

    public void saveSoftwareCodecPref(Context context, boolean on)
    {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putBoolean("soft_codec", on);
        edit.commit();
    }

    public boolean loadSoftwareAccelerationPref(Context context)
    {
        return getPrefs(context).getBoolean("soft_acceleration", false);
    }

    public void saveSoftwareAccelerationPref(Context context, boolean on)
    {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putBoolean("soft_acceleration", on);
        edit.commit();
    }

    public String loadSortingPref(Context context, String type)
    {
        SharedPreferences prefs = getPrefs(context);
        // One key per type, "sorting_type.<type>", defaulting to "name".
        return prefs.getString("sorting_type."+type, "name");
    }

    public void saveSortingPref(Context context, String type, String sorting)
    {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        edit.putString("sorting_type."+type, sorting);
        edit.commit();
    }
}
