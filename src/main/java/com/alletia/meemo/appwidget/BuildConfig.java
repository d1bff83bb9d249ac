package com.alletia.meemo.appwidget;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alletia.meemo.appwidget";
  public static final String BUILD_TYPE = "release";
  public static final String GAME_CODE = "lolm";
}
