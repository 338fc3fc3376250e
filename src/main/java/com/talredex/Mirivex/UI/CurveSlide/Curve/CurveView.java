/*
 * A Drawable that fills one ellipse in the curve_background colour. setScreenHeight sets the
 * ellipse's half-height and asks for a redraw, and draw rebuilds the oval from the current bounds
 * on every pass.
 */
package com.talredex.Mirivex.UI.CurveSlide.Curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.talredex.ui.R;

/**
 * Background of the curve main screen: the upper half of an ellipse, screenHeight pixels tall,
 * standing on the bottom edge of the bounds.
 */
public class CurveView extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int screenHeight;

    public CurveView(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.curve_background));
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The oval reaches 10% of the width past each side. Example: bounds 0..1000 wide with
        // bottom 1600 and screenHeight 800 give an oval from -100 to 1100 across and 800 to 2400
        // down. Before setScreenHeight the height is 0 and nothing shows.
        float overhang = b.width() * 0.1f;
        canvas.drawOval(new RectF(b.left - overhang, b.bottom - screenHeight, b.right + overhang,
                b.bottom + screenHeight), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
