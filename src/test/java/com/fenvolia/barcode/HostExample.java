/*
 * Runs the three plug-in flows end to end through TaskerHost and prints the host's view of each,
 * showing output rather than asserting it. Each action is fired, the started service or activity
 * is run, and the completion intent is read. The scan also opens the scan screen and delivers its
 * result back to the activity that asked for it.
 */
package com.fenvolia.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvolia.common.tasker.IntentTaskerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): the host fires Generate Barcode with -Dtext and -Dsize, fires Scan Barcode with Trigger
 * Conditions on while the camera films -Dcamera.picture, then queries the barcode condition, and prints each
 * result.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        TaskerHost host = new TaskerHost();
        // System properties override the text and size, which default to "hello world" and "250".
        host.fire(host.bundle(IntentGenerateBarcode.class,
                R.string.config_qrtext, System.getProperty("text", "hello world"), R.string.config_qrsize, System.getProperty("size", "250")));
        host.startStarted();
        print("Generate Barcode", host.completion());

        host.fire(host.bundle(IntentScanBarcode.class, R.string.config_sr2, true, R.string.config_hint, "code", R.string.config_command, "command", R.string.config_parameters, "parameters"));
        Activity scanCode = host.startStarted();
        host.deliverResult(scanCode, host.openScanScreen(scanCode));
        print("Scan Barcode", host.completion());

        // The bundle sets only the result variable names and no filter.
        Object[] query = host.query(host.bundle(IntentBarcode.class, R.string.config_hint, "code", R.string.config_command, "command", R.string.config_parameters, "parameters"), null);
        System.out.println("Barcode condition: result " + query[0] + ", variables " + toMap((Bundle) query[1]));
    }

    private static void print(String action, Intent completion) {
        Bundle vars = completion.getBundleExtra(IntentTaskerPlugin.EXTRA_VARIABLES);
        // A missing result code prints as 0.
        System.out.println(action + ": result " + completion.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0)
                + ", error " + vars.getString("%err") + ", variables " + toMap(vars));
    }

    private static String toMap(Bundle bundle) {
        StringBuilder map = new StringBuilder();
        // Keys are sorted so that the printed order doesn't depend on the bundle, and a null
        // bundle prints as nothing.
        if (bundle != null) for (String key : new java.util.TreeSet<>(bundle.keySet())) map.append(key).append('=').append(bundle.get(key)).append(' ');
        return map.toString().trim();
    }
}
