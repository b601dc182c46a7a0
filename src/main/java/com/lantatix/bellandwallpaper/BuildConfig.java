package com.lantatix.bellandwallpaper;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
