/*
 * Serves a loopback imitation of Last.fm's artist.getinfo: one handler answers /2.0/ with JSON
 * built from the folder's image files, the other serves those files under /images/. Unlike
 * Last.fm, which answers in XML unless format=json is asked for, the format parameter is ignored
 * and every answer is JSON; any non-empty api_key is accepted.
 */
package lastfm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the Last.fm web API (ws.audioscrobbler.com/2.0/), which cannot be reached here.
 * A small HTTP server on this machine's loopback address answering only method=artist.getinfo in
 * JSON: the artist's images are the file in the given folder whose name without extension is the
 * artist's name (case ignored), served under /images/. An unknown artist gets Last.fm's error 6, a
 * missing api_key error 10, another method error 3. Point the app's preference lastfm_base_url at
 * baseUrl() and set any lastfm_api_key.
 * Run alone: java lastfm.LastFmStandIn FOLDER [PORT]
 */
public class LastFmStandIn {
    private final File mDir;
    private final HttpServer mServer;

    public LastFmStandIn(File dir, int port) throws IOException {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/2.0/", this::answerApi);
        mServer.createContext("/images/", this::answerImage);
        mServer.start();
    }

    public String baseUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/2.0/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answerApi(HttpExchange ex) throws IOException {
        final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        final String json;
        if (!"artist.getinfo".equalsIgnoreCase(q.get("method"))) {
            json = error(3, "Invalid Method - No method with that name in this package");
        } else if (q.get("api_key") == null || q.get("api_key").isEmpty()) {
            json = error(10, "Invalid API key - You must be granted a valid key by last.fm");
        } else {
            final String artist = q.get("artist") == null ? "" : q.get("artist");
            final File image = findImage(artist);
            if (image == null) {
                json = error(6, "The artist you supplied could not be found");
            } else {
                final String url = "http://" + mServer.getAddress().getHostString() + ":"
                        + mServer.getAddress().getPort() + "/images/" + URLEncoder.encode(image.getName(), "UTF-8").replace("+", "%20");
                final StringBuilder images = new StringBuilder();
                for (String size : new String[]{"small", "medium", "large", "extralarge", "mega"}) {
                    images.append(images.length() == 0 ? "" : ",")
                            .append("{\"#text\":\"").append(url).append("\",\"size\":\"").append(size).append("\"}");
                }
                // The artist object holds only the name exactly as requested and the image list,
                // without the bio, stats, tags or similar artists that Last.fm returns.
                json = "{\"artist\":{\"name\":\"" + artist.replace("\\", "\\\\").replace("\"", "\\\"")
                        + "\",\"image\":[" + images + "]}}";
            }
        }
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void answerImage(HttpExchange ex) throws IOException {
        final String name = ex.getRequestURI().getPath().substring("/images/".length());
        final File f = new File(mDir, name);
        if (name.contains("/") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/" + name.substring(name.lastIndexOf('.') + 1), Files.readAllBytes(f.toPath()));
        }
    }

    private File findImage(String artist) {
        final File[] files = mDir.listFiles();
        if (files != null) {
            for (File f : files) {
                final String n = f.getName();
                final int dot = n.lastIndexOf('.');
                if (f.isFile() && dot > 0 && n.substring(0, dot).toLowerCase(Locale.ROOT).equals(artist.toLowerCase(Locale.ROOT))) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String error(int code, String message) {
        return "{\"error\":" + code + ",\"message\":\"" + message + "\"}";
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                final int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        final LastFmStandIn server = new LastFmStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Last.fm stand-in: " + server.baseUrl());
    }
}
