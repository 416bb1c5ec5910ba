/*
 * Shared setup for the app's screens. onCreate lets the subclass set its layout, then adopts the
 * layout's toolbar as the action bar and turns on up navigation. onPostCreate then reads the
 * theme's dark primary colour and passes it on. Subclasses supply the layout, the toolbar and
 * parent switches, and the parent class list that ParentLookup searches. onCreateOptionsMenu with
 * an inflater only defers to the platform's own menu handling.
 */
package com.selberia.radiokediri;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens. It sets the content view through the subclass's
 * {@link #setContentView()} hook, installs the layout's toolbar as the action bar and hands the
 * toolbar colours of the theme to {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent it can navigate up to.
     */
    public static class ParentLookup {
        /**
         * @param activity The activity to look up.
         * @param theme    The name of the theme family; all of them navigate alike.
         * @return TRUE if the activity's class list names a parent before this activity.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            String[] classNames = activity.getParentClassNamesArray();
            String simpleName = activity.getClass().getSimpleName();
            // The null check in the loop condition ends the loop at once when there is no class
            // list, so the lookup falls through to FALSE.
            for (int i = 0; classNames != null && i < classNames.length; i++) {
                if (simpleName.equals(classNames[i])) {
                    // Only the first matching name counts. With the list {"Main", "Detail"},
                    // Detail sits at index 1 and has a parent, while Main at index 0 has none, as
                    // does a class missing from the list.
                    return i > 0;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar is looked up by id below. A layout
        // without R.id.toolbar leaves the action bar as the theme provides it.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // The up arrow needs two things: an action bar, which is null when the theme has none and
        // no toolbar was set, and the subclass reporting that a parent is reachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Hands the theme's dark toolbar colour to the subclass once its views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // Subclasses get -1 when the theme doesn't define colorPrimaryDark; the overlay passed
        // here is always -1.
        int darkSwatch = -1;
        if (getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) {
            darkSwatch = value.data;
        }
        onToolbarSwatchReady(darkSwatch, -1);
    }

    /**
     * Sets the title shown in the toolbar.
     *
     * @param titleId The string resource of the title.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes building the options menu after the subclass has inflated its items.
     *
     * @param inflater     The inflater the subclass used.
     * @param menu         The menu being built.
     * @param searchAction TRUE if a search action should be offered; this app has none.
     * @return TRUE so that the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchAction) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded after the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar colours are known.
     *
     * @param darkSwatch    The dark toolbar colour, or -1 if the theme has none.
     * @param customOverlay The colour of the controls, or -1 for the toolbar theme's colour.
     */
    protected abstract void onToolbarSwatchReady(int darkSwatch, int customOverlay);

    /**
     * Sets the layout of the screen.
     */
    protected abstract void setContentView();
}
