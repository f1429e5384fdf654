package com.pelnorix.v2.sdk.model.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

/**
 * Typed access to one SharedPreferences file. Setters called inside executeTransaction go into one
 * editor that is committed once at the end of the outermost block; outside a transaction each
 * setter commits on its own.
 */
public abstract class BaseSettings {

    /** Returned by int getters for a key that was never stored. */
    public static final int INT_NULL_VALUE = -1;

    private final Context context;
    private final SharedPreferences preferences;
    private final ThreadLocal<SharedPreferences.Editor> transaction = new ThreadLocal<>();

    protected BaseSettings(Context context, String fileName) {
        this.context = context;
        this.preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void executeTransaction(Runnable block) {
        if (transaction.get() != null) {
            block.run();
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        transaction.set(editor);
        try {
            block.run();
        } finally {
            transaction.remove();
            editor.commit();
        }
    }

    /**
     * Runs inline in the caller's thread, so a read right after it sees the new values.
     */
    public void executeTransaction(Handler handler, Runnable block) {
        executeTransaction(block);
    }

    private SharedPreferences.Editor editor() {
        SharedPreferences.Editor editor = transaction.get();
        return editor != null ? editor : preferences.edit();
    }

    private void save(SharedPreferences.Editor editor) {
        if (transaction.get() == null) editor.commit();
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    protected void putBoolean(String key, boolean value) {
        save(editor().putBoolean(key, value));
    }

    protected int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    protected void putInt(String key, int value) {
        save(editor().putInt(key, value));
    }

    protected long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    protected void putLong(String key, long value) {
        save(editor().putLong(key, value));
    }

    protected float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    protected void putFloat(String key, float value) {
        save(editor().putFloat(key, value));
    }

    protected String getString(String key) {
        return preferences.getString(key, null);
    }

    protected void putString(String key, String value) {
        save(editor().putString(key, value));
    }

    protected void remove(String key) {
        save(editor().remove(key));
    }
}
