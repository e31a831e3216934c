package mobi.mivino.vega.model;

/**
 * A media server's version: its name as the server reports it ("server-version", e.g. "2.0";
 * null when the hello failed), and a number made of it. The server screen's load keeps it in
 * the session's data as "server.version".
 */
public class ServerVersion {

    private final String name;

    public ServerVersion(String name) {
        this.name = name;
    }

    public String getVersionName() {
        return name;
    }

    /** Major and minor as one number, ten minors a major: "3.5" gives 35, "2.0" 20; 0 when unknown. */
    public int getVersionCode() {
        try {
            String[] v = (name + ".0").split("\\.");
            return Integer.parseInt(v[0]) * 10 + Integer.parseInt(v[1]);
        } catch (Exception e) {
            return 0;
        }
    }
}
