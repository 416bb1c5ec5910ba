/*
 * TextView that keeps its marquee scrolling without focus by always reporting itself as focused.
 * The focus-change overrides pass only gains of view or window focus to the superclass, so a loss
 * of focus never reaches TextView and the scrolling keeps running.
 */
package com.selberia.radiokediri;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * Variante einer {@link android.widget.TextView}, deren Text auch dann scrollt, wenn die View
 * nicht den Fokus besitzt.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * @see android.widget.TextView#isFocused()
     */
    @Override
    public boolean isFocused() {
        // Always true, so TextView treats the view as focused and keeps the marquee running.
        return true;
    }

    /**
     * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losses are dropped, so TextView never sees the view lose focus.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * @see android.widget.TextView#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // A window losing focus is ignored for the same reason.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
