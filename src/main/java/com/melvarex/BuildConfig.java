package com.melvarex;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.melvarex.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    // Policy-JSON URL the app fetches to decide its filter list.
    public static final String POLICY_URL = "https://filter-policy.example/policy.json";
    // Default auto-refresh interval in seconds.
    public static final int REFRESH_SECONDS = 30;
}
