/*
 * Holds the app's built-in news feed catalogue and the date patterns used to read each feed's
 * timestamps. Date formats live in one static map shared by every instance; it is filled on the
 * first call to getDateFormatsMap and looked up by provider name, falling back to the "Default"
 * pattern. A static initializer builds the ProviderData list once when the class loads. It then
 * derives three lookups from that list: the distinct provider ids in list order, the key of each
 * id's primary entry, and every entry by its key.
 */
package com.zentania.newsflash;

import com.zentania.newsflash.common.datasets.ProviderData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Providers {

	private static Map<String, SimpleDateFormat> dateFormats;

	/**
	 * Returns the shared SimpleDateFormat for the name, or the "Default" one when the name has no
	 * entry. Because the map is a Hashtable, a null name throws NullPointerException from
	 * containsKey.
	 */
	public SimpleDateFormat getDateFormat(String name, String lang) {
		if (getDateFormatsMap().containsKey(name)) {
			return getDateFormatsMap().get(name);
		} else {
			return getDateFormatsMap().get("Default");
		}
	}
	public Map<String, SimpleDateFormat> getDateFormatsMap() {
		// The null check is the only guard: the field is static, so the map is built once and then
		// reused by every instance.
		if (null == dateFormats) {
			initDateFormatsMap();
		}
		return dateFormats;
	}

	private void initDateFormatsMap() {

		// Patterns differ in comma spacing, in whether seconds are present and in the trailing Z
		// zone field, so each feed must be matched to its exact pattern or parsing fails.
		Map<String, String> tempFormatsMap = new HashMap<String, String>();

		tempFormatsMap.put("Default", "EEE, dd MMM yyyy HH:mm:ss Z");
		tempFormatsMap.put("nana10", "EEE, dd MMM yyyy HH:mm");
		tempFormatsMap.put("themarker", "EEE, dd MMM yyyy HH:mm:ss");
		tempFormatsMap.put("calcalist", "EEE, dd MMM yyyy HH:mm:ss");
		tempFormatsMap.put("glz", "EEE, dd MMM yyyy HH:mm:ss");
		tempFormatsMap.put("ynet", "EEE, dd MMM yyyy HH:mm:ss");
		tempFormatsMap.put("ynet_n", "EEE, dd MMM yyyy HH:mm:ss");
		tempFormatsMap.put("one", "EEE, dd MMM yyyy HH:mm:ss");
		tempFormatsMap.put("nrg", "EEE,dd MMM yyyy HH:mm:ss Z");
		tempFormatsMap.put("walla_n", "EEE,dd MMM yyyy HH:mm:ss");
		tempFormatsMap.put("news2525", "d/M/yyyy HH:mm");

		// The Hashtable holds the built SimpleDateFormat objects, and getDateFormat hands out
		// these same objects, so a change made by one caller is seen by all later callers.
		dateFormats = new Hashtable<String, SimpleDateFormat>(tempFormatsMap.size());

		for(Map.Entry<String, String> formatEntry:tempFormatsMap.entrySet()){
			// Locale.ENGLISH lets the EEE and MMM fields match English day and month names
			// whatever the device language. Patterns without Z take the Asia/Jerusalem zone; for
			// the two patterns ending in Z, the offset in the text decides the instant.
			SimpleDateFormat tempDateFormat = new SimpleDateFormat(formatEntry.getValue(), Locale.ENGLISH);
			tempDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
			dateFormats.put(formatEntry.getKey(), tempDateFormat);
		}

		// Each get here assumes its key was put above; dropping one of these names from the
		// pattern list without dropping its line here throws NullPointerException.
		dateFormats.get("themarker").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
		dateFormats.get("calcalist").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
		dateFormats.get("glz").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
		dateFormats.get("nana10").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
		dateFormats.get("ynet").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
		dateFormats.get("ynet_n").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
		dateFormats.get("one").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
		dateFormats.get("news2525").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
		dateFormats.get("walla_n").setTimeZone(TimeZone.getTimeZone("Asia/Jerusalem"));
	}

	/**
	 * All four names also appear as provider ids in the static list below.
	 */
	public static final String[] defaultProviderNames =
			new String[]{"walla","rotter","ynet_n", "walla_n"};

	public static final ArrayList<String> providerIds;
	/**
	 * Maps a provider id to the key of its entry flagged primary.
	 */
	public static final Map<String, String> primaryProviderKeys;
	/**
	 * Every ProviderData by key: the provider id, or the id plus '-' plus the variant when a
	 * variant is set.
	 */
	public static final Map<String, ProviderData> providersByKey;

	static {
		// The order of these additions fixes the order of providerIds; each entry carries a
		// category label through setCategory.
		ArrayList<ProviderData> providerList = new ArrayList<ProviderData>();

		providerList.add(new ProviderData("walla", null, true, "http://rss.walla.co.il/feed/22", "utf-8").setCategory("מבזקים"));
		providerList.add(new ProviderData("ynet", null, true, "http://www.ynet.co.il/Integration/StoryRss1854.xml?referer=mivzakon", "utf-8").setCategory("מבזקים"));
		providerList.add(new ProviderData("maariv_nf", null, true, "http://www.maariv.co.il/Rss/RssFeedsMivzakiChadashot", "utf-8", true, null, "מעריב - מבזקים").setCategory("מבזקים"));

		providerList.add(new ProviderData("rotter", null, true, "http://rotter.net/rss/rotternews.xml?referer=mivzakon", "windows-1255").setCategory("חדשות"));
		providerList.add(new ProviderData("walla_n", null, true, "http://rss.walla.co.il/feed/1?type=main", "utf-8", false,null,"וואלה - חדשות").setCategory("חדשות"));
		providerList.add(new ProviderData("ynet_n", null, true, "http://www.ynet.co.il/Integration/StoryRss2.xml", "utf-8").setCategory("חדשות"));
		providerList.add(new ProviderData("hayom", null, true, "http://www.israelhayom.co.il/rss.xml", "utf-8", true).setCategory("חדשות"));
		providerList.add(new ProviderData("channel2", null, true, "http://rcs.mako.co.il/rss/31750a2610f26110VgnVCM1000005201000aRCRD.xml", "utf-8").setCategory("חדשות"));
		providerList.add(new ProviderData("nana10", null, true, "http://rss.nana10.co.il/?s=126", "utf-8").setCategory("חדשות"));
		providerList.add(new ProviderData("news0404", null, true, "https://www.0404.co.il/?feed=rss2&cat=1", "utf-8").setCategory("חדשות"));
		providerList.add(new ProviderData("maariv_n", null, true, "http://www.maariv.co.il/Rss/RssChadashot?BeforeArticleID=0", "utf-8", true, null, "מעריב - חדשות").setCategory("חדשות"));
		providerList.add(new ProviderData("nrg", null, true, "http://rss.nrg.co.il/news", "windows-1255", true).setCategory("חדשות"));
		providerList.add(new ProviderData("channel7", null, true, "http://www.inn.co.il/Rss.aspx", "utf-8").setCategory("חדשות"));
		providerList.add(new ProviderData("glz", null, true, "http://glz.co.il/1421-he/Galatz.aspx?id=12703&referer=mivzakon", "utf-8").setCategory("חדשות"));
		providerList.add(new ProviderData("bet", null, true, "http://www.iba.org.il/RSS/bet", "windows-1255", true, null, "רשת ב").setCategory("חדשות"));
		providerList.add(new ProviderData("news2525", null, true, "http://2525.co.il/main_rss.php", "windows-1255", true, null, "חדשות 2525").setCategory("חדשות"));

		providerList.add(new ProviderData("one", null, true, "http://www.one.co.il/cat/coop/xml/rss/newsfeed.aspx?referer=mivzakon", "utf-8").setCategory("ספורט"));

		providerList.add(new ProviderData("themarker", null, true, "http://www.themarker.com/cmlink/1.144", "utf-8").setCategory("כלכלה"));
		providerList.add(new ProviderData("calcalist", null, true, "http://www.calcalist.co.il/GeneralRSS/0,16335,L-3674,00.xml", "utf-8").setCategory("כלכלה"));
		providerList.add(new ProviderData("maya", null, true, "http://maya.tase.co.il/bursa/rss/maya.xml", "windows-1255").setCategory("כלכלה"));

		providerList.add(new ProviderData("bhol", null, true, "http://rss.mivzakim.net/rss/feed/9", "utf-8").setCategory("חדשות חרדים"));
		providerList.add(new ProviderData("kikar", null, true, "http://www.kikar.co.il/rss.php", "utf-8").setCategory("חדשות חרדים"));

		providerIds = new ArrayList<String>();
		Map<String, String> primaryKeys = new Hashtable<String, String>();
		Map<String, ProviderData> keyedProviders = new Hashtable<String, ProviderData>();

		for(ProviderData provider: providerList) {
			// contains keeps only the first occurrence, so an id with several entries is listed
			// once.
			if (!providerIds.contains(provider.providerId))
				providerIds.add(provider.providerId);
			String providerKey = provider.providerId;
			// Example: id "walla" with variant "x" gets key "walla-x"; with no variant the key is
			// just "walla", so two variant-less entries with one id share a key.
			if(provider.variant != null) {
				providerKey = provider.providerId + '-' + provider.variant;
			}
			// If several entries for one id are primary, the last one in list order wins.
			if(provider.primary) {
				primaryKeys.put(provider.providerId, providerKey);
			}
			// A repeated key replaces the earlier entry.
			keyedProviders.put(providerKey, provider);
		}

		// Both maps are wrapped read-only, so callers can look things up but cannot change them.
		primaryProviderKeys = Collections.unmodifiableMap(primaryKeys);
		providersByKey = Collections.unmodifiableMap(keyedProviders);
	}
}
