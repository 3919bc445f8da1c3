package com.lorlador.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.sandisk.pluscloud.android";
    public final static String BUILD_TYPE = "unsigned";
    public final static String FLAVOR = "sandisk";
    public final static int VERSION_CODE = 53;
    public final static String VERSION_NAME = "3.5.28";
}
