package com.duowan.hiyo.crash;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.duowan.hiyo.crash";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String[] EXCLUDE_COMPILE_MODULES = new String[]{};
}
