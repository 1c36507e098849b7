package com.fenvolia.barcode;

import com.fenvolia.common.tasker.ActivityConfigTaskerPlugin;

/**
 * The config screen of the barcode condition.
 */
public class ActivityConfigConditionTaskerBarcode extends ActivityConfigTaskerPlugin {
    @Override
    protected Class<IntentBarcode> getPluginClass() {
        return IntentBarcode.class;
    }
}
