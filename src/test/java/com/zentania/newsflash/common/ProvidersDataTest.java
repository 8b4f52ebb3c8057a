/*
 * Robolectric tests for the provider catalogue and the Api calls built on it. They cover URL
 * rewriting and app launching per provider, feed image hooks, date formats, fixed and selected
 * providers, default channels, and location and language choices. They use the app and api
 * inherited from AppTest, and helpers here change the device around them. install registers
 * packages in the shadow package manager, Browser answers bookmark queries as a content provider,
 * and FixedGeocoder turns geocoding into one settable address. Each test changes device state
 * before the Api call whose result depends on it, so installs and registrations come first and the
 * calls second.
 */
package com.zentania.newsflash.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;

import com.zentania.newsflash.ProviderUtils;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.ReaderActivity;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.datasets.LocationData;
import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.helpers.AttributesImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class ProvidersDataTest extends AppTest {

    /**
     * Registers a package with Robolectric's package manager. When launchable, it also adds a Main
     * activity with a MAIN/LAUNCHER filter, so a launch intent for the package can resolve.
     */
    private void install(String packageName, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void providerUrlsAreRewrittenPerInstalledApp() {
        // Without the Rotter app, the forum URL becomes the mobile viewer for thread 123, taken
        // from the path, and the page query is dropped. A URL with no thread number passes through
        // unchanged.
        String rotter = "http://rotter.net/forum/scoops1/5/123.shtml?p=2";
        assertEquals("http://rotter.net/mobile/viewmobile.php?thread=123", ProviderUtils.getProviderArticleUrl(app, rotter, "rotter", false));
        assertEquals("http://rotter.net/no-thread", ProviderUtils.getProviderArticleUrl(app, "http://rotter.net/no-thread", "rotter", false));
        // Without the Walla app, a walla URL is left as is.
        assertEquals("http://a/?w=9", ProviderUtils.getProviderArticleUrl(app, "http://a/?w=9", "walla", false));
        install("com.Freesoul.Rotter", false);
        install("com.walla", false);
        // With the apps installed, the rotter URL keeps its forum path and only loses the query.
        // The walla URL gains a WallaId parameter unless the last argument is true, as the next
        // line shows.
        assertEquals("http://rotter.net/forum/scoops1/5/123.shtml", ProviderUtils.getProviderArticleUrl(app, rotter, "rotter", false));
        assertTrue(ProviderUtils.getProviderArticleUrl(app, "http://a/?w=9", "walla", false).contains("WallaId=19&"));
        assertEquals("http://a/?w=9", ProviderUtils.getProviderArticleUrl(app, "http://a/?w=9", "walla", true));
    }

    @Test
    public void openLinkLaunchesTheProviderApp() {
        // The article id is the number after L- in the path, 4811 here, as the extra checked below
        // expects.
        String url = "http://www.ynet.co.il/articles/0,7340,L-4811,00.html";
        // No ynet app is installed yet, so the link opens in the in-app reader.
        api.openLink(app, new ArticleLink(url, "ynet"), true);
        assertEquals(ReaderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once a launchable ynet app is present, the link starts that package and passes the
        // article id as an extra.
        install("com.goldtouch.ynet", true);
        api.openLink(app, new ArticleLink(url, "ynet"), true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.goldtouch.ynet", started.getComponent().getPackageName());
        assertEquals("4811", started.getStringExtra("articleId"));

        // These provider apps are installed without a launcher activity, and their links still
        // fall back to the reader.
        install("com.opentech.calcalist", false);
        install("shemi.arutz7.com", false);
        for (String provider : Arrays.asList("calcalist", "channel7")) {
            api.openLink(app, new ArticleLink(url, provider), true);
            assertEquals(ReaderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Runs one description element through the provider's feed hook on a fresh article whose image
     * starts as imageUrl. Each case then shows whether the hook sets, rewrites, keeps or clears
     * that image.
     */
    private static Article hook(String provider, String description, String imageUrl) {
        Article article = new Article();
        article.imageUrl = imageUrl;
        ProviderUtils.extractRssElement("feed", provider, article, "description", "description", new StringBuffer(description));
        return article;
    }

    @Test
    public void feedHooksApplyEachProvidersImageRule() {
        // For one, the number of the inline image file moves into the site's image path as a .jpg.
        // walla_n keeps an image the article already has. nrg rewrites the 135x90 size to 465x349,
        // even over an existing image.
        assertEquals("http://images.one.co.il/images/d/dmain/ms/77.jpg", hook("one", "<p><img src=\"http://x/y/77.png\"></p>", null).imageUrl);
        assertEquals("http://kept", hook("walla_n", "<img src='http://other.jpg'>", "http://kept").imageUrl);
        assertEquals("http://n/465x349.jpg", hook("nrg", "<img src='http://n/135x90.jpg'>", "http://old").imageUrl);
        // calcalist reads the HTML-escaped img tag but takes only a _l image, not an _s one. This
        // maariv_n src gives no image, and neither does a one description with no img.
        assertEquals("http://c/pic_l.jpg", hook("calcalist", "&lt;img src=&quot;http://c/pic_l.jpg&quot;&gt;", null).imageUrl);
        assertNull(hook("calcalist", "&lt;img src=&quot;http://c/pic_s.jpg&quot;&gt;", null).imageUrl);
        assertNull(hook("maariv_n", "&lt;img src=&quot;http://m/257719&quot;&gt;", null).imageUrl);
        assertNull(hook("one", "no image", null).imageUrl);

        // For attribute hooks, themarker swaps landscape_108 for landscape_320 in the enclosure
        // URL. nana10, given no url attribute, clears the image already on the same article.
        Article article = new Article();
        AttributesImpl enclosure = new AttributesImpl();
        enclosure.addAttribute("", "url", "url", "CDATA", "http://t/landscape_108.jpg");
        ProviderUtils.extractRssAttribute("feed", "themarker", article, "enclosure", "enclosure", enclosure);
        assertEquals("http://t/landscape_320.jpg", article.imageUrl);
        ProviderUtils.extractRssAttribute("feed", "nana10", article, "enclosure", "enclosure", new AttributesImpl());
        assertNull(article.imageUrl);
        // Titles are stored as given, with leading and trailing spaces kept.
        ProviderUtils.extractTitle("feed", "any", article, new StringBuffer(" Title "));
        assertEquals(" Title ", article.title);
    }

    @Test
    public void catalogueKeysAndDateFormats() throws Exception {
        // providerIds keeps catalogue order, and providersByKey holds 22 providers in a map that
        // rejects put.
        assertEquals(Arrays.asList("walla", "ynet", "maariv_nf"), Providers.providerIds.subList(0, 3));
        assertEquals(22, Providers.providersByKey.size());
        assertEquals("ynet", Providers.primaryProviderKeys.get("ynet"));
        assertEquals("/Integration/StoryRss1854.xml", Uri.parse(Providers.providersByKey.get("ynet").url).getPath());
        assertEquals("מעריב - מבזקים", Providers.providersByKey.get("maariv_nf").getProviderName());
        assertThrows(UnsupportedOperationException.class, () -> Providers.providersByKey.put("x", new ProviderData()));

        // The nrg and one formats read the same wall time to the same instant, one with +0200 and
        // one without. So the zoneless one format is read two hours ahead of UTC. The nrg format
        // also accepts no space after the comma.
        Providers providers = new Providers();
        assertEquals(1705305600000L, providers.getDateFormat("nrg", "iw").parse("Mon,15 Jan 2024 10:00:00 +0200").getTime());
        assertEquals(1705305600000L, providers.getDateFormat("one", "iw").parse("Mon, 15 Jan 2024 10:00:00").getTime());
        // news2525 puts the day first, so 5/3 is 5 March, and 14:07 there is 12:07 UTC.
        assertEquals(1457179620000L, providers.getDateFormat("news2525", null).parse("5/3/2016 14:07").getTime());
        // Unknown providers get the Default format. The assertSame across two Providers objects
        // shows the formats are shared, not built per instance.
        assertSame(providers.getDateFormat("Default", null), new Providers().getDateFormat("unknown", null));
    }

    @Test
    public void fixedProvidersFollowLanguageCountryDefaultAndType() throws Exception {
        // The names helper sorts the result, so this order says nothing about catalogue order.
        // With default settings, three fixed providers apply.
        assertEquals(Arrays.asList("The Times of Israel", "גלובס", "הארץ - מבזקים"), names(api.readFixedProviders(false)));

        // The cached Api is cleared so getInstance builds a fresh one before the languages and
        // country are set.
        setStatic(Api.class, "instance", null);
        api = Api.getInstance(app);
        api.setUserLanguages(Arrays.asList("iw", "en"));
        api.setUserCountry("GB");
        // Adding English and the GB country brings in BBC World. The true flag narrows the list to
        // two.
        assertEquals(Arrays.asList("BBC World", "The Times of Israel", "גלובס", "הארץ - מבזקים"), names(api.readFixedProviders(false)));
        assertEquals(Arrays.asList("BBC World", "The Times of Israel"), names(api.readFixedProviders(true)));

        // A fixed provider with no short key is known by the decimal string of its feed URL's
        // hashCode, as the haaretz lookups below expect.
        String haaretz = String.valueOf("https://www.haaretz.co.il/cmlink/1.1617539".hashCode());
        assertTrue(api.isFixedProvider("walla"));
        assertTrue(api.isFixedProvider(haaretz));
        assertFalse(api.isFixedProvider("fb1_107431829"));
        assertEquals("מבזקים", api.getFixedProvider(haaretz).category);
        // getChannelName gives a fixed provider's key back as its name and null for an unknown id.
        assertEquals("ynet", api.getChannelName("ynet"));
        assertNull(api.getChannelName("unknown"));

        // Selection counts both enabled catalogue providers and custom feeds. The names come back
        // with the custom feed's name before rotter.
        assertFalse(api.hasSelectedProviders());
        api.setIsProviderEnabled("rotter", true);
        api.addCustomProvider(feed("f1", "http://127.0.0.1/f1"));
        assertTrue(api.hasSelectedProviders());
        assertEquals("feed f1", api.getChannelName("f1"));
        assertEquals(Arrays.asList("feed f1", "rotter"), api.getSelectedProvidersNames());
    }

    /**
     * Sorted display names, so the asserts don't depend on the order the Api returns.
     */
    private static List<String> names(List<ProviderData> providers) {
        return providers.stream().map(ProviderData::getProviderName).sorted().collect(Collectors.toList());
    }

    /** The browser's bookmarks provider, as another app on the device answers it. */
    public static class Browser extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"url"});
            if (selection.startsWith("bookmark")) {
                cursor.addRow(new Object[]{"https://www.ynet.co.il/home"});
            } else {
                cursor.addRow(new Object[]{"https://www.nydailynews.com/new-york"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void channelsAreEnabledByPackageBookmarkAndVisits() {
        // Three channels: the catalogue's own ynet object, one carrying both haaretz package
        // names, and a third that getDefaultLocalChannels matches to New York. The true flag
        // leaves one.
        List<ProviderData> channels = api.readChannelsDB(false);
        assertEquals(3, channels.size());
        assertSame(Providers.providersByKey.get("ynet"), channels.get(0));
        assertEquals(Arrays.asList("com.haaretz", "com.haaretz.tablet"), Arrays.asList(channels.get(1).packageNames));
        assertEquals(1, api.readChannelsDB(true).size());
        assertEquals(Collections.singletonList(channels.get(2)), api.getDefaultLocalChannels(channels, "New York"));

        // A bare device enables nothing by default. After one haaretz package is installed and
        // Browser is registered under the browser authority, all three channels are enabled. Only
        // the tablet package is needed, not both.
        assertTrue(api.getDefaultEnabledChannels(channels).isEmpty());
        install("com.haaretz.tablet", false);
        Robolectric.buildContentProvider(Browser.class).create("browser");
        assertEquals(channels, api.getDefaultEnabledChannels(channels));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The geocoding service, answering with one fixed address. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so it stays set from one test to the next. Each test must call geocodeTo before
         * a lookup; a lookup with nothing set returns a list holding null.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(address);
        }
    }

    /**
     * Sets the country code and admin area the shadow will report. Locale.US only fixes the
     * Address locale.
     */
    private void geocodeTo(String country, String adminArea) {
        FixedGeocoder.address = new Address(Locale.US);
        FixedGeocoder.address.setCountryCode(country);
        FixedGeocoder.address.setAdminArea(adminArea);
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void onboardingLocationsAndLanguages() {
        List<LocationData> locations = api.readLocationsDB();
        assertEquals(4, locations.size());
        assertEquals(40.7128, locations.get(0).latitude, 1e-9);

        // A California address picks San Francisco. An Illinois address picks Chicago even at New
        // York coordinates, so the state outweighs position. A Texas address at those coordinates
        // falls back to New York, and an Israeli address gives none.
        geocodeTo("US", "California");
        assertEquals("US", api.getCountryFromLocation(at(37.3, -121.9)));
        assertEquals("San Francisco", api.getDefaultLocation(at(37.3, -121.9), locations));
        geocodeTo("US", "Illinois");
        assertEquals("Chicago", api.getDefaultLocation(at(40.7, -74.0), locations));
        geocodeTo("US", "Texas");
        assertEquals("New York", api.getDefaultLocation(at(40.7, -74.0), locations));
        geocodeTo("IL", "Tel Aviv");
        assertNull(api.getDefaultLocation(at(32.1, 34.8), locations));

        // US maps to English, which is also the default user language list. getUserDefaultLanguage
        // returns en when it is listed, and otherwise iw here, the first in the list.
        assertEquals(Collections.singletonList("en"), api.getLanguageByCountry("US"));
        assertEquals(Collections.singletonList("en"), api.getUserLanguages());
        api.setUserLanguages(Arrays.asList("iw", "en"));
        assertEquals("en", api.getUserDefaultLanguage());
        api.setUserLanguages(Arrays.asList("iw", "fr"));
        assertEquals("iw", api.getUserDefaultLanguage());
    }
}
