// Stand-in for the API server's offline sync of questionnaires, videos and podcasts: answers, progress, ratings and
// offline views a user gave while offline, signed with the offline token, kept under the activity's users.<uid> like
// the online ones.
package com.beldedex.flip.stubserver;

import org.json.JSONObject;

import java.util.Iterator;

import static com.beldedex.flip.stubserver.StubServer.json;

final class Offline {
    private Offline() {}

    static void routes(StubServer s) {
        for (String[] t : new String[][]{{"questionnaires_syncquestionnaire", "ccid"}, {"videos_syncvideo", "vcid"}, {"podcasts_syncpodcast", "pcid"}})
            s.route("POST", t[0] + "/(\\d+)", r -> {
                JSONObject u = Courses.offlineUser(s, r);
                if (u == null) return json("valid", false, "error", "invalid_token");
                JSONObject[] found = Players.find(s, u, t[1], r.path.group(1));
                if (found == null) return json("valid", false, "error", "not_found");
                JSONObject a = found[1], st = Players.state(a, String.valueOf(u.get("id"))), out = json("valid", true);
                if (!r.get("data").isEmpty()) {
                    JSONObject data = new JSONObject(r.get("data"));
                    if (t[1].equals("ccid")) {
                        if (!st.has("respuestas")) st.put("respuestas", new JSONObject());
                        for (Iterator<String> k = data.keys(); k.hasNext(); ) {
                            String pgid = k.next();
                            st.getJSONObject("respuestas").put(pgid, data.get(pgid));
                        }
                    } else if (Players.answer(a, st, data) == null) return json("valid", false, "error", "invalid_question");
                    st.put("offline_date", r.get("offline_date"));
                    out.put("a_valid", true);
                }
                if (!r.get("time_token").isEmpty()) {
                    if (Players.progress(a, String.valueOf(u.get("id")), r) < 0) return json("valid", false, "error", "invalid_time_token");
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
