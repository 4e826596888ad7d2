/*
 * Offers two sets of accessors over one SharedPreferences file. The overloaded get and put pick
 * the typed method from the type of the default or the value. Every put commits before it returns,
 * so a read straight afterwards sees the new value. String lists pass through putString and
 * getString as JSON text.
 */
package com.tallavia.SilentCamera;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Reads and writes the app's settings in the SharedPreferences file "info". The push service reads
 * "notification" from the same file. String lists are stored as a JSON array string.
 */
public class Preferences {
    SharedPreferences sp;

    public Preferences(Context context) {
        sp = context.getSharedPreferences("info", Context.MODE_PRIVATE);
    }

    /**
     * The overload is chosen at compile time: get(key, 0) reads an int and get(key, 0L) reads a
     * long, and the platform throws ClassCastException if the stored entry has the other type.
     */
    public int get(String key, int def) { return getInt(key, def); }
    public boolean get(String key, boolean def) { return getBoolean(key, def); }
    public long get(String key, long def) { return getLong(key, def); }
    public String get(String key, String def) { return getString(key, def); }

    public void put(String key, int value) { putInt(key, value); }
    public void put(String key, boolean value) { putBoolean(key, value); }
    public void put(String key, long value) { putLong(key, value); }
    public void put(String key, String value) { putString(key, value); }

    public int getInt(String key, int def) { return sp.getInt(key, def); }
    public boolean getBoolean(String key, boolean def) { return sp.getBoolean(key, def); }
    public long getLong(String key, long def) { return sp.getLong(key, def); }
    public String getString(String key, String def) { return sp.getString(key, def); }

    /**
     * commit() writes synchronously, unlike apply(), so it blocks the calling thread until the
     * write ends.
     */
    public void putInt(String key, int value) { sp.edit().putInt(key, value).commit(); }
    public void putBoolean(String key, boolean value) { sp.edit().putBoolean(key, value).commit(); }
    public void putLong(String key, long value) { sp.edit().putLong(key, value).commit(); }
    public void putString(String key, String value) { sp.edit().putString(key, value).commit(); }

    public ArrayList<String> getStringList(String key, ArrayList<String> def) {
        String json = sp.getString(key, null);
        // A missing key returns the caller's default unchanged.
        if (json == null) return def;
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            // getString turns elements that are not strings into text; for example 5 becomes "5".
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            // Text that is not a JSON array falls back to def, and any items parsed so far are
            // dropped.
            return def;
        }
        return list;
    }

    public void putStringList(String key, ArrayList<String> list) {
        // Example: a list of a and b is stored as the text ["a","b"].
        putString(key, new JSONArray(list).toString());
    }
}
