/*
 * Logs a throwable at error level, using its text as the message and including the stack trace.
 */
package com.zentania.newsflash.common;

import android.util.Log;

/**
 * Reports caught exceptions. This app has no crash-report service, so they go to the log.
 */
public class ExceptionHandler {

    public static void logException(Throwable e) {
        Log.e("ExceptionHandler", String.valueOf(e), e);
    }
}
