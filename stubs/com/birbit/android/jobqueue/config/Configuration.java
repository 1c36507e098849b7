/*
 * Stand-in for the job queue library's configuration (see JobManager): the id, scheduler and load factor that
 * its builder was given.
 */
package com.birbit.android.jobqueue.config;

import android.content.Context;

import com.birbit.android.jobqueue.scheduling.Scheduler;

/**
 * Keeps its Builder by reference; the builder's setters store id, scheduler and load factor,
 * returning itself for chaining.
 */
public class Configuration {
    private final Builder builder;

    private Configuration(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private final Context context;
        private String id;
        private Scheduler scheduler;
        private int loadFactor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder scheduler(Scheduler scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        public Builder loadFactor(int loadFactor) {
            this.loadFactor = loadFactor;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
