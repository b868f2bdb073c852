// Stand-in for the app's API server (base path and port from api_url in flip.properties): answers each call
// from the seed data (stubs/seed.json, loaded anew on each start) and from what the app sent, state in memory.
package com.beldedex.flip.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    interface Handler { JSONObject handle(Req r) throws Exception; }

    static class Req {
        Matcher path;
        final Map<String, String> params = new HashMap<>();
        JSONObject user;
        final Map<String, List<JSONObject>> files = new HashMap<>();

        String get(String name) { return params.getOrDefault(name, ""); }
    }

    private record Route(String method, Pattern path, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String> tokens;
    final Map<String, List<JSONObject>> picks = new HashMap<>();
    private final JSONObject seed;
    final String base;
    final HttpServer http;

    public static StubServer start(int port) throws IOException {
        return start(port, loadSeed(), new HashMap<>());
    }

    /** The same server back after stop(), on its port: its data and sessions as they were. */
    public StubServer restart() throws IOException {
        return start(http.getAddress().getPort(), seed, tokens);
    }

    private static StubServer start(int port, JSONObject seed, Map<String, String> tokens) throws IOException {
        StubServer server = new StubServer(port, seed, tokens);
        server.http.start();
        return server;
    }

    public void stop() { http.stop(0); SignIn.stop(); Forum.stop(); }

    /** The data it answers from (the seed as loaded, and what the app sent since). */
    public JSONObject seed() { return seed; }

    public static void main(String[] args) throws IOException {
        URI api = URI.create(setting("api_url"));
        start(api.getPort());
        System.out.println("Stub API server at " + api);
    }

    private StubServer(int port, JSONObject seed, Map<String, String> tokens) throws IOException {
        this.seed = seed;
        this.tokens = tokens;
        base = URI.create(setting("api_url")).getPath();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);

        route("POST", "user_login", version(r -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject u : users())
                if ((r.get("username").equals(u.getString("username")) || r.get("username").equals(u.optString("email")))
                        && r.get("password").equals(u.getString("password"))) found.add(u);
            return login(found);
        }));
        // token: the access token Microsoft issued, whose account is the one Graph's /me names (its mail, or else its
        // userPrincipalName); also the second login after an account pick from user_login: token then holds its tokenJSON.
        route("POST", "user_login_microsoft", r -> {
            List<JSONObject> found = picks.remove(r.get("token"));
            if (found == null) {
                found = new ArrayList<>();
                JSONObject me = seed.getJSONObject("microsoft_tokens").optJSONObject(r.get("token"));
                String email = me == null ? null : me.isNull("mail") ? me.optString("userPrincipalName") : me.getString("mail");
                for (JSONObject u : users()) if (u.optString("email").equals(email)) found.add(u);
            }
            if (!r.get("username").isEmpty()) found.removeIf(u -> !r.get("username").equals(u.optString("username")));
            return login(found);
        });
        route("GET", "user_token", version(auth(r -> json("valid", true, "user_data", userData(r.user)))));
        route("GET", "user/(\\d+)", auth(r -> r.path.group(1).equals(r.get("user_id"))
                ? json("valid", true, "user_data", userData(r.user)) : json("valid", false, "error", "invalid_user")));
        route("POST", "forgot_password", r -> {
            for (JSONObject u : users()) if (r.get("username").equals(u.getString("username"))) return json("valid", true);
            return json("valid", false);
        });
        route("POST", "device_token", auth(r -> {
            r.user.put("device_token", r.get("device_token"));
            r.user.put("platform", r.get("platform"));
            return json("valid", true);
        }));
        route("POST", "time_in_app", auth(r -> {
            JSONObject times = new JSONObject(r.get("times"));
            JSONObject totals = r.user.has("time_in_app") ? r.user.getJSONObject("time_in_app") : new JSONObject();
            for (Iterator<String> k = times.keys(); k.hasNext(); ) {
                String context = k.next();
                totals.put(context, totals.optInt(context) + times.getInt(context));
            }
            r.user.put("time_in_app", totals);
            return json("valid", true);
        }));
        route("GET", "notificaciones/noleidas", auth(r -> {
            int unread = 0;
            for (JSONObject n : list("notifications"))
                if (n.getInt("user") == r.user.getInt("id") && !n.optBoolean("read")) unread++;
            return json("valid", true, "unread", unread);
        }));
        Notifications.routes(this);
        Account.routes(this);
        Courses.routes(this);
        Certifications.routes(this);
        SignIn.routes(this);
        Forum.routes(this);
        Questionnaires.routes(this);
        Players.routes(this);
        Offline.routes(this);
        OutsideHosts.routes(this);
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    Handler auth(Handler handler) {
        return r -> {
            String uid = tokens.get(r.get("token"));
            if (uid == null || !uid.equals(r.get("user_id"))) return json("valid", false, "error", "invalid_token");
            for (JSONObject u : users()) if (uid.equals(u.getString("id"))) r.user = u;
            return handler.handle(r);
        };
    }

    private Handler version(Handler handler) {
        return r -> {
            int version;
            try {
                version = Integer.parseInt(r.get("api_version"));
            } catch (NumberFormatException e) {
                version = 0;
            }
            if (version < seed.getInt("min_api_version"))
                return json("valid", false, "error", "app_version_obsolete",
                        "error_description", "Esta versión de la aplicación ya no es compatible. Actualízala para continuar.");
            return handler.handle(r);
        };
    }

    /** One account logs in; several answer multiple with a token that the second login sends back with the pick. */
    JSONObject login(List<JSONObject> found) throws JSONException {
        if (found.isEmpty())
            return json("valid", false, "error", "fail_login", "error_description", "Usuario o contraseña incorrectos.");
        if (found.size() == 1) {
            JSONObject u = found.get(0);
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u.getString("id"));
            return json("valid", true, "token", token, "features", institution(u).get("features"), "user_data", userData(u));
        }
        String pick = UUID.randomUUID().toString().replace("-", "");
        picks.put(pick, found);
        JSONArray users = new JSONArray();
        for (JSONObject u : found)
            users.put(json("username", u.get("username"),
                    "inst", new JSONArray().put(json("inst", json("nombre", institution(u).get("nombre"))))));
        return json("valid", true, "multiple", true, "users", users, "tokenJSON", pick);
    }

    JSONObject userData(JSONObject u) throws JSONException {
        JSONObject inst = institution(u), data = new JSONObject();
        for (String k : new String[]{"id", "email", "username", "first_name", "last_name", "rut", "serie_carnet", "phone"})
            data.put(k, u.opt(k));
        data.put("institution", json("colors", inst.get("colors"), "id", inst.get("id"), "language", inst.get("language")));
        for (String k : new String[]{"perfil_pendiente", "firmas_pendientes", "feedback_certificacion_pendientes"})
            data.put(k, u.optBoolean(k));
        return data;
    }

    JSONObject institution(JSONObject user) throws JSONException {
        for (JSONObject inst : list("institutions")) if (inst.getInt("id") == user.getInt("institution")) return inst;
        throw new JSONException("no institution " + user.get("institution"));
    }

    List<JSONObject> users() throws JSONException { return list("users"); }

    List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = seed.has(name) ? seed.getJSONArray(name) : new JSONArray();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    static JSONObject json(Object... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            Req r = new Req();
            decode(ex.getRequestURI().getRawQuery(), r.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), r.params);
            else if (type != null && type.startsWith("multipart/form-data")) Account.multipart(type, ex.getRequestBody().readAllBytes(), r);
            String path = ex.getRequestURI().getPath();
            path = path.startsWith(base) ? path.substring(base.length()).replaceAll("/+$", "") : null;
            JSONObject answer = null;
            for (Route route : routes) {
                Matcher m = path == null ? null : route.path.matcher(path);
                if (m != null && route.method.equals(ex.getRequestMethod()) && m.matches()) {
                    r.path = m;
                    answer = route.handler.handle(r);
                    break;
                }
            }
            if (answer == null) {
                code = 404;
                answer = json("valid", false, "error", "not_found");
            }
            out = answer.toString();
        } catch (Exception e) {
            code = 500;
            out = new JSONObject(Map.of("valid", false, "error", "server_error", "error_description", String.valueOf(e))).toString();
        }
        byte[] body = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** Like the app: system property flip.NAME, else flip.properties from the class path or src/main/resources. */
    static String setting(String name) throws IOException {
        String value = System.getProperty("flip." + name);
        if (value != null) return value;
        Properties p = new Properties();
        InputStream in = StubServer.class.getResourceAsStream("/flip.properties");
        try (InputStream s = in != null ? in : new FileInputStream("src/main/resources/flip.properties")) {
            p.load(s);
        }
        return p.getProperty(name);
    }

    private static JSONObject loadSeed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/seed.json");
        try (InputStream s = in != null ? in : new FileInputStream("stubs/seed.json")) {
            return new JSONObject(new String(s.readAllBytes(), UTF_8));
        } catch (JSONException e) {
            throw new IOException("stubs/seed.json: " + e.getMessage(), e);
        }
    }
}
