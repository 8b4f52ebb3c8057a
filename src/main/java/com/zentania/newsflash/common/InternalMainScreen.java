/*
 * Main activity. On creation it enables the default providers on first run, refreshes the stored
 * version and device details, and starts the provider-offer and custom-feed polling schedules
 * through Api. Each resume reloads all stored articles, sorts them by the user's sort type, and
 * shows each title with a localized date and time in a two-line list. A tap opens the link through
 * Api, with an interstitial ad and the chosen browser. Two static flags are shared: shown reports
 * whether the screen is in front, and shouldDisplayBubbleOnExit decides whether leaving the screen
 * shows the overlay bubble.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentania.newsflash.AdsProvider;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.sdk.Zentania;

import java.util.ArrayList;
import java.util.Date;

import net.wzmn.mivzakon.R;

/**
 * The main screen: the stored articles, newest first. A tap opens one.
 */
public class InternalMainScreen extends Activity {
    private static boolean shown;
    /**
     * Starts true and is set back to true on every resume, so only a deliberate navigation, such
     * as opening Settings, suppresses the bubble for the stop that follows.
     */
    private static boolean shouldDisplayBubbleOnExit = true;

    private Api api;
    private ListView listView;
    private final AdsProvider adsProvider = new AdsProvider();

    public static boolean isShown() {
        return shown;
    }

    public static void setShouldDisplayBubbleOnExit(boolean val) {
        shouldDisplayBubbleOnExit = val;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = Api.getInstance(ApplicationContext.get(this));
        // Runs once, because the flag is cleared right after the defaults are enabled.
        if (api.isFirstRun()) {
            for (String providerId : Providers.defaultProviderNames) {
                api.setIsProviderEnabled(providerId, true);
            }
            api.setIsFirstRun(false);
        }
        api.updateVersionCode();
        api.updateShortVersionCode();
        api.updateOriginalVersion();
        api.updateDeviceDetails();
        api.updateFirstOpenTime();
        api.migrateToFirebase();
        // Both schedules start on every creation of this screen. CommonBroadcastReceiver also
        // reschedules polling after each run.
        api.startOfferProviders();
        api.startCustomProvidersPolling();

        listView = new ListView(this);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Article article = (Article) parent.getItemAtPosition(position);
            // The item at the position is an Article because the adapter set in onResume holds
            // articles.
            api.openLinkWithInterstitial(this, new ArticleLink(article.link, article.providerId), adsProvider, api.getShouldUseInternalBrowser());
        });
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
        shouldDisplayBubbleOnExit = true;
        // The list is rebuilt on each resume, so articles stored by background polling appear when
        // the user comes back.
        ArrayList<Article> articles = api.getAllArticles();
        Common.sortArticles(api.getArticlesSortType(), articles);
        listView.setAdapter(new ArrayAdapter<Article>(this, android.R.layout.simple_list_item_2, android.R.id.text1, articles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView puts the article's toString, which is its JSON, into text1. The
                // lines below replace that text and also fill text2.
                View row = super.getView(position, convertView, parent);
                Article article = getItem(position);
                // publishedTime is in milliseconds since the epoch. An article whose pubDate never
                // parsed keeps 0 and shows the epoch's date.
                Date published = new Date(article.publishedTime);
                ((TextView) row.findViewById(android.R.id.text1)).setText(article.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(SharedAppUtils.get().getDateInstance().format(published)
                        + " " + SharedAppUtils.get().getTimeInstance().format(published));
                return row;
            }
        });
        api.setLastArticlesSeenTime();
        api.clearNotificationsBadge();
        api.showWhatsNew(this);
        api.showUpdateDialogIfNeeded(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The bubble needs overlay permission. Without it, the stop shows nothing.
        if (shouldDisplayBubbleOnExit && api.getShouldUseZentania() && Utils.canDrawOverlays(this)) {
            Zentania.getInstance(this).showBubble();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cleared before Settings starts, so the stop that follows shows no bubble. The next
        // resume sets the flag back.
        setShouldDisplayBubbleOnExit(false);
        startActivity(new Intent(this, Settings.class));
        return true;
    }
}
