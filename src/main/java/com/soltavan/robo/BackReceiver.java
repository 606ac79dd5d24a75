/*
 * Runs when a scheduled check fires. On a background thread it fetches the backend's tags, then
 * either ends a pending nap (pinging first if one was awaited and the overlay is hidden) or
 * schedules another check, and in both cases refreshes the widget. goAsync keeps the broadcast
 * open until the thread's finally block calls finish.
 */
package com.soltavan.robo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Wakes when Robo is predicted to be able to talk again: check the tags, render the widget,
 * and ping if a nap was being waited out.
 */
public class BackReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // goAsync: the network call runs off the main thread; finish() releases the broadcast
        final PendingResult pending = goAsync();
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() { @Override public void run() {
            try {
                Brain.Tags tags = Brain.tags();
                if (tags.ok && !tags.tired) {
                    // awake again: ping only if a nap was pending and the overlay isn't showing
                    SharedPreferences prefs = Nap.prefs(appContext);
                    if (prefs.getBoolean("napping", false) && !RoboView.visible) Nap.ping(appContext);
                    Nap.over(appContext);
                } else {
                    // still asleep or unreachable: check again at the reported time, or in ten minutes
                    Nap.schedule(appContext, tags.ok && tags.backIn > 0 ? tags.backIn : 10 * 60);
                }
                // Rendered in both branches, so the widget shows the latest tags even when the
                // backend was unreachable.
                WidgetProvider.render(appContext, tags);
            } finally { pending.finish(); }
        } }).start();
    }
}
