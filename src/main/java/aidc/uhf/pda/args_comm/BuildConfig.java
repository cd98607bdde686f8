package aidc.uhf.pda.args_comm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "aidc.uhf.pda.args_comm";
  public static final String BUILD_TYPE = "release";
}
