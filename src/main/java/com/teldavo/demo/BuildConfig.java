package com.teldavo.demo;

public final class BuildConfig
{
  public static final String APPLICATION_ID = "de.tapirapps.acalendarstore";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 260;
  public static final String VERSION_NAME = "2.6";
}
