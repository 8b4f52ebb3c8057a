/*
 * Builds a flat list of rows from the fixed catalogue, the user's custom providers and extra
 * links, and shows it in a dialog whose check marks are read live from Api. showDlg builds the
 * list, creates the adapter over that same list, then registers a receiver that rebuilds and
 * refreshes it on a broadcast until the dialog is dismissed. Taps go through onItemClick, which
 * changes Api state and then refreshes the adapter. The static shown flag tells other code whether
 * the dialog is open.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.FirebaseUtils;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;

import net.wzmn.mivzakon.R;

/**
 * The providers to choose from: each catalogue category with its providers, the custom providers,
 * then the links the app adds. A tap on a provider toggles it, a tap on a link opens it.
 */
public class ProviderSelection {
    public static class ListItem {
        // 0 a provider, 1 a category header, 2 a link to another app.
        public final int type;
        public final String id;
        public final String title;
        public final String url;

        public ListItem(int type, String title) {
            this(type, null, title, null);
        }

        public ListItem(int type, String id, String title, String url) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.url = url;
        }
    }

    /**
     * Static, so every instance shares it; it is set just before the dialog shows and cleared on
     * dismiss.
     */
    private static boolean shown;

    private final Activity activity;
    private final Api api;
    /**
     * The adapter is built over this very list, so clearing and refilling it in buildList changes
     * what the dialog shows once notifyDataSetChanged runs.
     */
    private final ArrayList<ListItem> items = new ArrayList<>();
    private ArrayAdapter<ListItem> adapter;

    /**
     * Receives only while the dialog is open, because showDlg registers it and the dismiss
     * listener unregisters it; adapter is set by then.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            buildList();
            adapter.notifyDataSetChanged();
        }
    };

    public ProviderSelection(Activity activity) {
        this.activity = activity;
        this.api = Api.getInstance(ApplicationContext.get(activity));
    }

    public static boolean isShown() {
        return shown;
    }

    private void buildList() {
        items.clear();
        String category = null;
        // A header is added whenever the category differs from the previous provider's, so one
        // category's providers must be adjacent: ids A(news), B(news), C(sport) give news, A, B,
        // sport, C, while a later news id would add a second news header.
        for (String providerId : Providers.providerIds) {
            // The catalogue entry is found through api.getProviderId, but the row keeps the listed
            // id, which is the id that enabling and toggling use.
            ProviderData provider = Providers.providersByKey.get(api.getProviderId(providerId));
            if (!provider.category.equals(category)) {
                category = provider.category;
                items.add(new ListItem(1, category));
            }
            items.add(new ListItem(0, providerId, SharedAppUtils.get().fixProviderListName(provider.getProviderName(activity)), null));
        }
        if (!api.getCustomProviders().isEmpty()) {
            items.add(new ListItem(1, activity.getString(R.string.my_providers)));
            for (ProviderData provider : api.getCustomProviders().values()) {
                items.add(new ListItem(0, provider.id, provider.getProviderName(activity), null));
            }
        }
        SharedAppUtils.get().addLinks(items, activity);
    }

    private void onItemClick(ListItem item) {
        // Only provider and link rows react; a tap on a header falls through and does nothing.
        if (item.type == 0) {
            // A custom provider is removed outright rather than toggled, and the list is rebuilt
            // so its row disappears; a fixed provider flips its enabled flag and the push topics
            // follow.
            if (api.getCustomProvider(item.id) != null) {
                api.removeCustomProvider(item.id);
                buildList();
            } else {
                api.setIsProviderEnabled(item.id, !api.getIsProviderEnabled(item.id));
                FirebaseUtils.updateFirebaseTopics(activity);
            }
            adapter.notifyDataSetChanged();
        } else if (item.type == 2) {
            api.openLink(activity, new ArticleLink(item.url, item.id), api.getShouldUseInternalBrowser());
        }
    }

    public void showDlg() {
        buildList();
        // The layout id 0 is never used because getView inflates its own rows; convertView is
        // ignored, so each row is inflated fresh with its check mark read from Api.
        adapter = new ArrayAdapter<ListItem>(activity, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ListItem item = getItem(position);
                if (item.type == 0) {
                    CheckedTextView row = (CheckedTextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
                    row.setText(item.title);
                    row.setChecked(api.getIsProviderEnabled(item.id));
                    return row;
                }
                TextView row = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                row.setText(item.title);
                if (item.type == 1) {
                    row.setTypeface(Typeface.DEFAULT_BOLD);
                }
                return row;
            }
        };
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.providers)
                .setView(list)
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.setOnDismissListener(d -> {
            shown = false;
            activity.unregisterReceiver(refreshReceiver);
        });
        // Registered only after the adapter exists, so a broadcast can't reach a null adapter.
        activity.registerReceiver(refreshReceiver, new IntentFilter("net.wzmn.redalert.evt5"));
        shown = true;
        dialog.show();
    }
}
