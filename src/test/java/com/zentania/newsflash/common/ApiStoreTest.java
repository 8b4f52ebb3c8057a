/*
 * Tests the preferences Api keeps: setting defaults, A/B test overrides, rate and alarm timing,
 * stored, deleted and cleared articles, latest times per provider, and custom providers across a
 * reload. Where a value is read only when Api is built, the test clears the static instance to get
 * a fresh one.
 */
package com.zentania.newsflash.common;

import static org.junit.Assert.*;

import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ApiStoreTest extends AppTest {
    /**
     * Taken once when the class loads, so the times built from it are relative to when the tests
     * run.
     */
    private static final long NOW = System.currentTimeMillis();

    @Test
    public void settingsComeBackWithTheirDefaults() {
        assertFalse(api.getShouldSoundNotification());
        assertEquals(100, api.getVolumeLevel());
        assertEquals(1, api.getSoundCode());
        api.setShouldSoundNotification(true);
        api.setVolumeLevel(40);
        api.setSoundCode(3);
        api.setIsFirstRun(false);
        assertTrue(api.getShouldSoundNotification());
        assertEquals(40, api.getVolumeLevel());
        assertEquals(3, api.getSoundCode());
        assertFalse(api.isFirstRun());
        assertEquals("", api.getMopubKeywords());
    }

    @Test
    public void abTestSetsIconOpacityAndFrequencyDefaults() throws Exception {
        assertEquals(51, api.getIconOpacity());
        assertEquals(0L, api.getNotificationFrequency());

        // An A/B test of type Notification Frequency supplies the default, and an explicit setting
        // then wins over it.
        api.setABTestingType("Notification Frequency");
        api.setABTestingValue("600000");
        assertEquals(600000L, api.getNotificationFrequency());
        api.setNotificationFrequency(5L);
        assertEquals(5L, api.getNotificationFrequency());

        // The opacity test value is read only when Api is built, so the instance is reset; a value
        // that doesn't parse falls back to 51.
        api.setABTestingType("Icon Opacity");
        api.setABTestingValue("80");
        setStatic(Api.class, "instance", null);
        assertEquals(80, Api.getInstance(app).getIconOpacity());
        api.setABTestingValue("not a number");
        setStatic(Api.class, "instance", null);
        assertEquals(51, Api.getInstance(app).getIconOpacity());
        Api.getInstance(app).setIconOpacity(20);
        assertEquals(20, Api.getInstance(app).getIconOpacity());
    }

    @Test
    public void rateRequestAndAlarmTimingRules() {
        assertTrue(api.shouldShowRateRequest());
        // A request an hour ago suppresses the next one, and turning requests off keeps them off
        // even after seven hours.
        api.setLastRateRequestTime(NOW - 3600000L);
        assertFalse(api.shouldShowRateRequest());
        api.setLastRateRequestTime(NOW - 7 * 3600000L);
        api.setShouldShowRateRequest(false);
        assertFalse(api.shouldShowRateRequest());

        // With no alarm stored for id 5 any time may be set; one at 50 minutes blocks a later one
        // at 60 but not an earlier one at 40, and one only 2 minutes ahead does not block 60.
        assertTrue(api.shouldSetAlarm(5, NOW + 3600000L));
        api.setNextAlarmTime(5, NOW + 50 * 60000L);
        assertFalse(api.shouldSetAlarm(5, NOW + 60 * 60000L));
        assertTrue(api.shouldSetAlarm(5, NOW + 40 * 60000L));
        api.setNextAlarmTime(5, NOW + 2 * 60000L);
        assertTrue(api.shouldSetAlarm(5, NOW + 60 * 60000L));
    }

    @Test
    public void savedArticlesAreTrimmedToTheNewestHundred() {
        List<Article> articles = new ArrayList<>();
        // Articles a1 to a5 belong to provider old and are the oldest, so trimming 105 to 100
        // drops exactly those five.
        for (int i = 1; i <= 105; i++) {
            articles.add(article("a" + i, i <= 5 ? "old" : "walla", 1000L * i));
        }
        api.saveArticles(articles);

        List<Article> stored = api.getAllArticles();
        assertEquals(100, stored.size());
        assertTrue(stored.stream().noneMatch(a -> a.providerId.equals("old")));
        // The cleared time for old becomes 5000, the time of the newest dropped article.
        assertEquals(5000L, api.getLastClearedArticleTime("old"));
    }

    @Test
    public void deletedClearedAndBadArticles() {
        Article kept = article("k", "walla", 2000);
        Article gone = article("g", "walla", 1000);
        api.saveArticle(kept);
        api.saveArticle(gone);
        // A deleted article leaves the live list and appears among the deleted ones.
        api.deleteArticle(gone);
        assertEquals(1, api.getAllArticles().size());
        assertEquals("g", api.getAllDeletedArticles().get(0).id);

        kept.title = "changed";
        // updateArticles changes stored articles but doesn't add unknown ones, so new is not
        // saved.
        api.updateArticles(new ArrayList<>(Arrays.asList(kept, article("new", "walla", 3000))));
        assertEquals("changed", api.getAllArticles().get(0).title);
        assertEquals(1, api.getAllArticles().size());

        // An entry that isn't article JSON is removed by removeBadArticles, and one without an id
        // is also dropped when getAllArticles reads it.
        api.articlesPrefs.put("bad", "not an article").apply();
        api.removeBadArticles();
        assertFalse(api.articlesPrefs.contains("bad"));
        api.articlesPrefs.put("bad", "{\"title\":\"no id\"}").apply();
        assertEquals(1, api.getAllArticles().size());
        assertFalse(api.articlesPrefs.contains("bad"));

        // Clearing records each provider's latest time as its cleared time, keeps the future ynet
        // time no later than now, and leaves 0 for a provider with none.
        api.setLatestArticleTime(article("w", "walla", 4000), true);
        api.setLatestArticleTime(article("y", "ynet", NOW + 3 * 3600000L), true);
        api.latestArticleTimesPrefs.put("ynet", NOW + 3 * 3600000L).apply();
        api.clearAllArticles();
        assertTrue(api.getAllArticles().isEmpty());
        assertTrue(api.getAllDeletedArticles().isEmpty());
        assertEquals(4000L, api.getLastClearedArticleTime("walla"));
        assertTrue(api.getLastClearedArticleTime("ynet") <= System.currentTimeMillis());
        assertEquals(0L, api.getLastClearedArticleTime("rotter"));
    }

    @Test
    public void latestTimesOnlyMoveForwardAndIgnoreTheFuture() {
        // With the commit deferred until commitLatestArticleTime, the provider time keeps the
        // highest past value, 5000, while the received time records the future value.
        api.setLatestArticleTime(article("a", "walla", 5000), false);
        api.setLatestArticleTime(article("b", "walla", 3000), false);
        api.setLatestArticleTime(article("c", "walla", NOW + 3 * 3600000L), false);
        api.commitLatestArticleTime();
        assertEquals(5000L, api.getLatestArticleTime("walla"));
        assertEquals(NOW + 3 * 3600000L, api.getLatestArticleReceivedTime());

        api.setLatestPushReceivedTime("walla", 7000L, false);
        assertEquals(7000L, api.getLatestPushReceivedTime().getLong("walla", 0));
        // Turning a provider off removes its push received time.
        api.setIsProviderEnabled("walla", true);
        api.setIsProviderEnabled("walla", false);
        assertFalse(api.getLatestPushReceivedTime().contains("walla"));
    }

    @Test
    public void customProvidersKeepTableAndStoreInStep() throws Exception {
        // Adding the same id again replaces the stored provider, so the rename survives a reload.
        ProviderData feed = feed("f1", "http://127.0.0.1/f1");
        api.addCustomProvider(feed);
        feed.setProviderName("renamed");
        api.addCustomProvider(feed);
        assertTrue(api.getIsProviderEnabled("f1"));
        assertFalse(api.getIsProviderEnabled("f2"));
        assertFalse(api.getIsProviderEnabled(null));

        ProviderData page = feed("fb", "page-1");
        // Type 2 counts as a Facebook provider, and replaceFbProviderId swaps the page id kept in
        // externalId.
        page.type = 2;
        api.setCustomProviders(Arrays.asList(feed, page));
        assertTrue(api.hasFbProviders());
        assertFalse(api.hasTwitterProviders());
        api.replaceFbProviderId("page-1", "page-2");
        // A stored entry that isn't a provider object is skipped on reload, leaving two providers.
        api.customProvidersPrefs.put("broken", "[]").apply();
        setStatic(Api.class, "instance", null);
        Api reloaded = Api.getInstance(app);
        assertEquals("page-2", reloaded.getCustomProvider("fb").externalId);
        assertEquals("renamed", reloaded.getCustomProvider("f1").getProviderName());
        assertEquals(2, reloaded.getCustomProviders().size());

        // Removal clears both the in-memory table and the stored entry.
        reloaded.removeCustomProvider(page);
        assertNull(reloaded.getCustomProvider("fb"));
        assertFalse(reloaded.customProvidersPrefs.contains("fb"));
    }

    @Test
    public void trimCustomProvidersKeepsOneHundredTwenty() {
        Hashtable<String, ProviderData> providers = new Hashtable<>();
        for (int i = 0; i < 130; i++) {
            providers.put("p" + i, feed("p" + i, "u"));
        }
        // 130 providers are trimmed to 120, and a table under the limit comes back whole.
        assertEquals(120, api.trimCustomProviders(providers).size());
        Hashtable<String, ProviderData> few = new Hashtable<>();
        few.put("p", feed("p", "u"));
        assertEquals(1, api.trimCustomProviders(few).size());
    }
}
