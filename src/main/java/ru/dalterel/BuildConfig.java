package ru.dalterel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.dalterel";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.3";
    public static final boolean DEBUG_MODE = false;
    public static final String SERVER_URL = "http://radio.example";
}
