// Stand-in for the API server's course part: the course list, a course's activities, files and forum pages (per
// user: progress, prerequisites, unread posts), the SENCE attendance form and its pages, file downloads, course
// images, public media, and error reports sent by the offline sync.
package com.beldedex.flip.stubserver;

import com.beldedex.flip.stubserver.StubServer.Req;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static com.beldedex.flip.stubserver.StubServer.json;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Courses {
    private Courses() {}

    interface Raw { void handle(Req r, HttpExchange ex) throws Exception; }

    static void routes(StubServer s) {
        s.route("GET", "course", s.auth(r -> {
            JSONObject inst = s.institution(r.user);
            JSONArray routes = new JSONArray(), courses = new JSONArray();
            for (JSONObject route : s.list("routes"))
                if (route.getInt("institution") == inst.getInt("id"))
                    routes.put(json("rfid", route.get("rfid"), "nombre", route.get("nombre"), "delta", route.get("delta")));
            for (JSONObject c : s.list("courses"))
                if (c.getInt("institution") == inst.getInt("id")) courses.put(listed(s, c, r.get("user_id")));
            return json("valid", true, "features", inst.get("features"), "routes", routes, "courses", courses);
        }));
        s.route("GET", "course/(\\d+)", s.auth(r -> {
            JSONObject c = course(s, r.user, r.path.group(1));
            if (c == null) return json("valid", false, "error", "not_found");
            String uid = r.get("user_id");
            JSONArray acts = c.optJSONArray("actividades"), out = new JSONArray(), files = new JSONArray();
            for (int i = 0; acts != null && i < acts.length(); i++) out.put(activity(s, acts, acts.getJSONObject(i), uid));
            for (JSONObject f : s.list("course_files"))
                if (String.valueOf(f.opt("cid")).equals(r.path.group(1)))
                    files.put(json("fs3id", f.get("fs3id"), "titulo", f.get("titulo"), "descripcion", f.opt("descripcion"),
                            "size", String.format("%.1f KB", bytes(f).length / 1024.0), "tags", f.opt("tags")));
            return json("valid", true, "actividades", out, "has_files", files.length() > 0, "files", files,
                    "has_forum", c.has("timeline"), "posts", page(s, c, uid, 0), "timeline", timeline(s, c, uid));
        }));
        s.route("GET", "posts/(\\d+)", s.auth(r -> {
            JSONObject c = course(s, r.user, r.path.group(1));
            if (c == null) return json("valid", false, "error", "not_found");
            int offset = r.get("offset").isEmpty() ? 1 : Integer.parseInt(r.get("offset"));
            return json("valid", true, "has_forum", c.has("timeline"), "posts", page(s, c, r.get("user_id"), offset),
                    "timeline", timeline(s, c, r.get("user_id")));
        }));
        s.route("GET", "course/sence/(\\d+)", s.auth(r -> {
            JSONObject c = course(s, r.user, r.path.group(1));
            if (c == null || c.optString("instancia_sence").isEmpty()) return json("valid", false, "error", "no_sence");
            String token = UUID.randomUUID().toString().replace("-", "");
            r.user.put("sence", json("token", token, "cid", c.get("cid")));
            String form = "<html><body><h3>Registro de asistencia SENCE</h3><p>" + c.getString("nombre") + " (" + c.getString("instancia_sence")
                    + ")</p><form method=\"post\" action=\"" + url("sence/login") + "\"><input type=\"hidden\" name=\"token\" value=\"" + token
                    + "\"><p>RUT <input name=\"rut\"></p><p>Clave SENCE <input type=\"password\" name=\"clave\"></p>"
                    + "<button type=\"submit\">Ingresar</button></form></body></html>";
            return json("valid", true, "form_html", form, "token", token);
        }));
        s.route("POST", "report_error", r -> {
            JSONObject u = offlineUser(s, r);
            if (u == null) return json("valid", false, "error", "invalid_token");
            if (!u.has("error_reports")) u.put("error_reports", new JSONArray());
            u.getJSONArray("error_reports").put(json("message", r.get("message"), "model", r.get("model"),
                    "system", r.get("system"), "date", r.get("offline_date")));
            return json("valid", true);
        });
        // The pages the SENCE form leads to: the login answers with a redirect to ?success=<token> or ?error=<token>.
        raw(s, "sence/", (r, ex) -> {
            if (!r.path.group(1).equals("login")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>" + (r.path.group(1).equals("ok")
                        ? "Asistencia registrada." : "No fue posible validar tu asistencia.") + "</p></body></html>").getBytes(UTF_8));
                return;
            }
            JSONObject who = null;
            for (JSONObject u : s.users())
                if (u.has("sence") && u.getJSONObject("sence").getString("token").equals(r.get("token"))) who = u;
            boolean ok = who != null && r.get("rut").equals(who.optString("rut")) && r.get("clave").equals(who.optString("clave_sence"));
            if (ok) who.getJSONObject("sence").put("asistencia", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            ex.getResponseHeaders().set("Location", url("sence/" + (ok ? "ok?success=" : "fallo?error=") + r.get("token")));
            send(ex, 302, "text/html", new byte[0]);
        });
        raw(s, "download_file/", (r, ex) -> {
            JSONObject f = null;
            for (JSONObject file : s.list("course_files")) if (String.valueOf(file.get("fs3id")).equals(r.path.group(1))) f = file;
            boolean allowed = s.auth(q -> json("valid", true)).handle(r).optBoolean("valid");
            if (!allowed || f == null || course(s, r.user, String.valueOf(f.opt("cid"))) == null) {
                send(ex, allowed ? 404 : 403, "application/json", json("valid", false, "error", allowed ? "not_found" : "invalid_token").toString().getBytes(UTF_8));
                return;
            }
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getString("name") + "\"");
            send(ex, 200, f.getString("type"), bytes(f));
        });
        raw(s, "media/", (r, ex) -> {
            for (JSONObject f : s.list("course_files"))
                if (f.getString("name").equals(r.path.group(1))) {
                    send(ex, 200, f.getString("type"), bytes(f));
                    return;
                }
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        });
        // A course's picture: a plain image in its institution's colour.
        raw(s, "images/course/", (r, ex) -> {
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            for (JSONObject c : s.list("courses"))
                if (r.path.group(1).equals(c.get("cid") + ".png")) {
                    JSONObject inst = s.institution(json("institution", c.get("institution")));
                    var g = image.createGraphics();
                    g.setColor(Color.decode(inst.getJSONObject("colors").getString("background")));
                    g.fillRect(0, 0, 320, 180);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    send(ex, 200, "image/png", png.toByteArray());
                    return;
                }
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        });
    }

    /** The course cid if the user's institution gives it, else null. */
    static JSONObject course(StubServer s, JSONObject user, String cid) throws JSONException {
        for (JSONObject c : s.list("courses"))
            if (String.valueOf(c.get("cid")).equals(cid) && c.getInt("institution") == user.getInt("institution")) return c;
        return null;
    }

    /**
     * A course as listed for a user. With activities in the seed its progress is the user's: progress_activities the
     * sum of the activities' percents and total_activities 100 a countable activity, the sum the course screen keeps.
     */
    static JSONObject listed(StubServer s, JSONObject c, String uid) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> k = c.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.matches("institution|actividades|timeline")) out.put(key, c.get(key));
        }
        if (c.optInt("plazo_limite") > 0)
            out.put("plazo", new SimpleDateFormat("dd-MM-yyyy").format(new Date(c.getInt("plazo_limite") * 1000L)));
        if (!c.isNull("imagen")) out.put("imagen", url(c.getString("imagen")));
        out.put("unread_posts", unread(s, c, uid));
        JSONArray acts = c.optJSONArray("actividades");
        if (acts != null) {
            int total = 0, sum = 0;
            for (int i = 0; i < acts.length(); i++)
                if (key(acts.getJSONObject(i)) != null) {
                    total += 100;
                    sum += Integer.parseInt(state(acts.getJSONObject(i), uid).optString("progress", "0"));
                }
            out.put("total_activities", total).put("progress_activities", sum).put("progress", String.valueOf(total == 0 ? 0 : sum * 100 / total));
        }
        return out;
    }

    /** An activity for a user: its progress, and the prerequisites it still lacks (pre: key -> approval required: passed). */
    static JSONObject activity(StubServer s, JSONArray acts, JSONObject a, String uid) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> k = a.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.matches("users|pre")) out.put(key, a.get(key));
        }
        for (String key : new String[]{"url", "url_podcast"}) if (a.has(key)) out.put(key, url(a.getString(key)));
        if ("flip".equals(a.optString("source")) && a.has("url_video")) out.put("url_video", OutsideHosts.https(a.getString("url_video")));
        if (a.has("fs3id"))
            for (JSONObject f : s.list("course_files"))
                if (f.get("fs3id").equals(a.get("fs3id"))) out.put("size", String.valueOf(bytes(f).length));
        if (key(a) == null) return out;
        JSONObject state = state(a, uid), pre = new JSONObject(), needs = a.optJSONObject("pre");
        for (Iterator<String> k = state.keys(); k.hasNext(); ) { // the user's own fields (retry, repeat, result, assignment)
            String key = k.next();
            if (!(state.get(key) instanceof JSONObject || state.get(key) instanceof JSONArray)) out.put(key, state.get(key));
        }
        out.put("progress", state.optString("progress", "0")).put("sent", state.optInt("sent"));
        for (Iterator<String> k = needs == null ? List.<String>of().iterator() : needs.keys(); k.hasNext(); ) {
            String need = k.next();
            for (int i = 0; i < acts.length(); i++) {
                JSONObject b = acts.getJSONObject(i);
                if (need.equals(key(b)) && (!"100".equals(state(b, uid).optString("progress"))
                        || needs.getBoolean(need) && state(b, uid).optInt("evaluation") < b.optInt("porc_req")))
                    pre.put(need, needs.getBoolean(need) ? json("titulo", b.get("titulo"), "req_aprobacion", true) : b.get("titulo"));
            }
        }
        return out.put("pre_requisitos", pre);
    }

    /** The prerequisite key of an activity (v_, p_, q_, a_ and its id), null for separators and files. */
    private static String key(JSONObject a) throws JSONException {
        for (String[] k : new String[][]{{"vcid", "v_"}, {"pcid", "p_"}, {"ccid", "q_"}, {"accid", "a_"}})
            if (a.has(k[0])) return k[1] + a.get(k[0]);
        return null;
    }

    /** What a user did in an activity: {progress, sent}, kept under users.<uid> of the activity. */
    static JSONObject state(JSONObject a, String uid) {
        JSONObject users = a.optJSONObject("users");
        JSONObject state = users == null ? null : users.optJSONObject(uid);
        return state == null ? new JSONObject() : state;
    }

    /** A page of 10 of the course's posts, newest first, as the user sees them. */
    private static JSONArray page(StubServer s, JSONObject c, String uid, int page) throws JSONException {
        JSONArray out = new JSONArray();
        if (!c.has("timeline")) return out;
        List<JSONObject> posts = posts(s, c);
        for (int i = page * 10; i < Math.min(posts.size(), page * 10 + 10); i++) {
            JSONObject p = posts.get(i), post = new JSONObject(), reactions = p.optJSONObject("reactions");
            for (Iterator<String> k = p.keys(); k.hasNext(); ) {
                String key = k.next();
                if (!key.matches("read_by|reactions|comments")) post.put(key, p.get(key));
            }
            if (reactions == null) reactions = new JSONObject();
            JSONArray comments = p.optJSONArray("comments");
            out.put(post.put("tlid", c.get("cid")).put("curso", c.get("nombre")).put("unread", !read(p, uid))
                    .put("likes", json("liked", reactions.has(uid), "count", reactions.length(), "liketype", reactions.opt(uid)))
                    .put("comments", comments == null ? 0 : comments.length()));
        }
        return out;
    }

    private static List<JSONObject> posts(StubServer s, JSONObject c) throws JSONException {
        List<JSONObject> posts = s.list("posts");
        posts.removeIf(p -> !String.valueOf(p.opt("cid")).equals(String.valueOf(c.opt("cid"))));
        posts.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
        return posts;
    }

    private static boolean read(JSONObject post, String uid) {
        JSONArray readBy = post.optJSONArray("read_by");
        for (int i = 0; readBy != null && i < readBy.length(); i++) if (String.valueOf(readBy.opt(i)).equals(uid)) return true;
        return false;
    }

    private static int unread(StubServer s, JSONObject c, String uid) throws JSONException {
        int unread = 0;
        for (JSONObject p : posts(s, c)) if (!read(p, uid)) unread++;
        return unread;
    }

    private static JSONObject timeline(StubServer s, JSONObject c, String uid) throws JSONException {
        return c.has("timeline") ? new JSONObject(c.getJSONObject("timeline").toString()).put("unread", unread(s, c, uid)) : null;
    }

    /** The user of a request with the session token, or with the offline token: sha1 hex of secret + uid + date. */
    static JSONObject offlineUser(StubServer s, Req r) throws Exception {
        if (r.get("offline_token").isEmpty()) return s.auth(q -> json("valid", true)).handle(r).optBoolean("valid") ? r.user : null;
        byte[] hash = MessageDigest.getInstance("SHA-1").digest((StubServer.setting("ecrtyk") + r.get("user_id") + r.get("offline_date")).getBytes(UTF_8));
        if (!String.format("%040x", new BigInteger(1, hash)).equals(r.get("offline_token"))) return null;
        for (JSONObject u : s.users()) if (String.valueOf(u.get("id")).equals(r.get("user_id"))) return u;
        return null;
    }

    private static byte[] bytes(JSONObject file) throws JSONException {
        return file.getString("content").getBytes(UTF_8);
    }

    /** A seed path under the API url made absolute (the seed does not know the server's port). */
    static String url(String path) throws IOException {
        return path.matches("(https?:)?//.*") ? path : StubServer.setting("api_url") + path;
    }

    /** Paths answered with other than JSON: r.path.group(1) is the last segment of the path. */
    static void raw(StubServer s, String prefix, Raw h) {
        s.http.createContext(s.base + prefix, ex -> {
            try {
                Req r = new Req();
                StubServer.decode(ex.getRequestURI().getRawQuery(), r.params);
                if (ex.getRequestMethod().equals("POST")) StubServer.decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), r.params);
                r.path = Pattern.compile(".*/([^/]*)").matcher(ex.getRequestURI().getPath());
                r.path.matches();
                h.handle(r, ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            }
        });
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
