package com.fenvolia.barcode;

import com.fenvolia.common.tasker.ActivityConfigTaskerPlugin;

/**
 * The config screen of the barcode event.
 */
public class ActivityConfigConditionTaskerBarcodeEvent extends ActivityConfigTaskerPlugin {
    @Override
    protected Class<IntentBarcodeEvent> getPluginClass() {
        return IntentBarcodeEvent.class;
    }
}
