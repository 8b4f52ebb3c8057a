/*
 * Base class for the Robolectric tests: before each test it clears the static singletons and shown
 * flags by reflection so that no state leaks from an earlier test, then takes the application and
 * a fresh Api. The helpers build articles and feed providers with fixed fields and read back
 * logged messages.
 */
package com.zentania.newsflash.common;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.sdk.Zentania;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The app as Robolectric starts it, with the statics that outlive a test reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApplicationContext app;
    protected Api api;

    @Before
    public void startApp() throws Exception {
        // These must be reset before Api.getInstance, or the instance cached by the previous test
        // would be returned.
        setStatic(Api.class, "instance", null);
        setStatic(Zentania.class, "instance", null);
        setStatic(FirebaseMessaging.class, "instance", null);
        setStatic(InternalMainScreen.class, "shown", false);
        setStatic(InternalMainScreen.class, "shouldDisplayBubbleOnExit", true);
        setStatic(ProviderSelection.class, "shown", false);
        setStatic(Settings.class, "shown", false);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        api = Api.getInstance(app);
    }

    /**
     * Works on private fields too because access checks are turned off; a field name that doesn't
     * exist throws NoSuchFieldException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Article article(String id, String providerId, long publishedTime) {
        Article article = new Article();
        article.id = id;
        article.providerId = providerId;
        article.title = "title " + id;
        article.link = "http://127.0.0.1/" + id;
        article.publishedTime = publishedTime;
        // The received time starts equal to the published time; tests set it apart when they need
        // to.
        article.receivedTime = publishedTime;
        return article;
    }

    static ProviderData feed(String id, String url) {
        ProviderData provider = new ProviderData();
        provider.id = id;
        provider.channelId = id;
        // Type 1, with the url in externalId; the channel id copies the id.
        provider.type = 1;
        provider.externalId = url;
        provider.setProviderName("feed " + id);
        return provider;
    }

    static List<String> logs(String tag) {
        // Only the message texts are kept, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
