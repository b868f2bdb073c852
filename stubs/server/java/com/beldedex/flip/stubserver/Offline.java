// Stand-in for the API server's offline sync of questionnaires, videos and podcasts: answers, progress, ratings and
// offline views a user gave while offline, signed with the offline token, kept under the activity's users.<uid> like
// the online ones.
package com.beldedex.flip.stubserver;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Iterator;

import static com.beldedex.flip.stubserver.StubServer.json;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Offline {
    private Offline() {}

    static void routes(StubServer s) {
        for (String[] t : new String[][]{{"questionnaires_syncquestionnaire", "ccid"}, {"videos_syncvideo", "vcid"}, {"podcasts_syncpodcast", "pcid"}})
            s.route("POST", t[0] + "/(\\d+)", r -> {
                JSONObject u = Courses.offlineUser(s, r), a = null;
                if (u == null) return json("valid", false, "error", "invalid_token");
                for (JSONObject c : s.list("courses"))
                    for (int i = 0; c.has("actividades") && c.getInt("institution") == u.getInt("institution") && i < c.getJSONArray("actividades").length(); i++)
                        if (String.valueOf(c.getJSONArray("actividades").getJSONObject(i).opt(t[1])).equals(r.path.group(1))) a = c.getJSONArray("actividades").getJSONObject(i);
                if (a == null) return json("valid", false, "error", "not_found");
                JSONObject st = Players.state(a, String.valueOf(u.get("id"))), out = json("valid", true);
                if (!r.get("data").isEmpty()) {
                    JSONObject data = new JSONObject(r.get("data"));
                    if (!t[1].equals("ccid")) {
                        if (Players.answer(a, st, data) == null) return json("valid", false, "error", "invalid_question");
                    } else {
                        if (!st.has("respuestas")) st.put("respuestas", new JSONObject());
                        for (Iterator<String> k = data.keys(); k.hasNext(); ) {
                            String pgid = k.next();
                            st.getJSONObject("respuestas").put(pgid, data.get(pgid));
                        }
                    }
                    st.put("offline_date", r.get("offline_date"));
                    out.put("a_valid", true);
                }
                if (!r.get("time_token").isEmpty()) { // progress, signed as time_token: sha1 hex of secret + time + duration
                    byte[] hash = MessageDigest.getInstance("SHA-1").digest((StubServer.setting("ecrtyk") + r.get("time") + r.get("duration")).getBytes(UTF_8));
                    if (!String.format("%040x", new BigInteger(1, hash)).equals(r.get("time_token"))) return json("valid", false, "error", "invalid_time_token");
                    int time = Integer.parseInt(r.get("time")), duration = Integer.parseInt(r.get("duration"));
                    int percent = duration > 0 ? Math.min(100, time * 100 / duration) : 0;
                    if (percent > Integer.parseInt(st.optString("progress", "0")))
                        st.put("progress", String.valueOf(percent)).put("time", time).put("duration", duration);
                    out.put("p_valid", true);
                }
                if (!r.get("star").isEmpty()) {
                    st.put("sent", 1).put("rating", json("star", Integer.parseInt(r.get("star")), "sugerencias", r.get("sugerencias")));
                    out.put("r_valid", true);
                }
                if (!r.get("offline_views").isEmpty()) {
                    st.put("views", st.optInt("views") + Integer.parseInt(r.get("offline_views")));
                    out.put("v_valid", true);
                }
                return out;
            });
    }
}
