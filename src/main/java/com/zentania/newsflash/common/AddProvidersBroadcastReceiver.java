/*
 * Handles four app-defined broadcast actions. evt4 and evt8 merge the providers from the stored
 * referrer data into the custom provider list. evt6 appends the stored recommended provider and
 * reports the acceptance to two analytics services. evt7 only cancels the notification. Every
 * adding path then runs the same tail: refreshProviders shows a confirmation toast and either
 * signals an open provider selection or opens Settings, after which the notification is cancelled
 * and the notification drawer is closed.
 */
package com.zentania.newsflash.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.newsflash.common.dialogs.ProviderSelection;

import java.util.ArrayList;

import net.wzmn.mivzakon.R;

public class AddProvidersBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored, and an unknown action falls through every branch and does
        // nothing.
        if (null == intent) return;

        if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt4")) {
            Api api = Api.getInstance(ApplicationContext.get(context));
            ReferrerData referrerData = api.getReferrerData();

            // With no stored referrer data, nothing changes and the notification stays.
            if (null != referrerData) {
                FirebaseUtils.updateFirebaseReferrerData(ApplicationContext.get(context));

                // Referrer providers go first, then every existing custom provider. Unlike evt8,
                // no id check is made, so a referrer provider already held as a custom one is
                // passed along next to the existing entry.
                ArrayList<ProviderData> newNamedProviderDatas = new ArrayList<>();
                newNamedProviderDatas.addAll(referrerData.getProviders(ApplicationContext.get(context)));
                newNamedProviderDatas.addAll(api.getCustomProviders().values());
                api.setCustomProviders(newNamedProviderDatas);

                refreshProviders(context, referrerData.displayName);
                deleteNotification(context);
                closeNotificationDrawer(context);
            }
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt6")) {
            Api api = Api.getInstance(ApplicationContext.get(context));
            ProviderData recommendedProvider = api.getRecommendedProvider();

            // With no stored recommendation the action does nothing; otherwise the provider is
            // appended after the existing custom providers.
            if (null != recommendedProvider) {
                ArrayList<ProviderData> customProviders = new ArrayList<>();
                customProviders.addAll(api.getCustomProviders().values());
                customProviders.add(recommendedProvider);
                api.setCustomProviders(customProviders);
                refreshProviders(context, recommendedProvider.getProviderName());

                // Clears the stored offer once it has been added to the custom list.
                api.setRecommendedProvider(null);
                deleteNotification(context);
                closeNotificationDrawer(context);

                // The same acceptance goes to both services: Analytics gets the type in its label
                // and the id as its value, and Answers gets the type, name and id as attributes.
                Analytics.getInstance(ApplicationContext.get(context)).sendEventInfo("User", "Accepted Provider Offer", "Type: " + recommendedProvider.type, recommendedProvider.id);
                Answers.getInstance().logCustom(new CustomEvent("User Accepted Offer")
                                .putCustomAttribute("Type", recommendedProvider.type)
                                .putCustomAttribute("Name", recommendedProvider.getProviderName())
                                .putCustomAttribute("Id", recommendedProvider.id)
                );
            }
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt8")) {
            Api api = Api.getInstance(ApplicationContext.get(context));
            ReferrerData referrerData = api.getReferrerData();

            if (null != referrerData) {
                ArrayList<ProviderData> newNamedProviders = new ArrayList<>();
                // Keeps only referrer providers whose id is not already a key of the custom
                // provider map, then appends all existing custom providers after them.
                for (ProviderData providerData : referrerData.getProviders(ApplicationContext.get(context))) {
                    if (!api.getCustomProviders().containsKey(providerData.id)) {
                        newNamedProviders.add(providerData);
                    }
                }
                newNamedProviders.addAll(api.getCustomProviders().values());
                api.setCustomProviders(newNamedProviders);
                refreshProviders(context, referrerData.displayName);
                deleteNotification(context);
                closeNotificationDrawer(context);
            }
        } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt7")) {
            deleteNotification(context);
        }
    }

    private void deleteNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted under this fixed id by this app; other
        // notifications stay.
        notificationManager.cancel(415893);
    }

    private void closeNotificationDrawer(Context context) {
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void refreshProviders(Context context, String name) {
        // The name fills the placeholder in the channel_added_successfully string.
        Toast.makeText(context, context.getString(R.string.channel_added_successfully, name), Toast.LENGTH_SHORT).show();

        // When the provider selection dialog is open over MainScreen or Settings, a broadcast is
        // sent instead of opening a screen; otherwise Settings is started.
        if ((MainScreen.isShown() || Settings.isShown()) && ProviderSelection.isShown()) {
            Intent intent = new Intent();
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(context.getPackageName());
            intent.setAction("net.wzmn.redalert.evt5");
            context.sendBroadcast(intent);
        } else {
            if (MainScreen.isShown()) {
                // Turns off MainScreen's exit bubble before Settings comes to the front.
                MainScreen.setShouldDisplayBubbleOnExit(false);
            }

            Intent intent = new Intent(context, Settings.class);
            // REORDER_TO_FRONT brings a running Settings forward instead of stacking a new one.
            // NEW_TASK is required because a receiver's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("providers", true);
            intent.putExtra("addChannels", true);
            context.startActivity(intent);
        }
    }
}
