/*
 * Settings screen with a single button that opens the provider-selection dialog. The same dialog
 * opens by itself when the creating or re-delivered intent asks for it, unless one is already on
 * screen. A static flag, set in onResume and cleared in onPause, lets other code ask whether this
 * screen is in front.
 */
package com.zentania.newsflash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.zentania.newsflash.common.dialogs.ProviderSelection;

import net.wzmn.mivzakon.R;

/**
 * Opens the provider selection, at once when started with the "providers" extra.
 */
public class Settings extends Activity {
    /**
     * Process-wide, so it describes whichever instance of this screen last resumed or paused.
     */
    private static boolean shown;

    public static boolean isShown() {
        return shown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button providers = new Button(this);
        providers.setText(R.string.providers);
        providers.setOnClickListener(v -> new ProviderSelection(this).showDlg());
        setContentView(providers);
        showProvidersIfAsked(getIntent());
    }

    // AddProvidersBroadcastReceiver brings this screen to the front with the extra.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showProvidersIfAsked(intent);
    }

    private void showProvidersIfAsked(Intent intent) {
        // Checking ProviderSelection.isShown() keeps a repeated intent from stacking a second
        // dialog over the first.
        if (intent.getBooleanExtra("providers", false) && !ProviderSelection.isShown()) {
            new ProviderSelection(this).showDlg();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = false;
    }
}
