package drasara.uda.planroom;

public final class BuildConfig {
    public static final String APPLICATION_ID = "uda.onsitefiles";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "planroom";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "8.0.7";
}
