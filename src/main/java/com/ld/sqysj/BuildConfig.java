package com.ld.sqysj;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ld.sqysj";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 65;
    public static final String VERSION_NAME = "1.3.4";
    public static final String H5_SHELL_URL = "https://h5.shell.example";
    public static final String ICON_REV = "icon-5";
}
