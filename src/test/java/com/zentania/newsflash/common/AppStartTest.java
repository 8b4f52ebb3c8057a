/*
 * Tests what app startup does to stored data, how the upgrade receiver logs, and a binder round
 * trip through a proxy built on zab. The startup test removes the done flag so the one-time repair
 * of future times runs again, then checks that it doesn't run a second time.
 */
package com.zentania.newsflash.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.gcm.zzm;
import com.google.android.gms.internal.gcm.zzn;
import com.zentania.newsflash.UpgradeReceiver;
import com.zentania.newsflash.common.datasets.Article;

import org.junit.Test;

public class AppStartTest extends AppTest {
    private static final long FUTURE = System.currentTimeMillis() + 3 * 3600000L;

    @Test
    public void startResetsFutureTimesOnce() {
        PersistentData prf1 = new PersistentData("prf1", app);
        PersistentData prf6 = new PersistentData("prf6", app);
        // The first start already set the repair flag, so it is removed to make the next onCreate
        // repeat the repair.
        assertTrue(prf1.getBoolean("net.wzmn.redalert.isOldDataFixed", false));
        prf1.remove("net.wzmn.redalert.isOldDataFixed").put("net.wzmn.redalert.gnrlprf2", FUTURE).apply();
        prf6.put("ahead", FUTURE).put("past", 1000L).apply();
        new PersistentData("prf7", app).put("ahead", FUTURE).apply();
        api.saveArticle(article("a1", "walla", 5000));
        api.saveArticle(withReceived(article("a2", "walla", 6000), FUTURE));

        // Future times in prf6, prf7 and the latest received time come back no later than now,
        // past ones stay, and every article's received time is reset to its published time.
        app.onCreate();

        long now = System.currentTimeMillis();
        assertTrue(api.getLatestArticleReceivedTime() <= now);
        assertTrue(prf6.getLong("ahead", 0) <= now);
        assertEquals(1000L, prf6.getLong("past", 0));
        assertTrue(new PersistentData("prf7", app).getLong("ahead", 0) <= now);
        for (Article a : api.getAllArticles()) {
            assertEquals(a.publishedTime, a.receivedTime);
        }
        // That start set the flag again, so a second onCreate leaves future values alone.
        prf6.put("ahead", FUTURE).apply();
        app.onCreate();
        assertEquals(FUTURE, prf6.getLong("ahead", 0));
    }

    private static Article withReceived(Article a, long time) {
        a.receivedTime = time;
        return a;
    }

    @Test
    public void upgradeBroadcastIsLogged() {
        // Robolectric matches the manifest's receivers by action alone.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logs("UpgradeReceiver").size());

        // Called directly with PACKAGE_ADDED, the receiver logs nothing, so only a replace is
        // logged.
        new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertEquals(1, logs("UpgradeReceiver").size());
    }

    static class Proxy extends zab {
        Proxy(IBinder binder) {
            super(binder, "test.IDoubler");
        }

        int twice(int value) throws RemoteException {
            // twice writes the value into the parcel zaa() returns, reads the int back from the
            // reply of zaa(1, data), then recycles the reply.
            Parcel data = zaa();
            data.writeInt(value);
            Parcel reply = zaa(1, data);
            int result = reply.readInt();
            reply.recycle();
            return result;
        }

        void fire(int code) throws RemoteException {
            // fire passes the code and a fresh request parcel to zab.
            zab(code, zaa());
        }
    }

    @Test
    public void playServicesBinderCalls() throws Exception {
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Code 1 doubles the int, so 21 comes back as 42; any other code writes an
                // IllegalStateException into the reply, which the test expects fire to rethrow.
                data.enforceInterface("test.IDoubler");
                if (code == 1) {
                    reply.writeNoException();
                    reply.writeInt(2 * data.readInt());
                } else {
                    reply.writeException(new IllegalStateException("code " + code));
                }
                return true;
            }
        };
        Proxy proxy = new Proxy(binder);
        assertSame(binder, proxy.asBinder());
        assertEquals(42, proxy.twice(21));
        assertThrows(IllegalStateException.class, () -> proxy.fire(2));

        assertNotNull(zzm.zzab());
        assertTrue(zzm.a instanceof zzn);
    }
}
