package com.fenvolia.barcode;

import com.fenvolia.common.tasker.ActivityConfigTaskerPlugin;

/**
 * The config screen of the Generate Barcode action.
 */
public class ActivityConfigGenerateBarcode extends ActivityConfigTaskerPlugin {
    @Override
    protected Class<IntentGenerateBarcode> getPluginClass() {
        return IntentGenerateBarcode.class;
    }
}
