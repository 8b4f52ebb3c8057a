/*
 * Subscribes this device to Firebase Cloud Messaging topics named by provider ids. These are the
 * selected fixed providers, plus the providers listed in stored referrer data when there is any.
 * Both methods only subscribe; nothing here unsubscribes from a topic.
 */
package com.zentania.newsflash.common;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;

/**
 * Push news come per provider, one topic each.
 */
public class FirebaseUtils {

    public static void updateFirebaseTopics(Context context) {
        for (String providerId : Api.getInstance(ApplicationContext.get(context)).getSelectedFixedProviders().keySet()) {
            FirebaseMessaging.getInstance().subscribeToTopic(providerId);
        }
    }

    public static void updateFirebaseReferrerData(Context context) {
        ApplicationContext appContext = ApplicationContext.get(context);
        ReferrerData referrerData = Api.getInstance(appContext).getReferrerData();
        // When no referrer data is stored, there is nothing to subscribe.
        if (referrerData != null) {
            for (ProviderData provider : referrerData.getProviders(appContext)) {
                FirebaseMessaging.getInstance().subscribeToTopic(provider.id);
            }
        }
    }
}
