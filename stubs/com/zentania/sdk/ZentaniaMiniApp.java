/*
 * Stand-in for a mini app of the floating mini-app SDK: its id and its badge count.
 */
package com.zentania.sdk;

public class ZentaniaMiniApp {
    public int notificationBadgeNumber;
    private final long appId;

    public ZentaniaMiniApp(long appId) {
        this.appId = appId;
    }

    public long getAppId() {
        return appId;
    }
}
