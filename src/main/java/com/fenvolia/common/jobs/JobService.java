package com.fenvolia.common.jobs;

import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

/**
 * The service through which the system runs the app's job queue.
 */
public class JobService extends FrameworkJobSchedulerService {
}
