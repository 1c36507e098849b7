/*
 * Stand-in for the job queue library's scheduler (see JobManager): the service through which the system runs
 * the queue's jobs.
 */
package com.birbit.android.jobqueue.scheduling;

import android.content.Context;

public class Scheduler {
    private final Context context;
    private final Class<? extends FrameworkJobSchedulerService> serviceClass;

    Scheduler(Context context, Class<? extends FrameworkJobSchedulerService> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }
}
