package com.elsano.bkdr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
