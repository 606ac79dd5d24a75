/*
 * Draws the robot face and its caption every frame and turns touches, typed text and menu actions
 * into one question-and-answer cycle. A touch opens the mic. A hold or a tap then starts
 * recording, and the recording or typed text goes to Brain on one background thread. Results come
 * back through the main-thread Handler and are dropped if the `asked` counter has moved on. `mode`
 * is the state shared by the touch handlers, answer callbacks and tick, and onDraw runs tick
 * before drawing and then schedules the next frame. Settings are read from SharedPreferences in
 * the constructor and written back by save.
 */
package com.soltavan.robo;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The whole screen: eyes, dim words, and all the touch. */
public class RoboView extends View {

    final Face face = new Face();
    final Sound sound = new Sound();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so voice clips, questions, tag checks and weather fetches run one at a
     * time in the order they were submitted; a slow fetch delays whatever is queued behind it.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    final SharedPreferences prefs;

    int voice;          // index into VOICES
    int color;          // index into Face.COLORS
    int style;          // index into Face.STYLES
    boolean tapTalk;    // tap to talk instead of hold
    boolean clean;      // no clock, no weather

    boolean nightDim;   // dim the screen overnight so it isn't bright in bed

    double lat, lon;    // weather location (saved; blank place = no weather)
    String placeName = "";
    private String weather = "";
    private long weatherAt;

    static final String[] VOICES = {"robo", "phone", "off"};

    int mode;           // one of Face's modes: IDLE, LISTENING, WAITING (thinking), TALKING, SLEEPING
    private String text = "", said = "";   // what's on screen, and the part robo actually said
    private long textUntil;   // moment the words get hidden; 0 = keep showing them
    /**
     * pressing is a finger currently down; micArmed means the mic was opened on touch-down but
     * listening hasn't started; holdTalk means a recording is running; assist means the recording
     * ends on a second tap or on silence; checking keeps tag polls from overlapping.
     */
    private boolean pressing, holdTalk, assist, heardSpeech, checking, micArmed;
    /**
     * All of these are SystemClock.uptimeMillis times, never wall-clock time.
     */
    private long downAt, recStart, lastLoud, sayAt, sleepUntil, lastCheck, wakeJoyAt, lastFrame;
    // how long robo's spoken words take to read aloud (so they can "type out" in time with them)
    private long sayMs = 1;
    // the phone voice can say where it is in the words (speech progress callback), so highlighting is exact
    private volatile int phoneSaidTo = -1;
    /**
     * Written from the TTS listener's thread and read by onDraw on the UI thread, hence volatile.
     */
    private volatile boolean phoneTalking;
    private int asked;       // which question is current, so a stale answer is dropped

    private String lastQ = "", lastA = "";   // only the last exchange is remembered

    private TextToSpeech tts;
    private boolean ttsReady;

    private final TextPaint words = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint hint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no frame has been drawn yet; onDraw then starts it at the full size instead of
     * easing up from nothing.
     */
    private float sNow = -1;              // on-screen eye size, eased so it breathes instead of snapping
    private final Paint dim = new Paint();
    private float dimNow;                 // how far toward dim the screen is, eased so it doesn't flash
    /**
     * Static, so it is shared by every instance; only pause and resume change it.
     */
    static boolean visible;   // is the app on screen?
    private final float dp;

    public RoboView(Context context) {
        super(context);
        prefs = context.getSharedPreferences("robo", Context.MODE_PRIVATE);
        // If no "voiceMode" is stored yet, the older boolean "voice" decides it: true maps to 0
        // (robo), false maps to 2 (off).
        voice = prefs.getInt("voiceMode", prefs.getBoolean("voice", true) ? 0 : 2); // migrate old on/off
        // The modulo keeps a stored index inside the array if the array is now shorter than when
        // the index was saved.
        color = prefs.getInt("color", 0) % Face.COLORS.length;
        style = prefs.getInt("style", 0) % Face.STYLES.length;
        tapTalk = prefs.getBoolean("tapTalk", false);
        clean = prefs.getBoolean("clean", false);
        nightDim = prefs.getBoolean("nightDim", true); // on by default
        placeName = prefs.getString("placeName", "");
        // SharedPreferences has no double type, so the coordinates are stored as their long bit
        // patterns; a missing key gives bits 0, which reads as 0.0.
        lat = Double.longBitsToDouble(prefs.getLong("lat", 0));
        lon = Double.longBitsToDouble(prefs.getLong("lon", 0));

        dp = getResources().getDisplayMetrics().density;
        hint.setColor(Face.DIM);
        dim.setColor(0xFF000000);
        setBackgroundColor(Face.BG);
        applyLook();

        final short[] chime = Sound.chime();
        // The chime is skipped when the voice is off, while robo is speaking and while the mic is
        // open.
        face.onChime = () -> { if (voice != 2 && mode != Face.TALKING && !sound.micOn()) sound.play(chime); };
        long now = SystemClock.uptimeMillis();
        face.lastActive = now;
        face.startPowerOn(now); // play the power-on
        setKeepScreenOn(true);
        if (voice == 1) startPhoneVoice(); // start loading it now so it's ready by the time robo answers
    }

    int tint() { return Face.COLORS[color]; }

    void applyLook() {
        face.setLook(tint(), style);
        words.setColor(tint());
    }

    /**
     * apply() writes in the background; every setting is written each time, not just the one that
     * changed.
     */
    void save() {
        prefs.edit().putInt("voiceMode", voice).putInt("color", color).putInt("style", style)
                .putBoolean("tapTalk", tapTalk).putBoolean("clean", clean)
                .putBoolean("nightDim", nightDim)
                .putString("placeName", placeName)
                .putLong("lat", Double.doubleToLongBits(lat))
                .putLong("lon", Double.doubleToLongBits(lon)).apply();
    }

    void setVoice(int v) {
        voice = v;
        // Any speech in progress is cut, so the old voice doesn't keep talking after the switch.
        stopTalking();
        if (voice == 1) startPhoneVoice(); // fetch it now; use it the next time robo speaks, not this one
        save();
    }

    /** Start loading the phone voice quietly, so the first spoken answer doesn't wait on it. */
    void warmPhoneVoice() { startPhoneVoice(); }

    /** Say a line out loud right now, in the current voice, so you can hear what mode you picked. */
    void sample(final String line) {
        // A sample is refused while listening, thinking or sleeping, so it never cuts into a
        // question.
        if (mode == Face.LISTENING || mode == Face.WAITING || mode == Face.SLEEPING) return;
        long now = SystemClock.uptimeMillis();
        if (face.booting(now)) face.skipPowerOn(now); // tapped during power-on: show it awake now, before speaking
        stopTalking();
        // Bumping the counter makes any answer or clip still in flight stale.
        final int mine = ++asked;
        face.feel(Face.HAPPY, 1400, now);
        if (voice == 1) {
            if (ttsReady) {
                phoneSaidTo = -1;
                phoneTalking = true;
                // If the engine accepts the line, typing is paced at 62 ms per character (a
                // 20-character line gives 1240 ms), and progress callbacks may move it faster; if
                // it refuses, robo stays idle and the words type at the quick pace.
                boolean queued = tts.speak(line, TextToSpeech.QUEUE_FLUSH, new Bundle(), "sample" + mine) == TextToSpeech.SUCCESS;
                if (!queued) phoneTalking = false;
                mode = queued ? Face.TALKING : Face.IDLE;
                showWords(line, queued ? line.length() * 62L : 0);
            } else showWords(line, 0);
        } else if (voice == 2) {
            showWords(line, 0);               // off: just the words
        } else {                              // robo's own voice, fetched over the network
            // "..." stays up while the clip is fetched.
            note("...");
            net.execute(() -> {
                short[] clip = Brain.voice(line);
                ui.post(() -> {
                    // A newer question or sample has taken over, so this clip is dropped.
                    if (mine != asked) return;
                    // The clip length is read as 16 samples per millisecond, so 32000 samples
                    // gives 2000 ms of typing.
                    if (clip != null && sound.play(clip)) { mode = Face.TALKING; showWords(line, clip.length / 16); }
                    else showWords(line, 0);
                });
            });
        }
    }

    void cycleVoice() {
        // The modes cycle 0, 1, 2 and back to 0.
        voice = (voice + 1) % VOICES.length;
        stopTalking();
        if (voice == 1) startPhoneVoice(); // fetch quietly now, so the change is smooth
        save();
    }

    void lookChanged() {
        applyLook();
        save();
        face.feel(Face.HAPPY, 900, SystemClock.uptimeMillis()); // show off the new look
        WidgetProvider.refresh(getContext());
    }

    void setPlace(Brain.Place p) {
        placeName = p.name;
        lat = p.lat;
        lon = p.lon;
        weather = "";
        // With weatherAt at 0, the next checkWeather call, which runs on every frame, fetches at
        // once for the new place.
        weatherAt = 0; // fetch right away
        save();
    }

    private void startPhoneVoice() {
        // Only one engine is ever created. ttsReady stays false until the init callback reports
        // success, and the callers fall back to showing the words without a voice until then.
        if (tts != null) return;
        tts = new TextToSpeech(getContext(), status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (!ttsReady) return;
            tts.setLanguage(Locale.US);
            // a touch higher and a touch quicker
            tts.setPitch(1.1f);
            tts.setSpeechRate(1.05f);
            // so the words can "type out" in sync with the voice: track where the speech is
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { phoneTalking = true; }
                @Override public void onDone(String id) { phoneTalking = false; }
                @Override public void onError(String id) { phoneTalking = false; }
                // end is the exclusive character offset of the range about to be spoken; shownText
                // reveals text up to the next space after it.
                @Override public void onRangeStart(String id, int start, int end, int frame) { phoneSaidTo = end; }
            });
        });
    }

    // ---- words on screen ----

    /** Show words, "typing" them out in step with robo's voice. Pass how long they will be spoken (ms); 0 = just show them (quick replies and the no-voice modes). */
    private void showWords(String t, long spokenMs) {
        text = t;
        said = t;
        sayAt = SystemClock.uptimeMillis();
        // With no spoken length, typing runs 35 ms per character plus 1, so a 40-character reply
        // types in 1401 ms and hides at sayAt + 7401. The +1 keeps sayMs above zero for empty
        // text, since shownText divides by it.
        sayMs = spokenMs > 0 ? spokenMs : t.length() * 35L + 1;
        // Spoken words get textUntil 0, so they stay until speech ends and tick or stopTalking
        // sets the 6-second hold.
        textUntil = spokenMs > 0 ? 0 : (sayAt + sayMs + 6000); // quick replies fade shortly after
    }

    /** A system message (errors, status) - shown at once, never typed out. */
    private void note(String t) {
        text = t;
        // Leaving said different from text is what makes shownText draw a note whole instead of
        // typing it.
        said = "";
        // A note has no timeout; it stays until something replaces it.
        textUntil = 0;
    }

    /** The words to draw right now: only the part robo has gotten out so far while it's speaking. */
    private String shownText(long now) {
        if (!text.equals(said)) return text; // a status line, not robo talking
        if (mode == Face.TALKING && voice == 1 && phoneSaidTo >= 0) {
            // the phone voice reports where it is in the words: show up to the end of the word being spoken
            int from = Math.min(phoneSaidTo, text.length());
            int end = text.indexOf(' ', from);
            return end < 0 ? text : text.substring(0, end);
        }
        if (now - sayAt >= sayMs) return text;
        // The product is taken in long to avoid overflow. With a 100-character text, sayMs 2000
        // and 500 ms elapsed, n is 25, and the cut then moves forward to the next space.
        int n = (int) ((long) text.length() * (now - sayAt) / sayMs);
        int sp = n >= text.length() ? text.length() : text.indexOf(' ', n); // finish the word in progress
        if (sp < 0) sp = text.length();
        return text.substring(0, sp);
    }

    // ---- talking ----

    private boolean hasMic() {
        return getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** Ask the menu way. Just records until you tap again. */
    void startAssist() {
        long now = SystemClock.uptimeMillis();
        // The order is: finish booting, refuse while sleeping, ignore while listening or thinking,
        // then make sure of the mic permission before opening it.
        if (face.booting(now)) face.skipPowerOn(now); // tapped during power-on: wake up first
        if (mode == Face.SLEEPING) { sleepNote("still recharging."); return; }
        if (mode == Face.LISTENING || mode == Face.WAITING) return;
        if (!hasMic()) {
            ((MainActivity) getContext()).askMic(true);
            note("let robo use the mic so he can hear you");
            return;
        }
        stopTalking();
        // If the mic won't open, no state has changed yet apart from the speech that was stopped.
        if (!sound.startMic()) { note("can't open the mic"); return; }
        assist = true;
        // holdTalk set here keeps tick from starting a second, hold-style listen, and assist keeps
        // a finger lift from ending this one.
        holdTalk = true;
        heardSpeech = false;
        startListening(now);
    }

    private void startListening(long now) {
        mode = Face.LISTENING;
        recStart = now;
        lastLoud = now;
        text = "";
        textUntil = 0; // a fresh question starts clean, no fading
        wakeJoyAt = 0;
        face.lastActive = now;
    }

    /** Stop listening and ask. If there's hardly anything recorded yet (the double-tap case), just say so. */
    private void stopListening() {
        // The mic is closed and the flags cleared before the mode check, so it never stays open
        // whatever the mode is.
        short[] samples = sound.stopMic();
        boolean wasAssist = assist;
        assist = false;
        holdTalk = false;
        micArmed = false;
        if (mode != Face.LISTENING) return;
        // At 16 samples per millisecond, 5333 samples is about 333 ms.
        if (samples.length < 5333) { // less than about a third of a second: nothing to ask
            mode = Face.IDLE;
            note(wasAssist ? "didn't hear anything. try again?" : "hold while you talk");
            return;
        }
        send(samples, null);
    }

    /** Ask by typing. */
    void askText(String q) {
        q = q.trim();
        // Input is ignored if it is blank once trimmed, or while an earlier question is still
        // being thought about.
        if (q.isEmpty() || mode == Face.WAITING) return;
        if (mode == Face.SLEEPING) { sleepNote("still recharging."); return; }
        long now = SystemClock.uptimeMillis();
        if (face.booting(now)) face.skipPowerOn(now); // tapped during power-on: wake up before thinking
        stopTalking();
        // A recording still running is dropped, not sent: the typed question takes its place.
        if (mode == Face.LISTENING) { sound.stopMic(); assist = false; holdTalk = false; micArmed = false; }
        face.lastActive = now;
        send(null, q);
    }

    /**
     * Exactly one of audio and typed is non-null. The last exchange is copied before the work is
     * queued, so the request carries the context as it stood when asked. Only the robo voice (0)
     * asks Brain to send audio back.
     */
    private void send(final short[] audio, final String typed) {
        mode = Face.WAITING;
        text = "";
        textUntil = 0; // a new question supersedes whatever was on screen
        final int mine = ++asked;
        final String q = lastQ, a = lastA;
        final boolean speak = voice == 0;
        net.execute(() -> {
            Brain.Answer r = typed != null
                    ? Brain.ask(typed, q, a, speak)
                    : Brain.ask(audio, Sound.RATE, q, a, speak);
            // The answer goes back to the UI thread, where answer() checks the ticket `mine`
            // against `asked`.
            ui.post(() -> answer(mine, r));
        });
    }

    private void answer(int mine, Brain.Answer r) {
        if (mine != asked || mode != Face.WAITING) return; // replaced by a newer question, or woken some other way
        long now = SystemClock.uptimeMillis();
        // Running out of juice goes to sleep straight away, before any text is checked.
        if (r.tired) { goToSleep(r.backIn); return; }
        if (r.say.isEmpty()) {
            mode = Face.IDLE;
            // The order matters: a 429 with a reason shows that reason, -1 is treated as no
            // connection, any other non-200 is a glitch, and a 200 with nothing said is a miss.
            if (r.status == 429 && !r.error.isEmpty()) note(r.error);       // too many requests: show the reason given
            else if (r.status == -1) note("can't reach the internet. is wifi on?");
            else if (r.status != 200) note("my brain glitched. try again?");
            else note("didn't catch that. try again?");                     // tried, but robo didn't say anything
            return;
        }
        lastQ = r.heard;    // remembered for follow-ups ("what about tomorrow?")
        lastA = r.say;
        boolean spoke = false;
        long spokenMs = 0;
        // The robo voice needs a clip that plays, and the phone voice needs a ready engine.
        // Otherwise spoke stays false, robo returns to idle and the words use the quick pace.
        if (voice == 0 && r.voice != null && sound.play(r.voice)) { spoke = true; spokenMs = r.voice.length / 16; }
        else if (voice == 1 && ttsReady) {
            phoneSaidTo = -1;
            phoneTalking = true;
            if (tts.speak(r.say, TextToSpeech.QUEUE_FLUSH, new Bundle(), "robo" + mine) == TextToSpeech.SUCCESS) spoke = true;
            else phoneTalking = false;
            spokenMs = r.say.length() * 62L; // the floor; the phone voice reports its real progress
        }
        mode = spoke ? Face.TALKING : Face.IDLE;
        showWords(r.say, spoke ? spokenMs : 0); // types out as long as it's being spoken (or a moment, when there's no voice)
        face.feel(Face.HAPPY, 1400, now);
    }

    private boolean talkingNow() {
        if (voice == 1) return phoneTalking;
        return sound.talking();
    }

    /**
     * sound and tts are both stopped whatever the current voice is. Only the speaking mode drops
     * to idle, and its words stay up for another 6 seconds.
     */
    private void stopTalking() {
        sound.stopVoice();
        if (tts != null) tts.stop();
        phoneTalking = false;
        if (mode == Face.TALKING) { mode = Face.IDLE; textUntil = SystemClock.uptimeMillis() + 6000; }
    }

    // ---- sleep ----

    private void sleepNote(String lead) {
        long now = SystemClock.uptimeMillis();
        // If the wake time has passed or is unknown, the note just says "back soon".
        note(sleepUntil > now
                ? lead + " back around " + Brain.clock((sleepUntil - now) / 1000.0) + "."
                : lead + " back soon.");
        face.feel(Face.SLEEPY, 1800, now);
    }

    private void goToSleep(double backInSeconds) {
        long now = SystemClock.uptimeMillis();
        stopTalking();
        mode = Face.SLEEPING;
        lastCheck = now;
        // A non-positive backIn leaves sleepUntil at 0, which means no known wake time; tick then
        // keeps polling at the slow rate.
        sleepUntil = backInSeconds > 0 ? now + (long) (backInSeconds * 1000) : 0;
        note(sleepUntil > 0
                ? "out of juice for today. back around " + Brain.clock(backInSeconds) + "."
                : "out of juice for today. back soon.");
        Nap.start(getContext(), backInSeconds);
        WidgetProvider.refresh(getContext());
        ((MainActivity) getContext()).askNotify();
    }

    private void wakeUp() {
        long now = SystemClock.uptimeMillis();
        mode = Face.IDLE;
        text = "";
        sleepUntil = 0;
        face.emotion = -1;
        face.startPowerOn(now); // power on again
        wakeJoyAt = now + 5775; // after the power-on, say so
        Nap.over(getContext());
        WidgetProvider.refresh(getContext());
    }

    /** Glance at the tag right now and react (wake / go to sleep). */
    void checkNap() {
        // lastCheck is set when the request starts, so tick's polling interval counts from the
        // request, not from the reply.
        if (checking) return;
        checking = true;
        lastCheck = SystemClock.uptimeMillis();
        net.execute(() -> {
            Brain.Tags t = Brain.tags();
            ui.post(() -> {
                checking = false;
                // Only two transitions are taken: sleeping to awake, and idle to sleeping. A
                // failed check, or a tired result while listening, thinking or speaking, changes
                // nothing.
                if (!t.ok) return;
                if (mode == Face.SLEEPING && !t.tired) wakeUp();
                else if (mode == Face.IDLE && t.tired) goToSleep(t.backIn);
            });
        });
    }

    // ---- weather ----

    private void checkWeather(long now) {
        // Called on every frame from tick, so this guard is what limits fetching.
        if (placeName.isEmpty()) return;                            // no location set, no weather
        if (weatherAt != 0 && now - weatherAt < 30 * 60 * 1000) return; // refresh half-hourly
        // The time is stamped before the fetch, so no second request starts while one is in
        // flight; a failed fetch also waits out the full half hour.
        weatherAt = now;
        // The coordinates are copied so the request uses the place set when it was queued.
        final double la = lat, lo = lon;
        net.execute(() -> {
            String w = Brain.weather(la, lo);
            // A failure keeps the last good weather, or shows a placeholder if there never was
            // any.
            ui.post(() -> { if (w != null) weather = w; else if (weather.isEmpty()) weather = "no weather yet"; });
        });
    }

    // ---- lifecycle ----

    void pause() {
        visible = false;
        // A recording cut off by leaving the screen is thrown away, not sent.
        if (sound.micOn()) { sound.stopMic(); if (mode == Face.LISTENING) mode = Face.IDLE; }
        pressing = false;
        micArmed = false;
        holdTalk = false;
        assist = false;
        stopTalking();
    }

    void resume() {
        visible = true;
        // Coming back checks the nap tag at once instead of waiting for tick's polling interval.
        checkNap();
        invalidate();
    }

    void shutdown() {
        if (tts != null) tts.shutdown();
        // shutdownNow interrupts the worker and drops queued fetches and questions.
        net.shutdownNow();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        long now = SystemClock.uptimeMillis();
        float x = e.getX(), y = e.getY();

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                face.lastActive = now;
                pressing = true;
                downAt = now;
                // A tap-started recording ends on the next touch-down, and that touch does nothing
                // else.
                if (mode == Face.LISTENING && assist) { // tap again to end a tap-started question
                    stopListening();
                    pressing = false;
                    return true;
                }
                // In hold mode the mic opens at touch-down while idle or speaking. tick starts
                // listening after a 280 ms hold, and a shorter press is a tap.
                if (!tapTalk && (mode == Face.IDLE || mode == Face.TALKING)) {
                    if (!hasMic()) {
                        ((MainActivity) getContext()).askMic(false);
                        note("let robo use the mic, then hold to talk");
                        return true;
                    }
                    micArmed = sound.startMic();
                    if (!micArmed) note("can't open the mic");
                }
                look(x, y);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pressing) look(x, y);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDown = pressing;
                pressing = false;
                face.padOn = false;
                // The lift ends a hold-style recording. An assist recording ignores the lift and
                // waits for its tap or for silence.
                if (holdTalk && !assist) { stopListening(); return true; }
                // A short press closes the mic it armed, and the sound is discarded.
                if (micArmed) { sound.stopMic(); micArmed = false; }
                // Only a real lift counts as a tap; a cancelled gesture doesn't.
                if (wasDown && e.getActionMasked() == MotionEvent.ACTION_UP) tap(now);
                return true;
        }
        return super.onTouchEvent(e);
    }

    private void tap(long now) {
        // While speaking, a tap cuts robo off; while sleeping, it shows the wake note; in tap-talk
        // mode when idle, it starts listening; otherwise it plays a reaction.
        if (mode == Face.TALKING) { stopTalking(); return; }
        if (mode == Face.SLEEPING) { sleepNote("still recharging."); return; }
        if (tapTalk && mode == Face.IDLE) { startAssist(); return; }
        face.feel(Face.JOY, 900, now);
    }

    /** Glance toward the finger. */
    private void look(float x, float y) {
        float w = getWidth(), h = getHeight();
        face.padOn = true;
        // x maps from -1 at the left edge to 1 at the right, times 34. y is measured from 35% down
        // the screen and clamped, so the top gives -14 and anything below 70% of the height gives
        // 14.
        face.padX = Math.max(-1, Math.min(1, (x - w / 2) / (w / 2))) * 34; // looking at the finger
        face.padY = Math.max(-1, Math.min(1, (y - h * 0.35f) / (h * 0.35f))) * 14;
    }

    // ---- frame ----

    private void tick(long now) {
        // held long enough: start listening
        if (pressing && micArmed && !holdTalk && now - downAt > 280) {
            // Speech is cut before listening starts, and holdTalk makes this fire only once per
            // press.
            stopTalking();
            holdTalk = true;
            startListening(now);
        }

        if (mode == Face.LISTENING) {
            // Recording stops at 160000 samples, 10 seconds at 16 samples per millisecond, in
            // either style.
            if (sound.heardSamples() >= Sound.MAX) stopListening(); // held longer than this
            else if (assist) {
                // Silence detection applies only to assist: speech is anything above level 0.02,
                // 1.3 s of quiet after speech ends the recording, and 6 s with no speech gives up.
                if (sound.micLevel > 0.02f) { lastLoud = now; heardSpeech = true; }
                // done speaking -> finish; nothing heard for 6 s -> give up
                if (heardSpeech && now - lastLoud > 1300) {
                    stopListening();
                } else if (!heardSpeech && now - recStart > 6000) {
                    stopListening();
                }
            }
        }
        // robo's voice is done once nothing is playing any more
        if (mode == Face.TALKING && !talkingNow() && now - sayAt > 400) {
            mode = Face.IDLE;
            sound.stopVoice();
            textUntil = now + 6000; // keep the words up a little longer
        }
        // once the hold runs out, clear the words
        if (textUntil > 0 && now > textUntil && mode == Face.IDLE) {
            text = "";
            textUntil = 0;
        }
        // while napping, poll more often once sleepUntil has passed
        long span = (sleepUntil > 0 && now > sleepUntil) ? 20_000L : 180_000L;
        if (mode == Face.SLEEPING && now - lastCheck > span) checkNap();

        if (wakeJoyAt > 0 && now >= wakeJoyAt) {
            wakeJoyAt = 0;
            face.feel(Face.JOY, 2500, now);
            showWords("I'm back! Brain fully recharged.", 0);
        }

        checkWeather(now);
    }

    @Override
    protected void onDraw(Canvas c) {
        long now = SystemClock.uptimeMillis();
        // The first frame assumes 16 ms, and gaps are capped at 50 ms, so after a pause the easing
        // doesn't jump.
        float dt = lastFrame == 0 ? 16 : Math.min(50, now - lastFrame);
        lastFrame = now;
        tick(now);
        face.mode = mode;
        // The phone voice gives no audio level, so a made-up wobble from the product of two sines,
        // at most 0.11, stands in while it talks.
        face.voiceLevel = voice == 1
                ? (phoneTalking ? Math.abs((float) (Math.sin(now / 85.0) * Math.sin(now / 230.0))) * .11f : 0f)
                : sound.voiceLevel();
        face.micLevel = sound.micLevel;
        face.update(now, dt);

        float w = getWidth(), h = getHeight();
        boolean land = w > h;
        // the eyes shrink while words are showing
        boolean onScreen = !text.isEmpty() || mode == Face.LISTENING;
        // The face is treated as 400 by 250 units. In portrait at 1080 by 1920, sBig is min(2.43,
        // 3.53) = 2.43 and sSmall is 1.75.
        float sBig = Math.min(w * .90f / 400f, h * (land ? 0.62f : 0.46f) / 250f);
        float sSmall = sBig * (land ? 0.62f : 0.72f);
        float target = onScreen ? sSmall : sBig;
        if (sNow < 0) sNow = sBig;
        // Each frame closes dt/80 of the gap; at 16 ms that is 20% of the gap per frame.
        sNow += (target - sNow) * Math.min(1, dt / 80f); // glide between the two sizes
        // The ratio runs from 0 at full size to 1 at small size, lifting the center by up to 15%
        // of the height in portrait or 20% in landscape.
        float cy = h * ((land ? 0.48f : 0.42f)
                 - (land ? 0.20f : 0.15f) * ((sBig - sNow) / (sBig - sSmall)));
        face.draw(c, w / 2f, cy - 128f * sNow, sNow, now);

        float ts = Math.min(w, h) / (land ? 20f : 16f);
        words.setTextSize(ts);
        hint.setTextSize(ts * 0.72f);

        // The text block hangs just under the face, so it moves up with it as the eyes shrink.
        float textTop = cy + sNow * 110f + 16 * dp; // just under robo, not pinned to the bottom
        int m = (int) (w * (land ? .7f : .86f));
        if (mode == Face.LISTENING) {
            drawCentered(c, assist ? "listening... tap when you're done"
                                   : "listening... let go when you're done", hint, w / 2, textTop, m);
        } else if (!text.isEmpty()) {
            drawCentered(c, shownText(now), words, w / 2, textTop, m); // the answer types out as robo's voice speaks it
        } else if (clean || face.booting(now)) {
            // clean mode shows nothing; nor does a booting robo
        } else {
            // the resting face: time and day, and (when there's a place) the weather
            Date d = new Date();
            // The date line is built from the device clock in US English every frame, so it is
            // always current.
            String line1 = new SimpleDateFormat("h:mm a \u00b7 EEEE, MMMM d", Locale.US).format(d);
            String line2 = placeName.isEmpty()
                    ? "set your city in the menu"
                    : (weather.isEmpty() ? placeName : weather);
            // The resting block is anchored near the bottom, not under the face like the answers.
            drawCentered(c, line1 + "\n" + line2, hint, w / 2, h - 132 * dp, m);
            // The talk hint shows only when idle, not while sleeping.
            if (mode == Face.IDLE)
                centered(c, tapTalk ? "tap anywhere to talk" : "hold anywhere to talk", h - 40 * dp, w);
        }

        // in the middle of the night don't light the room. Dims only while idle, so talking still reads.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        boolean night = nightDim && (hour >= 22 || hour < 7);
        // Dimming needs all of these: the setting on, the hour between 22:00 and 06:59, a minute
        // with no touch, and robo idle.
        boolean wantDim = night && now - face.lastActive > 60_000 && mode == Face.IDLE;
        // Ease the dim in and out instead of snapping.
        float want = wantDim ? 0.7f : 0f;
        // The easing takes about 600 ms; fully dimmed, the 0.7 target gives an overlay alpha of
        // 178.
        dimNow += (want - dimNow) * Math.min(1, dt / 600f);
        if (dimNow > 0.01f) {
            dim.setAlpha((int) (dimNow * 255));
            c.drawRect(0, 0, w, h, dim);
        }

        // Asking for the next frame on every draw keeps the face animating and tick running while
        // the view is drawn.
        postInvalidateOnAnimation();
    }

    private void centered(Canvas c, String s, float y, float w) {
        // Always draws in the hint paint, on one line, with no wrapping.
        c.drawText(s, w / 2 - hint.measureText(s) / 2, y, hint);
    }

    // Cache the wrapped text - the StaticLayout is rebuilt only when the text, width or paint changes
    private StaticLayout layout;
    private String layoutText;
    private int layoutW;
    private TextPaint layoutPaint;
    private float layoutSize;

    /** Wrap text into a block and center it on cx. */
    private void drawCentered(Canvas c, String body, TextPaint p, float cx, float y, int maxW) {
        // The paint is compared by reference and by size, because onDraw sets a new size on the
        // same paint objects every frame.
        if (layout == null || !body.equals(layoutText) || maxW != layoutW
                || layoutPaint != p || layoutSize != p.getTextSize()) {
            layout = StaticLayout.Builder.obtain(body, 0, body.length(), p, maxW)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                    .build();
            layoutText = body;
            layoutW = maxW;
            layoutPaint = p;
            layoutSize = p.getTextSize();
        }
        c.save();
        // The block is maxW wide with each line centered inside it, so shifting its left edge to
        // cx - maxW/2 centers the lines on cx, with y as the top.
        c.translate(cx - maxW / 2f, y);
        layout.draw(c);
        c.restore();
    }
}
