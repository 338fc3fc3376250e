/*
 * Keeps one selected position and rebuilds all children on every layout pass, asking the adapter
 * for a fresh view per position, so child index i is always adapter position i. The data-set
 * observer and setSelection only request a layout; onLayout places each child at an angle that
 * grows with its distance from the selection. Touch handling finds children by the rectangles of
 * the last layout.
 */
package com.talredex.Mirivex.UI;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Gallery-like list laid out on an arc: the selected item sits at the top of the arc, its
 * neighbours follow it down both sides. Dragging sideways steps the selection, tapping a side item
 * selects it, tapping the selected item clicks it.
 */
public class WheelUI extends AdapterView<BaseAdapter> {
    /** Angle between two neighbouring items on the arc, in degrees. */
    private static final float STEP_DEGREES = 28f;

    private BaseAdapter adapter;
    private int selectedPosition = INVALID_POSITION;
    private int animationDuration;
    private float downX;
    private final int touchSlop;
    /** Lays the items out again when the adapter's data change, as an AdapterView does. */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }
    };

    public WheelUI(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        // A new adapter selects its first item, or INVALID_POSITION when the adapter is null or
        // empty.
        selectedPosition = adapter != null && adapter.getCount() > 0 ? 0 : INVALID_POSITION;
        requestLayout();
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    @Override
    public View getSelectedView() {
        return getChildCount() > selectedPosition && selectedPosition >= 0 ? getChildAt(selectedPosition) : null;
    }

    public void setAnimationDuration(int animationDurationMillis) {
        this.animationDuration = animationDurationMillis;
    }

    public void setSelection(int position, boolean animate) {
        setSelection(position);
    }

    @Override
    public void setSelection(int position) {
        // Out-of-range positions are ignored. An in-range position notifies the listener even when
        // it is already selected.
        if (position < 0 || position >= getCount())
            return;
        selectedPosition = position;
        requestLayout();
        if (getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position,
                    adapter.getItemId(position));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        removeAllViewsInLayout();
        int count = getCount();
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, null, this);
            addViewInLayout(child, i, generateDefaultLayoutParams(), true);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // An angle of 90° is the top of the arc, and each step away from the selection turns
            // 28°: later positions go right and earlier ones go left. Items up to 3 steps away
            // stay within 0..180° (3 × 28 = 84); the 4th step (112°) makes an item invisible.
            double angle = Math.toRadians(90 + (selectedPosition - i) * STEP_DEGREES);
            if (angle < 0 || angle > Math.PI) {
                child.setVisibility(INVISIBLE);
            }
            // ellipse centred on the bottom edge, passing through the top of the view
            float cx = width / 2f + (float) Math.cos(angle) * (width - cw) / 2f;
            // Example: in a 600×400 view with 100×100 children, the selected child gets cx 300 and
            // cy 100, so l is 250 and t is 50. One step later (62°) gives cx ≈ 300 + 0.469 × 250 ≈
            // 417 and cy ≈ 400 − 0.883 × 300 ≈ 135.
            float cy = height - (float) Math.sin(angle) * (height - ch);
            int l = (int) (cx - cw / 2f);
            int t = (int) (cy - ch / 2f);
            // Keeps each child fully inside the view vertically; near the ends of the arc, cy
            // approaches height and t would otherwise overhang the bottom edge.
            t = Math.max(0, Math.min(t, height - ch));
            child.layout(l, t, l + cw, t + ch);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Returning true on ACTION_DOWN makes the view receive the ACTION_UP of the same
                // gesture.
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > touchSlop) {
                    // A drag wider than the touch slop moves one step per sixth of the width, with
                    // at least one step; dragging left selects later items. Example: width 600 and
                    // dx −250 give round(2.5) = 3 steps, clamped to the last position.
                    int steps = Math.max(1, Math.round(Math.abs(dx) / (getWidth() / 6f)));
                    int target = selectedPosition + (dx < 0 ? steps : -steps);
                    setSelection(Math.max(0, Math.min(getCount() - 1, target)));
                    return true;
                }
                // A tap on the selected child clicks it, a tap on another visible child selects
                // it, and a tap on empty space does nothing.
                int hit = childAt(event.getX(), event.getY());
                if (hit == selectedPosition && hit != INVALID_POSITION)
                    performItemClick(getChildAt(hit), hit, adapter.getItemId(hit));
                else if (hit != INVALID_POSITION)
                    setSelection(hit);
                return true;
        }
        return true;
    }

    private int childAt(float x, float y) {
        // Scans from the last child down and skips hidden children, returning the child index,
        // which is also the adapter position.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View c = getChildAt(i);
            if (c.getVisibility() == VISIBLE && x >= c.getLeft() && x < c.getRight()
                    && y >= c.getTop() && y < c.getBottom())
                return i;
        }
        return INVALID_POSITION;
    }
}
