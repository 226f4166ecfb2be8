/*
 * Wraps one private SharedPreferences file named smart_pref with static getters and setters for
 * int, long, boolean and String values. Each call looks the file up through the application
 * context. Each setter writes one key and commits it before returning.
 */
package com.taltafen.mini.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SmartPrefs {
    /**
     * Returns defValue when the key is absent; a key stored with another type, such as one written
     * by putLong, makes getInt throw ClassCastException.
     */
    public static int getInt2(Context context, String key, int defValue) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("smart_pref",Context.MODE_PRIVATE);
        return sp.getInt(key, defValue);
    }

    /**
     * commit() writes to disk synchronously and returns whether it succeeded, so each setter
     * blocks its caller until the write finishes.
     */
    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("smart_pref",Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        return editor.commit();
    }


    public static long getLong2(Context context, String key, long defValue) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("smart_pref",Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("smart_pref",Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        return editor.commit();
    }



    public static boolean getBoolean2(Context context, String key, boolean defValue) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("smart_pref",Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("smart_pref",Context.MODE_PRIVATE).edit();
        editor.putBoolean(key,value);
        return editor.commit();
    }


    /**
     * A key absent from the file yields defValue, which may itself be null.
     */
    public static String getString2(Context context, String key, String defValue) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("smart_pref",Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static boolean putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("smart_pref",Context.MODE_PRIVATE).edit();
        editor.putString(key,value);
        return editor.commit();
    }
}
