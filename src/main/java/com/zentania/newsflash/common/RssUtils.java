/*
 * Parses RSS with a streaming SAX handler and pulls the first image address out of item
 * descriptions. The handler keeps one article under construction between an item's start tag and
 * its end tag, and empties its text buffer at every element start. It passes titles, links, other
 * elements and attributes to ProviderUtils for provider-specific handling, but reads pubDate
 * itself using the provider's date format from Providers. Items without a link are dropped.
 */
package com.zentania.newsflash.common;

import android.text.Html;
import android.text.TextUtils;

import com.zentania.newsflash.ProviderUtils;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.datasets.Article;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

public class RssUtils {
    /**
     * Captures the src value of an img tag, quoted with either single or double quotes, in any
     * letter case. For example, <IMG alt='x' src='a.jpg'> yields a.jpg. Requiring whitespace
     * before src stops an attribute such as data-src from matching.
     */
    private static final Pattern IMAGE_SOURCE = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public static void extractImageFromDescription(Article article, StringBuffer description) {
        extractImageFromDescription(article, description, false, false);
    }

    public static void extractImageFromDescription(Article article, StringBuffer description, boolean replaceImage) {
        extractImageFromDescription(article, description, replaceImage, false);
    }

    /**
     * Sets the image to the first {@code <img src>} of the description. An image already set is
     * kept unless replaceImage is set; escaped means the tags in the text are HTML-escaped.
     */
    public static void extractImageFromDescription(Article article, StringBuffer description, boolean replaceImage, boolean escaped) {
        if (article.imageUrl != null && !replaceImage) {
            return;
        }
        // Escaped text is unescaped by Html.fromHtml first, so &lt;img src=...&gt; turns into a
        // real tag that the pattern can match.
        String text = escaped ? Html.fromHtml(description.toString(), Html.FROM_HTML_MODE_LEGACY).toString() : description.toString();
        Matcher matcher = IMAGE_SOURCE.matcher(text);
        // With no match, the existing image stays, even when replaceImage is set.
        if (matcher.find()) {
            article.imageUrl = matcher.group(1);
        }
    }

    /**
     * Reads the items of an RSS 2.0 feed. Each item with a link becomes an article of the provider
     * whose id is its link; the provider's rules in ProviderUtils fill its fields.
     */
    public static ArrayList<Article> parseFeed(Reader reader, final String feed, final String provider, String lang) throws Exception {
        final ArrayList<Article> articles = new ArrayList<>();
        final SimpleDateFormat dateFormat = new Providers().getDateFormat(provider, lang);
        // Taken once before parsing, so all articles from one fetch share the same receivedTime.
        final long receivedTime = System.currentTimeMillis();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness fills localName, which every comparison below relies on. Without it,
        // localName can be empty.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(reader), new DefaultHandler() {
            private Article article;
            private final StringBuffer text = new StringBuffer();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // The buffer holds only text that follows the latest start tag, so an element's
                // text does not include the text of earlier siblings.
                text.setLength(0);
                if (localName.equalsIgnoreCase("item")) {
                    article = new Article();
                } else if (article != null) {
                    ProviderUtils.extractRssAttribute(feed, provider, article, localName, qName, attributes);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if (article == null) {
                    return;
                }
                if (localName.equalsIgnoreCase("item")) {
                    // The link becomes the id, so the same link from two polls or two feeds counts
                    // as one article.
                    if (!TextUtils.isEmpty(article.link)) {
                        article.id = article.link;
                        article.providerId = provider;
                        article.receivedTime = receivedTime;
                        articles.add(article);
                    }
                    // Cleared so that channel-level elements after the item are skipped.
                    article = null;
                } else if (localName.equalsIgnoreCase("title")) {
                    ProviderUtils.extractTitle(feed, provider, article, text);
                } else if (localName.equalsIgnoreCase("link")) {
                    ProviderUtils.extractLink(feed, provider, article, text);
                } else if (localName.equalsIgnoreCase("pubDate")) {
                    // A pubDate that fails to parse is only logged. publishedTime then keeps 0,
                    // which fails the poller's since-filter whenever since is 0 or more.
                    try {
                        article.publishedTime = dateFormat.parse(text.toString().trim()).getTime();
                    } catch (ParseException e) {
                        ExceptionHandler.logException(e);
                    }
                } else {
                    ProviderUtils.extractRssElement(feed, provider, article, localName, qName, text);
                }
            }
        });
        return articles;
    }
}
