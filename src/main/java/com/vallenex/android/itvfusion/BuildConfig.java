package com.vallenex.android.itvfusion;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.example.exampletv.android.itvfusion.devices";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "exampleLoginGeneric";
    public static final String FLAVOR_branding = "example";
    public static final String FLAVOR_login = "loginGeneric";
    public static final int VERSION_CODE = 138523;
    public static final String VERSION_NAME = "1.5.3-138523";
}
