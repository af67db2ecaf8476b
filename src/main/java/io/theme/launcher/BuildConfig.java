package io.theme.launcher;

public final class BuildConfig {
  public static final String AP = "YOUR_APP_ID";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jala.smiley.emoji.launcher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smileyemoji";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
