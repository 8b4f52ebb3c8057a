/*
 * Asks the user to update, with a button that opens the app's store page through Api.openLink and
 * a button that just closes the prompt.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.datasets.ArticleLink;

import net.wzmn.mivzakon.R;

/**
 * Asks to update the app; the button opens its store page.
 */
public class UpdateDialog {
    private final Activity activity;

    public UpdateDialog(Activity activity) {
        this.activity = activity;
    }

    public void showDlg() {
        final Api api = Api.getInstance(ApplicationContext.get(activity));
        new AlertDialog.Builder(activity)
                .setMessage(R.string.update_text)
                .setPositiveButton(R.string.update_button, (dialog, which) ->
                        api.openLink(activity, new ArticleLink("market://details?id=" + activity.getPackageName(), null), true))
                .setNegativeButton(R.string.no_thanks, null)
                .show();
        // The time is recorded as soon as the dialog is shown, whatever the user picks; the store
        // link always passes true as openLink's last argument.
        api.setLastUpdateMessageTime();
    }
}
