package com.lanvetix.app;

/**
 * Android build constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanvetix.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final String DISTRIBUTION_CHANNEL = "direct";
    public static final int VERSION_CODE = 73;
    public static final String VERSION_NAME = "1.6.5";
}
