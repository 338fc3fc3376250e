/*
 * Holds one process-wide instance, created on the first getInstance call from the application
 * context. Getters return the given default, or 0 for ints, when a key is missing. Setters save
 * with apply(), so a read right after a write sees the new value while the disk write happens in
 * the background.
 */
package com.mirivex.groupchat.mvp;

import android.content.Context;
import android.content.SharedPreferences;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

/**
 * Key/value store of the group chat (user id, time zone, badge flag, instance id), kept in the
 * app's shared preferences file "groupchat_prefs".
 */
public class DataManager {

    private static DataManager instance;
    private final SharedPreferences prefs;

    private DataManager(Context context) {
        prefs = context.getSharedPreferences("groupchat_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager(ApplicationController.getContext());
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
