/*
 * Draws a light grey bar, at least one pixel high, just below the visible rows of a RecyclerView,
 * spanning the width inside the list's side padding.
 */
package com.mirivex.groupchat.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Utils.Utils;

/** A 1 dp grey line under each row of a list; under the last row too when includeLast is set. */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;
    private final boolean includeLast;

    public SimpleDividerItemDecoration(Context context, boolean includeLast) {
        paint.setColor(Color.LTGRAY);
        // The height is held at 1 px or more, so the line cannot vanish when the dp conversion
        // rounds down to 0.
        height = Math.max(1, Utils.dipConverter(context, 1));
        this.includeLast = includeLast;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the visible rows are children here, so without includeLast the last on-screen row
        // gets no line; an empty list gives -1, and nothing is drawn.
        int count = includeLast ? parent.getChildCount() : parent.getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                    child.getBottom() + height, paint);
        }
    }
}
