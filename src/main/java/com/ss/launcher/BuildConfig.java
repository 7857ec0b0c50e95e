package com.ss.launcher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
