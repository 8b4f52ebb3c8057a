package com.zentania.newsflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentania.newsflash.common.Utils;

/**
 * Only logs PACKAGE_REPLACED broadcasts. The stored context and intent are not read elsewhere in
 * this class.
 */
public class UpgradeReceiver extends BroadcastReceiver {
  private Context context;
  private Intent intent;

  @Override
  public void onReceive(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;

    if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
      logMessage("Broadcast Received PACKAGE_REPLACED");
    }
  }

  private void logMessage(String text) {
    Utils.d(text, UpgradeReceiver.class.getSimpleName());
  }
}
