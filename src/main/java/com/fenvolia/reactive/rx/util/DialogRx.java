/*
 * Keeps one shared instance whose scheduler showInfoDialog subscribes on, so the dialog is built
 * on that scheduler's thread. The scheduler has to be set before a dialog is subscribed to, since
 * RxJava rejects a null scheduler.
 */
package com.fenvolia.reactive.rx.util;

import android.app.Activity;
import android.app.AlertDialog;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;

/**
 * Dialogs as Singles, shown on the scheduler that the app's ReactiveSetup gives.
 */
public class DialogRx {
    private static final DialogRx defaultDialogRx = new DialogRx();
    private Scheduler scheduler;

    public static DialogRx getDefault() {
        return defaultDialogRx;
    }

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    // Emits true when OK is pressed.
    public static Single<Boolean> showInfoDialog(Activity activity, String title, String text) {
        // The Single emits only when OK is pressed; closing the dialog any other way emits
        // nothing.
        return Single.<Boolean>create(emitter -> new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> emitter.onSuccess(true))
                        .show())
                .subscribeOn(getDefault().scheduler);
    }
}
