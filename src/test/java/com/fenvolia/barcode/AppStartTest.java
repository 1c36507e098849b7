/*
 * Checks the app's start-up after a version change: a file in the legacy folder is moved to the
 * current folder and a notification says so, the log written before start-up is cleared, and the
 * job manager survives a second onCreate. The new version is installed through Robolectric's
 * shadow package manager. The start-up preference key is removed so that the work runs again, and
 * a new TaskerHost then waits for the key to be written back.
 */
package com.fenvolia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.birbit.android.jobqueue.JobManager;
import com.fenvolia.common.App;
import com.fenvolia.common.StorageFolders;
import com.fenvolia.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startMovesLegacyFilesOnceAndClearsTheLogOnANewVersion() throws Exception {
        TaskerHost host = new TaskerHost();
        App app = (App) host.app;
        // Taken before onCreate so that the last assertion can show that starting again keeps the
        // same instance.
        JobManager jobManager = App.getJobManager();
        File legacy = new File(StorageFolders.getLegacyFolder(app), "codes.txt");
        legacy.getParentFile().mkdirs();
        assertTrue(legacy.createNewFile());
        Logger.get(app).log("before the update");
        PackageInfo update = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        update.versionName = "2.0";
        shadowOf(app.getPackageManager()).installPackage(update);
        // Without removing this key, the second TaskerHost would return at once, and the
        // assertions could run before the files are moved.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("MoveLegacyFilesIfAvailablesssssss").commit();

        app.onCreate();
        new TaskerHost();

        assertFalse(legacy.exists());
        assertTrue(new File(StorageFolders.getCurrentFolder(app), "codes.txt").exists());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Because of new Android requirements Barcode Plug-in's files were moved from the " + legacy.getParent() + " folder to the "
                + StorageFolders.getCurrentFolder(app) + " folder.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Logger.get(app).getLines().isEmpty());
        assertSame(jobManager, App.getJobManager());
    }
}
