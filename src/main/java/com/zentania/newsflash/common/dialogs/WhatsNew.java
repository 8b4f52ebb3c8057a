/*
 * Shows the given notes in a titled dialog whose OK button only closes it; nothing about which
 * notes were seen is recorded here.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import net.wzmn.mivzakon.R;

/**
 * Shows the notes of the versions the user has not seen yet.
 */
public class WhatsNew {
    private final Activity activity;
    private final CharSequence notes;

    public WhatsNew(Activity activity, CharSequence notes) {
        this.activity = activity;
        this.notes = notes;
    }

    public void showDlg() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.whatsnew_title)
                .setMessage(notes)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
