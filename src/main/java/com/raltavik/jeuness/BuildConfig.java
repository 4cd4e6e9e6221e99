package com.raltavik.jeuness;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
