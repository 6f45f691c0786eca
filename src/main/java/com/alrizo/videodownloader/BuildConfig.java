package com.alrizo.videodownloader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
