package com.fenvolia.barcode;

import com.fenvolia.common.tasker.ActivityConfigTaskerPlugin;

/**
 * The config screen of the Scan Barcode action.
 */
public class ActivityConfigScanBarcode extends ActivityConfigTaskerPlugin {
    @Override
    protected Class<IntentScanBarcode> getPluginClass() {
        return IntentScanBarcode.class;
    }
}
