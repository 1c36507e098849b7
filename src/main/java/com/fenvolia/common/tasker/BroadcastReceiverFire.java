package com.fenvolia.common.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import concurrency.Background;

/**
 * Receives the host's FIRE_SETTING for the action that the bundle names, and hands the fire intent to the
 * action's long-running activity or service; an action with neither is fired here, off the main thread.
 */
public class BroadcastReceiverFire extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IntentTaskerActionPlugin action = (IntentTaskerActionPlugin) IntentTaskerPlugin.fromIntent(context, intent);
        Class activityClass = action.getLongRunningActivityClass();
        Class serviceClass = action.getLongRunningServiceClass();
        if (activityClass != null) {
            context.startActivity(new Intent(intent).setClass(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (serviceClass != null) {
            context.startService(new Intent(intent).setClass(context, serviceClass));
        } else {
            Background.execute(() -> action.reportResult(intent, action.fire()));
        }
        // The host waits for the completion intent.
        if (isOrderedBroadcast()) setResultCode(IntentTaskerActionPlugin.RESULT_CODE_PENDING);
    }
}
