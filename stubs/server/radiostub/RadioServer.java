/*
 * Stand-in for the station's servers (the radio API, the update document and the media), which
 * cannot be reached here. It listens on a free loopback port and computes every answer from one
 * data file, stubs/radio-data.json, and the request:
 *   /radio/programs?mode=all, /radio/top-podcasts, /radio/broadcast, /radio/search?term=,
 *   /radio/program-detail?id=, /radio/info     the app's API, in the shapes its parsers read
 *   /forceupdate_app.json                      the update document
 *   /media/...mp3                              a podcast's audio (silent MP3 of its Duration)
 *   /live/playlist.m3u8, /live/segment-N.aac   a live HLS stream whose window moves with time
 *   /img/...png?w=&h=                          a plain placeholder image
 * Addresses in the data are relative; answers carry them with this server's address in front.
 */
package radiostub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Runs a small HTTP/1.1 server: the constructor parses the data file once, binds a free loopback
 * port and starts an accept loop on daemon threads, which hands each connection to serve. serve
 * reads the request line, skips the headers, records the target in requests and passes the path
 * and decoded query to handle. handle dispatches by path and turns a RuntimeException into a 500
 * JSON error. Answers are computed from data on each request, copying records before absolute adds
 * base, so changes to data show in the next answer while stored addresses stay relative.
 */
public class RadioServer {
    static final Path DATA = Path.of("stubs/radio-data.json");
    static final Path LIVE_SEGMENT = Path.of("stubs/media/silence.aac");
    static final int SEGMENT_MS = 2000;
    /** One silent MPEG-1 Layer III frame: 32 kbit/s, 32 kHz, mono; 144 bytes play 36 ms. */
    static final int FRAME_BYTES = 144;
    static final int FRAME_MS = 36;
    static final Locale TURKISH = new Locale("tr", "TR");

    private static RadioServer running;

    final ServerSocket socket;
    public final String base;
    final JsonObject data;
    /** Every request's path and query, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private RadioServer() throws IOException {
        data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-stub");
            t.setDaemon(true);
            return t;
        });
        workers.execute(() -> {
            while (true) {
                try {
                    Socket connection = socket.accept();
                    workers.execute(() -> serve(connection));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /**
     * Starts the server once per process and points the app's server settings at it.
     */
    public static synchronized RadioServer start() throws IOException {
        if (running == null) running = new RadioServer();
        System.setProperty("ntv.api.url", running.base + "radio/");
        System.setProperty("ntv.update.url", running.base + "forceupdate_app.json");
        return running;
    }

    /**
     * One request a connection. The request line is read as UTF-8 and split at its first and last
     * space, so that a target with raw non-ASCII letters or spaces, as the JVM's HTTP client sends
     * them where Android's would encode them, still arrives whole.
     */
    void serve(Socket connection) {
        try (Socket c = connection; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            String line = readLine(in);
            while (!readLine(in).isEmpty()) {
                // Headers are not needed.
            }
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            requests.add(target);
            int q = target.indexOf('?');
            handle(out, q < 0 ? target : target.substring(0, q), query(q < 0 ? null : target.substring(q + 1)));
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("closed");
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    void handle(OutputStream out, String path, Map<String, String> query) throws IOException {
        try {
            if (path.startsWith("/radio/")) {
                api(out, path.substring("/radio/".length()), query);
            } else if (path.equals("/forceupdate_app.json")) {
                send(out, 200, "application/json", data.get("update").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                JsonObject podcast = podcastByStream(path.substring(1));
                if (podcast == null) {
                    error(out, 404, "no such podcast audio");
                } else {
                    send(out, 200, "audio/mpeg", silentMp3(podcast.get("Duration").getAsInt()));
                }
            } else if (path.equals("/live/playlist.m3u8")) {
                send(out, 200, "application/vnd.apple.mpegurl", livePlaylist(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/live/segment-")) {
                send(out, 200, "audio/aac", Files.readAllBytes(LIVE_SEGMENT));
            } else if (path.startsWith("/img/")) {
                send(out, 200, "image/png", image(path, intOr(query.get("w"), 160), intOr(query.get("h"), 160)));
            } else {
                error(out, 404, "not found");
            }
        } catch (RuntimeException e) {
            error(out, 500, e.toString());
        }
    }

    void api(OutputStream out, String call, Map<String, String> query) throws IOException {
        JsonElement answer;
        switch (call) {
            case "programs":
                JsonArray programs = new JsonArray();
                for (JsonElement p : data.getAsJsonArray("programs")) programs.add(program(p.getAsJsonObject(), false));
                answer = programs;
                break;
            case "top-podcasts":
                List<JsonObject> all = new ArrayList<>();
                for (JsonElement p : data.getAsJsonArray("programs")) {
                    for (JsonElement c : p.getAsJsonObject().getAsJsonArray("Podcasts")) all.add(podcast(p.getAsJsonObject(), c.getAsJsonObject()));
                }
                all.sort((a, b) -> b.get("Listens").getAsInt() - a.get("Listens").getAsInt());
                JsonArray top = new JsonArray();
                for (JsonObject p : all.subList(0, Math.min(10, all.size()))) top.add(p);
                answer = top;
                break;
            case "broadcast":
                JsonArray days = new JsonArray();
                int index = 0;
                for (JsonElement d : data.getAsJsonArray("schedule")) {
                    JsonObject day = new JsonObject();
                    day.addProperty("DayIndex", index++);
                    // The app reads the noon list under "Moon".
                    day.add("Morning", d.getAsJsonObject().get("morning"));
                    day.add("Moon", d.getAsJsonObject().get("noon"));
                    day.add("Evening", d.getAsJsonObject().get("evening"));
                    days.add(day);
                }
                answer = days;
                break;
            case "search":
                answer = search(query.getOrDefault("term", ""));
                break;
            case "program-detail":
                JsonObject found = null;
                for (JsonElement p : data.getAsJsonArray("programs")) {
                    if (p.getAsJsonObject().get("ID").getAsString().equals(query.get("id"))) found = program(p.getAsJsonObject(), true);
                }
                if (found == null) {
                    error(out, 404, "no program with id " + query.get("id"));
                    return;
                }
                answer = found;
                break;
            case "info":
                JsonObject info = data.getAsJsonObject("station").deepCopy();
                absolute(info, "HDSUrl");
                answer = info;
                break;
            default:
                error(out, 404, "no such call");
                return;
        }
        send(out, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    JsonObject search(String term) {
        String needle = term.toLowerCase(TURKISH);
        JsonArray programs = new JsonArray();
        JsonArray podcasts = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("programs")) {
            JsonObject p = e.getAsJsonObject();
            if (contains(needle, p, "Title", "Presenter", "ProgramType", "Body")) programs.add(program(p, false));
            for (JsonElement c : p.getAsJsonArray("Podcasts")) {
                if (contains(needle, c.getAsJsonObject(), "Title")) podcasts.add(podcast(p, c.getAsJsonObject()));
            }
        }
        JsonObject result = new JsonObject();
        result.add("Programs", programs);
        result.add("Podcasts", podcasts);
        return result;
    }

    static boolean contains(String needle, JsonObject o, String... keys) {
        for (String key : keys) {
            if (o.has(key) && o.get(key).getAsString().toLowerCase(TURKISH).contains(needle)) return true;
        }
        return false;
    }

    JsonObject program(JsonObject p, boolean withPodcasts) {
        JsonObject program = p.deepCopy();
        program.remove("Podcasts");
        absolute(program, "ImageUrl");
        if (withPodcasts) {
            JsonArray podcasts = new JsonArray();
            for (JsonElement c : p.getAsJsonArray("Podcasts")) podcasts.add(podcast(p, c.getAsJsonObject()));
            program.add("Podcasts", podcasts);
        }
        return program;
    }

    JsonObject podcast(JsonObject program, JsonObject c) {
        JsonObject podcast = c.deepCopy();
        podcast.add("ProgramID", program.get("ID"));
        podcast.add("ProgramTitle", program.get("Title"));
        podcast.add("Presenter", program.get("Presenter"));
        absolute(podcast, "ImageUrl");
        absolute(podcast, "StreamUrl");
        return podcast;
    }

    JsonObject podcastByStream(String relative) {
        for (JsonElement p : data.getAsJsonArray("programs")) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("Podcasts")) {
                if (c.getAsJsonObject().get("StreamUrl").getAsString().equals(relative)) return c.getAsJsonObject();
            }
        }
        return null;
    }

    void absolute(JsonObject o, String key) {
        if (o.has(key) && !o.get(key).getAsString().startsWith("http")) o.addProperty(key, base + o.get(key).getAsString());
    }

    static byte[] silentMp3(int durationMs) {
        int frames = (durationMs + FRAME_MS - 1) / FRAME_MS;
        byte[] audio = new byte[frames * FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_BYTES;
            audio[at] = (byte) 0xFF;
            audio[at + 1] = (byte) 0xFB;
            audio[at + 2] = (byte) 0x18;
            audio[at + 3] = (byte) 0xC0;
        }
        return audio;
    }

    /** Three segments of SEGMENT_MS, the newest one ending now; no end tag, so it stays live. */
    static String livePlaylist(long nowMs) {
        long first = nowMs / SEGMENT_MS - 3;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
        m3u8.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + 3; n++) {
            m3u8.append("#EXTINF:2.0,\nsegment-").append(n).append(".aac\n");
        }
        return m3u8.toString();
    }

    static byte[] image(String path, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xFF) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static int intOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static void error(OutputStream out, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        send(out, status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
