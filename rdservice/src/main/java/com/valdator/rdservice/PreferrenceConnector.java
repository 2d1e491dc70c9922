package com.valdator.rdservice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: one private SharedPreferences file, string values only.
 */
public class PreferrenceConnector {

    public static final String PREF_NAME = "valdator_rdservice";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String readString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    /**
     * A null value removes the key, so a later read gives the default.
     */
    public static void writeString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }
}
