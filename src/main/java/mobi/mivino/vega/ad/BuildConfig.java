package mobi.mivino.vega.ad;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
