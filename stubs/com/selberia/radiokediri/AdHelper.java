/*
 * STAND-IN for the ad service, which is not rebuilt here. It shows no ad: the ad space stays
 * hidden and a refresh does nothing.
 */
package com.selberia.radiokediri;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content ad loader: it shows no ad.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Hides the ad space, since no ad is loaded.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing, since no ad is shown.
     */
    public static void refresh() {
    }
}
