package com.fenvolia.common.tasker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import concurrency.Background;

/**
 * Fires the action of each fire intent it is started with, off the main thread, reports its result to the host,
 * and stops.
 */
public abstract class ServiceLongRunningTaskerAction extends Service {
    protected Context context = this;

    // Makes the action that a fire intent's bundle names.
    public interface IntentFactory {
        IntentTaskerActionPlugin create(Intent intent);
    }

    protected abstract IntentFactory getIntentFactory(Context context);

    protected abstract void notifyException(Exception exception);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Background.execute(() -> {
            try {
                IntentTaskerActionPlugin action = getIntentFactory(context).create(intent);
                action.reportResult(intent, action.fire());
            } catch (Exception e) {
                notifyException(e);
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
