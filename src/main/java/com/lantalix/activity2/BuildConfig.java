package com.lantalix.activity2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
