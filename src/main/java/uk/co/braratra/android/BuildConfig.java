package uk.co.braratra.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uk.co.braratra.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sdigoogleplay";
    public static final int VERSION_CODE = 2420;
    public static final String VERSION_NAME = "6.84.242";
    public static final String CRASHLYTICS_APP_INDENTIFIER = "uk.co.braratra.android";
    public static final boolean ENABLE_CRASHLYTICS = true;
    public static final String SEARCH_AUTHORITY = "uk.co.braratra.android.library.search.SDISearchSuggestionProvider";
}
