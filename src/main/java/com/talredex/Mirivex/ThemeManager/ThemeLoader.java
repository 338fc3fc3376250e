package com.talredex.Mirivex.ThemeManager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;

/**
 * Takes the downloaded theme into the ThemeManager, then messages the launcher's handler, also
 * when the theme could not be had (the app then keeps its built-in colours).
 */
public class ThemeLoader implements OnGsonRetreivedListener {

    private final Handler handler;

    /**
     * The context is not kept; only the handler is used.
     */
    public ThemeLoader(Context context, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        if (model instanceof Themes) {
            ThemeManager.setThemes((Themes) model);
            // The flag is set only when a Themes model arrived.
            ApplicationController.isThemesEnabled = true;
        } else {
            Log.w("ThemeLoader", "no theme (HTTP " + httpStatus + "), built-in colours are kept");
        }
        // Sent in both branches, so the launcher's handler always hears back, whatever the HTTP
        // status.
        handler.sendEmptyMessage(0);
    }
}
