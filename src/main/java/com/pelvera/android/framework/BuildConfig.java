package com.pelvera.android.framework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelvera.android.framework";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "targetSdkVersion29";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "4.8.4.49rel";
}
