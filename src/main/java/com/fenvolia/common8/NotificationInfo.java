/*
 * Collects a notification's fields through chained setters; build() turns them into a
 * Notification, first creating the channel on API 26 and above, and notifyAutomaticType() posts it
 * under its string id. A channel is only created when missing, so its importance and vibration are
 * fixed by the first build for that channel id. Later priority or pattern changes do not alter an
 * existing channel, though priority and vibration still go on the builder for older levels.
 */
package com.fenvolia.common8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.fenvolia.barcode.R;
import com.fenvolia.common.Util;

import java.util.ArrayList;

/**
 * Builds a notification and posts it on its channel, which is created when missing (API 26 and above).
 */
public class NotificationInfo {
    private final Context context;
    private String channelId;
    private String id;
    private String title;
    private String text;
    private String hint;
    private long[] vibrationPattern;
    private int priority;

    public NotificationInfo(Context context) {
        this.context = context;
    }

    public NotificationInfo setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public NotificationInfo setId(String id) {
        this.id = id;
        return this;
    }

    public NotificationInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationInfo setText(String text) {
        this.text = text;
        return this;
    }

    // Shown beside the title, as the notification's sub text.
    public NotificationInfo setHint(String hint) {
        this.hint = hint;
        return this;
    }

    // Milliseconds of waiting and vibrating in turn, e.g. "0,200,100,200".
    public NotificationInfo setVibrationPattern(String pattern) {
        // The pattern is split on commas; an item that is not a number makes parseLong throw
        // NumberFormatException.
        ArrayList<String> times = Util.getArrayListFromCsv(pattern, ",", true);
        vibrationPattern = new long[times.size()];
        for (int i = 0; i < vibrationPattern.length; i++) vibrationPattern[i] = Long.parseLong(times.get(i));
        return this;
    }

    // Notification.PRIORITY_MIN (-2) to PRIORITY_MAX (2).
    public NotificationInfo setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification.Builder builder;
        if (ApiLevel.isAtLeast(Build.VERSION_CODES.O)) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel(channelId) == null) {
                // The channel id also serves as its visible name; priority 1 or 2 gives high
                // importance, anything else the default.
                NotificationChannel channel = new NotificationChannel(channelId, channelId, priority > 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
                // The pattern stays null if setVibrationPattern was never called.
                channel.setVibrationPattern(vibrationPattern);
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(hint)
                .setVibrate(vibrationPattern)
                .setPriority(priority)
                .setAutoCancel(true)
                .build();
    }

    /**
     * The string id is the tag and the int id is always 0, so posting again with the same id
     * replaces the earlier notification, while a different id posts beside it.
     */
    public void notifyAutomaticType() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, 0, build());
    }
}
