/*
 * The nap, the scheduled check and the home-screen widget, against the stand-in.
 */
package com.soltavan.robo;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NapTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    boolean napping() { return Nap.prefs(app).getBoolean("napping", false); }

    @Test public void aTiredAnswerPutsRoboToSleepUntilALaterCheckFindsHimBack() throws Exception {
        Bench.stub("budget=1", "nap=3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RoboView robo = controller.get().robo;
        robo.askText("hello");
        Bench.until(robo, shown -> shown.contains("you said: hello."));
        robo.askText("again");
        Bench.until(robo, shown -> shown.contains("out of juice for today. back around"));
        assertEquals(Face.SLEEPING, robo.mode);
        assertTrue(napping());
        assertEquals(BackReceiver.class.getName(),
                shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        assertEquals(POST_NOTIFICATIONS, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        Bench.touch(robo, ACTION_DOWN);
        Bench.touch(robo, ACTION_UP);
        assertTrue(Bench.frame(robo).contains("still recharging. back around"));
        Thread.sleep(3000);
        Bench.run(robo, 22_000);
        Bench.until(robo, shown -> shown.contains("I'm back! Brain fully recharged."));
        assertFalse(napping());
        controller.pause().stop().destroy();
    }

    @Test public void theScheduledCheckEndsTheNapWithAPingOrSchedulesTheNext() throws Exception {
        Bench.serve(200, "{\"tired\":true,\"backIn\":120}");
        Nap.start(app, 0);
        ShadowAlarmManager.ScheduledAlarm first = alarms.getScheduledAlarms().get(0);
        assertEquals(10 * 60_000, first.triggerAtTime - System.currentTimeMillis(), 1000);
        alarms.fireAlarm(first);
        Bench.until(null, none -> !alarms.getScheduledAlarms().isEmpty());
        assertEquals(120_000, alarms.getScheduledAlarms().get(0).triggerAtTime - System.currentTimeMillis(), 1000);
        assertTrue(napping());

        Bench.stub();
        RoboView.visible = false;
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Bench.until(null, none -> !napping());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Notification ping = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("I'm back! Brain fully recharged.", shadowOf(ping).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(ping.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void aPlacedWidgetShowsTheFaceAndTheLineAndOpensTheApp() throws Exception {
        Bench.stub();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget calls onUpdate outside a broadcast, where goAsync gives null: the
        // NullPointerException it prints from the render thread comes from that, not from the app.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.robo_widget);
        // render runs on its own thread: wait for the last of its views, the click
        Bench.until(null, none -> widgets.getViewFor(id).findViewById(R.id.root).hasOnClickListeners());
        assertEquals("tap to talk", line(widgets, id));
        View widget = widgets.getViewFor(id);
        assertNotNull(((BitmapDrawable) ((ImageView) widget.findViewById(R.id.face)).getDrawable()).getBitmap());
        widget.findViewById(R.id.root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Bench.serve(200, "{\"tired\":true,\"backIn\":90}");
        WidgetProvider.refresh(app);
        Bench.until(null, none -> line(widgets, id).startsWith("napping. back around "));
        Bench.down();
        WidgetProvider.refresh(app);
        Bench.until(null, none -> line(widgets, id).equals("can't reach robo"));
    }

    static String line(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.line)).getText().toString();
    }
}
