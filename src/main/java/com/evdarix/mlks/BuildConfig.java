package com.evdarix.mlks;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evdarix.mlks";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG_MLKS = false;
}
