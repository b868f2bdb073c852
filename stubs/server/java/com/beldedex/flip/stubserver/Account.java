// Stand-in for the API server's account calls: profile update (email, password) on the seed's users, and support
// messages with their attached files, kept in the seed under "support_messages"; also reads multipart bodies.
package com.beldedex.flip.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.beldedex.flip.stubserver.StubServer.json;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

class Account {
    static void routes(StubServer s) {
        s.route("POST", "user_update", s.auth(r -> {
            JSONObject out = json("valid", true);
            if (r.get("email_set").equals("1")) {
                boolean ok = r.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
                for (JSONObject u : s.users()) if (u != r.user && r.get("email").equalsIgnoreCase(u.optString("email"))) ok = false;
                if (ok) r.user.put("email", r.get("email"));
                out.put("email_valid", ok);
            }
            if (r.get("pass_set").equals("1")) {
                boolean ok = r.get("current_password").equals(r.user.getString("password")) && !r.get("new_password").isEmpty();
                if (ok) r.user.put("password", r.get("new_password"));
                out.put("pass_valid", ok);
            }
            return out;
        }));
        s.route("POST", "support_message", s.auth(r -> {
            if (r.get("message").isEmpty()) return json("valid", false, "error", "empty_message");
            JSONObject m = json("user", r.user.get("id"), "archivos", new JSONArray(r.files.getOrDefault("archivos", new ArrayList<>())));
            for (String k : new String[]{"name", "email", "asunto", "message", "system", "model", "flip_version", "environment"})
                m.put(k, r.get(k));
            if (!s.seed().has("support_messages")) s.seed().put("support_messages", new JSONArray());
            s.seed().getJSONArray("support_messages").put(m);
            return json("valid", true);
        }));
    }

    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    /** multipart/form-data: fields into r.params, files into r.files as {name, type, data (base64)}. */
    static void multipart(String type, byte[] body, StubServer.Req r) throws JSONException {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String data = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            Matcher m = DISPOSITION.matcher(head);
            if (!m.find()) continue;
            if (m.group(2) == null) {
                r.params.put(m.group(1), new String(data.getBytes(ISO_8859_1), UTF_8));
                continue;
            }
            Matcher t = Pattern.compile("(?i)content-type: *(\\S+)").matcher(head);
            r.files.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(json("name", new String(m.group(2).getBytes(ISO_8859_1), UTF_8),
                    "type", t.find() ? t.group(1) : "", "data", Base64.getEncoder().encodeToString(data.getBytes(ISO_8859_1))));
        }
    }
}
