/*
 * The screen and its menu, used as a user would, against the stand-in.
 */
package com.soltavan.robo;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RoboView robo;

    @Before public void open() throws Exception {
        Bench.stub();
        Bench.mic();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        robo = activity.robo;
    }

    @After public void close() { controller.pause().stop().destroy(); }

    MenuItem menu(String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) { activity.onOptionsItemSelected(item); return item; }
        }
        fail("no menu item " + title);
        return null;
    }

    void pick(String title, int which) {
        menu(title);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    void type(String title, String text) {
        menu(title);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(box).getView()).setText(text);
        box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    SharedPreferences prefs() { return activity.getSharedPreferences("robo", 0); }

    void allowMic() { shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO); }

    @Test public void opensWithTheChimeTheClockAndTheHints() {
        Bench.run(robo, 2000);
        assertArrayEquals("the chime plays", Sound.chime(), Speaker.played);
        String shown = Bench.run(robo, 5000);
        assertTrue(shown, shown.contains(new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date())));
        assertTrue(shown, shown.contains("set your city in the menu"));
        assertTrue(shown, shown.contains("hold anywhere to talk"));
    }

    @Test public void askFromTheMenuListensOnceTheMicIsAllowedUntilItGoesQuiet() throws Exception {
        menu("ask");
        assertTrue(Bench.frame(robo).contains("let robo use the mic so he can hear you"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);
        allowMic();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertTrue(Bench.run(robo, 1000).contains("listening... tap when you're done"));
        Bench.loud = 0;
        Bench.until(robo, shown -> shown.contains("seconds of"));
    }

    @Test public void tapToTalkStartsListeningOnATap() {
        allowMic();
        Bench.run(robo, 6000);
        assertTrue(menu("tap to talk").isChecked());
        assertTrue(prefs().getBoolean("tapTalk", false));
        assertTrue(Bench.frame(robo).contains("tap anywhere to talk"));
        Bench.touch(robo, ACTION_DOWN);
        Bench.touch(robo, ACTION_UP);
        assertEquals(Face.LISTENING, robo.mode);
    }

    @Test public void aTypedQuestionIsAnsweredAndRememberedAndBlankIsIgnored() throws Exception {
        allowMic();
        menu("ask");
        assertEquals(Face.LISTENING, robo.mode);
        type("type a question", "what time is it?");
        String weekday = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
        String answer = Bench.until(robo, shown -> shown.contains(" on " + weekday + "."));
        assertFalse("the typed question drops the recording", robo.sound.micOn());
        type("type a question", "  ");
        assertEquals(answer, Bench.frame(robo));
        type("type a question", "and you?");
        Bench.until(robo, shown -> shown.contains("you said: and you?. before that you said: what time is it?."));
    }

    @Test public void aPickedVoiceSaysASampleInIt() throws Exception {
        Bench.run(robo, 6000);
        menu("voice");
        ShadowTextToSpeech phone = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        phone.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, prefs().getInt("voiceMode", 0));
        assertEquals("hi! this is how I sound.", phone.getLastSpokenText());
        assertEquals(Face.TALKING, robo.mode);
        Bench.run(robo, 2000);
        pick("voice", 0);
        Bench.until(robo, shown -> robo.mode == Face.TALKING);
    }

    @Test public void colourAndEyesChangeTheFaceAndAreSaved() {
        Bench.run(robo, 6000);
        pick("colour", 1);
        pick("eyes", 4);
        assertEquals(1, prefs().getInt("color", 0));
        assertEquals(4, prefs().getInt("style", 0));
        Bench.run(robo, 1000);
        Bitmap screen = Bitmap.createBitmap(robo.getWidth(), robo.getHeight(), Bitmap.Config.ARGB_8888);
        robo.draw(new Canvas(screen));
        int blue = 0;
        for (int x = 0; x < screen.getWidth(); x++)
            for (int y = 0; y < screen.getHeight(); y++) if (screen.getPixel(x, y) == Face.COLORS[1]) blue++;
        assertTrue("blue eyes: " + blue, blue > 500);
    }

    @Test public void cleanScreenAndDimAtNightAreToggledAndSaved() {
        Bench.run(robo, 6000);
        assertTrue(menu("clean screen").isChecked());
        assertFalse(Bench.frame(robo).contains("set your city in the menu"));
        assertFalse(menu("dim at night").isChecked());
        assertTrue(prefs().getBoolean("clean", false));
        assertFalse(prefs().getBoolean("nightDim", true));
    }

    @Test public void aCityShowsItsWeatherAndAnUnknownOneIsNamed() throws Exception {
        Bench.run(robo, 6000);
        type("city", "atlantis");
        Bench.until(robo, shown -> "can't find atlantis".equals(ShadowToast.getTextOfLatestToast()));
        type("city", "springfield");
        Bench.until(robo, shown -> shown.contains("°F · "));
        assertEquals("Springfield, Illinois", prefs().getString("placeName", ""));
    }

    @Test public void leavingDropsTheRecordingAndComingBackChecksTheNap() throws Exception {
        allowMic();
        Bench.run(robo, 6000);
        Bench.touch(robo, ACTION_DOWN);
        Bench.run(robo, 400);
        assertEquals(Face.LISTENING, robo.mode);
        controller.pause();
        assertFalse(RoboView.visible);
        assertFalse(robo.sound.micOn());
        assertEquals(Face.IDLE, robo.mode);
        Bench.serve(200, "{\"tired\":true,\"backIn\":60}");
        controller.resume();
        assertTrue(RoboView.visible);
        Bench.until(robo, shown -> shown.contains("out of juice for today. back around"));
    }
}
