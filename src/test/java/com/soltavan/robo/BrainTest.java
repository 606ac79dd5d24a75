/*
 * Brain's rules: the WAV it uploads, bodies that are missing or broken, the backend out of reach,
 * what it sends with a question, the size a voice clip must reach, places and the weather line.
 */
package com.soltavan.robo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrainTest {
    @Test public void theWavIsMono16BitPcmWithItsSizes() {
        byte[] wav = Brain.wav(new short[8000], 16000);
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(16044, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(16036, in.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, in.getInt(16));
        assertEquals(1, in.getShort(20));
        assertEquals(1, in.getShort(22));
        assertEquals(16000, in.getInt(24));
        assertEquals(32000, in.getInt(28));
        assertEquals(2, in.getShort(32));
        assertEquals(16, in.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(16000, in.getInt(40));
    }

    @Test public void missingOrBrokenBodiesAndAnUnreachableBackendGiveDefaults() throws Exception {
        assertEquals(0, Brain.json(null).length());
        assertEquals(0, Brain.json("{\"say\":".getBytes(StandardCharsets.UTF_8)).length());
        Bench.serve(503, "{\"tired\":true,\"backIn\":5}");
        Brain.Tags busy = Brain.tags();
        assertFalse(busy.ok);
        assertFalse("only a 200 can be tired", busy.tired);
        assertEquals(5, busy.backIn, 0);
        Bench.down();
        Brain.Tags gone = Brain.tags();
        assertFalse(gone.ok || gone.tired);
        assertEquals(-1, Brain.ask("hi", "", "", true).status);
        assertNull(Brain.find("Paris"));
        assertNull(Brain.weather(1, 2));
    }

    @Test public void theLastExchangeGoesAlongOnlyWhenWholeAndSpeechOnlyWhenWanted() throws Exception {
        Bench.stub();
        Brain.Answer plain = Brain.ask("what time is it?", "hello", "", false);
        assertTrue(plain.say, plain.say.startsWith("it's ") && !plain.say.contains("before that"));
        assertNull(plain.voice);
        Brain.Answer followUp = Brain.ask("and you?", "hello there", "hi", true);
        assertEquals("you said: and you?. before that you said: hello there.", followUp.say);
        assertTrue(followUp.voice.length > 1000);
    }

    @Test public void aVoiceClipMustBeMoreThan2000Bytes() throws Exception {
        Bench.serve(200, "x".repeat(2000));
        assertNull(Brain.voice("hi"));
        Bench.serve(200, "x".repeat(2003));
        assertEquals(1001, Brain.voice("hi").length);
        Bench.serve(500, "x".repeat(4000));
        assertNull(Brain.voice("hi"));
    }

    @Test public void placesAreNamedWithTheirRegionWhenTheyHaveOne() throws Exception {
        Bench.stub();
        Brain.Place springfield = Brain.find("springfield");
        assertEquals("Springfield, Illinois", springfield.name);
        assertEquals(39.80172, springfield.lat, 1e-9);
        assertEquals(-89.64371, springfield.lon, 1e-9);
        assertEquals("Singapore", Brain.find("Singapore").name);
        assertNull(Brain.find("Atlantis"));
    }

    @Test public void theWeatherLineRoundsAndNamesTheSky() throws Exception {
        Bench.serve(200, "{\"current\":{\"temperature_2m\":71.6,\"weather_code\":61},"
                + "\"daily\":{\"temperature_2m_max\":[80.4],\"temperature_2m_min\":[60.5]}}");
        assertEquals("72°F · Rainy · H 80 L 61", Brain.weather(39.8, -89.6));
        Bench.serve(200, "{\"current\":{\"temperature_2m\":71.6,\"weather_code\":61}}");
        assertNull(Brain.weather(39.8, -89.6));
        int[] codes = {0, 1, 2, 3, 4, 48, 49, 67, 68, 77, 78, 82, 83, 86, 87};
        String[] skies = {"Clear", "Partly cloudy", "Partly cloudy", "Cloudy", "Foggy", "Foggy", "Rainy", "Rainy",
                "Snowy", "Snowy", "Showers", "Showers", "Snow showers", "Snow showers", "Thunderstorm"};
        for (int i = 0; i < codes.length; i++) assertEquals("code " + codes[i], skies[i], Brain.sky(codes[i]));
    }
}
