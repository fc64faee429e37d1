package com.quadetec;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
