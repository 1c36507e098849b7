/*
 * Turns a fire intent into the action object that runs it, choosing by the plugin class name
 * stored in the intent's bundle, and passes along the context given at construction.
 */
package app.barcode;

import android.content.Context;
import android.content.Intent;

import com.fenvolia.barcode.IntentGenerateBarcode;
import com.fenvolia.barcode.IntentScanBarcode;
import com.fenvolia.common.tasker.IntentTaskerActionPlugin;
import com.fenvolia.common.tasker.IntentTaskerPlugin;
import com.fenvolia.common.tasker.ServiceLongRunningTaskerAction;

/**
 * Makes the action that a fire intent's bundle names: Scan Barcode or Generate Barcode.
 */
public class BarcodeActionFactory implements ServiceLongRunningTaskerAction.IntentFactory {
    private final Context context;

    public BarcodeActionFactory(Context context) {
        this.context = context;
    }

    @Override
    public IntentTaskerActionPlugin create(Intent intent) {
        // The bundle stores the fully qualified class name of the chosen action.
        String pluginClass = intent.getBundleExtra(IntentTaskerPlugin.EXTRA_BUNDLE).getString(IntentTaskerPlugin.KEY_PLUGIN_CLASS);
        if (IntentScanBarcode.class.getName().equals(pluginClass)) return new IntentScanBarcode(context, intent);
        // Any other value, including a missing class key, gives Generate Barcode, so Scan is
        // picked only on an exact name match.
        return new IntentGenerateBarcode(context, intent);
    }
}
