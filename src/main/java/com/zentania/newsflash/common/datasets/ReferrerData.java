/*
 * Holds a referrer's display name and provider ids, read from and written back to JSON with
 * Jackson jr; getProviders turns the ids into the fixed providers Api knows.
 */
package com.zentania.newsflash.common.datasets;

import com.fasterxml.jackson.jr.ob.JSON;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What an install referrer asked for: a name to show and the providers to add.
 */
public class ReferrerData {
    public String displayName;
    public List<String> providerIds = new ArrayList<>();

    /**
     * Returns null instead of throwing when the JSON can't be bound, so callers must check the
     * result.
     */
    public static ReferrerData fromJson(String json) {
        try {
            return JSON.std.beanFrom(ReferrerData.class, json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The providers among the ids that are known as fixed providers, in the order of the ids.
     */
    public ArrayList<ProviderData> getProviders(ApplicationContext context) {
        ArrayList<ProviderData> providers = new ArrayList<>();
        // Ids with no fixed provider in Api are dropped without notice, so the result can be
        // shorter than providerIds.
        for (String id : providerIds) {
            ProviderData provider = Api.getInstance(context).getFixedProvider(id);
            if (provider != null) {
                providers.add(provider);
            }
        }
        return providers;
    }

    @Override
    public String toString() {
        try {
            return JSON.std.asString(this);
        } catch (Exception e) {
            return "";
        }
    }
}
