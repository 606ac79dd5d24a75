/*
 * The start: Robolectric stands in for the phone. It opens MainActivity as a launcher would, lets
 * the face play its power-on frame by frame while the clock runs, and saves what the window shows.
 * Run it with the README's start command; plain `mvn test` leaves it out.
 */
package com.soltavan.robo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (long end = SystemClock.uptimeMillis() + 8000; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(frame));
        }
        File png = new File("target/robo.png");
        try (FileOutputStream out = new FileOutputStream(png)) { frame.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("the screen: " + png.getAbsolutePath());
    }
}
