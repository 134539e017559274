/*
 * Wraps one private SharedPreferences file in typed getters and setters for string, boolean and
 * int values. It is used as a single shared instance. It reaches the file through
 * C25App.getInstance, so it only works once the application object exists.
 */
package uk.galmevex.c25k.utils;

import android.content.Context;
import android.content.SharedPreferences;

import uk.galmevex.c25k.C25App;
import uk.galmevex.c25k.R;

/**
 * Local state, kept in the preferences file named by R.string.app_name (the file C25Dialog's reset
 * clears).
 */
public class SettingsUtils {

    private static final SettingsUtils instance = new SettingsUtils();

    public static SettingsUtils getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        Context context = C25App.getInstance();
        // The file is looked up on every call instead of being cached. As with SharedPreferences,
        // a key must be read with the same type it was stored with.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public boolean getValue(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public int getValue(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putValue(String key, String value) {
        // commit() writes before returning, so a read right after a put sees the new value.
        prefs().edit().putString(key, value).commit();
    }

    public void putValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public void putValue(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }
}
