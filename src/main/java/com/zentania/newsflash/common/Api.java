/*
 * Keeps the app's settings and its stored article and provider state in one shared object, reached
 * through getInstance, which spreads the data over several PersistentData stores. Most setters
 * write one key and apply it at once. The article methods keep the article store near 100 entries,
 * and each article they trim leaves its provider a "last cleared" time. Providers come from the
 * built-in Providers table, from a raw JSON resource cached in fixedProvidersCache, or from
 * user-added entries cached in customProvidersCache. The rest schedules AlarmManager broadcasts,
 * reads CSV assets, resolves locations and opens article links in-app, in the internal reader or
 * in an outside app.
 */
package com.zentania.newsflash.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Browser;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.jr.ob.JSON;
import com.zentania.newsflash.AdsProvider;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.BuildConfig;
import com.zentania.newsflash.ProviderUtils;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.ReaderActivity;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.LocationData;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.newsflash.common.dialogs.UpdateDialog;
import com.zentania.newsflash.common.dialogs.WhatsNew;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.wzmn.mivzakon.R;

public class Api {
    /**
     * Set only while an interstitial ad is shown before a link opens. openLink clears it on every
     * call, so a non-null value means the ad has not yet been closed.
     */
    public static ArticleLink pendingLink = null;
    /**
     * Time in milliseconds when pendingLink was last set; nothing here clears it.
     */
    public static long pendingLinkTime = 0;
    /**
     * Created once under lock by getInstance and then shared by every caller for the life of the
     * process.
     */
    private static Api instance;
    private static final Object lock = new Object();
    /**
     * Three hours: the least time between two showings of the update dialog.
     */
    final long updateMessageInterval = 10800000L;
    /**
     * The context passed to the first getInstance call; later calls do not replace it.
     */
    protected ApplicationContext context;
    protected PersistentData prefs;
    PersistentData providerEnabledPrefs;
    PersistentData articlesPrefs;
    PersistentData deletedArticlesPrefs;
    PersistentData pushReceivedTimesPrefs;
    PersistentData latestArticleTimesPrefs;
    PersistentData lastClearedArticleTimesPrefs;
    PersistentData customProvidersPrefs;
    /**
     * Left null by the constructor and opened only on first use by the two Twitter id methods.
     */
    PersistentData twitterIdsPrefs;
    PersistentData latestProviderCrawledTimesPrefs;
    /**
     * A negative value means the default opacity has not yet been worked out; getIconOpacity fills
     * it once and reuses it.
     */
    private int cachedIconOpacity = -1;

    /**
     * Null until readFixedProviders(false) runs. It is keyed by provider id and only ever grows.
     */
    private Hashtable<String, ProviderData> fixedProvidersCache;
    /**
     * Null means it must be rebuilt from customProvidersPrefs. setCustomProviders nulls it, and
     * the add and remove methods keep it in step when it exists.
     */
    private Hashtable<String, ProviderData> customProvidersCache;

    /**
     * Opens every store except twitterIdsPrefs, which is opened lazily. Each store is named by a
     * fixed string, so renaming one would orphan its saved data.
     */
    protected Api(ApplicationContext context) {
        this.context = context;
        prefs = new PersistentData("prf1", context);
        providerEnabledPrefs = new PersistentData("prf3", context);
        articlesPrefs = new PersistentData("prf2", context);
        deletedArticlesPrefs = new PersistentData("prf4", context);
        pushReceivedTimesPrefs = new PersistentData("prf5", context);
        latestArticleTimesPrefs = new PersistentData("prf6", context);
        lastClearedArticleTimesPrefs = new PersistentData("prf7", context);
        customProvidersPrefs = new PersistentData("prf8", context);
        latestProviderCrawledTimesPrefs = new PersistentData("prf9", context);
    }

    /**
     * The null check sits inside the synchronized block so that two threads calling at once still
     * build only one instance. The context argument matters only on the first call.
     */
    public static Api getInstance(ApplicationContext context) {
        synchronized (Api.lock) {
            if (instance == null) {
                instance = new Api(context);
            }
        }
        return instance;
    }

    /**
     * The setters below follow one pattern: put a single key into prefs and apply it, which queues
     * the write to disk and returns at once.
     */
    public void setShouldSoundNotification(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf4", val).apply();
    }

    public void setShouldUseInternalBrowser(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf53", val).apply();
    }

    public boolean getShouldSoundNotification() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf4", false);
    }

    public void setShouldShowArticleImages(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf39", val).apply();
    }

    public boolean getShouldShowArticleImages() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf39", true);
    }

    public void setShouldShowNotificationText(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf19", val).apply();
    }

    public boolean getShouldShowNotificationText() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf19", true);
    }

    public void setShouldShowBubbleBadge(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf21", val).apply();
    }

    public boolean getShouldShowBubbleBadge() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf21", true);
    }


    public void setShouldUseZentania(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf10", val).apply();
    }

    public boolean getShouldShowOnLockScreen() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf52", true);
    }

    public void setShouldShowOnLockScreen(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf52", val).apply();
    }


    public void setVolumeLevel(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf22", val).apply();
    }

    public int getVolumeLevel() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf22", 100);
    }

    public int getBubbleSize() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf46", 38);
    }

    public void setBubbleSize(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf46", val).apply();
    }

    /**
     * The stored user value always wins, and the computed default is used only when none is
     * stored. The default comes from the A/B testing value when the test type is "Icon Opacity",
     * and otherwise from the integer resource, which falls back to 51. For example, a type of
     * "Icon Opacity" with value "80" gives 80; a value of "abc" fails to parse and drops to the
     * resource default.
     */
    public int getIconOpacity() {
        if (cachedIconOpacity < 0) {
            if (TextUtils.equals(getABTestingType(), "Icon Opacity")) {
                String value = Common.getABTestingValue(context);
                try {
                    if (value != null) {
                        cachedIconOpacity = Integer.parseInt(value);
                    } else {
                        cachedIconOpacity = Utils.getIntegerResource("default_icon_opacity", 51, context);
                    }
                } catch (Exception e) {
                    cachedIconOpacity = Utils.getIntegerResource("default_icon_opacity", 51, context);
                }
            } else {
                cachedIconOpacity = Utils.getIntegerResource("default_icon_opacity", 51, context);
            }
        }
        // cachedIconOpacity is only the fallback for this read, so a value saved by setIconOpacity
        // hides it completely.
        return prefs.getInt("net.wzmn.redalert.gnrlprf47", cachedIconOpacity);
    }

    public void setIconOpacity(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf47", val).apply();
    }

    public boolean getShouldUseZentania() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf10", true);
    }

    public boolean getShouldUseInternalBrowser() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf53", true);
    }

    public void setNotificationFrequency(long val) {
        prefs.put("net.wzmn.redalert.gnrlprf34", val).apply();
    }

    /**
     * The default is 0 unless the A/B test type is "Notification Frequency" and a value exists, in
     * which case that value parsed as a long becomes the default. Either way, a value saved by
     * setNotificationFrequency is returned instead.
     */
    public long getNotificationFrequency() {
        long defaultFreq = 0L;
        if (TextUtils.equals(getABTestingType(), "Notification Frequency")) {
            String value = Common.getABTestingValue(context);
            if (value != null) {
                defaultFreq = Long.parseLong(value);
            }
        }
        return prefs.getLong("net.wzmn.redalert.gnrlprf34", defaultFreq);
    }

    public void setABTestingType(String val) {
        prefs.put("net.wzmn.redalert.gnrlprf49", val).apply();
    }

    /**
     * Defaults to the empty string, so the TextUtils.equals checks against named test types are
     * false until a type is stored.
     */
    public String getABTestingType() {
        return prefs.getString("net.wzmn.redalert.gnrlprf49", "");
    }

    public void setABTestingValue(String val) {
        prefs.put("net.wzmn.redalert.gnrlprf29", val).apply();
    }

    public String getABTestingValue() {
        return prefs.getString("net.wzmn.redalert.gnrlprf29", null);
    }

    public void setLastNotificationTime(long val) {
        prefs.put("net.wzmn.redalert.gnrlprf35", val).apply();
    }

    public long getLastNotificationTime() {
        return prefs.getLong("net.wzmn.redalert.gnrlprf35", 0L);
    }

    /**
     * Reads before writing, so nothing is written when the count is already zero.
     */
    public void clearNumberOfSkippedNotifications() {
        if (getNumberOfSkippedNotifications() != 0) {
            setNumberOfSkippedNotifications(0);
        }
    }

    public void setNumberOfSkippedNotifications(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf37", val).apply();
    }

    public int getNumberOfSkippedNotifications() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf37", 0);
    }

    public void setSoundCode(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf11", val).apply();
    }

    public int getSoundCode() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf11", 1);
    }

    public void setShouldVibrate(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf13", val).apply();
    }

    public boolean getShouldVibrate() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf13", false);
    }

    public void setShouldOverrideRingerMode(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf14", val).apply();
    }

    public boolean getShouldOverrideRingerMode() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf14", false);
    }

    public void setShouldShowNotifications(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf18", val).apply();
    }

    public boolean getShouldShowNotifications() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf18", true);
    }

    void setInstallReferrer(String val) {
        prefs.put("net.wzmn.redalert.gnrlprf48", val).apply();
    }

    public String getInstallReferrer() {
        return prefs.getString("net.wzmn.redalert.gnrlprf48", null);
    }

    /**
     * A null argument stores null under the key, so getReferrerData then returns null.
     */
    void setReferrerData(ReferrerData val) {
        if (val != null) {
            prefs.put("net.wzmn.redalert.gnrlprf55", val.toString()).apply();
        } else {
            prefs.put("net.wzmn.redalert.gnrlprf55", null).apply();
        }
    }

    /**
     * Returns null when nothing or an empty string is stored; otherwise whatever
     * ReferrerData.fromJson makes of the saved JSON.
     */
    ReferrerData getReferrerData() {
        ReferrerData result = null;
        String json = prefs.getString("net.wzmn.redalert.gnrlprf55", null);
        if (!TextUtils.isEmpty(json)) {
            result = ReferrerData.fromJson(json);
        }
        return result;
    }

    public boolean isAlarmOn() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf7", true);
    }

    /**
     * Returns true only while the "show again" flag is set (default true), more than 14 days plus
     * the extra delay from AppUtils have passed since first install, and more than 6 hours have
     * passed since the last request.
     */
    public boolean shouldShowRateRequest() {
        long installTime;
        long now = System.currentTimeMillis();
        if (prefs.getBoolean("net.wzmn.redalert.gnrlprf61", true)) {
            try {
                // If the package lookup fails, the install time counts as 0, so the install-age
                // test passes at once.
                installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                installTime = 0L;
            }
            // 1209600000 ms is 14 days and 21600000 ms is 6 hours. With a delay of 0, an app
            // installed 15 days ago that last asked 7 hours ago gives true; one that asked 2 hours
            // ago gives false.
            if (now - installTime > 1209600000 + AppUtils.get().delayRateRequest(context) && now - getLastRateRequestTime() > 21600000) {
                return true;
            }
        }
        return false;
    }

    public void setShouldShowRateRequest(boolean showRateRequestAgain) {
        prefs.put("net.wzmn.redalert.gnrlprf61", showRateRequestAgain).apply();
    }

    public long getLastRateRequestTime() {
        return prefs.getLong("net.wzmn.redalert.gnrlprf60", 0L);
    }

    public void setLastRateRequestTime(long time) {
        prefs.put("net.wzmn.redalert.gnrlprf60", time).apply();
    }

    public boolean isFirstRun() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf6", true);
    }

    /**
     * Puts the value and then applies it as two calls, which has the same effect as the chained
     * form used elsewhere.
     */
    public void setIsFirstRun(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf6", val);
        prefs.apply();
    }

    public boolean hasWaitedForReferrer() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf57", false);
    }

    public void setHasWaitedForReferrer(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf57", val).apply();
    }

    public void setHasSeenProvidersScreen(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf58", val).apply();
    }

    public boolean shouldDisplayIntroBubble() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf42", false);
    }

    public void setShouldDisplayIntroBubble(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf42", val).apply();
    }

    /**
     * Each alarm id gets its own key, made by appending the id, so alarms 17001 and 17003 track
     * their next times separately.
     */
    public void setNextAlarmTime(int alarmId, long val) {
        prefs.put("net.wzmn.redalert.gnrlprf66_" + alarmId , val).apply();
    }

    /**
     * Allows scheduling when no stored time lies at least 5 minutes ahead, or when the new time is
     * earlier than the stored one. For example, a stored time 30 minutes ahead with a new time 60
     * minutes ahead gives false and the existing alarm is kept; a stored time 2 minutes ahead
     * gives true.
     */
    public boolean shouldSetAlarm(int alarmId, long alarmTime) {
        long nextAlarmTime = prefs.getLong("net.wzmn.redalert.gnrlprf66_" + alarmId, 0L);
        if (nextAlarmTime < System.currentTimeMillis() + 5 * 60000 || alarmTime < nextAlarmTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Schedules a broadcast to CommonBroadcastReceiver one hour from now, using 17001 as both the
     * PendingIntent request code and the alarm id. Only shouldSetAlarm decides whether an existing
     * pending alarm is replaced.
     */
    public void startOfferProviders() {
        if (getShouldOfferProviders()) {
            Calendar alarmCal = Calendar.getInstance();
            alarmCal.setTimeInMillis(System.currentTimeMillis());
            alarmCal.add(Calendar.HOUR, 1);
            long alarmTime = alarmCal.getTimeInMillis();
            if (shouldSetAlarm(17001, alarmTime)) {
                Intent intent = new Intent(context, CommonBroadcastReceiver.class);
                intent.setAction("com.zentania.newsflash.common.evt6");
                // FLAG_UPDATE_CURRENT reuses a matching pending intent with the same request code
                // and refreshes its extras, so setting it again moves the one alarm rather than
                // adding another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 17001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC fires on wall-clock time but does not wake a sleeping device; the broadcast
                // is delivered once the device wakes.
                alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
                // Records the time so that later calls through shouldSetAlarm can see that an
                // alarm is already pending.
                setNextAlarmTime(17001, alarmTime);
                log("Setting next providers offering");
            } else {
                log("Next providers offering set to " + prefs.getLong("net.wzmn.redalert.gnrlprf66_17001", 0L));
            }
        }
    }

    /**
     * Turning the flag on also tries to schedule the offering alarm; turning it off cancels
     * nothing already scheduled.
     */
    public void setShouldOfferProviders(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf62", val).apply();
        if (val) {
            startOfferProviders();
       }
    }

    public boolean getShouldOfferProviders() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf62", true);
    }

    /**
     * A null provider stores null, so getRecommendedProvider then returns null.
     */
    public void setRecommendedProvider(ProviderData provider) {
        String json = null;
        if (provider != null) {
            json = provider.toString();
        }
        prefs.put("net.wzmn.redalert.gnrlprf63", json).apply();
    }

    public ProviderData getRecommendedProvider() {
        String json =  prefs.getString("net.wzmn.redalert.gnrlprf63", null);
        ProviderData result = null;
        if (json != null) {
            result = ProviderData.fromJson(json);
        }
        return result;
    }

    public void setLastFacebookLikeTime(long time) {
        prefs.put("net.wzmn.redalert.gnrlprf64", time).apply();
    }

    /**
     * If reading the stored value throws, the key is reset to 0 and 0 is returned.
     */
    public long getLastFacebookLikeTime() {
        long result = 0;
        try {
            result = prefs.getLong("net.wzmn.redalert.gnrlprf64", 0L);
        } catch (Exception e) {
            setLastFacebookLikeTime(0);
        }
        return result;
    }


    /**
     * Stores the names joined by semicolons, so a name that itself contains ";" is split apart
     * when read back.
     */
    public void setLastTwitterUserFollowed(ArrayList<String> val) {
        prefs.put("net.wzmn.redalert.gnrlprf65", TextUtils.join(";", val)).apply();
    }

    /**
     * When nothing is stored, "".split(";") gives a one-element list holding an empty string, not
     * an empty list.
     */
    public List<String> getLastTwitterUsersFollowed() {
        return Arrays.asList(prefs.getString("net.wzmn.redalert.gnrlprf65", "").split(";"));
    }

    /**
     * Builds the list by parsing every stored entry. Any entry that throws or parses to null is
     * removed from the store as it is read, so calling this also cleans the store. Entries come
     * back in the map's key order, not sorted.
     */
    public ArrayList<Article> getAllArticles() {
        ArrayList<Article> articles = new ArrayList<>();
        for (String key : articlesPrefs.getAll().keySet()) {
            Article article = null;
            try {
                article = Article.fromJson(articlesPrefs.getString(key, ""));
            } catch (Exception e) {
                ExceptionHandler.logException(e);
                articlesPrefs.remove(key).apply();
            }
            if (article != null) {
                articles.add(article);
            } else {
                Analytics.getInstance(context).sendEvent("Error", "Bad Article", articlesPrefs.getString(key, ""));
                articlesPrefs.remove(key).apply();
            }
        }
        return articles;
    }

    /**
     * Unlike getAllArticles, entries that parse to null are skipped but left in the deleted store.
     */
    public ArrayList<Article> getAllDeletedArticles() {
        ArrayList<Article> articles = new ArrayList<>();
        for (String key : deletedArticlesPrefs.getAll().keySet()) {
            Article article = Article.fromJson(deletedArticlesPrefs.getString(key, ""));
            if (article != null) {
                articles.add(article);
            }
        }
        return articles;
    }

    /**
     * Removals are queued during the loop and written by a single apply at the end. That apply
     * still runs if parsing throws partway, so removals queued before the failure are kept.
     */
    public void removeBadArticles() {
        try {
            for (String key : articlesPrefs.getAll().keySet()) {
                if (Article.fromJson(articlesPrefs.getString(key, "")) == null) {
                    articlesPrefs.remove(key);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        articlesPrefs.apply();
    }

    /**
     * Moves the article out of the live store and into the deleted store. An id that is already in
     * the deleted store is not written again, and the deleted store is trimmed before each new
     * entry is added.
     */
    public void deleteArticle(Article a) {
        if (a != null) {
            articlesPrefs.remove(a.id).apply();
            if (!deletedArticlesPrefs.contains(a.id)) {
                removeOldestDeletedArticle();
                deletedArticlesPrefs.put(a.id, a.toString()).apply();
            }
        }
    }

    /**
     * Empties both article stores. Then, for each built-in provider that has a latest-article
     * time, that time becomes its last-cleared time. All of these are queued without a synchronous
     * commit and flushed once at the end, only if at least one provider had a time.
     */
    public void clearAllArticles() {
        String key = null;
        long latestArticleTime = 0;
        log("clearAllArticles");
        boolean dirty = false;
        articlesPrefs.clear().apply();
        deletedArticlesPrefs.clear().apply();
        for (Iterator<String> iterator = Providers.providersByKey.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            if (latestArticleTimesPrefs.contains(key)) {
                dirty = true;
                latestArticleTime = getLatestArticleTime(key);
                // A latest time more than two hours in the future is pulled back to now, so the
                // last-cleared time never lands far ahead of the clock.
                if (latestArticleTime > System.currentTimeMillis() + 120 * 60 * 1000) {
                    latestArticleTime = System.currentTimeMillis();
                }
                setLastClearedArticleTime(key, latestArticleTime, false);
            }
        }
        if (dirty) {
            commitLastClearedArticleTime();
        }
    }

    /**
     * Only rewrites articles that are already stored, found under their id or under their
     * published time as a string. Articles with neither key are skipped, and all changes go out in
     * one apply.
     */
    public void updateArticles(ArrayList<Article> articles) {
        for (Article a : articles) {
            if (articlesPrefs.contains(a.id)) {
                articlesPrefs.put(a.id, a.toString());
            } else if (articlesPrefs.contains(String.valueOf(a.publishedTime))) {
                articlesPrefs.put(String.valueOf(a.publishedTime), a.toString());
            }
        }
        articlesPrefs.apply();
    }

    public void saveArticle(Article article) {
        saveArticle(article, true);
    }

    /**
     * Trims the oldest article before adding the new one. With commit false, both the trim and the
     * put stay queued in the store for a later apply by the caller.
     */
    public void saveArticle(Article article, boolean commit) {
        removeOldestArticle(commit);
        articlesPrefs.put(article.id, article.toString());
        if (commit) {
            articlesPrefs.apply();
        }
    }

    /**
     * Merges the stored and new articles, sorts them with the current sort type, and rewrites the
     * store with only the first 100. For example, 95 stored plus 10 new gives 105, so the last 5
     * in sort order are dropped and each gives its provider a last-cleared time. Duplicate ids
     * collapse to one entry when written back, so the store can end up below 100.
     */
    public void saveArticles(List<Article> articles) {
        ArrayList<Article> allArticles = getAllArticles();
        for (Article article : articles) {
            allArticles.add(article);
        }
        Common.sortArticles(getArticlesSortType(), allArticles);
        articlesPrefs.clear();
        // Dropping from the tail keeps whatever the sort placed first. Which articles survive
        // therefore depends on getArticlesSortType.
        while (allArticles.size() > 100) {
            Article article = allArticles.get(allArticles.size() - 1);
            setLastClearedArticleTime(article.providerId, article.publishedTime, false);
            allArticles.remove(allArticles.size() - 1);
        }
        for (Article article : allArticles) {
            articlesPrefs.put(article.id, article.toString());
        }
        articlesPrefs.apply();
        commitLastClearedArticleTime();
    }

    /**
     * Acts only when the store already holds more than 100 entries, and then removes just one
     * article, the one with the smallest published time found by a linear scan. commitTime picks a
     * synchronous commit or an apply for the matching last-cleared time.
     */
    private void removeOldestArticle(boolean commitTime) {
        if (articlesPrefs.getAll().size() > 100) {
            Article oldestArticle = null;
            long oldestTime = 0;
            for (Article article : getAllArticles()) {
                // oldestTime starts at 0 as a "none yet" marker, so the first article always
                // becomes the candidate.
                if (oldestTime == 0 || article.publishedTime < oldestTime) {
                    oldestArticle = article;
                    oldestTime = article.publishedTime;
                }
            }
            if (oldestArticle != null) {
                articlesPrefs.remove(oldestArticle.id);
                // The same article may also be stored under its published time as a string, which
                // updateArticles also checks, so both keys are removed.
                articlesPrefs.remove(String.valueOf(oldestArticle.publishedTime));
                setLastClearedArticleTime(oldestArticle.providerId, oldestArticle.publishedTime, commitTime);
            }
        }
    }

    /**
     * Same trim rule as removeOldestArticle, applied to the deleted store: only above 100 entries,
     * one oldest entry per call. No last-cleared time is recorded.
     */
    private void removeOldestDeletedArticle() {
        if (deletedArticlesPrefs.getAll().size() > 100) {
            Article oldestArticle = null;
            long oldestTime = 0;
            for (Article article : getAllDeletedArticles()) {
                if (oldestTime == 0 || article.publishedTime < oldestTime) {
                    oldestArticle = article;
                    oldestTime = article.publishedTime;
                }
            }
            if (oldestArticle != null) {
                deletedArticlesPrefs.remove(oldestArticle.id);
            }
        }
    }

    /**
     * A stored time more than two hours ahead of the clock is reset to now and saved with a
     * synchronous commit before it is returned. Providers with nothing stored give 0.
     */
    public long getLastClearedArticleTime(String providerId) {
        long time = lastClearedArticleTimesPrefs.getLong(providerId, 0L);
        if (time > System.currentTimeMillis() + 120 * 60 * 1000) {
            time = System.currentTimeMillis();
            setLastClearedArticleTime(providerId, time);
        }
        return time;
    }

    public void setLastClearedArticleTime(String providerId, long time) {
        setLastClearedArticleTime(providerId, time, true);
    }

    /**
     * commit true writes synchronously through commit; false queues an apply. Callers that batch
     * many updates pass false and flush once with commitLastClearedArticleTime.
     */
    public void setLastClearedArticleTime(String providerId, long time, boolean commit) {
        lastClearedArticleTimesPrefs.put(providerId, time);
        if (commit) {
            lastClearedArticleTimesPrefs.commit();
        } else {
            lastClearedArticleTimesPrefs.apply();
        }
    }

    /**
     * Despite its name this only calls apply, which flushes the queued last-cleared times without
     * blocking.
     */
    private void commitLastClearedArticleTime() {
        lastClearedArticleTimesPrefs.apply();
    }

    public long getLatestArticleTime(String providerId) {
        return latestArticleTimesPrefs.getLong(providerId, 0L);
    }

    /**
     * The per-provider latest time is raised only if the published time is later than the stored
     * one and no more than two hours in the future. The global latest received time is raised
     * separately whenever the article's received time is later than the stored one.
     */
    public void setLatestArticleTime(Article a, boolean commit) {
        if (a.publishedTime < System.currentTimeMillis() + 120 * 60 * 1000 && a.publishedTime > getLatestArticleTime(a.providerId)) {
            latestArticleTimesPrefs.put(a.providerId, a.publishedTime);
            if (commit) {
                latestArticleTimesPrefs.commit();
            } else {
                latestArticleTimesPrefs.apply();
            }
        }
        if (a.receivedTime > getLatestArticleReceivedTime()) {
            prefs.put("net.wzmn.redalert.gnrlprf2", a.receivedTime);
            if (commit) {
                prefs.commit();
            } else {
                prefs.apply();
            }
        }
    }

    /**
     * Flushes both stores that setLatestArticleTime may have left queued when called with commit
     * false.
     */
    public void commitLatestArticleTime() {
        latestArticleTimesPrefs.apply();
        prefs.apply();
    }

    public long getLatestArticleReceivedTime() {
        return prefs.getLong("net.wzmn.redalert.gnrlprf2", 0L);
    }

    public long getLastArticlesSeenTime() {
        return prefs.getLong("net.wzmn.redalert.gnrlprf23", 0L);
    }

    public void setLastArticlesSeenTime() {
        prefs.put("net.wzmn.redalert.gnrlprf23", System.currentTimeMillis()).apply();
    }

    /**
     * twitterIdsPrefs is opened here on first use, since the constructor does not open it. Returns
     * null for a provider with no stored id.
     */
    public String getLastTwitterIdForProvider(String providerId) {
        if (twitterIdsPrefs == null) {
            twitterIdsPrefs = new PersistentData("prf11", context);
        }
        return twitterIdsPrefs.getString(providerId, null);
    }

    public void setLastTwitterIdForProvider(String providerId, String id) {
        if (twitterIdsPrefs == null) {
            twitterIdsPrefs = new PersistentData("prf11", context);
        }
        twitterIdsPrefs.put(providerId, id).apply();
    }

    public int getArticlesSortType() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf24", 1);
    }

    /**
     * Each change of sort type is also reported as an analytics event carrying the new value.
     */
    public void setArticlesSortType(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf24", val).apply();
        Analytics.getInstance(context).sendEvent("User", "Set Articles Sort Type", String.valueOf(val));
    }

    public void pickSound(Activity activity) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The result comes back to the activity with request code 1.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        // With no stored sound, Uri.parse("") gives a Uri whose string is empty, so the picker
        // opens with nothing preselected. Otherwise the stored sound is both the default and the
        // current choice.
        if (getCustomSound().toString().length() > 0) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, getCustomSound());
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getCustomSound());
        }
        activity.startActivityForResult(intent, 1);
    }

    public void setCustomSound(Uri val) {
        prefs.put("net.wzmn.redalert.gnrlprf12", val.toString()).apply();
    }

    public Uri getCustomSound() {
        return Uri.parse(prefs.getString("net.wzmn.redalert.gnrlprf12", ""));
    }

    /**
     * Sound plays through the AlarmPlayer service unless the ringer is silent or on vibrate and
     * the override setting is off.
     */
    public void startAlarmSound() {
        boolean makeSound = true;
        if (!getShouldOverrideRingerMode()) {
            int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            // In silent or vibrate mode no sound plays unless the override is set.
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                makeSound = false;
            }
        }
        if (makeSound) {
            context.startService(new Intent(context, AlarmPlayer.class));
        }
    }

    public void startVibrate() {
        // Vibration is skipped in silent mode unless the override is set.
        if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            boolean vibrate = true;
            if (!getShouldOverrideRingerMode() && AudioManager.RINGER_MODE_SILENT == ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
                vibrate = false;
            }
            // The pattern starts at once, vibrates for 100 ms, and the -1 repeat index makes it
            // play a single time.
            if (vibrate) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 100}, -1);
            }
        }
    }

    /**
     * A built-in provider counts as enabled only when it is in Providers.providersByKey and its
     * stored flag is true. A custom provider counts as enabled just by being present. A null key
     * is never enabled.
     */
    public boolean getIsProviderEnabled(String key) {
        boolean enabled = false;
        if (key != null && ((Providers.providersByKey.containsKey(key) && providerEnabledPrefs.getBoolean(key, false)) || getCustomProviders().containsKey(key))) {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Does nothing when the stored flag already equals the new value. Enabling stamps the
     * provider's push-received time with now, and disabling deletes that time.
     */
    public void setIsProviderEnabled(String providerId, boolean enabled) {
        if (providerEnabledPrefs.getBoolean(providerId, false) != enabled) {
            providerEnabledPrefs.put(providerId, enabled).apply();
            if (!enabled) {
                deleteLatestPushReceivedTime(providerId);
            } else {
                pushReceivedTimesPrefs.put(providerId, System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * Builds the cache lazily from every stored entry. An entry that fails to parse is logged and
     * left out. The table returned is the live cache, so changes a caller makes to it are seen by
     * later calls until the cache is reset.
     */
    public Hashtable<String, ProviderData> getCustomProviders() {
        if (customProvidersCache == null) {
            customProvidersCache = new Hashtable<>();
            for (Map.Entry<String, ?> entry : customProvidersPrefs.getAll().entrySet()) {
                try {
                    customProvidersCache.put(entry.getKey(), ProviderData.fromJson((String) entry.getValue()));
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
            }
        }
        return customProvidersCache;
    }

    public ProviderData getCustomProvider(String channelId) {
        return getCustomProviders().get(channelId);
    }

    /**
     * Returns true as soon as any custom provider has type 2; false when there are none.
     */
    public boolean hasFbProviders() {
        for (ProviderData provider : getCustomProviders().values()) {
            if (provider.type == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes only the first type 2 provider whose externalId matches oldId. It then rewrites the
     * whole custom store through setCustomProviders, which also resets the cache.
     */
    public void replaceFbProviderId(String oldId, String newId) {
        boolean fbProviderFound = false;
        Hashtable<String, ProviderData> providers = getCustomProviders();
        for (ProviderData provider : providers.values()) {
            if (provider.type == 2 && TextUtils.equals(provider.externalId, oldId)) {
                provider.externalId = newId;
                fbProviderFound = true;
                break;
            }
        }
        if (fbProviderFound) {
            setCustomProviders(providers.values());
        }
    }

    /**
     * Returns true as soon as any custom provider has type 3.
     */
    public boolean hasTwitterProviders() {
        for (ProviderData provider : getCustomProviders().values()) {
            if (provider.type == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only above 100 entries. It draws providers.size() - 120 distinct random positions in
     * the range 0 to size - 2, walks the keys in the table's iteration order, and removes the keys
     * at those positions. For example, 150 entries give 30 removals and leave 120. Any exception
     * is logged and the table is returned as it stands.
     */
    public Hashtable<String, ProviderData> trimCustomProviders(Hashtable<String, ProviderData> providers) {
        if (providers.size() > 100) {
            int i;
            try {
                ArrayList<String> keysToRemove = new ArrayList<>();
                ArrayList<Integer> indexesToRemove = new ArrayList<>();
                Random random = new Random();
                for (i = 0; i < providers.size() - 120; i++) {
                    int index;
                    do {
                        index = random.nextInt(providers.size() - 1);
                    } while (indexesToRemove.contains(Integer.valueOf(index)));
                    indexesToRemove.add(Integer.valueOf(index));
                }
                int position = 0;
                Iterator<String> iterator = providers.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (indexesToRemove.contains(Integer.valueOf(position))) {
                        keysToRemove.add(key);
                    }
                    position++;
                }
                iterator = keysToRemove.iterator();
                while (iterator.hasNext()) {
                    providers.remove(iterator.next());
                }
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
        }
        return providers;
    }

    /**
     * Replaces the whole store: the cache is dropped, the store cleared, and each provider with
     * non-empty JSON is written under its id. Providers whose JSON is empty are logged and left
     * out. An analytics event is sent for every provider written, not just new ones.
     */
    public void setCustomProviders(Collection<ProviderData> providers) {
        customProvidersCache = null;
        customProvidersPrefs.clear();
        Iterator<ProviderData> iterator = providers.iterator();
        while (iterator.hasNext()) {
            ProviderData provider = iterator.next();
            String json = provider.toString();
            if (TextUtils.isEmpty(json)) {
                ExceptionHandler.logException(new RuntimeException("invalid custom rss " + provider.getProviderName() + provider.externalId));
            } else {
                customProvidersPrefs.put(provider.id, json);
                Analytics.getInstance(context).sendEvent("User", "Add Custom Provider", provider.externalId);
            }
        }
        customProvidersPrefs.apply();
    }

    /**
     * An id already in the store is ignored. The cache is updated only if it has already been
     * built; otherwise the next getCustomProviders reads the new entry from the store.
     */
    public void addCustomProvider(ProviderData provider) {
        if (!customProvidersPrefs.contains(provider.id)) {
            String json = provider.toString();
            if (TextUtils.isEmpty(json)) {
                ExceptionHandler.logException(new RuntimeException("invalid custom rss " + provider.getProviderName() + provider.externalId));
            } else {
                customProvidersPrefs.put(provider.id, json).apply();
                if (customProvidersCache != null) {
                    customProvidersCache.put(provider.id, provider);
                }
                Analytics.getInstance(context).sendEvent("User", "Add Custom Provider", provider.externalId);
            }
        }
    }

    public void removeCustomProvider(ProviderData provider) {
        removeCustomProvider(provider.id);
    }

    /**
     * Unknown ids are ignored. The cache, if built, loses the id too, so it stays in step with the
     * store.
     */
    public void removeCustomProvider(String id) {
        if (customProvidersPrefs.contains(id)) {
            customProvidersPrefs.remove(id).apply();
            if (customProvidersCache != null) {
                customProvidersCache.remove(id);
            }
        }
    }

    /**
     * Schedules a broadcast 15 minutes ahead under id 17003, but only while at least one custom
     * provider exists. shouldSetAlarm keeps an alarm that is already pending and not too close.
     */
    public void startCustomProvidersPolling() {
        if (!getCustomProviders().isEmpty()) {
            Intent intent;
            PendingIntent pendingIntent;
            Calendar alarmCal = Calendar.getInstance();
            alarmCal.setTimeInMillis(System.currentTimeMillis());
            alarmCal.add(Calendar.MINUTE, 15);
            long alarmTime = alarmCal.getTimeInMillis();
            if (shouldSetAlarm(17003, alarmTime)) {
                intent = new Intent(context, CommonBroadcastReceiver.class);
                intent.setAction("net.wzmn.redalert.evt1");
                pendingIntent = PendingIntent.getBroadcast(context, 17003, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
                setNextAlarmTime(17003, alarmTime);
                log("Setting custom providers polling");
            }
        }
    }

    /**
     * Returns null when the key is not in Providers.primaryProviderKeys.
     */
    public String getProviderId(String primaryProviderKey) {
        return Providers.primaryProviderKeys.get(primaryProviderKey);
    }

    /**
     * Channel ids and channel names are the same string here.
     */
    public String getChannelId(String channelName) {
        return channelName;
    }

    /**
     * Runs the topic update once; the flag set afterwards stops later calls from repeating it. If
     * updateFirebaseTopics throws, the flag is not set and the next call retries.
     */
    public void migrateToFirebase() {
        if (!prefs.getBoolean("net.wzmn.redalert.gnrlprf73", false)) {
            log("migrating to firebase");
            FirebaseUtils.updateFirebaseTopics(context);
            prefs.put("net.wzmn.redalert.gnrlprf73", true).apply();
        }
    }

    private int getLastVersionCode() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf38", 0);
    }

    private void setLastVersionCode(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf38", val).apply();
    }

    /**
     * Records the installed version code only when it is higher than the stored one, so a
     * downgrade leaves the higher code in place. A failed lookup gives 0, which never replaces
     * anything.
     */
    public void updateVersionCode() {
        int currentVerCode = 0;
        try {
            currentVerCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionHandler.logException(e);
        }
        if (currentVerCode > getLastVersionCode()) {
            setLastVersionCode(currentVerCode);
            log("update version code " + currentVerCode);
        }
    }

    private int getLastShortVersionCode() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf43", 0);
    }

    private void setLastShortVersionCode(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf43", val).apply();
    }

    /**
     * When the stored short version is below 20000, the old short version is saved as the last
     * version whose notes were seen, the what's-new flag is raised, and 20000 is stored. Later
     * calls then do nothing.
     */
    public void updateShortVersionCode() {
        if (20000 > getLastShortVersionCode()) {
            setLastWhatsNewVersion(getLastShortVersionCode());
            setShowWhatsNew(true);
            setLastShortVersionCode(20000);
            log("update short version code " + 20000);
        }
    }

    public int incrementTabBadge() {
        return 0;
    }

    public void setLastWhatsNewVersion(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf51", val).apply();
    }

    public int getLastWhatsNewVersionCode() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf51", 0);
    }

    public void setShowWhatsNew(boolean val) {
        prefs.put("net.wzmn.redalert.gnrlprf50", val).apply();
    }

    public boolean getShowWhatsNew() {
        return prefs.getBoolean("net.wzmn.redalert.gnrlprf50", false);
    }

    /**
     * The flag is cleared before anything is shown, so the notes appear at most once per raised
     * flag, and they are skipped entirely within the first hour after install. Notes run from
     * version 20000 downward, down to 19986 and only above the last seen version. For example, a
     * last seen version of 19995 looks up whatsnew_20000 through whatsnew_19996. Missing resources
     * are skipped, and the dialog opens only when some text was found.
     */
    void showWhatsNew(Activity activity) {
        if (getShowWhatsNew()) {
            setShowWhatsNew(false);
            if (!Utils.isAppInstalledLastHour(context)) {
                int version = 20000;
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("");
                while (version > 19985 && version > getLastWhatsNewVersionCode()) {
                    CharSequence text = Utils.getHtmlStringResource("whatsnew_" + version, null, context);
                    if (text != null) {
                        spannableStringBuilder.append(text).append("\n\n");
                    }
                    version--;
                }
                if (!TextUtils.isEmpty(spannableStringBuilder)) {
                    try {
                        new WhatsNew(activity, spannableStringBuilder).showDlg();
                    } catch (Exception e) {
                        ExceptionHandler.logException(e);
                    }
                }
            }
        }
    }

    public String getOriginalVersion() {
        return prefs.getString("net.wzmn.redalert.gnrlprf45", "");
    }

    /**
     * Writes only while nothing is stored yet, so the first recorded version name is kept from
     * then on.
     */
    private void setOriginalVersion(String val) {
        if (TextUtils.isEmpty(getOriginalVersion())) {
            prefs.put("net.wzmn.redalert.gnrlprf45", val).apply();
        }
    }

    /**
     * Looks up the installed version name only when none is stored. If that lookup fails, nothing
     * is written and a later call tries again.
     */
    public void updateOriginalVersion() {
        boolean changed = false;
        String currentVerName = getOriginalVersion();
        if (TextUtils.isEmpty(currentVerName)) {
            try {
                currentVerName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                changed = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (changed) {
            setOriginalVersion(currentVerName);
            log("update original version " + currentVerName);
        }
    }

    private void setLastDeviceApiLevel(int val) {
        prefs.put("net.wzmn.redalert.gnrlprf40", val).apply();
    }

    private int getLastDeviceApiLevel() {
        return prefs.getInt("net.wzmn.redalert.gnrlprf40", 0);
    }

    /**
     * Like the version code, the stored API level only ever rises.
     */
    public void updateDeviceDetails() {
        int level = Build.VERSION.SDK_INT;
        if (level > getLastDeviceApiLevel()) {
            setLastDeviceApiLevel(level);
            log("update api level " + level);
        }
    }

    /**
     * Records the first open time once; 0 means not yet recorded.
     */
    public void updateFirstOpenTime() {
        if (getFirstOpenTime() == 0) {
            prefs.put("net.wzmn.redalert.gnrlprf59", System.currentTimeMillis()).apply();
        }
    }

    public long getFirstOpenTime() {
        return prefs.getLong("net.wzmn.redalert.gnrlprf59", 0L);
    }

    /**
     * Built-in providers are checked first. If that gives no name, the first custom provider whose
     * channelId matches supplies it. Returns null when neither matches.
     */
    public String getChannelName(String channelId) {
        String channelName = null;
        if (Providers.providersByKey.containsKey(channelId)) {
            channelName = Providers.providersByKey.get(channelId).getProviderName(context);
        }
        if (channelName == null) {
            for (ProviderData provider : getCustomProviders().values()) {
                if (TextUtils.equals(channelId, provider.channelId)) {
                    channelName = provider.getProviderName(context);
                    break;
                }
            }
        }
        return channelName;
    }

    public boolean hasSelectedProviders() {
        return !getCustomProviders().isEmpty() || !getSelectedFixedProviders().isEmpty();
    }

    /**
     * Walks only the keys that have a stored enabled flag. Each one that getIsProviderEnabled
     * accepts is added under its channel id with the value true.
     */
    public Hashtable<String, Boolean> getSelectedFixedProviders() {
        Hashtable<String, Boolean> result = new Hashtable<>();
        for (String key : providerEnabledPrefs.getAll().keySet()) {
            if (getIsProviderEnabled(key)) {
                result.put(getChannelId(key), true);
            }
        }
        return result;
    }

    /**
     * Built-in names are added only when non-empty. Every custom provider's name is added as it
     * is. The combined list is sorted.
     */
    public ArrayList<String> getSelectedProvidersNames() {
        ArrayList<String> result = new ArrayList<>();
        for (String key : providerEnabledPrefs.getAll().keySet()) {
            if (getIsProviderEnabled(key)) {
                String name = Providers.providersByKey.get(key).getProviderName(context);
                if (!TextUtils.isEmpty(name)) {
                    result.add(name);
                }
            }
        }
        for (ProviderData provider : getCustomProviders().values()) {
            result.add(provider.getProviderName());
        }
        Collections.sort(result);
        return result;
    }

    /**
     * With defaultOnly false, a built cache is returned as a new list and the JSON is not read.
     * Otherwise the raw resource is parsed and each provider is filtered by country, language and
     * platform support. defaultOnly keeps only providers marked "default", matches languages
     * against a single default language, and neither reads nor fills the cache.
     */
    public ArrayList<ProviderData> readFixedProviders(boolean defaultOnly) {
        if (!defaultOnly && fixedProvidersCache != null) {
            return new ArrayList<>(fixedProvidersCache.values());
        }
        ArrayList<ProviderData> result = new ArrayList<>();
        InputStream in = context.getResources().openRawResource(R.raw.providers);
        try {
            Map map = JSON.std.mapFrom(in);
            if (map.containsKey("providers")) {
                ArrayList<Map> providers = (ArrayList) map.get("providers");
                // getUserCountry defaults to the empty string, so with no stored country the
                // country list can never match below.
                String countryCode = getUserCountry().toLowerCase();
                List<String> languages = getUserLanguages();
                String defaultLanguage = null;
                if (defaultOnly) {
                    defaultLanguage = getUserDefaultLanguage();
                }
                boolean hasCommonLanguage = false;
                for (String language : languages) {
                    if (Arrays.asList(BuildConfig.locales).contains(language)) {
                        hasCommonLanguage = true;
                        break;
                    }
                }
                // hasCommonLanguage and isFlavorCountry together decide whether the country and
                // language lists are consulted at all below.
                boolean isFlavorCountry = Arrays.asList(BuildConfig.flavorDimensions).contains(countryCode);
                // When defaultOnly is set, every entry must carry a "default" value, because it is
                // unboxed without a null check.
                for (Map provider : providers) {
                    if (!defaultOnly || ((Boolean) provider.get("default")).booleanValue()) {
                        ProviderData channel = new ProviderData();
                        // The id depends on the type: types 2 and 3 get ids built by their helper
                        // classes, and any other type uses the string form of the raw id's
                        // hashCode. For the same raw id, the id is therefore stable across runs.
                        int type = ((Integer) provider.get("type")).intValue();
                        if (type == 2) {
                            channel.subType = Integer.valueOf((String) provider.get("sub_type"));
                            channel.id = FBUtils.getInstance().getProviderId((String) provider.get("id"), channel.subType);
                        } else if (type == 3) {
                            channel.id = TwitterUtils.getInstance().getProviderId((String) provider.get("id"));
                        } else {
                            channel.id = String.valueOf(provider.get("id").hashCode());
                        }
                        channel.type = type;
                        channel.channelId = channel.id;
                        channel.isFixed = true;
                        channel.externalId = (String) provider.get("id");
                        channel.setProviderName((String) provider.get("name"));
                        if (provider.containsKey("selection_name")) {
                            channel.setProviderSelectionName((String) provider.get("selection_name"));
                        }
                        if (provider.containsKey("cover_image_id")) {
                            channel.coverImageId = (String) provider.get("cover_image_id");
                        }
                        ArrayList<String> countries = null;
                        if (provider.containsKey("countries")) {
                            countries = (ArrayList) provider.get("countries");
                            channel.countries = countries.toArray(new String[countries.size()]);
                        }
                        ArrayList<String> locales = null;
                        if (provider.containsKey("languages")) {
                            locales = (ArrayList) provider.get("languages");
                            channel.languages = locales.toArray(new String[locales.size()]);
                        }
                        if (provider.containsKey("category_name")) {
                            channel.setCategory((String) provider.get("category_name"));
                        } else if (provider.containsKey("category_id")) {
                            channel.setCategory(((Integer) provider.get("category_id")).intValue());
                        }
                        boolean approved = false;
                        // A provider with neither a countries nor a languages list is always
                        // approved. If the user's country is not a flavor country and none of the
                        // user's languages is an app locale, only providers whose languages
                        // include "iw" pass. Otherwise a country match approves first, and then a
                        // language match against either the default language or all user
                        // languages.
                        if (locales == null && countries == null) {
                            approved = true;
                        } else if (!isFlavorCountry && !hasCommonLanguage) {
                            approved = locales != null && locales.contains("iw");
                        } else if (countries != null && !TextUtils.isEmpty(countryCode) && countries.contains(countryCode)) {
                            approved = true;
                        } else if (locales != null) {
                            Iterator<String> iterator = locales.iterator();
                            while (iterator.hasNext()) {
                                String lang = iterator.next();
                                if (defaultOnly) {
                                    if (TextUtils.equals(defaultLanguage, lang)) {
                                        approved = true;
                                        break;
                                    }
                                } else if (languages.contains(lang)) {
                                    approved = true;
                                    break;
                                }
                            }
                        }
                        // Even an approved provider is dropped when its type is 2, 3 or 0 and
                        // Common reports that type as unsupported.
                        if (approved && ((channel.type == 2 && !Common.isFbSupported()) || ((channel.type == 3 && !Common.isTwitterSupported()) || (channel.type == 0 && !Common.isFeedlySupported())))) {
                            approved = false;
                        }
                        if (approved) {
                            result.add(channel);
                        }
                    }
                }
            }
            // Only a full read fills the cache, and new entries are added to any already there
            // without clearing it.
            if (!defaultOnly) {
                if (fixedProvidersCache == null) {
                    fixedProvidersCache = new Hashtable<>();
                }
                for (ProviderData provider : result) {
                    fixedProvidersCache.put(provider.id, provider);
                }
            }
        } catch (IOException e) {
            // On a read or parse failure, the providers gathered so far are still returned, and a
            // full read then leaves the cache unbuilt.
            ExceptionHandler.logException(e);
        }
        return result;
    }

    /**
     * Built-in ids are always fixed. Any other id is looked up in the cache, which is loaded first
     * if needed.
     */
    public boolean isFixedProvider(String providerId) {
        boolean result = true;
        if (!Providers.providersByKey.containsKey(providerId)) {
            if (fixedProvidersCache == null) {
                readFixedProviders(false);
            }
            // If the JSON read fails, readFixedProviders leaves the cache null, and this lookup
            // then throws.
            if (!fixedProvidersCache.containsKey(providerId)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Built-in ids return the Providers table entry itself. Other ids come from the cache, or null
     * if absent.
     */
    public ProviderData getFixedProvider(String providerId) {
        ProviderData result = null;
        if (Providers.providersByKey.containsKey(providerId)) {
            result = Providers.providersByKey.get(providerId);
        } else {
            if (fixedProvidersCache == null) {
                readFixedProviders(false);
            }
            result = fixedProvidersCache.get(providerId);
        }
        return result;
    }

    public void setLatestPushReceivedTime(Article a, boolean commit) {
        setLatestPushReceivedTime(a.providerId, a.receivedTime, commit);
    }

    /**
     * commit true writes synchronously; false queues an apply that commitLatestPushReceivedTime
     * can flush later.
     */
    public void setLatestPushReceivedTime(String providerId, long time, boolean commit) {
        pushReceivedTimesPrefs.put(providerId, time);
        if (commit) {
            pushReceivedTimesPrefs.commit();
        } else {
            pushReceivedTimesPrefs.apply();
        }
    }

    public void commitLatestPushReceivedTime() {
        pushReceivedTimesPrefs.apply();
    }

    public void deleteLatestPushReceivedTime(String providerId) {
        pushReceivedTimesPrefs.remove(providerId).apply();
    }

    /**
     * Returns the store itself, so callers read and edit the live push-received times.
     */
    public PersistentData getLatestPushReceivedTime() {
        return pushReceivedTimesPrefs;
    }

    /**
     * Uses a FeedlyArticle's crawled time and any other article's published time. Each provider's
     * stored time only rises, and each rise is applied as it happens.
     */
    public void setLatestProviderCrawledTime(List<? extends Article> articles, boolean apply) {
        boolean dirty = false;
        for (Article a : articles) {
            long publishedTime;
            if (a instanceof FeedlyArticle) {
                publishedTime = ((FeedlyArticle) a).crawledTime;
            } else {
                publishedTime = a.publishedTime;
            }
            if (getLatestProviderCrawledTime(a.providerId) < publishedTime) {
                dirty = true;
                latestProviderCrawledTimesPrefs.put(a.providerId, publishedTime).apply();
            }
        }
        if (dirty && apply) {
            latestProviderCrawledTimesPrefs.apply();
        }
    }

    public long getLatestProviderCrawledTime(String providerId) {
        return latestProviderCrawledTimesPrefs.getLong(providerId, 0L);
    }

    /**
     * Acts only when overlays can be drawn, and only on the first mini app returned. The update is
     * skipped when its badge is already 0 or less.
     */
    public void clearNotificationsBadge() {
        if (Utils.canDrawOverlays(this.context)) {
            Zentania zentania = Zentania.getInstance(this.context);
            ArrayList<ZentaniaMiniApp> apps = zentania.getAllMiniApps();
            if (!apps.isEmpty()) {
                ZentaniaMiniApp app = apps.get(0);
                if (app.notificationBadgeNumber > 0) {
                    app.notificationBadgeNumber = 0;
                    zentania.updateMiniApp(app.getAppId(), app);
                }
            }
        }
    }

    public String getUpdateDialogVersion() {
        return prefs.getString("net.wzmn.redalert.gnrlprf26", "");
    }

    public void setUpdateDialogVersion(String version) {
        prefs.put("net.wzmn.redalert.gnrlprf26", version).apply();
    }

    /**
     * If a stored dialog version exists and compareVersions returns 1 against the installed
     * version name, the update dialog is shown, at most once per updateMessageInterval since the
     * last stored message time. Any other result clears the stored version so the check stops.
     * This method does not record the message time itself.
     */
    public void showUpdateDialogIfNeeded(Activity activity) {
        try {
            String pkgVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String dialogVersion = getUpdateDialogVersion();
            if (dialogVersion.length() > 0 && Utils.compareVersions(dialogVersion, pkgVersion) == 1) {
                if (System.currentTimeMillis() - getLastUpdateMessageTime() > updateMessageInterval) {
                    new UpdateDialog(activity).showDlg();
                }
            } else if (!TextUtils.isEmpty(getUpdateDialogVersion())) {
                setUpdateDialogVersion("");
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void setLastUpdateMessageTime() {
        prefs.put("net.wzmn.redalert.gnrlprf27", System.currentTimeMillis()).apply();
    }

    public long getLastUpdateMessageTime() {
        return prefs.getLong("net.wzmn.redalert.gnrlprf27", 0L);
    }

    public long getLastZentaniaMiniAppId() {
        return prefs.getLong("net.wzmn.redalert.gnrlprf5", 0L);
    }

    public void saveLastZentaniaMiniAppId(long appId) {
        prefs.put("net.wzmn.redalert.gnrlprf5", appId).apply();
    }

    /**
     * A stored value takes priority; when none is stored, the default keywords from SharedAppUtils
     * are returned.
     */
    public String getMopubKeywords() {
        String mopubKeywords = prefs.getString("net.wzmn.redalert.gnrlprf71", null);
        if (mopubKeywords == null) {
            return SharedAppUtils.get().getDefaultMopubKeywords();
        }
        return mopubKeywords;
    }

    public void openLink(final Context context, ArticleLink link, boolean useInternalBrowserOverride) {
        final ApplicationContext appContext = ApplicationContext.get(context);
        Api.pendingLink = null;
        if (!TextUtils.isEmpty(link.url) && !ProviderUtils.openInAppLink(appContext, link.url, link.providerKey)) {
            boolean openInExternal = !useInternalBrowserOverride || link.url.startsWith("market://");
            if (openInExternal) {
                openArticleInExternalApp(appContext, link);
            } else {
                openUrlInInternalReader(context, link);
            }
        }
    }

    /**
     * The URL is rewritten through ProviderUtils with the internal flag true, and the reader also
     * gets the link serialized with toString. A missing reader activity shows a toast instead of
     * throwing.
     */
    private void openUrlInInternalReader(Context context, ArticleLink link) {
        ApplicationContext appContext = ApplicationContext.get(context);
        String url = ProviderUtils.getProviderArticleUrl(appContext, link.url, link.providerKey, true);
        log("Opening URL: " + url);
        Intent readerIntent = new Intent(appContext, ReaderActivity.class);
        readerIntent.putExtra("url", url);
        readerIntent.putExtra("ArticleLink", link.toString());
        if (context instanceof ApplicationContext) {
            // An activity started from a non-activity context needs a new task.
            readerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(readerIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(appContext, appContext.getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without an ads provider or a loaded ad, the link opens at once and the skipped ad is
     * reported. Otherwise the link is parked in pendingLink and opens only when the interstitial
     * closes, through the runnable set before the ad is shown.
     */
    public void openLinkWithInterstitial(final Context context, final ArticleLink link, AdsProvider adsProvider, final boolean useInternalBrowserOverride) {
        final ApplicationContext appContext = ApplicationContext.get(context);
        if (adsProvider == null || !adsProvider.isAdLoaded(1)) {
            openLink(appContext, link, useInternalBrowserOverride);
            Analytics.getInstance(appContext).sendEvent("Ads", "Cancel Interstitial Ad", "No Ad Loaded");
            return;
        }
        log("openLinkWithInterstitial " + link.toString());
        pendingLink = link;
        pendingLinkTime = System.currentTimeMillis();
        adsProvider.setOnInterstitialAdClose(new Runnable() {
            public void run() {
                Api.this.openLink(appContext, link, useInternalBrowserOverride);
            }
        });
        adsProvider.showInterstitial();
    }

    /**
     * Links with linkType 1 whose URL FBUtils accepts open in the Facebook app when its package is
     * installed. Everything else goes to the browser with the URL rewritten for outside use. An
     * empty link URL does nothing.
     */
    public void openArticleInExternalApp(ApplicationContext context, ArticleLink link) {
        String url = ProviderUtils.getProviderArticleUrl(context, link.url, link.providerKey, false);
        log("Opening URL: " + url);
        if (!TextUtils.isEmpty(link.url)) {
            if (link.linkType == 1 && FBUtils.getInstance().isFacebookUrl(link.url) && Utils.isPackageInstalled("com.facebook.katana", context)) {
                openArticleInFbApp(context, link.url);
            } else {
                openUrlInExternalBrowser(context, url);
            }
        }
    }

    private void openArticleInFbApp(ApplicationContext context, String url) {
        String id = url.substring(url.indexOf("facebook.com/") + "facebook.com/".length(), url.length());
        Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://post/" + id));
        fbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(fbIntent);
        } catch (ActivityNotFoundException e) {
            openUrlInExternalBrowser(context, url);
        } catch (Exception e2) {
            ExceptionHandler.logException(e2);
        }
    }

    /**
     * EXTRA_APPLICATION_ID carries this app's package name, so the browser can reuse the same
     * window for later links from this app. NEW_TASK is needed because the start comes from an
     * application context.
     */
    public void openUrlInExternalBrowser(ApplicationContext context, String url) {
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        browseIntent.setData(Uri.parse(url));
        browseIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(browseIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each CSV row gives a name (0), site URL (1), semicolon-separated package names (2), web
     * category (3), a flag (4) that marks the row as not fixed when true, a category (5) and a key
     * (6). webOnly keeps only rows with a web category. A row that throws is logged and skipped,
     * and the rows after it are still read.
     */
    public List<ProviderData> readChannelsDB(boolean webOnly) {
        List<ProviderData> result = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReader(new InputStreamReader(context.getAssets().open("channels_db.csv")), 1);
            String[] columns = reader.readNext();
            while (columns != null) {
                ProviderData data = new ProviderData();
                try {
                    if (!webOnly || !TextUtils.isEmpty(columns[3])) {
                        data.isFixed = !Boolean.valueOf(columns[4]).booleanValue();
                        if (data.isFixed) {
                            // Fixed rows get an id from the key's hashCode, so the same key always
                            // gives the same id.
                            data.id = String.valueOf(columns[6].hashCode());
                            data.channelId = data.id;
                            data.externalId = columns[6];
                            if (TextUtils.isEmpty(columns[3])) {
                                data.setCategory(columns[5]);
                            } else {
                                data.category = columns[3];
                                data.setCategory(data.category);
                            }
                            data.setProviderName(columns[0]);
                            if (!TextUtils.isEmpty(columns[2])) {
                                data.packageNames = columns[2].split(";");
                            }
                        } else {
                            // Non-fixed rows reuse the built-in provider object for the key, so
                            // setting siteUrl below changes that shared object. If the key maps to
                            // no built-in provider, that assignment throws and the row is skipped.
                            data = Providers.providersByKey.get(getProviderId(columns[6]));
                        }
                        data.siteUrl = columns[1];
                        result.add(data);
                    }
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
                columns = reader.readNext();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Rows are added even when a column fails to parse. Such a row keeps whatever fields were set
     * before the error, and missing coordinates stay unset.
     */
    public List<LocationData> readLocationsDB() {
        List<LocationData> result = new ArrayList<>();
        CSVReader reader = null;
        try {
            reader = new CSVReader(new InputStreamReader(context.getAssets().open("locations.csv")), 1);
            String[] columns = reader.readNext();
            while (columns != null) {
                LocationData data = new LocationData();
                try {
                    data.name = columns[0];
                    if (!TextUtils.isEmpty(columns[1])) {
                        data.latitude = Double.valueOf(columns[1]);
                    }
                    if (!TextUtils.isEmpty(columns[2])) {
                        data.longitude = Double.valueOf(columns[2]);
                    }
                    data.adminArea = columns[3];
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
                result.add(data);
                columns = reader.readNext();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public String getUserCountry() {
        return prefs.getString("net.wzmn.redalert.gnrlprf70", "");
    }

    public void setUserCountry(String val) {
        prefs.put("net.wzmn.redalert.gnrlprf70", val).apply();
    }

    /**
     * Languages are stored comma-separated. With nothing stored, the system locale's language is
     * the only entry; if splitting throws, an empty list is returned.
     */
    public List<String> getUserLanguages() {
        String langs = prefs.getString("net.wzmn.redalert.gnrlprf69", "");
        try {
            if (TextUtils.isEmpty(langs)) {
                return Collections.singletonList(Locale.getDefault().getLanguage());
            }
            return Arrays.asList(langs.split(","));
        } catch (Exception e) {
            ExceptionHandler.logException(e);
            return Collections.emptyList();
        }
    }

    /**
     * One language is its own default. With several, the one equal to the system language is
     * chosen, or else the first. For example, ["en","iw"] on an "iw" system gives "iw", and on a
     * "fr" system gives "en". An empty list gives null.
     */
    public String getUserDefaultLanguage() {
        List<String> languages = getUserLanguages();
        String defaultLanguage = null;
        if (languages.size() == 1) {
            defaultLanguage = languages.get(0);
        } else if (languages.size() > 1) {
            String systemLanguage = Locale.getDefault().getLanguage();
            for (String language : languages) {
                if (TextUtils.equals(language, systemLanguage)) {
                    defaultLanguage = language;
                    break;
                }
            }
            if (defaultLanguage == null) {
                defaultLanguage = languages.get(0);
            }
        }
        return defaultLanguage;
    }

    public void setUserLanguages(List<String> val) {
        prefs.put("net.wzmn.redalert.gnrlprf69", TextUtils.join(",", val)).apply();
    }

    /**
     * Collects each distinct language of the available locales whose country matches the id,
     * ignoring case, and that the app ships. If nothing matches or the id is empty, the system
     * language is the only entry.
     */
    public ArrayList<String> getLanguageByCountry(String countryId) {
        ArrayList<String> languages = new ArrayList<>();
        List<String> appLanguages = Arrays.asList(BuildConfig.locales);
        if (!TextUtils.isEmpty(countryId)) {
            for (Locale l : Locale.getAvailableLocales()) {
                if (l.getCountry().equalsIgnoreCase(countryId) && appLanguages.contains(l.getLanguage()) && !languages.contains(l.getLanguage())) {
                    languages.add(l.getLanguage());
                }
            }
        }
        if (languages.isEmpty()) {
            languages.add(Locale.getDefault().getLanguage());
        }
        return languages;
    }

    /**
     * Asks the Geocoder, with US locale output, for at most one address. An I/O error or any other
     * failure gives null, as does a null location or an empty result.
     */
    public Address getAddressFromLocation(Location location) {
        Address result = null;
        if (location != null) {
            Geocoder geocoder = new Geocoder(context, Locale.US);
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (!(addresses == null || addresses.isEmpty())) {
                result = addresses.get(0);
            }
        }
        return result;
    }

    public String getCountryFromLocation(Location location) {
        String result = null;
        Address address = getAddressFromLocation(location);
        if (address != null) {
            result = address.getCountryCode();
        }
        return result;
    }

    /**
     * Only US addresses produce a result. Locations in the same admin area are candidates; if
     * exactly one matches, its name is returned. If several match, the nearest one wins; if none
     * match, the nearest of all locations wins.
     */
    public String getDefaultLocation(Location location, List<LocationData> locations) {
        String result = null;
        if (location != null) {
            Address address = getAddressFromLocation(location);
            if (address != null && TextUtils.equals(address.getCountryCode(), "US")) {
                List<LocationData> availableLocations = new ArrayList<>();
                for (LocationData l : locations) {
                    if (TextUtils.equals(address.getAdminArea(), l.adminArea)) {
                        availableLocations.add(l);
                    }
                }
                if (availableLocations.isEmpty() || availableLocations.size() > 1) {
                    float minDistance = 0.0f;
                    Iterator<LocationData> iterator = (availableLocations.isEmpty() ? locations : availableLocations).iterator();
                    while (iterator.hasNext()) {
                        LocationData candidate = iterator.next();
                        Location destination = new Location("dest");
                        destination.setLatitude(candidate.latitude.doubleValue());
                        destination.setLongitude(candidate.longitude.doubleValue());
                        float distance = location.distanceTo(destination);
                        // minDistance starts at 0 as a "none yet" marker, so the first candidate
                        // is always taken and later ones replace it only when closer.
                        if (minDistance == 0.0f || distance < minDistance) {
                            minDistance = distance;
                            result = candidate.name;
                        }
                    }
                } else {
                    result = availableLocations.get(0).name;
                }
            }
        }
        return result;
    }

    /**
     * Keeps only fixed channels whose category equals the location name, in their original order.
     */
    public List<ProviderData> getDefaultLocalChannels(List<ProviderData> channels, String defaultLocation) {
        List<ProviderData> results = new ArrayList<>();
        for (ProviderData p : channels) {
            if (p.isFixed && TextUtils.equals(p.category, defaultLocation)) {
                results.add(p);
            }
        }
        return results;
    }

    /**
     * A channel is enabled if any of its packages is installed, or else if its site URL appears
     * inside any bookmark or any of the 10 most visited URLs. The checks run in that order and
     * stop at the first hit.
     */
    public List<ProviderData> getDefaultEnabledChannels(List<ProviderData> channels) {
        List<ProviderData> result = new ArrayList<>();
        List<String> bookmarks = Utils.getBookmarks(context);
        List<String> mostVisitedUrls = Utils.getMostVisitedUrls(context, 10);
        for (ProviderData channel : channels) {
            boolean enabled = false;
            if (channel.packageNames != null) {
                for (String packageName : channel.packageNames) {
                    if (Utils.isPackageInstalled(packageName, context)) {
                        enabled = true;
                        break;
                    }
                }
            }
            if (!enabled && !TextUtils.isEmpty(channel.siteUrl)) {
                for (String bookmark : bookmarks) {
                    if (bookmark.contains(channel.siteUrl)) {
                        enabled = true;
                        break;
                    }
                }
            }
            if (!enabled && !TextUtils.isEmpty(channel.siteUrl)) {
                for (String url : mostVisitedUrls) {
                    if (url.contains(channel.siteUrl)) {
                        enabled = true;
                        break;
                    }
                }
            }
            if (enabled) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * Every log line from this class goes through Utils.d with the tag "Api".
     */
    private void log(String msg) {
        Utils.d(msg, "Api");
    }
}
