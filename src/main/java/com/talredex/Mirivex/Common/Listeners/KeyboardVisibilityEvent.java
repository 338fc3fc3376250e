package com.talredex.Mirivex.Common.Listeners;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Reports when the soft keyboard opens or closes: the visible part of the window shrinking by more
 * than 15% of the screen counts as an open keyboard.
 */
public class KeyboardVisibilityEvent {

    public interface KeyboardVisibilityEventListener {
        void onVisibilityChanged(boolean isOpen);
    }

    public static void setEventListener(Activity activity, KeyboardVisibilityEventListener listener) {
        final View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts as closed, so a keyboard already open at the first layout is reported once.
            private boolean wasOpen = false;
            private final Rect visible = new Rect();

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(visible);
                int screenHeight = root.getRootView().getHeight();
                // Example: root height 2000 px and visible frame 1400 px: 600 > 300, so the
                // keyboard counts as open.
                boolean isOpen = screenHeight - visible.height() > screenHeight * 0.15f;
                // The listener is called only on a change, not on every layout pass.
                if (isOpen != wasOpen) {
                    wasOpen = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }
}
