package com.mirivex.groupchat.utilities;

import android.os.Build;

/** Device facts for support emails. */
public class DeviceUtils {

    /** Maker and model, e.g. "Google Pixel 7"; the model alone when it already names the maker. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Compared case-insensitively. An empty manufacturer prefixes every model, so the model
        // alone is returned.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
            return model;
        return manufacturer + " " + model;
    }
}
