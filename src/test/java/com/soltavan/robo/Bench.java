/*
 * What the tests share: the stand-in from stubs/ on a loopback port that Brain is pointed at (or a
 * bare server there that gives one reply), a mic that hears a steady tone in step with the clock,
 * and frames drawn through a canvas that keeps the words drawn on it.
 */
package com.soltavan.robo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowAudioRecord;

final class Bench {
    static final int PORT = freePort();
    private static Process stub;
    private static String running = "";
    private static HttpServer fake;
    static volatile short loud = 12000;   // the mic's tone

    static {
        for (String setting : new String[]{"robo.backend", "robo.geocoding", "robo.forecast"})
            System.setProperty(setting, "http://127.0.0.1:" + PORT);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The stand-in with these options (roomy ones by default), restarted only when they change. */
    static void stub(String... options) throws Exception {
        if (options.length == 0) options = new String[]{"budget=1000", "perMinute=1000"};
        String wanted = Arrays.toString(options);
        if (stub != null && stub.isAlive() && wanted.equals(running)) return;
        down();
        String[] command = {System.getProperty("java.home") + "/bin/java", "stubs/RoboStub.java", "" + PORT};
        stub = new ProcessBuilder(concat(command, options)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Process started = stub;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        running = wanted;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), PORT)) { return; }
            catch (Exception notYet) { if (!stub.isAlive()) break; }
        }
        fail("the stand-in did not start");
    }

    /** Nothing listens on the backend's port any more. */
    static void down() throws Exception {
        if (stub != null) { stub.destroy(); stub.waitFor(); stub = null; }
        if (fake != null) { fake.stop(0); fake = null; }
    }

    /** In place of the stand-in, a server that gives every request this reply. */
    static void serve(int status, String body) throws Exception {
        down();
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        fake.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        fake.start();
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Every AudioRecord hears a square wave of `loud`, no faster than the clock runs. */
    static void mic() {
        loud = 12000;
        Map<AudioRecord, long[]> heard = new ConcurrentHashMap<>();   // each recording's start and samples so far
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                long[] so = heard.computeIfAbsent(record, r -> new long[]{SystemClock.uptimeMillis(), 0});
                if ((SystemClock.uptimeMillis() - so[0]) * 16 < so[1] + size) { sleep(); return 0; }
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 32 < 16 ? loud : -loud);
                so[1] += size;
                return size;
            }
        });
    }

    // a real pause: SystemClock.sleep would move the test's clock
    private static void sleep() {
        try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** Draws one frame and gives back the words on it, wrapped lines joined by single spaces. */
    static String frame(View view) {
        StringBuilder words = new StringBuilder();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { words.append(text).append('\n'); }
            @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { words.append(text, start, end).append('\n'); }
            @Override public void drawTextRun(CharSequence text, int start, int end, int cs, int ce, float x, float y, boolean rtl, Paint paint) { words.append(text, start, end).append('\n'); }
        };
        view.draw(canvas);
        return words.toString().replaceAll("\\s+", " ");
    }

    /** Frames every 16 ms for this long; the words of the last one. */
    static String run(View view, long ms) {
        String words = "";
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            words = view == null ? "" : frame(view);
        }
        return words;
    }

    /** Frames until the words (or anything else) say it is done, while the worker threads run. */
    static String until(View view, Predicate<String> done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            String words = run(view, 16);
            if (done.test(words)) return words;
        }
        fail("timed out; on screen: " + (view == null ? "" : frame(view)));
        return null;
    }
}
