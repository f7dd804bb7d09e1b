/*
 * Builds and posts the conversion service's notifications under one notification id per helper. On
 * Android O and newer the constructor registers the channel that every builder uses.
 * buildProgressNotification and showFailure each replace the shared builder and updateProgress
 * reuses it, so one of those two must run before updateProgress.
 */
package com.dormero.facecensor.video.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dormero.facecensor.video.R;

public class NotificationHelper {
    private Notification.Builder builder;
    private Context context;
    private PendingIntent contentIntent;
    private NotificationManager notificationManager;

    private boolean active = false;
    /**
     * Math.random is in [0, 1), so the id lies between 1 and 10000 and is chosen anew for each
     * helper.
     */
    final int notificationId = (int) (Math.random() * 10000) + 1;
    private boolean finished = false;

    public NotificationHelper(Context context, PendingIntent contentIntent) {
        this.context = context;
        this.notificationManager = ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE));
        this.contentIntent = contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    private Notification.Builder createBuilder() {
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "com.dormero.facecensor.video.ANDROID");
        } else {
            builder = new Notification.Builder(context);
        }
        return builder;
    }

    public int getNotificationId() {
        return this.notificationId;
    }

    /**
     * Mind the argument order: updateProgress(30, 120, false) shows 30 of 120, since setProgress
     * takes the maximum first.
     */
    public void updateProgress(int currentVal, int maxVal, boolean indeterminate) {
        this.builder.setProgress(maxVal, currentVal, indeterminate);
        this.notificationManager.notify(this.notificationId, this.builder.build());
    }

    public void showFailure(String message, String details) {
        // cancelAll removes every notification this app has posted, including the ongoing progress
        // one, before the failure is posted under the same id.
        this.notificationManager.cancelAll();
        this.builder = createBuilder();
        // Zero progress values hide the bar; the notification is not ongoing and dismisses itself
        // when tapped.
        this.builder.setTicker(this.context.getText(R.string.app_name))
                .setContentTitle(this.context.getString(R.string.fail))
                .setContentText(message)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true).setSmallIcon(R.drawable.ic_icon);
        this.notificationManager.notify(this.notificationId, this.builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannel() {
        // This id must match the one in createBuilder, which builders on Android O and newer post
        // to.
        NotificationChannel channel = new NotificationChannel("com.dormero.facecensor.video.ANDROID", "NOTIFICATOR CHANNEL", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        this.notificationManager.createNotificationChannel(channel);


    }

    public Notification buildProgressNotification() {
        this.builder = createBuilder();
        // Indeterminate and ongoing, as used for the foreground notification; only the first post
        // alerts, so later progress updates stay silent.
        this.builder.setTicker(this.context.getText(R.string.app_name))
                .setContentTitle(this.context.getString(R.string.process))
                .setContentText(this.context.getString(R.string.process_desc))
                .setSmallIcon(R.drawable.ic_icon)
                .setProgress(0,1,true)
                .setOnlyAlertOnce(true)
                .setOngoing(true);

        return builder.build();
    }

    public void cancelAll() {
        notificationManager.cancelAll();
    }
}
