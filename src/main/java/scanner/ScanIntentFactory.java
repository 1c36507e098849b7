/*
 * Packs scan options into the extras of an intent for the scan screen, launches it with a fixed
 * request code, and turns the matching result into a ScanResult. startScan needs context to be an
 * Activity. That Activity's onActivityResult must pass its arguments to parseScanResult, which
 * accepts only this request code.
 */
package scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvolia.barcode.ActivityScanBarcodeNew;

/**
 * Makes the intent that opens the scan screen with its options, starts it for a result, and reads that result.
 */
public class ScanIntentFactory {
    public static final String EXTRA_SHOW_LOG = "showLog";
    public static final String EXTRA_SHOW_RESULT = "showResult";
    public static final String EXTRA_RESULT_KEY = "resultKey";
    public static final String EXTRA_TIMEOUT = "timeout";
    public static final String EXTRA_CONTINUOUS = "continuous";
    public static final String EXTRA_NOTIFY = "notify";
    public static final String EXTRA_CONTENTS = "contents";
    private static final int REQUEST_CODE = 4931;
    private final Context context;

    public ScanIntentFactory(Context context) {
        this.context = context;
    }

    /**
     * The Boolean parameters are unboxed, so a null one throws NullPointerException.
     */
    public Intent createScanIntent(Boolean showLog, Boolean showResult, String resultKey, int timeout, Boolean continuous, Boolean notify) {
        return new Intent(context, ActivityScanBarcodeNew.class)
                .putExtra(EXTRA_SHOW_LOG, showLog.booleanValue())
                .putExtra(EXTRA_SHOW_RESULT, showResult.booleanValue())
                .putExtra(EXTRA_RESULT_KEY, resultKey)
                .putExtra(EXTRA_TIMEOUT, timeout)
                .putExtra(EXTRA_CONTINUOUS, continuous.booleanValue())
                .putExtra(EXTRA_NOTIFY, notify.booleanValue());
    }

    // context is the Activity that gets the result.
    public void startScan(Boolean showLog, Boolean showResult, String resultKey, int timeout, Boolean continuous, Boolean notify) {
        ((Activity) context).startActivityForResult(createScanIntent(showLog, showResult, resultKey, timeout, continuous, notify), REQUEST_CODE);
    }

    // Null unless the result is the scan screen's and RESULT_OK.
    public static ScanResult parseScanResult(int requestCode, int resultCode, Intent data) {
        // Another request code, a cancel or missing data returns null; a result without the
        // contents extra still gives a ScanResult whose contents are null.
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) return null;
        return new ScanResult(data.getStringExtra(EXTRA_CONTENTS));
    }
}
