/*
 * Face's timing and moods, and Sound's chime and its mic with nothing started.
 */
package com.soltavan.robo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceSoundTest {
    @Test public void thePowerOnLasts5775MsAndChimesOnceUnlessSkipped() {
        Face face = new Face();
        int[] chimes = {0};
        face.onChime = () -> chimes[0]++;
        assertFalse(face.booting(0));
        face.startPowerOn(1000);
        assertTrue(face.booting(1000));
        assertTrue(face.booting(1000 + 5774));
        assertFalse(face.booting(1000 + 5776));
        face.update(1000 + 1520, 16);
        assertEquals("no chime before 870 animation ms", 0, chimes[0]);
        for (long t = 1000 + 1530; t < 1000 + 5775; t += 16) face.update(t, 16);
        assertEquals(1, chimes[0]);

        face.startPowerOn(10_000);
        face.skipPowerOn(10_100);
        assertFalse(face.booting(10_100));
        face.update(10_200, 16);
        assertEquals("a skipped power-on doesn't chime", 1, chimes[0]);
    }

    @Test public void idleMoodsComeFromThePoolForHowLongItHasBeenQuiet() {
        assertEquals(moods(30_000), Set.of(Face.HAPPY, Face.CURIOUS, Face.SUSPICIOUS, Face.WINK, Face.BORED, Face.YAWN, Face.JOY));
        assertEquals(moods(120_000), Set.of(Face.BORED, Face.MEH, Face.SIGH, Face.YAWN, Face.HAPPY, Face.CURIOUS, Face.SUSPICIOUS, Face.WINK));
        assertEquals(moods(300_000), Set.of(Face.BORED, Face.MEH, Face.SIGH, Face.YAWN, Face.CURIOUS, Face.HAPPY));
    }

    static Set<Integer> moods(long quiet) {
        Face face = new Face();
        Set<Integer> seen = new TreeSet<>();
        for (int i = 0; i < 300; i++) {
            face.emotion = -1;
            face.nextIdle = 0;
            face.update(quiet, 16);
            seen.add(face.emotion);
        }
        return seen;
    }

    @Test public void theChimeIs600MsAndEndsInSilence() {
        short[] chime = Sound.chime();
        assertEquals(9600, chime.length);
        int peak = 0;
        for (short s : chime) peak = Math.max(peak, Math.abs(s));
        assertTrue("audible: " + peak, peak > 5000);
        for (int i = 9200; i < 9600; i++) assertEquals(0, chime[i]);
    }

    @Test public void stoppingAMicThatNeverStartedGivesNothing() {
        Sound sound = new Sound();
        assertEquals(0, sound.stopMic().length);
        assertFalse(sound.micOn());
    }
}
