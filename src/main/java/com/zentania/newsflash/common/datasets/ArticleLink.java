/*
 * The link opened from the article list together with its provider's key, written as JSON by
 * toString.
 */
package com.zentania.newsflash.common.datasets;

import com.fasterxml.jackson.jr.ob.JSON;

public class ArticleLink {
    public String url;
    public String providerKey;
    // 1 is a link to a social network post.
    public int linkType;

    public ArticleLink(String url, String providerKey) {
        this.url = url;
        this.providerKey = providerKey;
    }

    @Override
    public String toString() {
        try {
            // url, providerKey and linkType become the JSON properties. A failure gives an empty
            // string.
            return JSON.std.asString(this);
        } catch (Exception e) {
            return "";
        }
    }
}
