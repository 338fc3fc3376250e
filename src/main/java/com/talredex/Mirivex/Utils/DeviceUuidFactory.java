/*
 * Returns one random UUID per installation: the constructor reads it from the private preferences
 * file device_id, or makes one and saves it the first time, so every later instance returns the
 * same string.
 */
package com.talredex.Mirivex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A random id made once for this installation and kept in its preferences. */
public class DeviceUuidFactory {

    private final String uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String stored = prefs.getString("device_id", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            // apply saves in the background; this instance keeps the new value anyway.
            prefs.edit().putString("device_id", stored).apply();
        }
        uuid = stored;
    }

    public String getDeviceUuid() {
        return uuid;
    }
}
