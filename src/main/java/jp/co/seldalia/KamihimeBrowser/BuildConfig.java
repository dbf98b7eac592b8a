package jp.co.seldalia.KamihimeBrowser;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.nutaku.kamihime.r18";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prd";
    public static final int VERSION_CODE = 69;
    public static final String VERSION_NAME = "2.3.1";
}
