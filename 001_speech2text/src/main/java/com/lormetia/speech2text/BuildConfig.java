package com.lormetia.speech2text;

/**
 * The module's build constants, as a debug build of it writes them.
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.lormetia.speech2text";
}
