/*
 * Wraps every network call the app makes. A shared http helper sends GETs or POSTs to the backend
 * with device headers and never throws: it reports -1 on any failure. json turns any body, even
 * null or malformed, into an object, so callers read fields with defaults. tags reports
 * availability, and ask sends a WAV recording or typed text with the current time and the last
 * exchange, optionally fetching speech through voice. find and weather call public geocoding and
 * forecast services directly, and sky and clock format results for display.
 */
package com.soltavan.robo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Talks to the Robo backend and the public weather services. */
final class Brain {
    static final String HOST = System.getProperty("robo.backend", "https://backend.example");
    static final String GEOCODING = System.getProperty("robo.geocoding", "https://geocoding-api.open-meteo.com");
    static final String FORECAST = System.getProperty("robo.forecast", "https://api.open-meteo.com");
    static final String DEVICE = "Android phone";

    static final class Reply { byte[] body; int status = -1; }

    /**
     * Headers come as flat name/value pairs, and the i + 1 bound skips a trailing name that has no
     * value. A non-null body makes this a fixed-length POST; otherwise it is a GET. Connect
     * timeout is always 10 s; timeout sets only the read timeout.
     */
    static Reply http(String path, String contentType, byte[] body, String[] headers, int timeout) {
        Reply reply = new Reply();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HOST + path).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("X-Robo-Device", DEVICE);
            connection.setRequestProperty("User-Agent", "robo-android/2.0");
            if (headers != null) for (int i = 0; i + 1 < headers.length; i += 2)
                connection.setRequestProperty(headers[i], headers[i + 1]);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            reply.status = connection.getResponseCode();
            // For status 400 and up the error stream is read, so backend error JSON still reaches
            // the caller; that stream can be null, which leaves body null.
            InputStream stream = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream != null) try (InputStream in = stream) { reply.body = readAll(in); }
        } catch (Exception e) {
            // Any exception, even one thrown after the status was read, reports -1, so callers
            // never see a real code without a fully read body.
            reply.status = -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return reply;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ——— availability ———
    static final class Tags { boolean ok; boolean tired; double backIn; }

    static Tags tags() {
        Reply reply = http("/api/tags", null, null, null, 20_000);
        Tags tags = new Tags();
        // Only a 200 counts as ok, and tired is forced false otherwise. backIn is still read from
        // whatever body came back, defaulting to 0.
        tags.ok = reply.status == 200;
        JSONObject j = json(reply.body);
        tags.tired = tags.ok && j.optBoolean("tired");
        tags.backIn = j.optDouble("backIn", 0);
        return tags;
    }

    /**
     * Never throws and never returns null: a missing or unparsable body gives an empty object, so
     * every opt lookup falls back to its default.
     */
    static JSONObject json(byte[] body) {
        try { return body == null ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }
        catch (Exception e) { return new JSONObject(); }
    }

    // ——— talk ———
    static final class Answer {
        int status = -1;
        boolean tired; double backIn;
        String say = "", heard = "", error = "";
        short[] voice;
    }

    static Answer ask(short[] pcm, int rate, String lastQ, String lastA, boolean wantAudio) {
        // Recorded samples are wrapped as a mono 16-bit WAV before upload.
        return ask("audio/wav", wav(pcm, rate), lastQ, lastA, wantAudio);
    }

    static Answer ask(String text, String lastQ, String lastA, boolean wantAudio) {
        try {
            JSONObject j = new JSONObject();
            j.put("text", text);
            return ask("application/json", j.toString().getBytes(StandardCharsets.UTF_8), lastQ, lastA, wantAudio);
        } catch (Exception e) { return new Answer(); }
    }

    private static Answer ask(String contentType, byte[] body, String lastQ, String lastA, boolean wantAudio) {
        Answer answer = new Answer();
        // US locale keeps the weekday and AM/PM text in English whatever the device language.
        String now = new SimpleDateFormat("EEEE M/d/yyyy h:mm a", Locale.US).format(new Date());
        String last = null;
        // The last question and answer are sent only when both are non-empty. They travel as
        // URL-encoded JSON in a header, with + turned into %20 so spaces arrive percent-escaped.
        // If encoding fails, the header is left off.
        if (!lastQ.isEmpty() && !lastA.isEmpty()) try {
            JSONObject l = new JSONObject();
            l.put("q", lastQ);
            l.put("a", lastA);
            last = URLEncoder.encode(l.toString(), "UTF-8").replace("+", "%20");
        } catch (Exception ignored) {}
        Reply reply = http("/ask", contentType, body,
                last != null ? new String[]{"X-Robo-Now", now, "X-Robo-Last", last}
                             : new String[]{"X-Robo-Now", now},
                45_000);
        answer.status = reply.status;
        JSONObject j = json(reply.body);
        answer.say = j.optString("say", "");
        answer.heard = j.optString("heard", "");
        answer.error = j.optString("error", "");
        answer.tired = j.optBoolean("tired");
        answer.backIn = j.optDouble("backIn", 0);
        // Speech is fetched in a second request only when audio was wanted, there is text to say
        // and the backend isn't tired; otherwise voice stays null.
        if (wantAudio && !answer.say.isEmpty() && !answer.tired) answer.voice = voice(answer.say);
        return answer;
    }

    /** Fetches the spoken text as 16-bit little-endian PCM, or null if the reply is missing or too short. */
    static short[] voice(String text) {
        try {
            JSONObject j = new JSONObject();
            j.put("text", text);
            Reply reply = http("/speak?pcm=1", "application/json", j.toString().getBytes(StandardCharsets.UTF_8), null, 45_000);
            // Bodies of 2000 bytes or fewer (about 1000 samples) count as no audio. With an odd
            // length, the last byte is dropped by the division.
            if (reply.status == 200 && reply.body != null && reply.body.length > 2000) {
                short[] pcm = new short[reply.body.length / 2];
                ByteBuffer.wrap(reply.body).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                return pcm;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Builds the 44-byte RIFF header for PCM format 1, one channel, 16 bits: byte rate is rate *
     * 2, block align 2, and the RIFF size is the data length plus 36. For 8000 samples at 16000
     * Hz, the data is 16000 bytes, the RIFF size is 16036 and the array is 16044 bytes.
     */
    static byte[] wav(short[] pcm, int rate) {
        ByteBuffer buffer = ByteBuffer.allocate(pcm.length * 2 + 44).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(pcm.length * 2 + 36).put("WAVEfmt ".getBytes())
              .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
              .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) buffer.putShort(s);
        return buffer.array();
    }

    // ——— places and weather ———
    static final class Place { String name; double lat, lon; }

    static Place find(String query) {
        try {
            String encoded = URLEncoder.encode(query, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(GEOCODING + "/v1/search?count=1&name=" + encoded).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            JSONObject j;
            try (InputStream in = connection.getInputStream()) { j = json(readAll(in)); }
            finally { connection.disconnect(); }
            JSONArray results = j.optJSONArray("results");
            if (results == null || results.length() == 0) return null;
            JSONObject hit = results.getJSONObject(0);
            Place place = new Place();
            place.lat = hit.getDouble("latitude");
            place.lon = hit.getDouble("longitude");
            String region = hit.optString("admin1", "");
            // The region is appended when present, so a name Springfield with admin1 Illinois
            // becomes "Springfield, Illinois".
            place.name = hit.optString("name", query) + (region.isEmpty() ? "" : ", " + region);
            return place;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns one line such as "72°F · Clear · H 80 L 61", with each temperature rounded.
     * Fahrenheit and the location's own timezone are requested, so the daily high and low are that
     * place's today. Any missing field or network error gives null.
     */
    static String weather(double lat, double lon) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    FORECAST + "/v1/forecast?latitude=" + lat + "&longitude=" + lon
                    + "&current=temperature_2m,weather_code"
                    + "&daily=temperature_2m_max,temperature_2m_min"
                    + "&temperature_unit=fahrenheit&timezone=auto&forecast_days=1").openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            JSONObject j;
            try (InputStream in = connection.getInputStream()) { j = json(readAll(in)); }
            finally { connection.disconnect(); }
            JSONObject now = j.getJSONObject("current");
            JSONObject day = j.getJSONObject("daily");
            return Math.round(now.getDouble("temperature_2m")) + "°F · " + sky(now.getInt("weather_code"))
                 + " · H " + Math.round(day.getJSONArray("temperature_2m_max").getDouble(0))
                 + " L " + Math.round(day.getJSONArray("temperature_2m_min").getDouble(0));
        } catch (Exception e) { return null; }
    }

    /**
     * Codes are matched by ascending ranges, so a code between the listed groups lands in the next
     * bucket up: 45 gives Foggy, 61 Rainy, and anything above 86 Thunderstorm.
     */
    static String sky(int code) {
        if (code == 0) return "Clear";
        if (code <= 2) return "Partly cloudy";
        if (code == 3) return "Cloudy";
        if (code <= 48) return "Foggy";
        if (code <= 67) return "Rainy";
        if (code <= 77) return "Snowy";
        if (code <= 82) return "Showers";
        if (code <= 86) return "Snow showers";
        return "Thunderstorm";
    }

    static String clock(double seconds) {
        // Turns an offset in seconds from now into a wall-clock time, truncating to whole
        // milliseconds: 90.5 gives the time 90.5 s ahead, formatted like "3:07 PM".
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(System.currentTimeMillis() + (long) (seconds * 1000)));
    }
}
