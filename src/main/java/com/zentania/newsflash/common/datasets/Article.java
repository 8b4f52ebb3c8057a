/*
 * An article as it is stored and listed, converted to and from JSON with Jackson jr through its
 * public fields.
 */
package com.zentania.newsflash.common.datasets;

import com.fasterxml.jackson.jr.ob.JSON;

public class Article {
    public String id;
    public String providerId;
    public String title;
    public String link;
    public String imageUrl;
    public long publishedTime;
    public long receivedTime;

    /**
     * Null for text that is no article, or an article without an id.
     */
    public static Article fromJson(String json) {
        try {
            Article article = JSON.std.beanFrom(Article.class, json);
            // Text that lacks an id is rejected, because the poller and the stores tell articles
            // apart by id.
            return article != null && article.id != null ? article : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            return JSON.std.asString(this);
        } catch (Exception e) {
            // A serialization failure gives an empty string instead of throwing.
            return "";
        }
    }
}
