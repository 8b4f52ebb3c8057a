/*
 * Small static helpers shared by the screens: the A/B testing value read from Api's singleton, an
 * in-place article sort, and checks for social-network sources that always answer false.
 */
package com.zentania.newsflash.common;

import android.content.Context;

import com.zentania.newsflash.common.datasets.Article;

import java.util.Collections;
import java.util.List;

public class Common {

    public static String getABTestingValue(Context context) {
        return Api.getInstance(ApplicationContext.get(context)).getABTestingValue();
    }

    /**
     * Newest first: by published time for sort type 1, by received time for any other type.
     */
    public static void sortArticles(int sortType, List<Article> articles) {
        // Comparing b before a gives descending order. For example, times 100 and 200 put the
        // article with 200 first.
        Collections.sort(articles, (a, b) -> sortType == 1
                ? Long.compare(b.publishedTime, a.publishedTime)
                : Long.compare(b.receivedTime, a.receivedTime));
    }

    // This app reads RSS feeds only.
    public static boolean isFbSupported() {
        return false;
    }

    public static boolean isTwitterSupported() {
        return false;
    }

    public static boolean isFeedlySupported() {
        return false;
    }
}
