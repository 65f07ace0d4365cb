package com.valnorix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
