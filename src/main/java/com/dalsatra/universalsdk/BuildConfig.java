package com.dalsatra.universalsdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.dalsatra.universalsdk";
    public static final String BUILD_TYPE = "release";
    public static final long NIX_SDK_BUILD_CODE = 2007;
    public static final String NIX_SDK_VERSION_NAME = "4.2.1";
}
