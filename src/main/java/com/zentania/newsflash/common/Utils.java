/*
 * Static helpers around the platform: package checks, optional resources looked up by name,
 * browser bookmark and history queries, version comparison, and notification setup. Lookups by
 * name fall back to the given default, or to sound 1, when getIdentifier answers 0 for a missing
 * resource. getNotificationChannel creates its channel on every call and returns the id, so that
 * id goes straight into Notification.Builder, as startForegroundInvisible and
 * CommonBroadcastReceiver use it.
 */
package com.zentania.newsflash.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.wzmn.mivzakon.R;

public class Utils {
    private static final Uri BROWSER_BOOKMARKS = Uri.parse("content://browser/bookmarks");

    /**
     * Takes the message first and the tag second, the reverse of Log.d's order.
     */
    public static void d(String msg, String tag) {
        Log.d(tag, msg);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getIntegerResource(String name, int defValue, Context context) {
        int id = context.getResources().getIdentifier(name, "integer", context.getPackageName());
        // getIdentifier returns 0 when no integer resource has that name, which picks the default.
        return id == 0 ? defValue : context.getResources().getInteger(id);
    }

    public static CharSequence getHtmlStringResource(String name, CharSequence defValue, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? defValue : Html.fromHtml(context.getString(id), Html.FROM_HTML_MODE_LEGACY);
    }

    public static List<String> getBookmarks(Context context) {
        // Integer.MAX_VALUE works as no limit, so every bookmarked row is returned.
        return queryBrowserUrls(context, "bookmark = ?", new String[]{"1"}, null, Integer.MAX_VALUE);
    }

    public static List<String> getMostVisitedUrls(Context context, int count) {
        // Only URLs visited at least once, most visited first, and at most count of them.
        return queryBrowserUrls(context, "visits > ?", new String[]{"0"}, "visits DESC", count);
    }

    // Empty when no browser answers for its bookmarks provider.
    private static List<String> queryBrowserUrls(Context context, String selection, String[] args, String sortOrder, int count) {
        List<String> urls = new ArrayList<>();
        // Try-with-resources closes the cursor. A null cursor gives an empty list because the loop
        // checks for null first.
        try (Cursor cursor = context.getContentResolver().query(BROWSER_BOOKMARKS, new String[]{"url"}, selection, args, sortOrder)) {
            while (cursor != null && urls.size() < count && cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        } catch (Exception e) {
            // Any failure is logged, and the URLs read before it are still returned.
            ExceptionHandler.logException(e);
        }
        return urls;
    }

    public static boolean isAppInstalledLastHour(Context context) {
        try {
            long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // 3600000 ms is one hour counted from the first install; updates do not change
            // firstInstallTime.
            return System.currentTimeMillis() - installTime < 3600000L;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canDrawOverlays(Context context) {
        return android.provider.Settings.canDrawOverlays(context);
    }

    /**
     * Compares dotted version numbers: 1 when a is newer than b, -1 when older, 0 when equal. A
     * missing part counts as 0, so "2.1" equals "2.1.0".
     */
    public static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            // Every part must be an integer, so a part such as "1a" throws NumberFormatException.
            // Example: "2.10" against "2.9" compares 10 with 9 and returns 1.
            int partA = i < partsA.length ? Integer.parseInt(partsA[i].trim()) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i].trim()) : 0;
            if (partA != partB) {
                return partA > partB ? 1 : -1;
            }
        }
        return 0;
    }

    static String getNotificationChannel(Context context, String id, int importance) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs before every notification. For an id that already exists, the system keeps the
        // channel and its user settings, so the importance given here matters mainly at first
        // creation.
        manager.createNotificationChannel(new NotificationChannel(id, context.getString(R.string.notifications), importance));
        return id;
    }

    /**
     * Starts the service in the foreground behind a silent notification of the lowest importance.
     */
    public static void startForegroundInvisible(Service service, int id) {
        Notification notification = new Notification.Builder(service, getNotificationChannel(service, "background", NotificationManager.IMPORTANCE_MIN))
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .build();
        // startForeground always needs a notification. Minimum importance keeps this one out of
        // the status bar.
        service.startForeground(id, notification);
    }

    /**
     * The raw sound named "sound" + code, or sound 1, the default, for codes without one.
     */
    public static int getSoundFromCode(Context context, int code) {
        int id = context.getResources().getIdentifier("sound" + code, "raw", context.getPackageName());
        // Example: code 3 finds sound3 if that raw resource exists, while code 9 without a sound9
        // falls back to sound1.
        return id == 0 ? R.raw.sound1 : id;
    }
}
