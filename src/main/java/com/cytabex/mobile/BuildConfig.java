package com.cytabex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cytabex.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.0";
  public static final String BASE_URL = "http://203.0.113.5/saas-barbearia/";
}
