/*
 * Stand-in for the job queue library's JobManager (version 2 of that library is not served by any registry): it
 * keeps the configuration it was made with.
 */
package com.birbit.android.jobqueue;

import com.birbit.android.jobqueue.config.Configuration;

public class JobManager {
    private final Configuration configuration;

    public JobManager(Configuration configuration) {
        this.configuration = configuration;
    }
}
