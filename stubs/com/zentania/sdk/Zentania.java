/*
 * Stand-in for the floating mini-app SDK: it keeps the mini apps in memory and records that the
 * floating bubble was shown, drawing nothing.
 */
package com.zentania.sdk;

import android.content.Context;

import java.util.ArrayList;

public class Zentania {
    private static Zentania instance;
    private final ArrayList<ZentaniaMiniApp> miniApps = new ArrayList<>();
    public boolean bubbleShown;

    public static synchronized Zentania getInstance(Context context) {
        if (instance == null) {
            instance = new Zentania();
        }
        return instance;
    }

    public ArrayList<ZentaniaMiniApp> getAllMiniApps() {
        return miniApps;
    }

    public void updateMiniApp(long appId, ZentaniaMiniApp app) {
        for (int i = 0; i < miniApps.size(); i++) {
            if (miniApps.get(i).getAppId() == appId) {
                miniApps.set(i, app);
            }
        }
    }

    public void showBubble() {
        bubbleShown = true;
    }
}
