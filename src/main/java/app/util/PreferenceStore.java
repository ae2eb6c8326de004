/*
 * Wraps the private "USER_PREFS" preferences file. Each getter fixes the default returned for a
 * missing key, and each putter writes one value and commits it synchronously.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.ApiRequestTask;

public class PreferenceStore {

    private SharedPreferences preferences;
    /**
     * Replaced with a fresh editor on every put, so nothing carries over between calls.
     */
    private SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
    }

    public boolean getBooleanOrTrue(String key) {
        return preferences.getBoolean(key, true);
    }

    public boolean getBooleanOrFalse(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * The argument is the key, despite its name; a missing key gives an empty string.
     */
    public String getString(String defaultString) {
        return preferences.getString(defaultString, "");
    }

    public int getIntOrZero(String key) {
        return preferences.getInt(key, 0);
    }

    public int getIntOrDefault(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public int getIntOrOne(String key) {
        return preferences.getInt(key, 1);
    }

    public String getLanguage() {
        return preferences.getString("LAN", "en-gb");
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException
     * instead of returning the default.
     */
    public String getStringOrEmpty(String key) {
        return preferences.getString(key, "");
    }

    public void putBoolean(String key, boolean value) {
        editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit blocks until the write is stored on disk; its success result is not checked.
        editor.commit();
    }

    public void putString(String key, String value) {
        editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putUserString(String key, String value) {
        editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public void putInt(String key, int value) {
        editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

}
