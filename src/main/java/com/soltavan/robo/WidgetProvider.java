/*
 * Draws the home-screen widget: a face bitmap from Face.still, a status line chosen from
 * Brain.tags, and a tap that opens MainActivity. onUpdate and refresh both get the tags and call
 * render on a new thread. render exits early when no widgets are placed, then updates every placed
 * instance with the same views.
 */
package com.soltavan.robo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RemoteViews;

import java.util.Random;

/**
 * The home-screen robo: a face you can tap to talk to, with a status line.
 */
public class WidgetProvider extends AppWidgetProvider {
    // moods picked at random for the awake face
    private static final int[] MOODS = {Face.HAPPY, Face.HAPPY, Face.CURIOUS, Face.JOY, Face.WINK, Face.LOVE, Face.SUSPICIOUS, Face.NEUTRAL};

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // goAsync keeps the broadcast alive while the background thread runs, and finish in the
        // finally block ends it even if render throws.
        final BroadcastReceiver.PendingResult done = goAsync();
        final Context c = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    render(c, Brain.tags());
                } finally {
                    done.finish();
                }
            }
        }).start();
    }

    /** Fresh face + line, redrawn off the main thread. */
    static void refresh(Context context) {
        // Uses the application context because the thread can outlive the caller.
        final Context c = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                render(c, Brain.tags());
            }
        }).start();
    }

    static void render(Context context, Brain.Tags tags) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(
                new ComponentName(context, WidgetProvider.class));
        // With no widget placed there is nothing to update, so the bitmap is never built.
        if (ids == null || ids.length == 0) return;

        // Null or failed tags always count as awake.
        boolean asleep = tags != null && tags.ok && tags.tired;
        int w = 480, h = 300;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        SharedPreferences p = context.getSharedPreferences("robo", Context.MODE_PRIVATE);
        // The modulo keeps a stored index that is too large inside the array.
        int color = Face.COLORS[p.getInt("color", 0) % Face.COLORS.length];
        int style = p.getInt("style", 0);
        Canvas fc = new Canvas(bmp);
        int mood = asleep ? Face.ASLEEP
                : MOODS[new Random().nextInt(MOODS.length)];
        Face.still(fc, w, h, mood, asleep, color, style);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.robo_widget);
        views.setImageViewBitmap(R.id.face, bmp);
        String line;
        if (asleep) {
            // Reading tags.backIn is safe here, because asleep is true only when tags is non-null.
            line = tags.backIn > 0
                    ? "napping. back around " + Brain.clock(tags.backIn)
                    : "napping";
        } else if (tags == null || !tags.ok) {
            line = "can't reach robo";
        } else {
            line = "tap to talk";
        }
        views.setTextViewText(R.id.line, line);
        // whole widget opens the main activity
        Intent open = new Intent(context, MainActivity.class);
        // Request code 0 and FLAG_IMMUTABLE give every widget instance the same intent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.root, pi);

        mgr.updateAppWidget(ids, views);
    }
}
