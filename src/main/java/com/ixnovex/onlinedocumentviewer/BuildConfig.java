package com.ixnovex.onlinedocumentviewer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
