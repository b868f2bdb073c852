// Stand-in for the API server's offline sync of questionnaires: answers, progress and ratings a user gave while
// offline, signed with the offline token, kept under the questionnaire's users.<uid> like the online answers.
package com.beldedex.flip.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Iterator;

import static com.beldedex.flip.stubserver.StubServer.json;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Offline {
    private Offline() {}

    static void routes(StubServer s) {
        s.route("POST", "questionnaires_syncquestionnaire/(\\d+)", r -> {
            JSONObject u = Courses.offlineUser(s, r), a = null;
            if (u == null) return json("valid", false, "error", "invalid_token");
            for (JSONObject c : s.list("courses"))
                for (int i = 0; c.has("actividades") && c.getInt("institution") == u.getInt("institution") && i < c.getJSONArray("actividades").length(); i++)
                    if (String.valueOf(c.getJSONArray("actividades").getJSONObject(i).opt("ccid")).equals(r.path.group(1))) a = c.getJSONArray("actividades").getJSONObject(i);
            if (a == null) return json("valid", false, "error", "not_found");
            if (!a.has("users")) a.put("users", new JSONObject());
            JSONObject users = a.getJSONObject("users"), st = users.optJSONObject(String.valueOf(u.get("id")));
            if (st == null) users.put(String.valueOf(u.get("id")), st = new JSONObject());
            JSONObject out = json("valid", true);
            if (!r.get("data").isEmpty()) {
                if (!st.has("respuestas")) st.put("respuestas", new JSONObject());
                JSONObject data = new JSONObject(r.get("data"));
                for (Iterator<String> k = data.keys(); k.hasNext(); ) {
                    String pgid = k.next();
                    st.getJSONObject("respuestas").put(pgid, data.get(pgid));
                }
                st.put("offline_date", r.get("offline_date"));
                out.put("a_valid", true);
            }
            if (!r.get("time_token").isEmpty()) { // progress, signed as time_token: sha1 hex of secret + time + duration
                byte[] hash = MessageDigest.getInstance("SHA-1").digest((StubServer.setting("ecrtyk") + r.get("time") + r.get("duration")).getBytes(UTF_8));
                if (!String.format("%040x", new BigInteger(1, hash)).equals(r.get("time_token"))) return json("valid", false, "error", "invalid_time_token");
                st.put("time", r.get("time")).put("duration", r.get("duration"));
                out.put("p_valid", true);
            }
            if (!r.get("star").isEmpty()) {
                st.put("rating", json("star", Integer.parseInt(r.get("star")), "sugerencias", r.get("sugerencias")));
                out.put("r_valid", true);
            }
            return out;
        });
    }
}
