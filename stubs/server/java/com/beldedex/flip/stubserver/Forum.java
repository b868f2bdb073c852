// Stand-in for the API server's forum calls on the seed's "posts" (reactions one a user, who reacted, comments, new
// posts) and for the S3 bucket a new post's images and files go to: the seed's "s3" (keys, bucket) signs the upload
// policy that s3_config hands out; the bucket, on a TLS port of its own, checks each upload against it and keeps the
// file under its key in "uploads", which it serves back.
package com.beldedex.flip.stubserver;

import com.beldedex.flip.stubserver.StubServer.Req;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static com.beldedex.flip.stubserver.StubServer.json;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Forum {
    private Forum() {}

    private static final char[] PASS = "flip-s3-local".toCharArray();
    private static Path certificate;
    private static HttpsServer bucket;

    static void routes(StubServer s) throws IOException {
        String action = open(s);
        s.route("GET", "s3_config", s.auth(r -> {
            JSONObject conf = s.seed().getJSONObject("s3");
            String path = "posts/" + r.user.get("id") + "/";
            JSONArray conditions = new JSONArray().put(json("bucket", conf.get("bucket")))
                    .put(new JSONArray().put("starts-with").put("$key").put(path)).put(json("acl", "public-read"))
                    .put(json("success_action_status", "201")).put(new JSONArray().put("content-length-range").put(0).put(conf.get("max_bytes")));
            String policy = Base64.getEncoder().encodeToString(json("expiration", Instant.now().plus(Duration.ofDays(1)).toString(),
                    "conditions", conditions).toString().getBytes(UTF_8));
            return json("valid", true, "actionurl", action, "accesskey", conf.get("accesskey"), "base64Policy", policy,
                    "signature", sign(conf, policy), "path", path);
        }));
        // One reaction a user: the same type again takes it back, another type replaces it.
        s.route("GET", "toogle_like/(\\d+)", s.auth(r -> {
            JSONObject target = find(s, r, false);
            if (target == null) return json("valid", false, "error", "not_found");
            if (!r.get("type").matches("[0-4]")) return json("valid", false, "error", "invalid_type");
            JSONObject reactions = target.optJSONObject("reactions");
            if (reactions == null) target.put("reactions", reactions = new JSONObject());
            String uid = r.get("user_id");
            if (r.get("type").equals(reactions.optString(uid))) reactions.remove(uid);
            else reactions.put(uid, r.get("type"));
            return json("valid", true).put("liked", reactions.has(uid)).put("count", reactions.length()).put("liketype", reactions.opt(uid));
        }));
        s.route("GET", "reacciones/(\\d+)", s.auth(r -> {
            JSONObject target = find(s, r, false);
            if (target == null) return json("valid", false, "error", "not_found");
            JSONObject reactions = target.optJSONObject("reactions");
            JSONArray out = new JSONArray();
            for (JSONObject u : s.users())
                if (reactions != null && reactions.has(u.getString("id")))
                    out.put(json("tplid", u.get("id"), "liketype", reactions.getInt(u.getString("id")), "name", autor(u).get("full_name")));
            return json("valid", true, "reactions", out);
        }));
        // Opening a post's comments reads it.
        s.route("GET", "post_comments/(\\d+)", s.auth(r -> {
            JSONObject p = find(s, r, true);
            if (p == null) return json("valid", false, "error", "not_found");
            JSONObject c = Courses.course(s, r.user, String.valueOf(p.get("cid")));
            if (!p.has("read_by")) p.put("read_by", new JSONArray());
            boolean unread = true;
            for (int i = 0; i < p.getJSONArray("read_by").length(); i++)
                if (String.valueOf(p.getJSONArray("read_by").get(i)).equals(r.get("user_id"))) unread = false;
            if (unread) p.getJSONArray("read_by").put(r.user.get("id"));
            JSONObject post = json("tlid", c.get("cid"), "curso", c.get("nombre"), "unread", unread, "likes", likes(p, r));
            for (String k : new String[]{"ptid", "cid", "autor", "subject", "body", "created"}) post.put(k, p.get(k));
            JSONArray comments = new JSONArray(), all = p.optJSONArray("comments");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                comments.put(json("ptid", m.get("ptid"), "tlid", c.get("cid"), "parent", p.get("ptid"), "body", m.get("body"),
                        "created", m.get("created"), "eliminado", "0", "autor", m.get("autor"), "likes", likes(m, r)));
            }
            JSONObject timeline = c.getJSONObject("timeline");
            return json("valid", true, "post", post, "comments", comments, "count", comments.length(),
                    "images", p.has("images") ? p.get("images") : new JSONArray(), "files", p.has("files") ? p.get("files") : new JSONArray(),
                    "timeline", json("has_comments", timeline.opt("has_comments"), "students_can_comment", timeline.opt("students_can_comment")),
                    "auto_comments", timeline.has("auto_comments") ? timeline.get("auto_comments") : new JSONArray());
        }));
        s.route("POST", "publish_comment/(\\d+)", s.auth(r -> {
            JSONObject p = find(s, r, true);
            if (p == null) return json("valid", false, "error", "not_found");
            JSONObject timeline = Courses.course(s, r.user, String.valueOf(p.get("cid"))).getJSONObject("timeline");
            if (timeline.optInt("students_can_comment") != 1) return json("valid", false, "error", "comments_closed");
            if (r.get("body").trim().isEmpty()) return json("valid", false, "error", "empty_comment");
            if (!p.has("comments")) p.put("comments", new JSONArray());
            p.getJSONArray("comments").put(json("ptid", nextId(s), "autor", autor(r.user), "body", r.get("body"), "created", now(), "reactions", new JSONObject()));
            return json("valid", true);
        }));
        // The images and files sent must be uploads to the bucket: their url is the action url and the key.
        s.route("POST", "publish_post/(\\d+)", s.auth(r -> {
            JSONObject c = Courses.course(s, r.user, r.path.group(1));
            if (c == null || !c.has("timeline")) return json("valid", false, "error", "not_found");
            if (c.getJSONObject("timeline").optInt("students_can_post") != 1) return json("valid", false, "error", "posting_closed");
            if (r.get("subject").trim().isEmpty() || r.get("body").trim().isEmpty()) return json("valid", false, "error", "empty_post");
            int ptid = nextId(s), tpfid = 0;
            for (JSONObject p : s.list("posts")) for (JSONObject f : attached(p)) tpfid = Math.max(tpfid, f.getInt("tpfid"));
            JSONObject post = json("ptid", ptid, "cid", c.get("cid"), "autor", autor(r.user), "subject", r.get("subject"), "body", r.get("body"),
                    "created", now(), "read_by", new JSONArray().put(r.user.get("id")), "reactions", new JSONObject(), "comments", new JSONArray());
            for (String kind : new String[]{"images", "files"}) {
                JSONArray sent = new JSONArray(r.params.getOrDefault(kind, "[]")), kept = new JSONArray();
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject f = sent.getJSONObject(i);
                    String url = f.optString("url");
                    if (!url.startsWith(action) || !s.seed().getJSONObject("uploads").has(url.substring(action.length())))
                        return json("valid", false, "error", "not_uploaded", "error_description", url);
                    kept.put(json("tpfid", ++tpfid, "ptid", ptid, "name", f.get("name"), "type", f.get("type"), "size", String.valueOf(f.get("size")),
                            "key", url.substring(action.length()), "url", url, "category", kind.equals("images") ? "image" : "file"));
                }
                post.put(kind, kept);
            }
            s.seed().getJSONArray("posts").put(post);
            return json("valid", true, "ptid", ptid);
        }));
    }

    /** Starts the bucket; the posts' files get their urls: the action url (protocol-relative, as S3's) and the key. */
    private static String open(StubServer s) throws IOException {
        try {
            JSONObject conf = s.seed().getJSONObject("s3");
            bucket = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            bucket.setHttpsConfigurator(new HttpsConfigurator(tls()));
            bucket.createContext("/" + conf.getString("bucket") + "/", ex -> bucket(s, ex));
            bucket.start();
            String action = "//" + URI.create(StubServer.setting("api_url")).getHost() + ":" + bucket.getAddress().getPort()
                    + "/" + conf.getString("bucket") + "/";
            conf.put("actionurl", action);
            for (JSONObject p : s.list("posts")) for (JSONObject f : attached(p)) f.put("url", action + f.getString("key"));
            return action;
        } catch (JSONException e) {
            throw new IOException("stubs/seed.json: " + e.getMessage(), e);
        }
    }

    static void stop() {
        bucket.stop(0);
    }

    /** The post (or, unless postOnly, the comment) of ptid path group 1, if its course is the user's; else null. */
    private static JSONObject find(StubServer s, Req r, boolean postOnly) throws JSONException {
        for (JSONObject p : s.list("posts")) {
            if (Courses.course(s, r.user, String.valueOf(p.get("cid"))) == null) continue;
            if (String.valueOf(p.get("ptid")).equals(r.path.group(1))) return p;
            JSONArray comments = p.optJSONArray("comments");
            for (int i = 0; !postOnly && comments != null && i < comments.length(); i++)
                if (String.valueOf(comments.getJSONObject(i).get("ptid")).equals(r.path.group(1))) return comments.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject likes(JSONObject o, Req r) throws JSONException {
        JSONObject reactions = o.optJSONObject("reactions") == null ? new JSONObject() : o.getJSONObject("reactions");
        return json("liked", reactions.has(r.get("user_id")), "count", reactions.length()).put("liketype", reactions.opt(r.get("user_id")));
    }

    private static List<JSONObject> attached(JSONObject post) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String kind : new String[]{"images", "files"})
            for (int i = 0; post.has(kind) && i < post.getJSONArray(kind).length(); i++) out.add(post.getJSONArray(kind).getJSONObject(i));
        return out;
    }

    /** The next id of a post or comment (they share one sequence). */
    private static int nextId(StubServer s) throws JSONException {
        int max = 0;
        for (JSONObject p : s.list("posts")) {
            max = Math.max(max, p.getInt("ptid"));
            for (int i = 0; p.has("comments") && i < p.getJSONArray("comments").length(); i++)
                max = Math.max(max, p.getJSONArray("comments").getJSONObject(i).getInt("ptid"));
        }
        return max + 1;
    }

    private static JSONObject autor(JSONObject user) throws JSONException {
        return json("full_name", user.getString("first_name") + " " + user.getString("last_name"), "color", user.get("color"));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String sign(JSONObject conf, String policy) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(conf.getString("secret").getBytes(UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(UTF_8)));
    }

    /** The bucket: POST an upload (a form as S3's browser-based upload takes it), GET an object by its key. */
    private static void bucket(StubServer s, HttpExchange ex) throws IOException {
        try {
            JSONObject conf = s.seed().getJSONObject("s3"), uploads = s.seed().getJSONObject("uploads");
            if (ex.getRequestMethod().equals("GET")) {
                // Any stored key is served to any GET here, whatever acl the upload carried; S3
                // answers an anonymous GET of an object that is not public-read with 403
                // AccessDenied.
                JSONObject o = uploads.optJSONObject(ex.getRequestURI().getPath().substring(conf.getString("bucket").length() + 2));
                if (o == null) send(ex, 404, "application/xml", error("NoSuchKey", "The specified key does not exist."));
                else send(ex, 200, o.getString("type"), Base64.getDecoder().decode(o.getString("data")));
                return;
            }
            Req r = new Req();
            // Every form part is read here, including those after the file; S3 takes the file as
            // the form's last field and ignores whatever follows it.
            Account.multipart(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes(), r);
            List<JSONObject> file = r.files.get("file");
            String refused = file == null || file.size() != 1 ? "POST requires exactly one file upload per request."
                    : refusal(conf, r, Base64.getDecoder().decode(file.get(0).getString("data")).length);
            if (refused != null) {
                send(ex, 403, "application/xml", error("AccessDenied", refused));
                return;
            }
            // The key is stored exactly as sent; S3 replaces ${filename} in a key with the
            // uploaded file's name, which this stub never does.
            String key = r.get("key");
            byte[] data = Base64.getDecoder().decode(file.get(0).getString("data"));
            uploads.put(key, json("type", file.get(0).get("type"), "data", file.get(0).get("data")));
            // Only success_action_status is looked at here; S3 redirects to
            // success_action_redirect when the form gives one, while this stub then still answers
            // 204 with no body.
            String status = r.get("success_action_status");
            if (!status.equals("201")) {
                send(ex, status.equals("200") ? 200 : 204, "application/xml", new byte[0]);
                return;
            }
            send(ex, 201, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PostResponse><Location>https:" + xml(conf.get("actionurl")
                    + key) + "</Location><Bucket>" + conf.get("bucket") + "</Bucket><Key>" + xml(key) + "</Key><ETag>\""
                    + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"</ETag></PostResponse>").getBytes(UTF_8));
        } catch (Exception e) {
            send(ex, 500, "application/xml", error("InternalError", String.valueOf(e)));
        }
    }

    /** Why the upload is refused, or null: the key id, the policy's signature, its expiration, each of its conditions
     *  met, and no form field it does not name. */
    private static String refusal(JSONObject conf, Req r, int length) throws Exception {
        if (!r.get("AWSAccessKeyId").equals(conf.getString("accesskey"))) return "The AWS Access Key Id you provided does not exist in our records.";
        if (!r.get("signature").equals(sign(conf, r.get("policy")))) return "The request signature we calculated does not match the signature you provided.";
        JSONObject policy = new JSONObject(new String(Base64.getDecoder().decode(r.get("policy")), UTF_8));
        if (Instant.parse(policy.getString("expiration")).isBefore(Instant.now())) return "Invalid according to Policy: Policy expired.";
        Set<String> named = new HashSet<>(Set.of("AWSAccessKeyId", "signature", "policy"));
        JSONArray conditions = policy.getJSONArray("conditions");
        for (int i = 0; i < conditions.length(); i++) {
            Object c = conditions.get(i);
            boolean met;
            if (c instanceof JSONObject) {
                String field = ((JSONObject) c).keys().next(), value = ((JSONObject) c).getString(field);
                named.add(field);
                met = value.equals(field.equals("bucket") ? conf.getString("bucket") : r.get(field));
            } else if (((JSONArray) c).getString(0).equals("content-length-range")) {
                met = length >= ((JSONArray) c).getInt(1) && length <= ((JSONArray) c).getInt(2);
            } else {
                String op = ((JSONArray) c).getString(0), field = ((JSONArray) c).getString(1).substring(1), value = ((JSONArray) c).getString(2);
                named.add(field);
                met = op.equals("eq") ? r.get(field).equals(value) : r.params.containsKey(field) && r.get(field).startsWith(value);
            }
            if (!met) return "Invalid according to Policy: Policy Condition failed: " + c;
        }
        // Every field the policy does not name counts as extra here; S3 ignores form fields whose
        // names begin with x-ignore- and does not refuse the upload for them.
        Set<String> extra = new TreeSet<>(r.params.keySet());
        extra.removeAll(named);
        return extra.isEmpty() ? null : "Invalid according to Policy: Extra input fields: " + String.join(", ", extra);
    }

    private static byte[] error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + xml(message) + "</Message></Error>").getBytes(UTF_8);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * The bucket's TLS, and the outside hosts' (OutsideHosts): a certificate for localhost and those hosts made once a
     * process (keytool), which the process trusts as a device trusts theirs: its trust store is this key store (clients
     * made before the first start keep the trust they had).
     */
    static SSLContext tls() throws IOException {
        try {
            return context();
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static SSLContext context() throws IOException, GeneralSecurityException, InterruptedException {
        if (certificate == null) {
            Path p12 = Files.createTempDirectory("flip-s3").resolve("s3.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "s3", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1," + OutsideHosts.SAN, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", new String(PASS)).redirectErrorStream(true).start();
            String out = new String(keytool.getInputStream().readAllBytes(), ISO_8859_1);
            if (keytool.waitFor() != 0) throw new IOException("keytool: " + out);
            p12.toFile().deleteOnExit();
            p12.getParent().toFile().deleteOnExit();
            System.setProperty("javax.net.ssl.trustStore", p12.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            certificate = p12;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(certificate.toFile())) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }
}
