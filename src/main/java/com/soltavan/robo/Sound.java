/*
 * Records microphone audio and plays short voice clips, both as 16 kHz mono 16-bit PCM. startMic
 * opens an AudioRecord and starts a background thread that fills a fixed ten-second buffer and
 * updates a smoothed micLevel, and stopMic stops that thread and returns a copy of what was
 * captured. play loads a whole clip into a static AudioTrack, and talking and voiceLevel read its
 * playhead so callers can poll progress and loudness. chime builds a short synthesized clip to
 * pass to play.
 */
package com.soltavan.robo;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Robo's ears and voice: 16 kHz mono mic capture and clip playback.
 */
final class Sound {
    static final int RATE = 16000;
    /**
     * At 16000 samples per second this is 160000 samples, which is 320000 bytes in the heard
     * buffer.
     */
    static final int MAX = RATE * 10;          // never listen longer than 10s

    // --- ears ---
    private AudioRecord rec;
    private Thread recThread;
    private volatile boolean recording;
    /**
     * Allocated once and reused on every start; only the first heardCount entries belong to the
     * current recording.
     */
    private final short[] heard = new short[MAX];
    /**
     * Written only by the recording thread and read by heardSamples and stopMic, so it is
     * volatile.
     */
    private volatile int heardCount;
    volatile float micLevel;                   // 0..1

    boolean startMic() {
        // Any earlier session is released first and its samples are dropped, so call stopMic
        // yourself to keep them.
        stopMic();
        // Math.max(buf, RATE) below asks for at least 16000 bytes, which is 8000 samples or half a
        // second of audio.
        int buf = AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(buf, RATE));
        } catch (Exception e) {
            rec = null;
            return false;
        }
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            rec = null;
            return false;
        }
        // Reset before recording starts so the new thread appends from index 0 and the level meter
        // starts at silence.
        heardCount = 0;
        micLevel = 0;
        recording = true;
        try {
            rec.startRecording();
        } catch (Exception e) {
            rec.release();
            rec = null;
            return false;
        }
        // The thread keeps its own reference, so it still reads from this recorder after stopMic
        // sets rec to null.
        final AudioRecord r = rec;
        recThread = new Thread(new Runnable() {
            public void run() {
                short[] b = new short[512];
                while (recording) {
                    int n = r.read(b, 0, b.length);
                    // A zero or negative read is an error code, not audio, so it is skipped and
                    // the loop keeps polling.
                    if (n <= 0) continue;
                    float s = 0;
                    for (int i = 0; i < n; i++) s += Math.abs(b[i] / 32768f);
                    // Exponential smoothing of the block's mean absolute amplitude: from 0, a
                    // block averaging 0.5 gives 0.6*0 + 0.4*0.5 = 0.2.
                    micLevel = 0.6f * micLevel + 0.4f * (s / n);
                    // Once 160000 samples are stored, fit is 0, so later audio is dropped while
                    // micLevel keeps updating.
                    int fit = Math.min(n, MAX - heardCount);
                    if (fit > 0) {
                        System.arraycopy(b, 0, heard, heardCount, fit);
                        heardCount += fit;
                    }
                }
            }
        }, "robo-mic");
        recThread.start();
        return true;
    }

    boolean micOn() { return rec != null; }

    /** Samples heard so far. */
    int heardSamples() { return heardCount; }

    /** Stop listening and hand back what was heard (empty if the mic
     *  never started). */
    short[] stopMic() {
        // Without a recorder there is nothing to stop, so the empty array returned also covers a
        // failed start.
        if (rec == null) return new short[0];
        recording = false;
        try {
            // Waits at most 600 ms for the loop to notice recording is false before the recorder
            // is stopped and released.
            recThread.join(600);
        } catch (InterruptedException ignored) {}
        try {
            rec.stop();
        } catch (Exception ignored) {
        }
        rec.release();
        rec = null;
        micLevel = 0;
        // Returns a copy of exactly the captured length, so the next recording may overwrite
        // heard.
        return Arrays.copyOf(heard, heardCount);
    }

    // --- voice ---
    private AudioTrack track;
    /**
     * Kept after playback starts so voiceLevel can read the samples at the playhead.
     */
    private short[] playing;

    /** Speak these samples. Returns false if audio refused. */
    boolean play(short[] clip) {
        // Only one clip plays at a time; a new call ends and releases the previous track.
        stopVoice();
        if (clip == null || clip.length == 0) return false;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(clip.length * 2)
                    .build();
            // In static mode the data must be written before play is called.
            track.write(clip, 0, clip.length);
            track.play();
            playing = clip;
            return true;
        } catch (Exception e) {
            stopVoice();
            return false;
        }
    }

    private int pos() {
        try {
            // The head position is counted in frames, which for mono equals the sample index into
            // playing.
            return track == null ? 0 : track.getPlaybackHeadPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    /** True while a clip is still coming out of the speaker. */
    boolean talking() {
        // False once the head reaches the clip's end, even if the track still reports that it is
        // playing.
        return track != null && playing != null
                && pos() < playing.length
                && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /** Mean level over ~25ms at the playhead, 0..1, so the face moves with the voice. */
    float voiceLevel() {
        if (!talking()) return 0;
        int p = pos();
        // 400 samples at 16 kHz is 25 ms.
        int window = 400;
        float s = 0;
        // Near the end the window shrinks, so at p = length - 100 only 100 samples are averaged.
        int end = Math.min(p + window, playing.length);
        for (int i = p; i < end; i++) s += Math.abs(playing[i] / 32768f);
        return end > p ? s / (end - p) : 0;
    }

    void stopVoice() {
        if (track != null) {
            try {
                track.stop();
            } catch (Exception ignored) {
            }
            track.release();
            track = null;
        }
        // Clearing playing makes talking and voiceLevel return false or 0 until the next play.
        playing = null;
    }

    /** A four-note rising chime, 600ms long, notes 75ms apart. */
    static short[] chime() {
        float[] buf = new float[(int) (RATE * 0.6)];   // 600ms
        float[] notes = {392f, 523f, 659f, 1047f};     // G4 C5 E5 C6
        for (int n = 0; n < notes.length; n++) {
            // Notes start 1200 samples apart; the last one starts at 3600 and runs 5600 samples,
            // ending at 9200 of the 9600 in the buffer.
            int start = RATE * 75 * n / 1000;
            float f = notes[n];
            float len = n == notes.length - 1 ? 0.35f : 0.12f;
            float amp = n == notes.length - 1 ? 0.30f : 0.22f;
            for (int i = 0; i < (int) (len * RATE); i++) {
                int at = start + i;
                if (at >= buf.length) break;
                float t = i / (float) RATE;
                // plucked: triangle-ish wave + quick exponential decay
                float wave = n == notes.length - 1
                        ? (float) Math.sin(f * t * 2 * Math.PI)  // last note: soft sine
                        : Math.abs(f * t - (float) Math.floor(f * t) - 0.5f) * 4 - 1;
                // A 12 ms linear attack, then a decay reaching e^-6.9, about 0.001, one note
                // length after the attack ends.
                float env = t < 0.012f ? t / 0.012f
                        : (float) Math.exp(-(t - 0.012f) / len * 6.9f);
                buf[at] += wave * env * amp;
            }
        }
        short[] out = new short[buf.length];
        for (int i = 0; i < buf.length; i++) {
            // Overlapping notes add together, so the sum is clamped before the cast to keep it
            // from wrapping.
            out[i] = (short) Math.max(-32768, Math.min(32767, buf[i] * 32767));
        }
        return out;
    }
}
