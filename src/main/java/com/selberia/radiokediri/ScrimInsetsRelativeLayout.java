/*
 * Relative layout that overlays a scrim drawable on the system window insets, using the same steps
 * as the frame and linear variants. initAttributes loads the drawable and suppresses drawing until
 * fitSystemWindows has stored the insets, enabled drawing when a scrim exists and requested a
 * redraw. draw then paints the four inset strips above the children.
 */
package com.selberia.radiokediri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Index 0 of the ScrimInsetsFrameLayout styleable; when it is null, fitSystemWindows keeps
     * drawing off.
     */
    private Drawable scrim;
    /**
     * Copy of the most recent insets; draw paints nothing while it is null.
     */
    private Rect insets;
    /**
     * Scratch rectangle reused for the four strips, avoiding an allocation for each frame.
     */
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Initialisiert die Eigenschaften der View.
     *
     * @param context  Umgebungsdaten der Anwendung.
     * @param attrs    Konfigurierte Eigenschaften der View.
     * @param defStyle Standardstyle der View.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The frame variant's styleable is reused, so all three layouts share one attribute
        // definition.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(0);
        a.recycle();
        // Suppresses drawing until insets have been delivered.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the superclass has drawn the children, so it covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Moves the drawing origin by the scroll offset, so the strips stay at the visible
            // edges.
            canvas.translate(getScrollX(), getScrollY());

            // Oberer Rand

            tempBounds.set(0, 0, width, insets.top);
            // Example: width 720 and top inset 48 give a top strip from (0,0) to (720,48).
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Unterer Rand

            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Linker Rand

            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Rechter Rand

            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the caller's Rect do not shift the strips.
        this.insets = new Rect(insets);
        // Drawing is turned on only when a scrim exists to paint.
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets for this subtree.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable invalidate this view while it is attached.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            // Detaches the drawable's callback so it no longer refers to the view.
            scrim.setCallback(null);
        }
    }

    /**
     * Stores the callback; a later call overwrites it.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) { this.insetsCallback = insetsCallback;}

    /**
     * Möglicher Callback.
     */
    public interface InsetsCallback {}
}
