/*
 * Compares the incoming action with ACTION_PACKAGE_REPLACED and, on a match, passes a fixed
 * message to Utils.d with the class's simple name as the tag; the intent and context are not
 * otherwise used.
 */
package com.zentania.newsflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentania.newsflash.common.Utils;

/**
 * Only logs PACKAGE_REPLACED broadcasts.
 */
public class UpgradeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
      logMessage("Broadcast Received PACKAGE_REPLACED");
    }
  }

  private void logMessage(String text) {
    Utils.d(text, UpgradeReceiver.class.getSimpleName());
  }
}
