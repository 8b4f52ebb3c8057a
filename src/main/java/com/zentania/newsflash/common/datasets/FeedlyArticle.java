/*
 * An Article that also carries a crawl time; its JSON includes that field.
 */
package com.zentania.newsflash.common.datasets;

public class FeedlyArticle extends Article {
    public long crawledTime;
}
