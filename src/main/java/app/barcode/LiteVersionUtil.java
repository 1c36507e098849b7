/*
 * Static helpers around the lite check and the app's status. The lite check asks the package
 * manager for the unlock package. Each match notification is also written to private "Status"
 * preferences, so the three getters can read back the title, message and hint of the last match
 * later.
 */
package app.barcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.fenvolia.common.CommonHelpers;
import com.fenvolia.common.Util;
import com.fenvolia.common8.NotificationInfo;
import com.fenvolia.log.Logger;

/**
 * The lite version's limit, and the app's status: the last match, as notified. The full version is bought by
 * installing the unlock package.
 */
public class LiteVersionUtil {
    private static final String UNLOCK_PACKAGE = "com.fenvolia.barcode.unlock";

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the only path that reports lite.
     */
    public static boolean isLiteVersion(Context context) {
        try {
            context.getPackageManager().getPackageInfo(UNLOCK_PACKAGE, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static void warnIfLite(Context context) {
        if (isLiteVersion(context)) Util.showToast(context, "Lite Version: scanned codes are cut to 3 characters");
    }

    /**
     * The text goes to the app's Logger unchanged.
     */
    public static void logScannedBarcode(Context context, String text) {
        Logger.get(context).log(text);
    }

    public static void reportError(Context context, Exception exception) {
        Util.handleException(context, exception);
    }

    /**
     * The stored values and the notification carry the same title, text and hint. The fixed id
     * "match" means each new match replaces the previous notification, and the preferences keep
     * only the latest.
     */
    public static void notifyConditionMatched(Context context, String text) {
        String title = "Condition matched";
        String hint = CommonHelpers.getAppName(context);
        getStatus(context).edit().putString("title", title).putString("message", text).putString("hint", hint).apply();
        new NotificationInfo(context).setChannelId("Matches").setId("match").setTitle(title).setText(text).setHint(hint).notifyAutomaticType();
    }

    /**
     * Each getter gives null until a first match has been stored.
     */
    public static String getStatusTitle(Context context) {
        return getStatus(context).getString("title", null);
    }

    public static String getStatusMessage(Context context) {
        return getStatus(context).getString("message", null);
    }

    public static String getStatusHint(Context context) {
        return getStatus(context).getString("hint", null);
    }

    /**
     * The status lives in its own "Status" preferences file, apart from the default preferences.
     */
    private static SharedPreferences getStatus(Context context) {
        return context.getSharedPreferences("Status", Context.MODE_PRIVATE);
    }
}
