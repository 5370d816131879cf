package com.example.summonpluaclient;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.summonplus.xhs.zhzw1";
    public static final String BUILD_TYPE = "summon";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "zhzw1";
    public static final boolean LOG_DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
