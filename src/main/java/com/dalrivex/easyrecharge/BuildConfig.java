package com.dalrivex.easyrecharge;

/**
 * The app's build configuration, as an Android build generates it; its version name is the
 * manifest's.
 */
public final class BuildConfig {
  public static final String VERSION_NAME = "1.0";
}
