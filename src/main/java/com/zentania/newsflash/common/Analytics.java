/*
 * Writes usage events at info level under the "Analytics" tag, with the parts joined by " / ". One
 * shared instance serves every caller, and getInstance ignores the context it is given.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.util.Log;

/**
 * Usage events. This app has no analytics server, so each event is written to the log.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance(Context context) {
        return instance;
    }

    public void sendEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }

    public void sendEventInfo(String category, String action, String label, String info) {
        Log.i("Analytics", category + " / " + action + " / " + label + " / " + info);
    }
}
