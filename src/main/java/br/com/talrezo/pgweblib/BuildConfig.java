package br.com.talrezo.pgweblib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "br.com.talrezo.pgweblib";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "4.1.63.9";
}
