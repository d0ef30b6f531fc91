package com.evnevio.remotered.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evnevio.remotered.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "remotered";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "2.0.3";
}
