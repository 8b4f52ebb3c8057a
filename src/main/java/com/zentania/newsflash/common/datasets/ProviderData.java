/*
 * Describes a news provider and its feed. The five-argument constructor builds a catalogue entry
 * that is always an RSS provider, with id and channel id both equal to providerId. The wider
 * constructors add nothing but a name. JSON conversion goes through reflection over the public
 * fields in both directions, so any public field added later becomes part of the stored form.
 */
package com.zentania.newsflash.common.datasets;

import android.content.Context;

import com.fasterxml.jackson.jr.ob.JSON;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A news provider: a catalogue entry of Providers, an entry of the providers resource or the
 * channels table, or a custom provider the user added.
 */
public class ProviderData {
    // Catalogue entries: the key parts and the feed.
    public String providerId;
    public String variant;
    public boolean primary;
    public String url;
    public String encoding;

    public String id;
    public String channelId;
    // 0 Feedly, 1 RSS feed, 2 Facebook page, 3 Twitter user.
    public int type;
    public Integer subType;
    public String externalId;
    public boolean isFixed;
    public String coverImageId;
    public String[] countries;
    public String[] languages;
    public String category;
    public String[] packageNames;
    public String siteUrl;
    public String name;
    public String selectionName;

    public ProviderData() {
    }

    public ProviderData(String providerId, String variant, boolean primary, String url, String encoding) {
        this.providerId = providerId;
        this.variant = variant;
        this.primary = primary;
        this.url = url;
        this.encoding = encoding;
        // id and channelId take the catalogue key, so FirebaseUtils topics and the poller's stored
        // articles use that key too.
        this.id = providerId;
        this.channelId = providerId;
        this.type = 1;
    }

    /**
     * The flag and the extra value are part of the catalogue's entries; nothing in this app reads
     * them.
     */
    public ProviderData(String providerId, String variant, boolean primary, String url, String encoding, boolean flag) {
        this(providerId, variant, primary, url, encoding);
    }

    public ProviderData(String providerId, String variant, boolean primary, String url, String encoding, boolean flag, String extra, String name) {
        this(providerId, variant, primary, url, encoding);
        this.name = name;
    }

    public ProviderData setCategory(String category) {
        this.category = category;
        return this;
    }

    public ProviderData setCategory(int categoryId) {
        // Stored as text, so category 7 becomes "7".
        return setCategory(String.valueOf(categoryId));
    }

    /**
     * The name, else the provider's id.
     */
    public String getProviderName() {
        return name != null ? name : id;
    }

    public String getProviderName(Context context) {
        // The context is unused; both forms return the same name.
        return getProviderName();
    }

    public void setProviderName(String name) {
        this.name = name;
    }

    public void setProviderSelectionName(String selectionName) {
        this.selectionName = selectionName;
    }

    /**
     * Written field by field: the bean methods above are no JSON properties.
     */
    public static ProviderData fromJson(String json) {
        try {
            Map<String, Object> map = JSON.std.mapFrom(json);
            ProviderData provider = new ProviderData();
            // getFields lists the public fields only, and each field whose name appears as a key
            // in the JSON is copied in.
            for (Field field : ProviderData.class.getFields()) {
                Object value = map.get(field.getName());
                if (value instanceof List) {
                    // Jackson jr reads JSON arrays as Lists, while the array fields need String[].
                    // For example, ["en","fr"] becomes a two-element array. A non-string element
                    // makes toArray throw, and the whole parse then returns null.
                    value = ((List<?>) value).toArray(new String[0]);
                }
                // An absent or null key leaves the field's default, for example type 0 and primary
                // false.
                if (value != null) {
                    field.set(provider, value);
                }
            }
            return provider;
        } catch (Exception e) {
            // Any failure, whether bad JSON or a value whose type does not fit its field, gives
            // null rather than a partly filled provider.
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            // LinkedHashMap keeps the fields in the order reflection listed them.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Field field : ProviderData.class.getFields()) {
                map.put(field.getName(), field.get(this));
            }
            return JSON.std.asString(map);
        } catch (Exception e) {
            return "";
        }
    }
}
