/*
 * Compares the device's SDK level with a given API level: at least is inclusive, below is
 * exclusive.
 */
package com.fenvolia.common8;

import android.os.Build;

public class ApiLevel {
    public static boolean isAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isBelow(int level) {
        return Build.VERSION.SDK_INT < level;
    }
}
