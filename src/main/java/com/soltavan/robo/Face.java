/*
 * Animates and draws a robot face on an Android Canvas. Each frame, update() calls pickLook().
 * pickLook() rebuilds the target vector tg from BASE, one look from LOOKS, mode overrides, the
 * start-up keyframes and the idle mood, blink and gaze timers; update() then eases cur toward tg.
 * draw() renders cur as two rounded eyes, masked by lids in the background colour, plus a mouth
 * and a mode extra. Every timer is compared with the caller's now in milliseconds, so update must
 * run before draw, with times that do not go backwards. still() builds a throwaway Face to draw
 * one pose with no animation.
 */
package com.soltavan.robo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

/**
 * Procedural robot face: one coordinate system (400×250, eyes centred at
 * (200,100)), a shape vector of features, named looks, idle emotion logic,
 * a start-up animation and time-based easing between targets.
 */
final class Face {

    // Feature indices into the shape vector.
    static final int W = 0, H = 1, WR = 2, HR = 3, LT = 4, A = 5, LB = 6;
    static final int MW = 7, MC = 8, MO = 9, MX = 10;
    static final int TILT = 11, OX = 12, OY = 13, CROSS = 14, X = 15, Y = 16;
    /**
     * NF is the feature count; tg and the copy and easing loops below are sized by it.
     */
    static final int NF = 17;
    // Looks (indices into LOOKS).
    static final int NEUTRAL = 0, HAPPY = 1, JOY = 2, SURPRISED = 3, CURIOUS = 4, SUSPICIOUS = 5;
    static final int SLEEPY = 6, BORED = 7, MEH = 8, SIGH = 9, YAWN = 10, LOVE = 11;
    static final int THINKING = 12, LISTENING_LOOK = 13, ASLEEP = 14, WINK = 15;
    // Modes.
    static final int IDLE = 0, LISTENING = 1, WAITING = 2, TALKING = 3, SLEEPING = 4;

    static final int BG = 0xFF05090B;
    static final int MINT = 0xFF6DFFB0;
    static final int DIM = 0xFF9BB8AD;

    // Start-up animation length (in animation ms) and playback speed.
    static final float BOOT = 3300f;
    static final float BOOT_SPEED = 1.75f;

    /**
     * Default pose: eye width 76 and height 100, mouth width 56 and curve 14; every offset, lid
     * amount and gaze value starts at zero.
     */
    static final float[] BASE = {76,100,0,0,0,0,0, 56,14,0,0,0, 0,0,0,0,0};
    /** Looks as flat (idx,val,idx,val,...) pairs applied over BASE. */
    static final float[][] LOOKS = {
        {},                                                             // NEUTRAL
        {LB,0.38f, MC,22, MW,66},                                       // HAPPY
        {LB,0.62f, MC,24, MW,74, MO,26},                                // JOY
        {W,84, H,118, MW,26, MC,0, MO,30},                              // SURPRISED
        {HR,26, WR,8, H,90, MW,34, MC,4},                               // CURIOUS
        {H,84, LT,0.45f, LB,0.22f, MW,40, MC,0},                        // SUSPICIOUS
        {LT,0.72f, MW,24, MC,4},                                        // SLEEPY
        {LT,0.48f, MW,46, MC,0},                                        // BORED
        {LT,0.56f, LB,0.08f, MW,34, MC,-3},                             // MEH
        {LT,0.62f, MW,30, MC,-2, MO,9},                                 // SIGH
        {LT,0.85f, MW,40, MC,0, MO,50},                                 // YAWN
        {LB,0.5f, H,108, W,84, MC,24, MW,60, MO,12},                    // LOVE
        {H,84, MW,24, MC,0},                                            // THINKING
        {W,86, H,114, MW,24, MC,6},                                     // LISTENING_LOOK
        {W,78, H,12, MW,16, MC,0, MO,8},                                // ASLEEP
        {HR,-92, LB,0.1f, MC,22, MW,62},                                // WINK: right eye closed
    };

    static final String[] COLOR_NAMES = {
        "green","blue","pink","orange","purple","yellow","white"
    };
    /**
     * Indexed in parallel with COLOR_NAMES; the first entry equals MINT.
     */
    static final int[] COLORS = {
        0xFF6DFFB0, 0xFF6DD3FF, 0xFFFF8FD1, 0xFFFFB15C, 0xFFB99BFF, 0xFFFFE46D, 0xFFE8F0F2
    };
    static final String[] STYLE_NAMES = { "classic", "round", "tall", "wide", "pixel" };
    /** Eye style [width scale, height scale, corner radius factor]. */
    static final float[][] STYLES = {
        {1,1,0.44f}, {0.92f,0.74f,0.5f}, {0.74f,1.18f,0.44f}, {1.32f,0.62f,0.44f}, {1,1,0.06f},
    };

    // Idle mood pools, chosen by how long it has been since the last activity.
    private static final int[] LONELY = {BORED,BORED,MEH,MEH,SIGH,YAWN,CURIOUS,HAPPY};
    /**
     * Repeats weight the random pick, so BORED fills two of the eight LONELY slots.
     */
    private static final int[] QUIET  = {BORED,MEH,SIGH,YAWN,HAPPY,CURIOUS,SUSPICIOUS,WINK};
    private static final int[] FRESH  = {HAPPY,CURIOUS,SUSPICIOUS,WINK,BORED,YAWN,JOY,HAPPY,CURIOUS};

    private float[] style = STYLES[0];
    private final Paint mint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint zz = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path p = new Path();

    /**
     * The pose actually drawn; update eases it toward tg instead of jumping.
     */
    final float[] cur = BASE.clone();

    static void apply(float[] t, int look) {
        float[] l = LOOKS[look];
        // Indices are stored as floats and cast back; features a look does not list keep whatever
        // t already held, so callers first reset t from BASE.
        for (int i = 0; i < l.length; i += 2) t[(int) l[i]] = l[i + 1];
    }

    final float[] tg = new float[NF];
    final Random rnd = new Random();

    int mode = IDLE;          // IDLE | LISTENING | WAITING | TALKING | SLEEPING
    /**
     * -1 means no timed emotion is active.
     */
    int emotion = -1;
    float voiceLevel, micLevel;
    long emotionUntil;
    /**
     * On the caller's clock; blinkStart of -1000 keeps the blink curve at zero, eyes open, until
     * the first real blink.
     */
    long nextBlink = 1500, nextIdle = 8000, blinkStart = -1000;
    long lastActive;          // last activity (idle-mood bias)
    long nextGlance;          // next gaze drift
    float glanceX, glanceY;   // idle gaze target
    boolean padOn;            // gaze driven by padX/padY instead of idle glances
    float padX, padY;
    long thinkFrom;
    float breathe;
    /**
     * Long.MAX_VALUE makes now >= bootAt false, so no start-up animation runs until startPowerOn.
     */
    long bootAt = Long.MAX_VALUE;   // start-up animation origin
    boolean chimed;                 // chime already fired during this boot
    Runnable onChime;               // runs once at the start-up chime
    boolean faceShown = true, mouthShown = true;

    // Explicit palette and eye style selection.
    void setLook(int color, int style) {
        mint.setColor(color); line.setColor(color); zz.setColor(color);
        // The style index is clamped into range; the colour is used as given.
        this.style = STYLES[Math.max(0, Math.min(STYLES.length - 1, style))];
    }

    Face() {
        mint.setColor(MINT);
        bg.setColor(BG);
        line.setColor(MINT);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(10);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        zz.setColor(MINT);
        zz.setTextSize(28);
        // NEUTRAL is empty, so cur simply stays a copy of BASE.
        apply(cur, NEUTRAL);
    }

    float frand(float lo, float hi) { return lo + (hi - lo) * rnd.nextFloat(); }

    void feel(int e, float ms, long now) { emotion = e; emotionUntil = now + (long) ms; }

    // ── start-up animation ─────────────────────────────────────────────────
    /** Arm the boot sequence. Skip it by moving bootAt into the past. */
    void startPowerOn(long now) { bootAt = now; chimed = false; bootShape(0, cur); }
    /**
     * BOOT * BOOT_SPEED is 5775 real ms, so 5776 ms ago puts animation time at about 3300.6, just
     * past the end; chimed is set so the chime cannot fire.
     */
    void skipPowerOn(long now) { bootAt = now - 5776; chimed = true; }   // → just past BOOT
    /**
     * Real elapsed ms divided by BOOT_SPEED gives animation ms, e.g. 1750 real ms is 1000
     * animation ms.
     */
    boolean booting(long now) { return now >= bootAt && (now - bootAt) / BOOT_SPEED < BOOT; }

    // Boot keyframes for the face shape, by animation time.
    static void bootShape(float e, float[] u) {
        // Step keyframes that only overwrite the listed features; the easing in update smooths the
        // jumps. The first frame is a flat wide bar (W 150, H 3) pulled inward by CROSS. Between
        // 1450 and 2650, and after 2850, the look's values are left alone.
        if (e < 620) { u[W]=150; u[H]=3; u[CROSS]=66; u[MW]=0; u[MC]=0; u[MO]=0; u[HR]=0; u[WR]=0; u[LT]=0; u[LB]=0; u[TILT]=0; }
        else if (e < 860) { u[W]=76; u[H]=3; u[CROSS]=0; u[MW]=0; u[MC]=0; u[MO]=0; }
        else if (e < 1100) { u[W]=86; u[H]=122; u[MW]=24; u[MC]=0; u[MO]=28; }
        else if (e < 1300) { u[W]=54; u[H]=54; u[MW]=20; u[MC]=0; u[MO]=0; }
        else if (e < 1450) { u[W]=90; u[H]=106; }
        else if (e < 2650) { }
        else if (e < 2850) { u[OY]=-18; }
    }
    // Boot keyframes for the gaze, by animation time.
    static void bootLook(float e, float[] u) {
        float lx, ly;
        if (e < 1450) { lx = 0; ly = -4; }
        else if (e < 1750) { lx = -32; ly = 2; }
        else if (e < 2050) { lx = 32; ly = 2; }
        else if (e < 2250) { lx = -32; ly = 2; }
        else if (e < 2650) { lx = 0; ly = -16; }
        else { lx = 0; ly = 0; }
        // Gaze is always overwritten, so pad and idle glances have no effect during the boot.
        u[X] = lx; u[Y] = ly;
    }

    // ── state machine + emotion logic ──────────────────────────────────────
    private void pickLook(long now) {
        // An expired emotion is cleared before it is used.
        if (emotion >= 0 && now > emotionUntil) emotion = -1;
        int look = emotion >= 0 ? emotion : NEUTRAL;
        if (mode == SLEEPING) look = emotion == SLEEPY ? SLEEPY : ASLEEP;
        // OR-ing 1 keeps thinkFrom non-zero, because zero marks "not waiting"; it shifts the cycle
        // by at most 1 ms.
        if (mode == WAITING) { if (thinkFrom == 0) thinkFrom = now | 1; look = THINKING; }
        else thinkFrom = 0;
        if (mode == LISTENING) look = LISTENING_LOOK;

        // While booting, the start-up animation owns face shape and gaze.
        float bootTime = now >= bootAt ? (now - bootAt) / BOOT_SPEED : 0;
        boolean booting = now >= bootAt && bootTime < BOOT;
        if (booting) {
            // The boot's look overrides every mode and emotion.
            if      (bootTime < 2150) look = NEUTRAL;
            else if (bootTime < 2650) look = CURIOUS;
            else                look = HAPPY;
        }

        // Activity postpones idle moods.
        if (mode == TALKING || mode == WAITING || mode == LISTENING) nextIdle = now + 5000;

        // Idle mood engine: a still robot drifts into moods, biased by how
        // long it has been since the last activity.
        if (now > nextIdle) {
            // Moods start only when idle, with no active emotion and no pad control; the timer is
            // rescheduled either way.
            if (emotion < 0 && (mode == IDLE) && !padOn) {
                long quiet = now - lastActive;
                // More than 4 minutes since activity picks LONELY, more than 1 minute picks QUIET,
                // otherwise FRESH.
                int[] pool = quiet > 240000 ? LONELY : quiet > 60000 ? QUIET : FRESH;
                int pick = pool[rnd.nextInt(pool.length)];
                boolean drowsy = pick == BORED || pick == MEH || pick == SIGH;
                // Winks are short; drowsy moods linger.
                feel(pick, pick == WINK ? 450 : drowsy ? frand(3500, 8000) : frand(1400, 3200), now);
                // Positive Y lowers the eyes, so a drowsy mood often looks down and holds that
                // glance for 3.5 s.
                if (drowsy && rnd.nextFloat() < 0.6f) { glanceX = frand(-30, 30); glanceY = frand(4, 12); nextGlance = now + 3500; }
            }
            nextIdle = now + (long) (now - lastActive > 60000 ? frand(9000, 16000) : frand(6000, 13000));
        }

        // Gaze drift: ~0.7–3.2 s, slower while drowsy.
        if (now > nextGlance) {
            // 45% of drifts return to centre.
            if (rnd.nextFloat() < 0.45f) { glanceX = 0; glanceY = 0; }
            else { glanceX = frand(-34, 34); glanceY = frand(-14, 14); }
            // A wide sideways glance sometimes comes with a blink.
            if (Math.abs(glanceX) > 24 && rnd.nextFloat() < 0.5f) nextBlink = now;
            boolean drowsyFace = emotion == BORED || emotion == MEH || emotion == SIGH;
            nextGlance = now + (long) (drowsyFace ? frand(2500, 6000) : frand(700, 3200));
        }

        // Blink.
        if (now > nextBlink) {
            blinkStart = now;
            boolean reflex = rnd.nextFloat() < 0.18f;
            // An 18% chance of a quick second blink 260 ms later.
            nextBlink = now + (long) (reflex ? 260 : frand(2200, 5500));
        }
        // tg is rebuilt from BASE every frame, so overrides from earlier frames never persist.
        System.arraycopy(BASE, 0, tg, 0, NF);
        apply(tg, look);
        // The pad drives gaze directly, otherwise the idle glance target is used.
        tg[X] = padOn ? padX : glanceX; tg[Y] = padOn ? padY : glanceY;
        if (booting) {
            bootLook(bootTime, tg); bootShape(bootTime, tg);
            // Fires onChime once, as soon as animation time passes 870.
            if (bootTime > 870 && !chimed) { chimed = true; if (onChime != null) onChime.run(); }
            // The 50 ms window forces one blink near the end of the boot.
            if (bootTime > 2900 && bootTime < 2950) nextBlink = now;
            // Random blinks are held off until the shape keyframes finish.
            if (bootTime < 2850) { if (nextBlink < now + 200) nextBlink = now + 200; }
            nextIdle = now + 4000; nextGlance = now + 1500;
            // The face flickers on: hidden before 120 and during [190,250) and [360,410).
            faceShown = !(bootTime < 120) && !(bootTime >= 190 && bootTime < 250) && !(bootTime >= 360 && bootTime < 410);
            mouthShown = bootTime >= 900;
        } else { mouthShown = true; faceShown = true; }
        // Voice level is scaled and capped at 1, then mapped to an opening of up to 38, e.g. 0.05
        // gives 0.45 × 38 = 17.1.
        if (mode == TALKING) tg[MO] = Math.min(1f, voiceLevel * 9f) * 38f;
        if (mode == LISTENING) tg[MO] = Math.min(1f, micLevel * 12f) * 22f;
        if (mode == WAITING) {
            // A 4.4 s thinking cycle: look up-right for 2 s, up-left until 3.3 s, then a squint
            // with a wobbling mouth. Blinks are pushed back throughout.
            long t = (now - thinkFrom) % 4400;
            if (t < 2000)      { tg[X]=28; tg[Y]=-22; tg[H]=92; tg[HR]=-34; tg[LT]=0.10f; tg[MX]=22; tg[TILT]=-6; }
            else if (t < 3300) { tg[X]=-28; tg[Y]=-20; tg[H]=62; tg[HR]=30; tg[LT]=0.10f; tg[MX]=-20; tg[TILT]=6; }
            else               { tg[X]=0; tg[Y]=-4; tg[H]=14; tg[HR]=0; tg[W]=82; tg[MW]=18; tg[MX]=(float)Math.sin(now/90.0)*5+12; tg[TILT]=-3; }
            nextBlink = now + 900;
        }
        // Breathing while asleep: the eyes bob between Y 14 and 22 and the mouth opens between 5
        // and 17. Blinks are suppressed.
        if (look == ASLEEP) { tg[X]=0; tg[Y]=(float)Math.sin(now/1100.0)*4+18; tg[MO]=((float)Math.sin(now/1100.0)+1)*6+5; nextBlink=now+1500; }
    }

    // Ease toward the target (frame-rate independent).
    void update(long now, float dtMs) {
        pickLook(now);
        for (int i = 0; i < NF; i++) {
            // Time constants in ms: gaze follows faster (55) than shape (90), and WAITING slows
            // everything to 120.
            float tc = mode == WAITING ? 120 : (i != X && i != Y ? 90 : 55);
            // Exponential easing keeps the same motion at any frame rate, e.g. dt 16 ms with tc 90
            // closes about 16% of the gap.
            cur[i] += (tg[i] - cur[i]) * (1f - (float) Math.exp(-dtMs / tc));
        }
        // A ±2.5 unit vertical bob, slower while sleeping.
        breathe = (float) Math.sin(now / (mode == SLEEPING ? 1100.0 : 750.0)) * 2.5f;
    }

    void draw(Canvas c, float ox, float oy, float s, long now) {
        if (!faceShown) return;
        c.save();
        c.translate(ox, oy);
        c.scale(s, s);
        // After this, face point (200,0) lands at (ox,oy) scaled by s; OX and OY shift the whole
        // face.
        c.translate(cur[OX] - 200, cur[OY]);
        // Tilt is in degrees, about the point (200,140).
        c.rotate(cur[TILT], 200, 100 + 40);

        float cx = cur[X] + 200, cy = cur[Y] + 100 + breathe;
        // Gaze normalised so X of ±34 gives ±1.
        float gx = cur[X] / 34f;
        // Blink as a triangle wave: close then open.
        long bt = now - blinkStart;
        // Closes over 70 ms and reopens over 140 ms; after 210 ms the value is 0.
        float blink = bt < 70 ? bt / 70f : bt < 210 ? 1 - (bt - 70) / 140f : 0;

        // The eyes sit 84 units either side of centre, and CROSS pulls both inward. Looking right
        // narrows the left eye and widens the right one, a mock perspective.
        eye(c, cx - 84 + cur[CROSS] + gx * 3, cy, (1 - gx * 0.07f) * cur[W], cur[H] * (1 - gx * 0.05f), -1, blink);
        // WR and HR apply only to this eye: WINK's HR of -92 leaves height 8, so it reads as
        // closed.
        eye(c, cx + 84 - cur[CROSS] + gx * 3, cy, (cur[W] + cur[WR]) * (1 + gx * 0.07f),
                (cur[H] + cur[HR]) * (1 + gx * 0.05f), 1, blink);
        // The mouth follows 70% of horizontal gaze and 50% of vertical gaze, offset by MX.
        if (mouthShown) mouth(c, cur[X] * 0.7f + 200 + cur[MX], cur[Y] * 0.5f + 190 + breathe);

        if (mode == WAITING) {
            float[] ddx = {306, 336, 376}, ddy = {34, 10, -22}, drr = {6, 10, 15};
            for (int i = 0; i < 3; i++) {
                // A 1.8 s cycle in which the dots appear 300 ms apart, each growing over 200 ms.
                float dt = (now - thinkFrom) % 1800;
                float a = Math.max(0, Math.min(1, (dt - i * 300) / 200f));
                if (a > 0) c.drawCircle(ddx[i], ddy[i] + (float)Math.sin(now / 250.0 - i) * 3, drr[i] * a, mint);
            }
        } else if (mode == SLEEPING) {
            // The "z z" rises 30 units over 2.1 s while fading from opaque to clear, then
            // restarts.
            float t = (now / 70f) % 30f;
            zz.setAlpha((int) ((1 - t / 30f) * 255));
            c.drawText("z z", 200 + 135, 45 - t, zz);
        }
        c.restore();
    }

    private void eye(Canvas c, float cx, float cy, float wv, float hv, float bias, float blink) {
        // Height never drops below 7, so a closed eye stays a visible line.
        float w = style[0] * wv, h = Math.max(7, style[1] * hv * (1 - blink));
        w *= 1 + blink * 0.12f; // widen while blinking
        float l = cx - w / 2, t = cy - h / 2, r = l + w, b = t + h;
        float rad = Math.min(w, h) * style[2];
        c.drawRoundRect(l, t, r, b, rad, rad, mint);

        // Slanted upper lid.
        if (cur[LT] >= 0.01f || Math.abs(cur[A]) >= 0.01f) {
            // LT is the fraction of eye height covered from the top; A slants the lid, and bias
            // mirrors the slant between the eyes.
            float uy = cur[LT] * h + t, tilt = -h * cur[A] * bias;
            p.rewind();
            // The mask extends 8 units past each side and 40 above, covering the rounded corners.
            p.moveTo(l - 8, t - 40); p.lineTo(r + 8, t - 40);
            p.lineTo(r + 8, uy + tilt / 2); p.lineTo(l - 8, uy - tilt / 2); p.close();
            c.drawPath(p, bg);
        }
        // Curved lower lid.
        float by = t + h * (1 - cur[LB]);
        if (cur[LB] >= 0.01f) {
            p.rewind(); p.moveTo(l - 8, b + 40); p.lineTo(l - 8, by + 16);
            p.quadTo(cx, by - 20, r + 8, by + 16); p.lineTo(r + 8, b + 40); p.close();
            c.drawPath(p, bg);
        }
    }

    private void mouth(Canvas c, float cx, float cy) {
        if (cur[MW] < 1) return;
        // Openness runs 0..1 and saturates at MO 24.
        float o = Math.max(0, Math.min(1, cur[MO] / 24f));
        float w = cur[MW] / 2 * (1 - 0.25f * o), top = cy - cur[MC] / 2 * (1 - o);
        float k = w * 2 / 3 * (1 - o);
        // With MC 14 the ends sit at cy-7 and mid at about cy+8.9, so the mouth's middle hangs
        // lower, a smile; a negative MC, as in MEH, flips it to a frown.
        float mid = (cy + cur[MC] * 1.2f - top) * 2 / 3 + top;
        float ctlU = (mid - 0.45f * cur[MO]) * (1 - o) + o * top;
        // When MO is 0 both control points match and the path collapses to one curve, drawn
        // visible only by the 10-wide stroke.
        float ctlL = mid + cur[MO] * 0.85f;
        p.rewind();
        p.moveTo(cx - w, top);
        p.cubicTo(cx - w + k, ctlU, cx + w - k, ctlU, cx + w, top);
        p.cubicTo(cx + w - k, ctlL, cx - w + k, ctlL, cx - w, top);
        p.close();
        c.drawPath(p, mint);
        c.drawPath(p, line); // stroke over the fill for rounded edges
    }

    // Render a named look as a motionless pose.
    static void still(Canvas c, int w, int h, int look, boolean sleep, int color, int style) {
        Face f = new Face();
        f.setLook(color, style);
        f.mode = sleep ? SLEEPING : IDLE;
        System.arraycopy(BASE, 0, f.cur, 0, NF);
        apply(f.cur, look);
        // Matches the lowered eyes and small mouth of the animated ASLEEP pose.
        if (sleep) { f.cur[Y] = 18; f.cur[MO] = 8; }
        // Fits the 400×250 face inside w×h, centred.
        float s = Math.min(w / 400f, h / 250f);
        // At a fixed time of 700 the eyes are open, because the blink has long ended; a sleeping
        // pose shows a partly faded "z z".
        f.draw(c, w / 2f, h / 2f - 125 * s, s, 700);
    }
}
