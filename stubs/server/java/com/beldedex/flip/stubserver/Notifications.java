// Stand-in for the API server's notification centre: a user's notifications from the seed ("notifications",
// each naming its course by cid, else by tid), one with its target for opening, and marking one read.
package com.beldedex.flip.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.beldedex.flip.stubserver.StubServer.json;

class Notifications {
    static void routes(StubServer s) {
        s.route("GET", "notificaciones", s.auth(r -> {
            JSONArray out = new JSONArray();
            for (JSONObject n : s.list("notifications")) if (n.getInt("user") == r.user.getInt("id")) out.put(item(n));
            return json("valid", true, "notifications", out);
        }));
        s.route("GET", "notificacion/(\\d+)", s.auth(r -> {
            JSONObject n = find(s, r);
            if (n == null) return json("valid", false, "error", "not_found");
            JSONObject course = null;
            for (JSONObject c : s.list("courses")) if (c.getInt("cid") == n.optInt("cid", n.getInt("tid"))) course = c;
            if (course == null) return json("valid", true, "notification", item(n)); // its course is gone: no extra
            JSONObject extra = new JSONObject();
            int ntid = n.getInt("ntid");
            if (ntid >= 2 && ntid <= 4) {
                extra.put("curso", json("plazo_limite", course.getInt("plazo_limite")));
                extra.put(new String[]{"ccid", "vcid", "pcid"}[ntid - 2], n.get("tid"));
            } else {
                extra = Courses.listed(s, course, r.user.getString("id"));
                extra.put("cert_reprobada", course.optBoolean("cert_reprobada") ? 1 : 0);
            }
            return json("valid", true, "notification", item(n), "extra", extra);
        }));
        s.route("POST", "notificacion/leer/(\\d+)", s.auth(r -> {
            JSONObject n = find(s, r);
            if (n == null) return json("valid", false, "error", "not_found");
            n.put("read", true);
            return json("valid", true);
        }));
    }

    private static JSONObject find(StubServer s, StubServer.Req r) throws JSONException {
        for (JSONObject n : s.list("notifications"))
            if (n.getInt("user") == r.user.getInt("id") && r.path.group(1).equals(n.getString("nid"))) return n;
        return null;
    }

    private static JSONObject item(JSONObject n) throws JSONException {
        return json("nid", n.get("nid"), "ntid", n.get("ntid"), "tid", n.get("tid"), "date", n.get("date"),
                "message", n.get("message"), "read", n.optBoolean("read"));
    }
}
