// Stand-in for the outside hosts the video player reaches over HTTPS, on port 443 of this machine (the test JVM's hosts
// file, stubs/hosts, points their names here), with the bucket's per-run certificate: Vimeo's player page, which carries
// a video's progressive files with their qualities, and those files; Google Drive's download of a file id; the streaming
// proxy, which serves the youtube video its url names; and the API server's media over HTTPS (flip videos). Each answer
// comes from the seed: "vimeo" (id -> quality -> media), "gdrive" (id -> media), "youtube" and "media".
package com.beldedex.flip.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

final class OutsideHosts {
    private OutsideHosts() {}

    /** The names the certificate carries besides localhost. */
    static final String SAN = "dns:player.vimeo.com,dns:drive.google.com,dns:media-host.example";

    private static final Pattern VIMEO_PAGE = Pattern.compile("/video/([^/]+)"), VIMEO_FILE = Pattern.compile("/progressive/([^/]+)/(\\w+)\\.mp4");

    /** Bound once a process and kept; it answers from the server started last. */
    private static HttpsServer https;
    private static volatile StubServer current;

    static void routes(StubServer s) throws IOException {
        current = s;
        if (https != null) return;
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Forum.tls()));
        https.createContext("/", OutsideHosts::serve);
        https.start();
    }

    /** A seed path of the API server's media ("media/name") at the API host over HTTPS, protocol-relative. */
    static String https(String path) throws IOException {
        URI api = URI.create(StubServer.setting("api_url"));
        return "//" + api.getHost() + api.getPath() + path;
    }

    private static void serve(HttpExchange ex) throws IOException {
        StubServer s = current;
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", ""), path = ex.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        StubServer.decode(ex.getRequestURI().getRawQuery(), query);
        byte[] body = null;
        String type = "video/mp4";
        try {
            JSONObject seed = s.seed(), vimeo = seed.optJSONObject("vimeo"), drive = seed.optJSONObject("gdrive");
            Matcher page = VIMEO_PAGE.matcher(path), file = VIMEO_FILE.matcher(path);
            if (host.equals("player.vimeo.com") && page.matches() && vimeo != null && vimeo.has(page.group(1))) {
                body = vimeoPage(page.group(1), vimeo.getJSONObject(page.group(1)));
                type = "text/html; charset=utf-8";
            } else if (host.equals("player.vimeo.com") && file.matches() && vimeo != null && vimeo.has(file.group(1)))
                body = Players.media(s, vimeo.getJSONObject(file.group(1)).optString(file.group(2), null));
            else if (host.equals("drive.google.com") && path.equals("/uc") && drive != null)
                body = Players.media(s, drive.optString(query.getOrDefault("id", ""), null));
            else if (host.equals("media-host.example") && path.equals("/tools/stream_youtube/") && query.containsKey("url")) {
                Map<String, String> watch = new HashMap<>();
                StubServer.decode(URI.create(query.get("url")).getRawQuery(), watch);
                JSONObject video = seed.getJSONObject("youtube").optJSONObject(watch.getOrDefault("v", ""));
                body = video == null ? null : Players.media(s, video.getString("media"));
            } else if (host.equals(URI.create(StubServer.setting("api_url")).getHost()) && path.startsWith(s.base + "media/"))
                body = Players.media(s, path.substring(s.base.length()));
        } catch (Exception e) {
            body = null;
        }
        if (body == null) Courses.send(ex, 404, "text/plain", "Not Found".getBytes(UTF_8));
        else Courses.send(ex, 200, type, body);
    }

    /** Vimeo's player page: its config carries the video's progressive files, each with its url and quality. */
    private static byte[] vimeoPage(String id, JSONObject qualities) {
        StringBuilder files = new StringBuilder();
        for (Iterator<String> k = qualities.keys(); k.hasNext(); ) {
            String quality = k.next();
            files.append(files.length() == 0 ? "" : ",").append("{\"mime\":\"video/mp4\",\"url\":\"https://player.vimeo.com/progressive/")
                    .append(id).append('/').append(quality).append(".mp4\",\"quality\":\"").append(quality).append("\"}");
        }
        return ("<!DOCTYPE html><html><head><title>Vimeo</title></head><body><script>window.playerConfig = {\"video\":{\"id\":\""
                + id + "\"},\"request\":{\"files\":{\"progressive\":[" + files + "]}}};</script></body></html>").getBytes(UTF_8);
    }
}
