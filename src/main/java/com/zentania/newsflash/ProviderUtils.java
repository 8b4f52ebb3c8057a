/*
 * Holds per-provider rules for article links and feed parsing. getProviderArticleUrl rewrites a
 * feed link to suit the provider's site or installed app. openInAppLink hands an article to the
 * provider's installed app through its launch intent and reports whether the launch worked. The
 * extract methods receive each element's text or attributes from an RSS parser and fill in the
 * Article's link, title and image URL. Providers are compared with TextUtils.equals, so a null
 * provider matches no rule.
 */
package com.zentania.newsflash;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.RssUtils;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.Article;

import org.xml.sax.Attributes;

public class ProviderUtils {
	public static String getProviderArticleUrl(Context context, String url, String provider, boolean ignoreInstalledApps) {
		// url is reassigned only after the new string is built, so if a substring throws, the
		// exception is logged and the original url is returned.
		try {
			if (TextUtils.equals(provider, "walla") && !ignoreInstalledApps && Utils.isPackageInstalled("com.walla", context)) {
				// Everything after the last "w=" becomes the item id; e.g. a link ending
				// "?w=2/123" appends "2/123".
				url = "http://touch.walla.co.il/ExpandedItem.aspx?WallaId=1" + url.substring(url.lastIndexOf("w=") + 2, url.length()) + "&ItemType=110&VerticalId=2";
			} else if (TextUtils.equals(provider, "rotter")) {
				if (!ignoreInstalledApps && Utils.isPackageInstalled("com.Freesoul.Rotter", context)) {
					// 6 is the length of ".shtml", so the link is cut right after that extension
					// and any query or anchor is dropped.
					url = url.substring(0, url.lastIndexOf(".shtml") + 6);
				} else {
					// The thread id is the file name between the last "/" and ".shtml"; e.g.
					// ".../123.shtml" gives thread=123.
					url = "http://rotter.net/mobile/viewmobile.php?thread=" + url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".shtml"));
				}
			}
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}
		return url;
	}

	/**
	 * Returns true only when the matching app is installed and its launch succeeds; an unknown
	 * provider, a missing app or a failed launch gives false.
	 */
	public static boolean openInAppLink(Context context, String url, String provider) {
		if (TextUtils.equals(provider, "ynet") && Utils.isPackageInstalled("com.goldtouch.ynet", context)) {
			return openYnetLink(context, url);
		}
		if (TextUtils.equals(provider, "calcalist") && Utils.isPackageInstalled("com.opentech.calcalist", context)) {
			return openCalcalistLink(context, url);
		}
		if (TextUtils.equals(provider, "channel7") && Utils.isPackageInstalled("shemi.arutz7.com", context)) {
			return openChannel7Link(context, url);
		}
		return false;
	}

	private static boolean openYnetLink(Context context, String url) {
		boolean opened = false;
		Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("com.goldtouch.ynet");
		if (launchIntentForPackage != null) {
			opened = true;
			// The article id is the text between the last "-" and the last ","; e.g.
			// "...-123,00.html" gives "123".
			launchIntentForPackage.putExtra("articleId", url.substring(url.lastIndexOf("-") + 1, url.lastIndexOf(",")));
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions fall back to
			// CLEAR_TOP.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			try {
				context.startActivity(launchIntentForPackage);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed start is reported as not opened, even though a launch intent was found.
				opened = false;
			}
		}
		return opened;
	}

	private static boolean openCalcalistLink(Context context, String url) {
		boolean opened;
		Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("com.opentech.calcalist");
		if (launchIntentForPackage == null) {
			return false;
		}
		// Extracts the id the same way as the other app link, but passes it under a different
		// extra key.
		launchIntentForPackage.putExtra("EXTRA_DATA", url.substring(url.lastIndexOf("-") + 1, url.lastIndexOf(",")));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		try {
			context.startActivity(launchIntentForPackage);
			opened = true;
		} catch (Exception e) {
			e.printStackTrace();
			opened = false;
		}
		return opened;
	}

	private static boolean openChannel7Link(Context context, String url) {
		boolean opened;
		Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("shemi.arutz7.com");
		if (launchIntentForPackage == null) {
			return false;
		}
		// Passes the whole link rather than an extracted id, together with a fixed mode value.
		launchIntentForPackage.putExtra("payload", url);
		launchIntentForPackage.putExtra("mode", 3);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		try {
			context.startActivity(launchIntentForPackage);
			opened = true;
		} catch (Exception e) {
			e.printStackTrace();
			opened = false;
		}
		return opened;
	}

	/**
	 * Takes the element's accumulated text as it is, ignoring feed and provider.
	 */
	public static void extractLink(String feed, String provider, Article article, StringBuffer stringBuffer) {
		article.link = stringBuffer.toString();
	}

	public static void extractTitle(String feed, String provider, Article article, StringBuffer stringBuffer) {
		article.title = stringBuffer.toString();
	}

	public static void extractRssAttribute(String feed, String provider, Article article, String localName, String qName, Attributes attributes) {
		if (localName.equalsIgnoreCase("enclosure")) {
			if (TextUtils.equals(provider, "themarker")) {
				// The image is set only when the enclosure has a non-empty url, with its size
				// token replaced.
				if (!TextUtils.isEmpty(attributes.getValue("url"))) {
					article.imageUrl = attributes.getValue("url").replace("landscape_108", "landscape_320");
				}
			} else if (TextUtils.equals(provider, "nana10") || TextUtils.equals(provider, "news0404")) {
				// A missing url attribute sets imageUrl to null, overwriting any earlier value.
				article.imageUrl = attributes.getValue("url");
			}
		}
	}

	public static void extractRssElement(String feed, String provider, Article article, String localName, String qName, StringBuffer stringBuffer) {
		// Element names match case-insensitively, and providers not listed here leave the image
		// untouched.
		if (localName.equalsIgnoreCase("description")) {
			if (TextUtils.equals(provider, "one")) {
				RssUtils.extractImageFromDescription(article, stringBuffer);
				if (article.imageUrl != null) {
					// Rebuilds the image URL from the file name between the last "/" and the last
					// "."; e.g. ".../abc.png" becomes ".../ms/abc.jpg".
					article.imageUrl = "http://images.one.co.il/images/d/dmain/ms/" + article.imageUrl.substring(article.imageUrl.lastIndexOf("/") + 1, article.imageUrl.lastIndexOf(".")) + ".jpg";
				}
			} else if (TextUtils.equals(provider, "nrg")) {
				RssUtils.extractImageFromDescription(article, stringBuffer, true);
				if (article.imageUrl != null) {
					article.imageUrl = article.imageUrl.replace("135x90", "465x349");
				}
			} else if (TextUtils.equals(provider, "maariv_n")) {
				RssUtils.extractImageFromDescription(article, stringBuffer, false, true);
				// Images whose URL ends with this id are discarded.
				if (article.imageUrl != null && article.imageUrl.endsWith("257719")) {
					article.imageUrl = null;
				}
			} else if (TextUtils.equals(provider, "ynet_n")) {
				RssUtils.extractImageFromDescription(article, stringBuffer, true, true);
				if (article.imageUrl != null) {
					article.imageUrl = article.imageUrl.replace("135x90", "465x349");
				}
			} else if (TextUtils.equals(provider, "walla_n")) {
				RssUtils.extractImageFromDescription(article, stringBuffer);
			} else if (TextUtils.equals(provider, "calcalist")) {
				RssUtils.extractImageFromDescription(article, stringBuffer, true, true);
				// Only images whose URL ends in "l.jpg" or "L.jpg" are kept; any other image is
				// cleared.
				if (article.imageUrl != null && !article.imageUrl.endsWith("l.jpg") && !article.imageUrl.endsWith("L.jpg")) {
					article.imageUrl = null;
				}
			}
		} else if (localName.equalsIgnoreCase("image435X329") && TextUtils.equals(provider, "channel2")) {
			article.imageUrl = stringBuffer.toString();
		}
	}
}
