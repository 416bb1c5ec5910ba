/*
 * Reads values from a context's theme: attribute lookups, a theme wrapper, the primary text
 * colour, and a half-and-half blend with the theme's primary colour.
 */
package com.selberia.radiokediri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Helpers that read colours and styles from the theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return The resource id that the attribute points at in the context's theme, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set, references are followed to the final resource; an attribute the
        // theme doesn't define gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return A context that applies the given theme on top of the context's theme.
     */
    public static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * @return The primary text colour of the context's theme, which controls are drawn in.
     */
    public static int getControlColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White is used when the theme sets no primary text colour; the colour is read into a
        // local because the array must be recycled before returning.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * @return The colour mixed half and half with the primary colour of the context's theme.
     */
    public static int blendColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // With no colorPrimary in the theme the default is the colour itself, so the blend returns
        // it unchanged.
        int primary = a.getColor(0, color);
        a.recycle();
        // Each channel is averaged with integer division: opaque black with opaque white gives
        // alpha 255 and red, green and blue of 127.
        return Color.argb((Color.alpha(color) + Color.alpha(primary)) / 2,
                (Color.red(color) + Color.red(primary)) / 2,
                (Color.green(color) + Color.green(primary)) / 2,
                (Color.blue(color) + Color.blue(primary)) / 2);
    }
}
