/*
 * Abstract hooks that each app supplies for the shared screens: links for the provider list, fixes
 * to list names, and date and time formats, with defaults for the rating delay and ad keywords.
 * get() returns null until a subclass instance has been built.
 */
package com.zentania.newsflash.common;

import android.content.Context;

import com.zentania.newsflash.common.dialogs.ProviderSelection;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * What each app built on this code adds to the shared screens. The instance made at start is the
 * one get() returns.
 */
public abstract class SharedAppUtils {
    private static SharedAppUtils instance;

    protected SharedAppUtils() {
        // Each construction replaces the static instance, so the last subclass instance built is
        // the one get() returns.
        instance = this;
    }

    public static SharedAppUtils get() {
        return instance;
    }

    public abstract void addLinks(ArrayList<ProviderSelection.ListItem> list, Context context);

    public abstract String fixProviderListName(String name);

    public abstract DateFormat getDateInstance();

    public abstract DateFormat getTimeInstance();

    /**
     * Extra time in ms, beyond the first two weeks, before the rate request may show.
     */
    public long delayRateRequest(Context context) {
        return 0;
    }

    public String getDefaultMopubKeywords() {
        return "";
    }
}
