package com.obrilin.docunet;

/**
 * BuildConfig
 * 
 * Build configuration settings.
 * 
 **/
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
