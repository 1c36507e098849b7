package app.barcode;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenvolia.barcode.IntentBarcode;
import com.fenvolia.barcode.IntentBarcodeEvent;

/**
 * Keeps the current rule, the code that the condition and the event match, and has the host query them when it
 * changes.
 */
@SuppressWarnings("deprecation")
public class BarcodeRuleHolder {
    private static final String KEY_RULE = "CurrentRuleText";

    public static void setRule(Context context, BarcodeMatchRule rule) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_RULE, rule.getParameters()).apply();
        Bundle passThroughData = new Bundle();
        passThroughData.putString(KEY_RULE, rule.getParameters());
        new IntentBarcode(context).requestQuery(passThroughData);
        new IntentBarcodeEvent(context).requestQuery(passThroughData);
    }

    public static String getCurrentRuleText(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_RULE, null);
    }
}
