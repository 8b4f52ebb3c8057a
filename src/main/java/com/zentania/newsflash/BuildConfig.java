package com.zentania.newsflash;

public final class BuildConfig {
    public static final String flavor = null;
    public static final String[] flavorDimensions = new String[0];
    public static final String[] locales = {"iw"};
}
