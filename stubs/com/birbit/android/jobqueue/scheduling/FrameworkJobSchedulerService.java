/*
 * Stand-in for the job queue library's scheduler service (see JobManager); the app's JobService extends it.
 */
package com.birbit.android.jobqueue.scheduling;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FrameworkJobSchedulerService extends Service {
    public static Scheduler createSchedulerFor(Context context, Class<? extends FrameworkJobSchedulerService> serviceClass) {
        return new Scheduler(context, serviceClass);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
