/*
 * The phone's speaker for the tests: Robolectric's AudioTrack takes no 16-bit samples, so this
 * one keeps the last clip written and plays it out in step with the clock.
 */
package com.soltavan.robo;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    static short[] played;
    private int frames;
    private long start;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        played = Arrays.copyOfRange(data, offset, offset + size);
        frames = size;
        return size;
    }

    @Implementation @Override
    protected void play() {
        super.play();
        start = SystemClock.uptimeMillis();
    }

    @Implementation @Override
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(frames, (SystemClock.uptimeMillis() - start) * 16);
    }

    @Resetter
    public static void reset() { played = null; }
}
