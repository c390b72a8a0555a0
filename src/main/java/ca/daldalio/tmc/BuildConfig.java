package ca.daldalio.tmc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "ca.daldalio.tmc";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 3;
	public static final String VERSION_NAME = "0.1.2";
}
