package com.velvivex;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
