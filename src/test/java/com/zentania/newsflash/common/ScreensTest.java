/*
 * Robolectric tests that drive the app's screens: MainScreen's article list, its menu and the
 * bubble on stop, the provider selection dialog opened through Settings, and ReaderActivity's
 * WebView. Activities are built with Robolectric controllers, and views are reached through
 * content and findList rather than resource ids. State set on api and the Zentania singleton
 * before setup decides what the screens show. The asserts then read that same state back.
 */
package com.zentania.newsflash.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.ReaderActivity;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.dialogs.ProviderSelection.ListItem;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class ScreensTest extends AppTest {

    private static View content(android.app.Activity activity) {
        // The activity's own root view, the first child of the android.R.id.content frame.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView at or below view, or null. For a view
        // that isn't a group, the loop ends at once.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void mainScreenListsArticlesNewestFirstAndOpensThem() {
        // Two articles a day apart; the newer one must head the list.
        api.saveArticle(article("older", "walla", 1705312800000L));
        api.saveArticle(article("newer", "ynet", 1705399200000L));
        // A mini app with badge 2, plus overlay permission, lets the test expect that setup clears
        // badges and that stopping shows the bubble.
        ZentaniaMiniApp bubble = new ZentaniaMiniApp(1);
        bubble.notificationBadgeNumber = 2;
        Zentania.getInstance(app).getAllMiniApps().add(bubble);
        ShadowSettings.setCanDrawOverlays(true);

        // Setup on a first run enables every default provider, clears the first-run flag and shows
        // a dialog.
        ActivityController<MainScreen> screen = Robolectric.buildActivity(MainScreen.class).setup();
        assertTrue(MainScreen.isShown());
        assertFalse(api.isFirstRun());
        for (String provider : Providers.defaultProviderNames) {
            assertTrue(api.getIsProviderEnabled(provider));
        }
        assertEquals(0, bubble.notificationBadgeNumber);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        ListView list = (ListView) content(screen.get());
        assertEquals("newer", ((Article) list.getItemAtPosition(0)).id);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("title older", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The older article is 10:00 UTC, so the shown hour depends on the default time zone, and
        // only minutes and seconds are fixed.
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().matches("15/01/2024 \\d\\d:00:00"));
        // Clicking the row opens ReaderActivity with the article's link as its url extra.
        list.performItemClick(row, 1, 1);
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("http://127.0.0.1/older", reader.getStringExtra("url"));

        screen.pause().stop();
        assertFalse(MainScreen.isShown());
        assertTrue(Zentania.getInstance(app).bubbleShown);
    }

    @Test
    public void menuOpensSettingsWithoutBubbleAndFirstRunChoicesStay() {
        // With first run already done, setup leaves walla disabled.
        api.setIsFirstRun(false);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainScreen> screen = Robolectric.buildActivity(MainScreen.class).setup();
        assertFalse(api.getIsProviderEnabled("walla"));
        // A bare RoboMenuItem opens Settings, and after that, stopping shows no bubble.
        screen.get().onOptionsItemSelected(new RoboMenuItem());
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop();
        assertFalse(Zentania.getInstance(app).bubbleShown);
    }

    @Test
    public void providerSelectionListsTogglesAndRefreshes() {
        api.addCustomProvider(feed("mine", "http://127.0.0.1/mine"));
        // The providers extra makes Settings open the provider selection dialog at once.
        Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class).putExtra("providers", true)).setup();
        assertTrue(Settings.isShown());
        assertTrue(ProviderSelection.isShown());
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The rows are a header of type 1 titled with a category, provider rows titled by name,
        // the custom feed at count - 3, and a last row of type 2.
        ListItem header = (ListItem) list.getItemAtPosition(0);
        assertEquals(1, header.type);
        assertEquals("מבזקים", header.title);
        assertEquals("walla", ((ListItem) list.getItemAtPosition(1)).title);
        assertEquals("מעריב ", ((ListItem) list.getItemAtPosition(3)).title);
        int count = list.getCount();
        assertEquals("feed mine", ((ListItem) list.getItemAtPosition(count - 3)).title);
        assertEquals(2, ((ListItem) list.getItemAtPosition(count - 1)).type);

        // Clicking walla enables it, checks its row and subscribes its topic.
        list.performItemClick(null, 1, 1);
        assertTrue(api.getIsProviderEnabled("walla"));
        assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
        assertEquals("subscribed to walla", logs("FirebaseMessaging").get(0));
        list.performItemClick(null, count - 3, 1);
        assertNull(api.getCustomProvider("mine"));
        assertEquals(count - 2, list.getCount());
        list.performItemClick(null, count - 3, 1);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://details?id="));

        // With a recommended provider set, evt6 adds it. The open dialog then refreshes back to
        // count rows without starting an activity.
        api.setRecommendedProvider(api.readFixedProviders(true).get(0));
        app.sendBroadcast(new Intent(app, AddProvidersBroadcastReceiver.class).setAction("com.zentania.newsflash.common.evt6"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, list.getCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Dismissing the dialog and idling clears its shown flag.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProviderSelection.isShown());
    }

    @Test
    public void readerLoadsTheLinkItIsOpenedWith() {
        // With no ynet app installed, the link gives a reader intent, and ReaderActivity built
        // from that intent loads its url in the WebView.
        api.openLink(app, new ArticleLink("http://127.0.0.1/story", "ynet"), true);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("http://127.0.0.1/story", shadowOf((WebView) content(reader)).getLastLoadedUrl());
    }
}
