/*
 * Handles two alarm actions from Api. evt6 posts at most one notification recommending a default
 * provider and records that provider in Api, so no second offer is made while one is set. Tapping
 * and dismissing the notification both reach AddProvidersBroadcastReceiver, each under its own
 * action. evt1 moves to a background thread under goAsync and downloads every custom provider's
 * RSS feed. It keeps only unseen newer articles and stores them together with each provider's
 * latest time, may sound or vibrate, and then schedules the next poll through Api.
 */
package com.zentania.newsflash.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.wzmn.mivzakon.R;

/**
 * Target of Api's alarms: evt6 offers a provider, evt1 polls the custom providers' feeds.
 */
public class CommonBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final ApplicationContext appContext = ApplicationContext.get(context);
        final Api api = Api.getInstance(appContext);
        // TextUtils.equals accepts a null action, which matches neither branch, so such a
        // broadcast is ignored.
        if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt6")) {
            offerProvider(appContext, api);
        } else if (TextUtils.equals(intent.getAction(), "net.wzmn.redalert.evt1")) {
            // goAsync keeps the broadcast alive after onReceive returns, which lets the network
            // work run off the main thread. finish() sits in the finally block so it runs even
            // when polling throws.
            final PendingResult result = goAsync();
            new Thread(() -> {
                try {
                    pollCustomProviders(api);
                } finally {
                    result.finish();
                }
            }).start();
        }
    }

    // Offers the first default provider that the user has neither enabled nor added.
    private void offerProvider(Context context, Api api) {
        // Returns early when offers are turned off or a recommended provider is already set, so
        // only one offer is out at a time.
        if (!api.getShouldOfferProviders() || api.getRecommendedProvider() != null) {
            return;
        }
        // Returns after the first provider that is not enabled. When every provider is already
        // enabled, nothing is posted.
        for (ProviderData provider : api.readFixedProviders(true)) {
            if (!api.getIsProviderEnabled(provider.id)) {
                api.setRecommendedProvider(provider);
                // One PendingIntent serves both the swipe-away and the "no thanks" button.
                PendingIntent dismiss = addProvidersIntent(context, "com.zentania.newsflash.common.evt7");
                Notification notification = new Notification.Builder(context, Utils.getNotificationChannel(context, "offers", NotificationManager.IMPORTANCE_DEFAULT))
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(context.getString(R.string.offer_title, provider.getProviderName(context)))
                        .setContentText(context.getString(R.string.offer_text))
                        .setContentIntent(addProvidersIntent(context, "com.zentania.newsflash.common.evt6"))
                        .setDeleteIntent(dismiss)
                        .addAction(new Notification.Action.Builder(null, context.getString(R.string.no_thanks), dismiss).build())
                        .setAutoCancel(true)
                        .build();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(415893, notification);
                return;
            }
        }
    }

    private PendingIntent addProvidersIntent(Context context, String action) {
        Intent intent = new Intent(context, AddProvidersBroadcastReceiver.class).setAction(action);
        // All PendingIntents use request code 0. The evt6 and evt7 ones still stay distinct
        // because intents with different actions do not match, and FLAG_UPDATE_CURRENT makes a
        // repeated call update the existing one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Stores the articles of the custom providers' feeds that are newer than the provider's latest
     * and last-cleared times and not stored or deleted yet. A provider whose feed fails is skipped.
     * The alert plays only for providers that had articles before, so a first fetch is silent.
     */
    private void pollCustomProviders(Api api) {
        String lang = api.getUserDefaultLanguage();
        // Holds the ids of both stored and deleted articles, so an article the user removed is not
        // stored again. add() returning false also drops an id seen earlier in the same poll, even
        // from another provider.
        Set<String> knownIds = new HashSet<>();
        for (Article article : api.getAllArticles()) {
            knownIds.add(article.id);
        }
        for (Article article : api.getAllDeletedArticles()) {
            knownIds.add(article.id);
        }
        List<Article> newArticles = new ArrayList<>();
        boolean alert = false;
        // Loops over a copy of the map's values, so the loop works on a snapshot taken before any
        // network call.
        for (ProviderData provider : new ArrayList<>(api.getCustomProviders().values())) {
            // The provider's own url comes first. An RSS-type provider (type 1) without one falls
            // back to its externalId, and any other provider has no feed and is skipped.
            String feed = provider.url != null ? provider.url : provider.type == 1 ? provider.externalId : null;
            if (TextUtils.isEmpty(feed)) {
                continue;
            }
            // The stored encoding applies only to a url-based feed. A feed taken from externalId
            // is always read as UTF-8.
            String encoding = provider.url != null && provider.encoding != null ? provider.encoding : "UTF-8";
            long latestTime = api.getLatestArticleTime(provider.id);
            // Example: latest 1000 and last cleared 1500 give since 1500, so articles published at
            // or before 1500 are dropped even if they were never seen.
            long since = Math.max(latestTime, api.getLastClearedArticleTime(provider.id));
            try {
                for (Article article : fetchFeed(feed, encoding, provider.id, lang)) {
                    if (article.publishedTime > since && knownIds.add(article.id)) {
                        newArticles.add(article);
                        // latestTime 0 means nothing was stored yet for this provider, so its
                        // articles do not set off the alert.
                        alert |= latestTime > 0;
                    }
                }
            } catch (Exception e) {
                // fetchFeed returns a list only after a complete parse, so a failing feed
                // contributes no articles at all; the failure is only logged.
                ExceptionHandler.logException(e);
            }
        }
        if (!newArticles.isEmpty()) {
            api.saveArticles(newArticles);
            for (Article article : newArticles) {
                api.setLatestArticleTime(article, false);
            }
            api.commitLatestArticleTime();
        }
        if (alert && api.getShouldSoundNotification()) {
            api.startAlarmSound();
        }
        if (alert && api.getShouldVibrate()) {
            api.startVibrate();
        }
        // Reschedules whether or not anything new arrived, so polling keeps going after empty or
        // failed runs.
        api.startCustomProvidersPolling();
    }

    private static List<Article> fetchFeed(String feed, String encoding, String provider, String lang) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(feed).openConnection();
        // The 15-second limits on connecting and reading keep a stalled server from hanging the
        // poll.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 throws, and the caller then skips this feed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(feed + " answered " + connection.getResponseCode());
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), encoding)) {
                return RssUtils.parseFeed(reader, feed, provider, lang);
            }
        } finally {
            // Runs after the reader is closed, and also on any failure before that.
            connection.disconnect();
        }
    }
}
