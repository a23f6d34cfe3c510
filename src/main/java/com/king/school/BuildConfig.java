package com.king.school;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
