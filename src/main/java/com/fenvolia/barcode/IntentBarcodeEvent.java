/*
 * Marks the barcode condition as an event in every case by returning true from both isEvent and
 * isTaskerEvent, whatever the stored event flag says, and points to its own configuration screen
 * while inheriting matching unchanged.
 */
package com.fenvolia.barcode;

import android.content.Context;
import android.content.Intent;

public class IntentBarcodeEvent extends IntentBarcode {
    public IntentBarcodeEvent(Context context) {
        super(context);
    }

    @Override
    protected Class getConfigActivity() {
        return ActivityConfigConditionTaskerBarcodeEvent.class;
    }

    @Override
    public boolean isConditionSatisfied() {
        return super.isConditionSatisfied();
    }

    @Override
    protected boolean isEvent() {
        return true;
    }

    public IntentBarcodeEvent(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected boolean isTaskerEvent() {
        return true;
    }
}
