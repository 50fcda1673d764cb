package com.selnorel.Z7.client.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
