/*
 * Sets up process-wide services when the application starts and exposes them through static
 * accessors. attachBaseContext and onCreate publish the instance. onCreate then wires the error
 * handlers, the default EventBus, the dependency graph, the default job manager and the reactive
 * setup, and pushes one-time startup tasks to a background thread. Job managers are cached per id,
 * so each id yields one JobManager for the process.
 */
package com.fenvolia.common;

import reactive.ReactiveSetup;

import startup.ContextInitializer;

import injection.AppComponent;

import concurrency.Background;

import errors.ReactiveErrors;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.birbit.android.jobqueue.scheduling.Scheduler;
import com.fenvolia.common.jobs.JobService;
import com.fenvolia.common8.NotificationInfo;
import com.fenvolia.common8.ApiLevel;
import com.fenvolia.log.Logger;
import com.fenvolia.reactive.rx.util.DialogRx;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public class App extends Application {

	
	/**
	 * Built in onCreate, so getAppComponent called earlier dereferences null.
	 */
	protected static AppGraph appGraph;
	/**
	 * Maps a job manager id to its JobManager and is filled lazily by getOrCreateJobManager.
	 */
	private HashMap jobManagers = new HashMap<>();

	private void clearLogsOnNewVersion() {
		try {
			//Clear log when version changes
			Util.runOnce(instance, "LogClearOnNewVersion" + Util.getAppVersion(instance), () -> {
				Logger.get(instance).clear();
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	public static AppComponent getAppComponent() {
		return appGraph.getComponent();
	}


	protected static App instance = null;
	
	public static Context getContext() {
		return getInstance();
	}
	public static App getInstance() {
		return instance;
	}

	public static JobManager getJobManager(){
		App instance = getInstance();
		// Returns null until attachBaseContext has set the instance.
		if (instance == null)
			return null;
		return instance.getOrCreateJobManager(null, null);
	}

	private void migrateLegacyFiles(){
		LegacyFileMigrator.migrate(this);
		// The notification is posted only when the migrator reports that files were moved.
		if (!LegacyFileMigrator.wereFilesMoved(this))
			return;

		NotificationInfo info = new NotificationInfo(this);
		info.setChannelId("File Migration")
				.setId("file migration")
				.setTitle("File Migration")
				.setText("Because of new Android requirements " + CommonHelpers.getAppName(this) + "'s files were moved from the " + StorageFolders.getLegacyFolder(this) + " folder to the " + StorageFolders.getCurrentFolder(this) + " folder.")
				.setVibrationPattern("0,200,100,200")
				.setPriority(Notification.PRIORITY_MAX)
				.notifyAutomaticType();
	}

	private void handleError(Throwable throwable) {
		Util.handleException(this, throwable);
		// Util's handling runs first, then the subclass hook.
		onError(throwable);
	}

	/**
	 * Empty hook that subclasses can override to react to errors passed to Util's error listener.
	 */
	protected void onError(Throwable t) {

	}

	private void initStartupTasks() {
		clearLogsOnNewVersion();
		scheduleFileMigration();
	}

	private void scheduleFileMigration() {
		// Below API level R the migration is skipped entirely.
		if (!ApiLevel.isAtLeast(Build.VERSION_CODES.R)){
			return;
		}
		try {
			Util.runOnce(instance, "MoveLegacyFilesIfAvailablesssssss", this::migrateLegacyFiles);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Set before super so code running during attachment, including ContextInitializer, can
		// already use getInstance.
		instance = this;
		super.attachBaseContext(base);
		ContextInitializer.install(this);
	}

	@SuppressWarnings("ConstantConditions")
	public JobManager getOrCreateJobManager(Integer loadFactor, String id) {
		// An id that Util.isEmpty accepts falls back to the shared default id, the same one
		// getJobManager uses.
		if (Util.isEmpty(id))
			id = "default_job_manager";
		JobManager foundJobManager = (JobManager) jobManagers.get(id);
		if (foundJobManager != null)
			return foundJobManager;

		Configuration.Builder builder = new Configuration.Builder(getContext());
		Scheduler jobScheduler = createJobScheduler();
		builder.id(id);

		// With no scheduler, as below Lollipop, the builder keeps its own default.
		if (jobScheduler != null) {
			builder.scheduler(jobScheduler);
		}

		if (loadFactor != null)
			builder.loadFactor(loadFactor);
		Configuration config = builder.build();
		foundJobManager = new JobManager(config);
		// Later calls with the same id return this cached manager and ignore their loadFactor.
		jobManagers.put(id, foundJobManager);
		return foundJobManager;
	}

	public String getAppName() {
		return null;
	}

	protected Scheduler createJobScheduler() {
		if (ApiLevel.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			return FrameworkJobSchedulerService.createSchedulerFor(getContext(), JobService.class);
		} else {
			return null;
		}
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
		Util.setErrorListener(this::handleError);
		try {
			// throwSubscriberException makes exceptions inside subscribers propagate instead of
			// only being logged.
			EventBus.builder().throwSubscriberException(true).installDefaultEventBus();
		} catch (EventBusException e) {
			// default bus already installed
		}
		instance = this;
		// Created after the instance is set and before anything that calls getAppComponent.
		appGraph = new AppGraph(this);
		ReactiveErrors.setHandler(Util::logThrowable);
		// Builds the default job manager up front; the returned value is not needed here.
		getJobManager();

		// Log clearing and file migration run off the main thread, so onCreate doesn't wait on
		// them.
		Background.execute(this::initStartupTasks);

		ReactiveSetup.create(true).apply(DialogRx.getDefault());
	}



	@Override
	public void onTerminate() {
		super.onTerminate();
		instance = null;
	}
}
