package com.welderen.yhh;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
