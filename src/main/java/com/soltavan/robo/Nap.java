/*
 * Keeps a nap going while the app is away: the "napping" flag that BackReceiver reads, the alarm
 * that wakes BackReceiver to check the backend again, and the notification that says Robo is
 * back. start and over are called by RoboView, schedule, ping and over by BackReceiver.
 */
package com.soltavan.robo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Robo's nap: the flag, the scheduled check and the ping once it is over. */
final class Nap {
    private Nap() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("robo", Context.MODE_PRIVATE);
    }

    /** A non-positive backIn checks again in ten minutes, as BackReceiver does. */
    static void start(Context context, double backInSeconds) {
        prefs(context).edit().putBoolean("napping", true).apply();
        schedule(context, backInSeconds > 0 ? backInSeconds : 10 * 60);
    }

    /** An inexact alarm, so no exact-alarm permission is needed; a new one replaces the old. */
    static void schedule(Context context, double seconds) {
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + (long) (seconds * 1000), check(context));
    }

    static void over(Context context) {
        prefs(context).edit().putBoolean("napping", false).apply();
        context.getSystemService(AlarmManager.class).cancel(check(context));
    }

    /** Tells the user Robo is back; tapping it opens the app. */
    static void ping(Context context) {
        NotificationManager notes = context.getSystemService(NotificationManager.class);
        notes.createNotificationChannel(new NotificationChannel("back", "robo is back",
                NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        notes.notify(1, new Notification.Builder(context, "back")
                .setSmallIcon(R.drawable.ic_back)
                .setContentTitle("robo")
                .setContentText("I'm back! Brain fully recharged.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    // The same request code and intent every time, so a new alarm replaces the old and cancel finds it.
    private static PendingIntent check(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, BackReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
