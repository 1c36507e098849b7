package com.fenvolia.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import concurrency.Background;

/**
 * Runs the Scan Barcode action that the host fired, with no screen of its own: the action starts the scan screen
 * for a result and waits for it, this activity hands that result to the action, and the action's result goes
 * back to the host.
 */
public class ActivityScanCode extends Activity {
    private IntentScanBarcode action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        action = new IntentScanBarcode(this, getIntent());
        Background.execute(() -> {
            action.reportResult(getIntent(), action.fire());
            runOnUiThread(this::finish);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        action.onActivityResult(requestCode, resultCode, data);
    }
}
