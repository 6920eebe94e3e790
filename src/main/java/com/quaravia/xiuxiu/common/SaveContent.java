/*
 * Static helpers that store and read string and int values by key in one private SharedPreferences
 * file. A null context makes the writes do nothing and makes the reads return the defaults, null
 * or 0.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveContent {
    /**
     * All four methods use this one file, so string and int keys share one namespace, and reading
     * a key with the other type's getter throws ClassCastException.
     */
    private static final String filenName = "splash_pref";

    public static void save(Context context, String name, String value) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(filenName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(name, value);
        editor.apply();
        editor.commit();
    }

    public static String read(Context context, String name) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filenName, Context.MODE_PRIVATE);
            // A missing key gives null.
            return sharedPreferences.getString(name, null);
        } else
            return null;
    }

    public static void saveInt(Context context, String name, int value) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(filenName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(name, value);
        editor.apply();
        editor.commit();
    }

    public static int readInt(Context context, String name) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(filenName, Context.MODE_PRIVATE);
            // The default of 0 means a missing key and a stored 0 read the same.
            return sharedPreferences.getInt(name, 0);
        } else
            return 0;
    }
}
