package com.obrarix.netraffic_mod;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
