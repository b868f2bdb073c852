// Stand-in for the API server's player part: a video's or podcast's data and questions (videos/{vcid}, podcasts/{pcid}),
// the youtube lookup (video/data, video/info), progress checked by its time_token, answers evaluated against the
// seed's correct ones, ratings, a new retry when an evaluation ends below porc_req, and the media files: tiny MP4s
// whose header gives the length named in the seed (no samples).
package com.beldedex.flip.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import static com.beldedex.flip.stubserver.StubServer.json;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Players {
    private Players() {}

    static void routes(StubServer s) {
        for (String[] t : new String[][]{{"video", "vcid", "rvid_retry"}, {"podcast", "pcid", "rpid_retry"}}) {
            String type = t[0], key = t[1];
            s.route("GET", type + "s/(\\d+)", s.auth(r -> {
                JSONObject[] found = find(s, r.user, key, r.path.group(1));
                if (found == null) return json("valid", false, "error", "not_found");
                JSONObject a = found[1], state = state(a, r.get("user_id")), answers = state.optJSONObject("answers");
                JSONObject out = Courses.activity(s, found[0].getJSONArray("actividades"), a, r.get("user_id"));
                String[] length = a.optString("duracion", "0:0").split(":");
                out.put("progreso", out.get("progress")).put("curr_retry", state.optInt("curr_retry", a.optInt("curr_retry", 1)))
                        .put("duracion_segundos", Integer.parseInt(length[0]) * 60 + Integer.parseInt(length[1]));
                JSONArray questions = new JSONArray(), all = a.optJSONArray("preguntas");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject q = new JSONObject(all.getJSONObject(i).toString());
                    if (answers != null && answers.has(q.getString("pgid"))) continue;
                    q.put("resp", q.remove("correct"));
                    questions.put(q);
                }
                if (!r.get("omit_view").equals("true")) state.put("views", state.optInt("views") + 1);
                return json("valid", true, type, out.put("preguntas", questions));
            }));
            s.route("POST", type + "_setprogress/(\\d+)", s.auth(r -> {
                JSONObject[] found = find(s, r.user, key, r.path.group(1));
                if (found == null) return json("valid", false, "error", "not_found");
                JSONObject a = found[1];
                int percent = progress(a, r.get("user_id"), r);
                if (percent < 0) return json("valid", false, "error", "invalid_time_token");
                JSONObject state = state(a, r.get("user_id"));
                int retry = state.optInt("curr_retry", a.optInt("curr_retry", 1));
                if (percent == 100 && a.has("porc_req") && score(a, state) < a.getInt("porc_req") && retry < a.optInt("num_retries", 1)) {
                    state.put("progress", "0").put("sent", 0).put("curr_retry", retry + 1).remove("answers");
                    return json("valid", true, t[2], String.valueOf(retry + 1));
                }
                return json("valid", true);
            }));
            s.route("POST", type + "s_setanswer/(\\d+)", s.auth(r -> {
                JSONObject[] found = find(s, r.user, key, r.path.group(1));
                if (found == null) return json("valid", false, "error", "not_found");
                JSONObject a = found[1];
                JSONArray correct = answer(a, state(a, r.get("user_id")), new JSONObject(r.get("data")));
                if (correct == null) return json("valid", false, "error", "invalid_question");
                return a.optInt("formativa") == 1 ? json("valid", true, "correct", correct) : json("valid", true);
            }));
            s.route("POST", type + "_setrating/(\\d+)", s.auth(r -> {
                JSONObject[] found = find(s, r.user, key, r.path.group(1));
                int star = r.get("star").matches("\\d") ? Integer.parseInt(r.get("star")) : 0;
                if (found == null || star < 1 || star > 5) return json("valid", false, "error", found == null ? "not_found" : "invalid_rating");
                state(found[1], r.get("user_id")).put("sent", 1).put("rating", json("star", star, "sugerencias", r.get("sugerencias")));
                return json("valid", true);
            }));
        }
        // Youtube's part, as the server resolves an id: a direct url, or none and the page the app then asks.
        // urlencoded: the video's youtube url, which the streaming proxy (OutsideHosts) streams.
        s.route("GET", "video/data", r -> {
            JSONObject v = s.seed().getJSONObject("youtube").optJSONObject(r.get("youtube"));
            if (v == null) return json("url", JSONObject.NULL);
            String media = StubServer.setting("api_url") + v.getString("media"),
                    watch = URLEncoder.encode("https://www.youtube.com/watch?v=" + r.get("youtube"), UTF_8);
            return v.optBoolean("direct") ? json("url", media, "urlencoded", watch)
                    : json("url", JSONObject.NULL, "urlencoded", watch, "youtube_info_url", StubServer.setting("api_url") + "video/info/" + r.get("youtube"));
        });
        s.route("GET", "video/info/(.+)", r -> {
            JSONObject v = s.seed().getJSONObject("youtube").optJSONObject(r.path.group(1));
            return json("url", v == null ? JSONObject.NULL : StubServer.setting("api_url") + v.getString("media"));
        });
        // A youtube video marked restricted refuses a device its media: only the streaming proxy serves it.
        JSONObject media = s.seed().optJSONObject("media"), youtube = s.seed().optJSONObject("youtube");
        Set<String> restricted = new HashSet<>();
        for (Iterator<String> k = youtube == null ? Set.<String>of().iterator() : youtube.keys(); k.hasNext(); ) {
            JSONObject v = youtube.optJSONObject(k.next());
            if (v != null && v.optBoolean("restricted")) restricted.add(v.optString("media"));
        }
        for (Iterator<String> k = media == null ? Set.<String>of().iterator() : media.keys(); k.hasNext(); ) {
            String name = k.next();
            s.http.createContext(s.base + "media/" + name, ex -> {
                if (restricted.contains("media/" + name)) Courses.send(ex, 403, "text/plain", "Forbidden".getBytes(UTF_8));
                else Courses.send(ex, 200, name.endsWith(".m4a") ? "audio/mp4" : "video/mp4", media(s, "media/" + name));
            });
        }
    }

    /** The media file of a seed path ("media/name"), its length as the seed's "media" names; null for none. */
    static byte[] media(StubServer s, String path) throws IOException {
        JSONObject media = s.seed().optJSONObject("media");
        if (path == null || !path.startsWith("media/") || media == null || !media.has(path.substring(6))) return null;
        return mp4(media.optInt(path.substring(6)) * 1000);
    }

    /** Keeps r's time and duration for the user when its percent rises; that percent, or -1 when its time_token (sha1 hex
     *  of the shared secret, time and duration) is not theirs. */
    static int progress(JSONObject a, String uid, StubServer.Req r) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest((StubServer.setting("ecrtyk") + r.get("time") + r.get("duration")).getBytes(UTF_8));
        if (!String.format("%040x", new BigInteger(1, hash)).equals(r.get("time_token"))) return -1;
        JSONObject state = state(a, uid);
        int time = Integer.parseInt(r.get("time")), duration = Integer.parseInt(r.get("duration"));
        int percent = duration > 0 ? Math.min(100, time * 100 / duration) : 0;
        if (percent > Integer.parseInt(state.optString("progress", "0")))
            state.put("progress", String.valueOf(percent)).put("time", time).put("duration", duration);
        return percent;
    }

    /** {course, activity} of the user's institution whose key (ccid, vcid, pcid) is id, else null. */
    static JSONObject[] find(StubServer s, JSONObject user, String key, String id) throws JSONException {
        for (JSONObject c : s.list("courses")) {
            JSONArray acts = c.optJSONArray("actividades");
            for (int i = 0; acts != null && c.getInt("institution") == user.getInt("institution") && i < acts.length(); i++)
                if (String.valueOf(acts.getJSONObject(i).opt(key)).equals(id)) return new JSONObject[]{c, acts.getJSONObject(i)};
        }
        return null;
    }

    /** The user's record under users.<uid> of the activity, made when missing. */
    static JSONObject state(JSONObject a, String uid) throws JSONException {
        if (!a.has("users")) a.put("users", new JSONObject());
        if (!a.getJSONObject("users").has(uid)) a.getJSONObject("users").put(uid, new JSONObject());
        return a.getJSONObject("users").getJSONObject(uid);
    }

    /** Keeps each answer of data ({pgid: {resp}}) with whether it is right; the last one's correct keys, null for an unknown question. */
    static JSONArray answer(JSONObject a, JSONObject state, JSONObject data) throws JSONException {
        if (!state.has("answers")) state.put("answers", new JSONObject());
        JSONArray correct = new JSONArray();
        for (Iterator<String> k = data.keys(); k.hasNext(); ) {
            String pgid = k.next();
            JSONObject q = question(a, pgid);
            if (q == null) return null;
            Object resp = data.getJSONObject(pgid).get("resp");
            correct = q.optJSONArray("correct");
            state.getJSONObject("answers").put(pgid, json("resp", resp, "correct", correct == null ? JSONObject.NULL : set(correct).equals(set(resp))));
            if (correct == null) correct = new JSONArray();
        }
        return correct;
    }

    private static JSONObject question(JSONObject a, String pgid) throws JSONException {
        JSONArray all = a.optJSONArray("preguntas");
        for (int i = 0; all != null && i < all.length(); i++)
            if (all.getJSONObject(i).getString("pgid").equals(pgid)) return all.getJSONObject(i);
        return null;
    }

    /** An answer (one key, an array of keys, or an object of key: "1" checked, "0" not) as a set of keys. */
    private static Set<String> set(Object resp) throws JSONException {
        Set<String> out = new HashSet<>();
        if (resp instanceof JSONArray) for (int i = 0; i < ((JSONArray) resp).length(); i++) out.add(((JSONArray) resp).getString(i));
        else if (resp instanceof JSONObject)
            for (Iterator<String> k = ((JSONObject) resp).keys(); k.hasNext(); ) {
                String key = k.next();
                if (((JSONObject) resp).getString(key).equals("1")) out.add(key);
            }
        else out.add(String.valueOf(resp));
        return out;
    }

    /** Percent of the evaluated questions the user answered right. */
    private static int score(JSONObject a, JSONObject state) throws JSONException {
        JSONArray all = a.optJSONArray("preguntas");
        JSONObject answers = state.optJSONObject("answers");
        int total = 0, right = 0;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject q = all.getJSONObject(i);
            if (!q.has("correct") || q.optBoolean("not_evaluated")) continue;
            total++;
            if (answers != null && answers.optJSONObject(q.getString("pgid")) != null && answers.getJSONObject(q.getString("pgid")).optBoolean("correct")) right++;
        }
        return total == 0 ? 100 : right * 100 / total;
    }

    /** An MP4 of ftyp and moov with only the movie header: timescale 1000, the length in ms. */
    private static byte[] mp4(int ms) throws IOException {
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0); d.writeInt(0); d.writeInt(0); d.writeInt(1000); d.writeInt(ms); d.writeInt(0x10000); d.writeShort(0x100);
        d.write(new byte[10]);
        for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) d.writeInt(m);
        d.write(new byte[24]);
        d.writeInt(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", "isom\0\0\2\0isommp41".getBytes(UTF_8));
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        box(moov, "mvhd", mvhd.toByteArray());
        box(out, "moov", moov.toByteArray());
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        new DataOutputStream(out).writeInt(body.length + 8);
        out.write(type.getBytes(UTF_8));
        out.write(body);
    }
}
