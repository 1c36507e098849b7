package com.fenvolia.barcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvolia.barcode.scanner.camera.CameraSourcePreview;
import com.fenvolia.common.tasker.BroadcastReceiverFire;
import com.fenvolia.common.tasker.BroadcastReceiverQuery;
import com.fenvolia.common.tasker.IntentTaskerPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * Plays the automation host (fire and query broadcasts, with the bundles its config screens save), and Android's
 * part where Robolectric does not: starting what was started, creating a surface, delivering a result.
 */
public class TaskerHost {
    static final String ACTION_COMPLETE = "host.COMPLETE";
    final Application app = RuntimeEnvironment.getApplication();

    // The app's start-up tasks run in the background: wait for them, as they clear the log.
    TaskerHost() {
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("MoveLegacyFilesIfAvailablesssssss"));
    }

    // A plug-in's bundle: key resources and their values, in pairs.
    Bundle bundle(Class<? extends IntentTaskerPlugin> plugin, Object... values) {
        Bundle bundle = new Bundle();
        bundle.putString(IntentTaskerPlugin.KEY_PLUGIN_CLASS, plugin.getName());
        for (int i = 0; i < values.length; i += 2) {
            String key = app.getString((Integer) values[i]);
            if (values[i + 1] instanceof Boolean) bundle.putBoolean(key, (Boolean) values[i + 1]);
            else bundle.putString(key, (String) values[i + 1]);
        }
        return bundle;
    }

    // Broadcasts FIRE_SETTING as the host does, with its completion intent.
    void fire(Bundle bundle) {
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app, BroadcastReceiverFire.class)
                .putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, bundle)
                .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT", new Intent(ACTION_COMPLETE).toUri(Intent.URI_INTENT_SCHEME)));
        idle();
    }

    // Starts the service or activity that the last fire started.
    Activity startStarted() {
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(ServiceLongRunningTaskerActionAutoBarcode.class, service).create().startCommand(0, 1);
            return null;
        }
        Intent activity = shadowOf(app).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class), activity).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Opens the scan screen that scanCode started for a result, and creates its surface.
    ActivityScanBarcodeNew openScanScreen(Activity scanCode) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(scanCode).getNextStartedActivityForResult()) != null);
        ActivityScanBarcodeNew screen = Robolectric.buildActivity(ActivityScanBarcodeNew.class, started[0].intent).setup().get();
        createSurface(screen);
        return screen;
    }

    static void createSurface(Activity screen) {
        CameraSourcePreview preview = screen.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
    }

    // Hands the scan screen's result, once it has finished, back to the activity that started it.
    void deliverResult(Activity scanCode, Activity screen) {
        waitFor(screen::isFinishing);
        shadowOf(scanCode).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    // The completion intent that the plug-in sent back.
    Intent completion() {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) if (ACTION_COMPLETE.equals(intent.getAction())) found[0] = intent;
            return found[0] != null;
        });
        return found[0];
    }

    // Sends QUERY_CONDITION as an ordered broadcast; gives the result code, and the variables in result[1].
    Object[] query(Bundle bundle, Bundle passThroughData) {
        Object[] result = new Object[2];
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClass(app, BroadcastReceiverQuery.class)
                .putExtra(IntentTaskerPlugin.EXTRA_BUNDLE, bundle);
        if (passThroughData != null) query.putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", passThroughData);
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
                result[1] = getResultExtras(true).getBundle(IntentTaskerPlugin.EXTRA_VARIABLES);
            }
        }, null, 0, null, null);
        idle();
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until condition holds, for at most 10 s.
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
