package com.fenvolia.log;

import android.content.Context;

import com.fenvolia.common.LogKeys;

/**
 * Writes entries to the app's log under the key of their part.
 */
public class ActivityLogTabs {
    // Nothing is written unless enabled.
    public static void log(Context context, String message, boolean enabled, LogKeys key, String tag) {
        if (enabled) Logger.get(context).log(key + " " + tag + ": " + message);
    }
}
