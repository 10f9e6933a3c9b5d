/*
 * Keeps settings in one private preferences file. An instance holds a handle used for the language
 * string, while the static int helpers reopen the same file by name on every call, so both paths
 * share one store.
 */
package com.telvitor.zhendaen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings: the chosen language and plain int values.
 */
public class SharedPreferencesUtil {

    private static final String NAME = "zhenda_config";
    private static final String KEY_LANGUAGE = "language";

    private final SharedPreferences sp;

    public SharedPreferencesUtil(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "en" until a language is set.
     */
    public String getLanguage() {
        return sp.getString(KEY_LANGUAGE, "en");
    }

    public void setLanguage(String language) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getLanguage call right after this already sees the new value.
        sp.edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static int getValue(Context context, String key, int def) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(key, def);
    }

    public static void putValue(Context context, String key, int value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
