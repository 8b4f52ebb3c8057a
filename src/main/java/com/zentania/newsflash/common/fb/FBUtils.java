/*
 * Shared helper that recognises Facebook links and builds provider ids for Facebook pages.
 */
package com.zentania.newsflash.common.fb;

public class FBUtils {
    private static final FBUtils instance = new FBUtils();

    public static FBUtils getInstance() {
        return instance;
    }

    public boolean isFacebookUrl(String url) {
        return url != null && url.contains("facebook.com/");
    }

    /**
     * The same page gets one id per sub type.
     */
    public String getProviderId(String pageId, int subType) {
        // Page 123 with sub type 2 gives fb2_123.
        return "fb" + subType + "_" + pageId;
    }
}
