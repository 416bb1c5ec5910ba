/*
 * Turns a position in the activity_000_classes string array into that activity's label. The array
 * entry is a class name relative to the app's package, and the package manager resolves it to the
 * label declared for that activity.
 */
package com.selberia.radiokediri;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the labels of the app's activities.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * @param index An index into the activity_000_classes array.
     * @return The label of that activity, or "" for an unknown index.
     */
    public static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        // An entry such as "Main" becomes the component <package>.Main. An entry that names no
        // declared activity lands in the catch and gives "".
        ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        try {
            return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
