/*
 * Application hooks layered over SharedAppUtils. At startup it runs a one-time repair of stored
 * timestamps, guarded by a boolean in the "prf1" store so that later starts skip it; any exception
 * during the repair is logged and startup continues. It also adjusts the provider list by adding
 * an entry and trimming name suffixes, and it supplies the date and time formats.
 */
package com.zentania.newsflash;

import android.content.Context;
import android.text.TextUtils;

import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.PersistentData;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.dialogs.ProviderSelection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AppUtils extends SharedAppUtils {
	/**
	 * Set by initApplication; fixOldData reads it, so initApplication must run before any repair.
	 */
	private ApplicationContext applicationContext;

	public void initApplication(ApplicationContext applicationContext)
	{
		this.applicationContext = applicationContext;
		logDebug("initApplication");
		try
		{
			fixOldData();
		}
		catch (Exception e)
		{
			ExceptionHandler.logException(e);
		}
	}

	// One-time pass that resets stored times lying more than two hours in the future.
	private void fixOldData()
	{
		PersistentData prfApp = new PersistentData("prf1", this.applicationContext);
		if (!prfApp.getBoolean("net.wzmn.redalert.isOldDataFixed", false))
		{
			Api api = Api.getInstance(this.applicationContext);
			PersistentData prf6 = new PersistentData("prf6", this.applicationContext);
			PersistentData prf7 = new PersistentData("prf7", this.applicationContext);
			// 7200000 ms is two hours, so a time of now plus three hours is reset to now, while
			// now plus one hour is kept.
			if (api.getLatestArticleReceivedTime() > System.currentTimeMillis() + 7200000L) {
				prfApp.put("net.wzmn.redalert.gnrlprf2", System.currentTimeMillis()).apply();
			}
			// Every key in prf6 and prf7 is read as a stored time with default 0, so a missing
			// value never counts as future.
			for (String key : prf6.getAll().keySet()) {
				if (prf6.getLong(key, 0L) > System.currentTimeMillis() + 7200000L) {
					prf6.put(key, System.currentTimeMillis()).apply();
				}
			}
			for (String key : prf7.getAll().keySet()) {
				if (prf7.getLong(key, 0L) > System.currentTimeMillis() + 7200000L) {
					prf7.put(key, System.currentTimeMillis()).apply();
				}
			}
			for (Article article : api.getAllArticles()) {
				if (article.receivedTime > System.currentTimeMillis() + 7200000L) {
					// Articles fall back to their published time rather than the current time.
					article.receivedTime = article.publishedTime;
					api.saveArticle(article);
				}
			}
			logDebug("old data fixed");
			// The flag is written last, so if an exception cuts the pass short, it runs again on
			// the next start.
			prfApp.put("net.wzmn.redalert.isOldDataFixed", true).apply();
		}
	}


	public void initMainScreen(Context context)
	{
	}

	// Offers the celebs app in the provider list when it isn't installed yet.
	@Override
	public void addLinks(ArrayList<ProviderSelection.ListItem> list, Context context)
	{
		if (list != null && !Utils.isPackageInstalled("com.zentania.celebs", context))
		{
			ProviderSelection.ListItem titleItem = new ProviderSelection.ListItem(1, "בידור");
			ProviderSelection.ListItem provItem = new ProviderSelection.ListItem(2, "com.zentania.celebs", "לחץ להוספת מבזקון סלבס - חדשות הבידור", "market://details?id=com.zentania.celebs&referrer=utm_source%3Dmivzakon%26utm_medium%3Dcross-app");
			list.add(titleItem);
			list.add(provItem);
		}
	}

	@Override
	public String fixProviderListName(String name)
	{
		if (!TextUtils.isEmpty(name)) {
			// Removes both suffixes wherever they occur; a null or empty name is returned
			// unchanged.
			return name.replace("- חדשות", "").replace("- מבזקים", "");
		}
		return name;
	}

	@Override
	public DateFormat getDateInstance()
	{
		// Each call builds a new formatter using the default locale, e.g. 05/03/2020.
		return new SimpleDateFormat("dd/MM/yyyy");
	}

	@Override
	public DateFormat getTimeInstance()
	{
		return new SimpleDateFormat("HH:mm:ss");
	}

	private static void logDebug(String s) {
		Utils.d(s, AppUtils.class.getSimpleName());
	}

	public static String generateAbTesting(Context context) {
		return null;
	}
}
