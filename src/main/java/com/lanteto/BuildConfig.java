package com.lanteto;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
