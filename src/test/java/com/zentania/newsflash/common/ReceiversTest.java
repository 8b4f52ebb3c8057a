/*
 * Robolectric tests for the broadcast and alarm paths: the provider offer alarm and its
 * notification, the notification actions sent to AddProvidersBroadcastReceiver, feed polling over
 * real HTTP, and RSS parsing. Broadcasts and fired alarm intents are handled on the main looper,
 * so every send is followed by idle before the asserts. The polling test runs a local HttpServer
 * whose paths serve byte arrays from a map. firePolling then waits on a stored alarm time, because
 * the fetch finishes off the main thread.
 */
package com.zentania.newsflash.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.wzmn.mivzakon.R;

public class ReceiversTest extends AppTest {
    /**
     * Started only by the polling test. stopServer shuts it down after each test so the port is
     * freed.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends an explicit broadcast with the package-prefixed action, then idles so the receiver has
     * run by the time send returns.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(app, AddProvidersBroadcastReceiver.class).setAction("com.zentania.newsflash.common." + action));
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void offerAlarmPostsTheFirstDefaultProviderNotYetChosen() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The offer alarm is scheduled more than 59 minutes ahead.
        api.startOfferProviders();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 59 * 60000L);
        // One default provider is chosen before the alarm fires, so the offer passes it over and
        // recommends The Times of Israel.
        api.addCustomProvider(api.readFixedProviders(true).get(0));

        // Sending the stored PendingIntent directly stands in for the alarm going off.
        alarm.operation.send();
        idle();
        assertEquals("The Times of Israel", api.getRecommendedProvider().getProviderName());
        Notification offer = shadowOf(notifications).getNotification(415893);
        assertEquals(app.getString(R.string.offer_title, "The Times of Israel"), shadowOf(offer).getContentTitle());
        // The offer's dismiss intent and its first action both send evt7.
        assertEquals("com.zentania.newsflash.common.evt7", shadowOf(offer.deleteIntent).getSavedIntent().getAction());
        assertEquals("com.zentania.newsflash.common.evt7", shadowOf(offer.actions[0].actionIntent).getSavedIntent().getAction());

        // Tapping the offer adds the provider, clears the recommendation, cancels the
        // notification, shows a toast and opens Settings with the providers extra.
        offer.contentIntent.send();
        idle();
        assertNull(api.getRecommendedProvider());
        assertEquals(2, api.getCustomProviders().size());
        assertNull(shadowOf(notifications).getNotification(415893));
        assertEquals(app.getString(R.string.channel_added_successfully, "The Times of Israel"), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("providers", false));

        // Fired again after acceptance, the alarm recommends nothing. After one chosen provider is
        // removed, turning offers off still keeps the recommendation empty.
        alarm.operation.send();
        idle();
        assertNull(api.getRecommendedProvider());
        api.removeCustomProvider(api.readFixedProviders(true).get(1).id);
        api.setShouldOfferProviders(false);
        alarm.operation.send();
        idle();
        assertNull(api.getRecommendedProvider());
    }

    @Test
    public void notificationActionsAddTheReferrersProviders() {
        // With no referrer data, evt6 and evt8 add nothing.
        send("evt6");
        send("evt8");
        assertTrue(api.getCustomProviders().isEmpty());

        // The referrer lists rotter and walla. rotter is already a custom provider, so evt8 keeps
        // that entry with its own URL, adds walla from the catalogue, and names the referrer in
        // the toast.
        api.setReferrerData(ReferrerData.fromJson("{\"displayName\":\"friend\",\"providerIds\":[\"rotter\",\"walla\"]}"));
        api.addCustomProvider(feed("rotter", "http://127.0.0.1/rotter"));
        send("evt8");
        assertEquals("http://127.0.0.1/rotter", api.getCustomProvider("rotter").externalId);
        assertEquals("http://rss.walla.co.il/feed/22", api.getCustomProvider("walla").url);
        assertEquals(app.getString(R.string.channel_added_successfully, "friend"), ShadowToast.getTextOfLatestToast());

        // evt4 subscribes a push topic per custom provider, and the FirebaseMessaging stub logs
        // each topic once.
        send("evt4");
        assertEquals(2, api.getCustomProviders().size());
        assertEquals(Arrays.asList("subscribed to rotter", "subscribed to walla"), logs("FirebaseMessaging"));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(415893, new Notification());
        // Earlier starts are cleared so the null check below sees only what evt7 did. evt7 cancels
        // the offer notification and starts no activity.
        shadowOf(app).clearNextStartedActivities();
        send("evt7");
        assertNull(shadowOf(notifications).getNotification(415893));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String item(String title, String link, String date) {
        // Every item carries an HTML-escaped img sized 135x90 in its description, which the nrg
        // hook rewrites.
        return "<item><title>" + title + "</title><link>" + link + "</link><pubDate>" + date + "</pubDate>"
                + "<description>&lt;p&gt;&lt;img src='http://n/135x90.jpg'&gt;</description></item>";
    }

    private static String rss(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>t</title>" + String.join("", items) + "</channel></rss>";
    }

    // Fires the polling alarm when it is due, and waits for the next one to be set.
    private void firePolling() throws Exception {
        long due = System.currentTimeMillis();
        api.setNextAlarmTime(17003, due);
        alarms().getScheduledAlarms().get(0).operation.send();
        idle();
        // Checks every 20 ms, for up to 10 seconds, until the stored alarm time moves off due,
        // which marks that the poll has rescheduled. The final idle then runs any work posted back
        // to the main looper.
        for (int i = 0; i < 500 && api.prefs.getLong("net.wzmn.redalert.gnrlprf66_17003", 0) == due; i++) {
            Thread.sleep(20);
        }
        idle();
    }

    @Test
    public void pollingStoresNewFeedArticlesAndAlertsOnLaterFetches() throws Exception {
        Map<String, byte[]> feeds = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port, and base is built from the port it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = feeds.get(exchange.getRequestURI().getPath());
            // A path with no body gets 404 and length -1, which sends no body, so the gone feed
            // fails while the other two succeed.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // nrg is served in windows-1255 and declares that encoding, so its Hebrew title must be
        // decoded with it.
        ProviderData nrg = feed("nrg", null);
        nrg.url = base + "/nrg";
        nrg.encoding = "windows-1255";
        api.setCustomProviders(Arrays.asList(nrg, feed("plain", base + "/plain"), feed("gone", base + "/gone")));
        // The nrg item is 08:00 UTC and the plain one 07:00 UTC, so after sortArticles with mode 1
        // the nrg item comes first.
        String first = item("כותרת", "http://n/1", "Mon,15 Jan 2024 10:00:00 +0200");
        feeds.put("/nrg", rss(first).getBytes("windows-1255"));
        feeds.put("/plain", rss(item("Plain", "http://p/1", "Mon, 15 Jan 2024 07:00:00 +0000")).getBytes(UTF_8));
        api.setShouldSoundNotification(true);
        api.startCustomProvidersPolling();

        // The first fetch stores both articles with the rewritten nrg image and records nrg's
        // latest time. It starts no sound even though sound is on, and sets the next poll more
        // than 14 minutes ahead.
        firePolling();
        List<Article> stored = api.getAllArticles();
        Common.sortArticles(1, stored);
        assertEquals(2, stored.size());
        assertEquals("כותרת", stored.get(0).title);
        assertEquals("http://n/465x349.jpg", stored.get(0).imageUrl);
        assertEquals("nrg", stored.get(0).providerId);
        assertEquals(1705305600000L, api.getLatestArticleTime("nrg"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(api.prefs.getLong("net.wzmn.redalert.gnrlprf66_17003", 0) > System.currentTimeMillis() + 14 * 60000L);

        // The second nrg feed repeats the first item twice beside one new item. Only the new one
        // is stored, and this later fetch starts AlarmPlayer.
        feeds.put("/nrg", rss(item("חדש", "http://n/2", "Tue,16 Jan 2024 10:00:00 +0200"), first, first).getBytes("windows-1255"));
        firePolling();
        assertEquals(3, api.getAllArticles().size());
        assertEquals(AlarmPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void parserSkipsItemsWithoutLinkAndKeepsUnreadableDates() throws Exception {
        // An item with an empty link is dropped. An unreadable date keeps the item with
        // publishedTime 0, and its link becomes its id.
        List<Article> articles = RssUtils.parseFeed(new StringReader(rss(item("no link", "", "Mon, 15 Jan 2024 10:00:00"),
                item("bad date", "http://o/1", "yesterday"))), "feed", "one", "iw");
        assertEquals(1, articles.size());
        assertEquals("http://o/1", articles.get(0).id);
        assertEquals(0L, articles.get(0).publishedTime);
        // Truncated XML throws instead of giving a partial list.
        assertThrows(Exception.class, () -> RssUtils.parseFeed(new StringReader("<rss><item>"), "feed", "one", "iw"));
    }
}
