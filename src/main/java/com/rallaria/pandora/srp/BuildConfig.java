package com.rallaria.pandora.srp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
