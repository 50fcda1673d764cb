package com.selnorel.Z7;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
