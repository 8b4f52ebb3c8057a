/*
 * Shared helper whose provider id is the user id prefixed with tw_, so user 42 gives tw_42.
 */
package com.zentania.newsflash.common.twitter;

public class TwitterUtils {
    private static final TwitterUtils instance = new TwitterUtils();

    public static TwitterUtils getInstance() {
        return instance;
    }

    public String getProviderId(String userId) {
        return "tw_" + userId;
    }
}
