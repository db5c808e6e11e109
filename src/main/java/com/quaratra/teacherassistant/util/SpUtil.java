/*
 * Each call opens the one private preferences file through the application context, and reads fall
 * back to the caller's default.
 */
package com.quaratra.teacherassistant.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaratra.teacherassistant.app.MyApplication;

/** The app's saved strings (token, ishy, isone) in SharedPreferences. */
public class SpUtil {
    private static SharedPreferences preferences() {
        return MyApplication.context.getSharedPreferences("teacherassistant", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static void put(String key, String value) {
        // apply writes to disk in the background, but the next get sees the new value at once.
        preferences().edit().putString(key, value).apply();
    }
}
