package com.zenteria.english;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenteria.english";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String OAK = "YOUR_APP_KEY";
    public static final String UTSVersion = "44353742384437";
    public static final int VERSION_CODE = 2025110422;
    public static final String VERSION_NAME = "1.0.2";
}
