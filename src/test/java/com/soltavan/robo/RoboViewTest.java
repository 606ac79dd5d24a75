/*
 * RoboView's own rules: hold to talk, the answer's error notes in their order, the pace
 * the words type out at, and the only two turns a nap check takes.
 */
package com.soltavan.robo;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RoboViewTest {
    ActivityController<MainActivity> controller;
    RoboView robo;

    @Before public void open() throws Exception {
        Bench.stub();
        Bench.mic();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        robo = controller.get().robo;
        Bench.run(robo, 6000);
    }

    @After public void close() { controller.pause().stop().destroy(); }

    @Test public void holdToTalkAsksWhatWasRecordedAndAShortHoldSaysToHold() throws Exception {
        Bench.touch(robo, ACTION_DOWN);
        assertTrue(Bench.frame(robo).contains("let robo use the mic, then hold to talk"));
        assertEquals(RECORD_AUDIO, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        Bench.touch(robo, ACTION_UP);
        shadowOf(controller.get().getApplication()).grantPermissions(RECORD_AUDIO);

        Bench.touch(robo, ACTION_DOWN);
        assertTrue(Bench.run(robo, 290).contains("listening... let go when you're done"));
        Bench.touch(robo, ACTION_UP);
        assertTrue(Bench.frame(robo).contains("hold while you talk"));

        Bench.touch(robo, ACTION_DOWN);
        Bench.run(robo, 1500);
        Bench.touch(robo, ACTION_UP);
        Bench.until(robo, shown -> shown.matches(".*you said: 1\\.\\d seconds of loud sound\\..*"));
    }

    @Test public void answerErrorsAreToldInTheirOrder() throws Exception {
        String[][] replies = {
            {"429", "{\"error\":\"slow down\",\"say\":\"\"}", "slow down"},
            {"429", "{}", "my brain glitched. try again?"},
            {"500", "{\"error\":\"oops\"}", "my brain glitched. try again?"},
            {"200", "{\"heard\":\"hi\"}", "didn't catch that. try again?"},
            {"", "", "can't reach the internet. is wifi on?"},
        };
        for (String[] reply : replies) {
            if (reply[0].isEmpty()) Bench.down();
            else Bench.serve(Integer.parseInt(reply[0]), reply[1]);
            robo.askText("hi");
            Bench.until(robo, shown -> shown.contains(reply[2]));
            assertEquals(Face.IDLE, robo.mode);
        }
    }

    @Test public void wordsTypeOutWholeWordsInTimeThenFade() throws Exception {
        String say = "one two three four five six";
        Bench.serve(200, "{\"heard\":\"hi\",\"say\":\"" + say + "\"}");
        robo.setVoice(2);
        robo.askText("hi");
        Bench.until(robo, shown -> shown.startsWith("one"));   // the answer's first frame, not the clock while thinking
        String typed = Bench.run(robo, 400).trim();
        assertTrue(typed, !typed.isEmpty() && typed.length() < say.length() && say.startsWith(typed + " "));
        assertEquals("one two three four five", Bench.run(robo, 400).trim());
        assertEquals(say, Bench.run(robo, 80).trim());
        assertEquals(say, Bench.run(robo, 5000).trim());
        assertTrue(Bench.run(robo, 1500).contains("hold anywhere to talk"));
    }

    @Test public void aNapCheckOnlyWakesASleeperOrPutsAnIdleRoboToSleep() throws Exception {
        Bench.serve(200, "{\"tired\":true,\"backIn\":60}");
        robo.mode = Face.TALKING;
        robo.checkNap();
        settle();
        assertEquals("speaking stays speaking", Face.TALKING, robo.mode);
        robo.mode = Face.IDLE;
        robo.checkNap();
        Bench.until(robo, shown -> robo.mode == Face.SLEEPING);
        Bench.down();
        robo.checkNap();
        settle();
        assertEquals("a failed check changes nothing", Face.SLEEPING, robo.mode);
        Bench.serve(200, "{\"tired\":false}");
        robo.checkNap();
        Bench.until(robo, shown -> robo.mode == Face.IDLE);
    }

    // Lets the check's reply come back without drawing, so tick can't move the mode itself.
    static void settle() throws InterruptedException {
        Thread.sleep(500);
        Bench.run(null, 50);
    }
}
