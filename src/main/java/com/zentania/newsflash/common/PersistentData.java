/*
 * Wraps one private SharedPreferences file. Chainable put, remove and clear calls share one editor
 * that is created on first use. apply() then writes the batch asynchronously, while commit()
 * writes it synchronously and reports whether it succeeded. The getters read the preferences
 * object directly, never the pending editor.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * One SharedPreferences file. Writes are batched in one editor until apply() or commit(); reads
 * see only what has been applied.
 */
public class PersistentData {
    private final SharedPreferences preferences;
    /**
     * Null between batches. Every write call reuses the same editor until apply or commit ends the
     * batch.
     */
    private SharedPreferences.Editor editor;

    public PersistentData(String name, Context context) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public PersistentData put(String key, boolean value) {
        edit().putBoolean(key, value);
        return this;
    }

    public PersistentData put(String key, int value) {
        edit().putInt(key, value);
        return this;
    }

    public PersistentData put(String key, long value) {
        edit().putLong(key, value);
        return this;
    }

    public PersistentData put(String key, String value) {
        edit().putString(key, value);
        return this;
    }

    public PersistentData remove(String key) {
        edit().remove(key);
        return this;
    }

    /**
     * SharedPreferences.Editor performs clear before the other edits of the same batch, whatever
     * order they were called in.
     */
    public PersistentData clear() {
        edit().clear();
        return this;
    }

    public void apply() {
        // No put since the last flush means there is nothing to write.
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    public boolean commit() {
        // With no pending editor, commit reports success. The editor is dropped even when commit
        // fails, so those changes are lost rather than kept for a retry.
        boolean result = editor == null || editor.commit();
        editor = null;
        return result;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
