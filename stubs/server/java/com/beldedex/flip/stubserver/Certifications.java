// Stand-in for the API server's certification, document signing and profile form calls: the seed's
// "certifications" (one a user), each institution's "profile_form" and "sign_form"; files generated as plain PDFs.
package com.beldedex.flip.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.beldedex.flip.stubserver.StubServer.json;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

final class Certifications {
    private Certifications() {}

    /** The form's keys and the user's columns they stand for. */
    private static final String[][] FIELDS = {{"rut", "rut"}, {"nombre_user", "first_name"}, {"apellido_user", "last_name"},
            {"serie_carnet", "serie_carnet"}, {"email_user", "email"}, {"phone", "phone"}};
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    static void routes(StubServer s) throws IOException {
        try {
            for (JSONObject u : s.users()) flags(s, u);
        } catch (Exception e) {
            throw new IOException(e);
        }
        s.route("POST", "certificaciones", s.auth(r -> {
            JSONArray certs = new JSONArray();
            for (JSONObject c : s.list("certifications")) {
                if (c.getInt("user") != r.user.getInt("id")) continue;
                JSONObject cursos = new JSONObject();
                for (JSONObject course : courses(s, c)) cursos.put(course.get("cid").toString(), json("curso", json("nombre", course.get("nombre"))));
                boolean on = status(s, c) == 1, docs = c.has("documentos");
                certs.put(json("crid", c.get("crid"), "progreso", progress(s, c), "habilitado", on ? 1 : 0, "titulo", c.get("titulo"),
                        "fecha", c.opt("fecha"), "fecha_termino", c.opt("fecha_termino"), "status", status(s, c),
                        "link_cert", on ? file("certificado", c) : "", "link_docs", on && docs ? file("documentos", c) : "",
                        "signabledocs", docs(c, false), "pendingsign", docs(c, true).length() > 0, "cursos", cursos));
            }
            return json("valid", true, "certs", certs);
        }));
        s.route("GET", "certificacion/(\\d+)", s.auth(r -> {
            JSONObject c = mine(s, r);
            if (c == null) return json("valid", false, "error", "not_found");
            boolean on = status(s, c) == 1;
            boolean vencida = !c.isNull("fecha_termino") && new SimpleDateFormat(DATE).parse(c.getString("fecha_termino")).before(new Date());
            return json("valid", true, "certificacion", json("vencida", vencida, "titulo", c.get("titulo"), "progreso", progress(s, c),
                    "fecha_termino", c.opt("fecha_termino"), "url", on ? file("certificado", c) : "", "share_url", on ? file("certificado", c) : ""));
        }));
        s.route("POST", "certificacion_documentos/(\\d+)", s.auth(r -> {
            JSONObject c = mine(s, r);
            return c == null ? json("valid", false, "error", "not_found") : json("valid", true, "signabledocs", docs(c, true));
        }));
        s.route("POST", "certificacion_firmar/(\\d+)", s.auth(r -> {
            JSONObject c = mine(s, r), doc = null;
            if (c != null && status(s, c) == 1)
                for (JSONObject d : list(c, "documentos")) if (d.isNull("firma") && d.get("fdcid").toString().equals(r.get("fdcid"))) doc = d;
            if (doc == null) return json("valid", false, "error", "not_found");
            JSONObject errors = submit(s, r, "sign_form");
            if (errors.length() > 0) return json("valid", false, "errors", errors);
            JSONObject firma = json("fecha", new SimpleDateFormat(DATE).format(new Date()));
            for (String[] f : FIELDS) if (r.params.containsKey(f[0])) firma.put(f[0], r.get(f[0]));
            doc.put("firma", firma);
            flags(s, r.user);
            return json("valid", true);
        }));
        s.route("GET", "user/first_login", s.auth(r -> {
            JSONObject inst = s.institution(r.user), data = new JSONObject();
            for (String[] f : FIELDS) data.put(f[1], r.user.opt(f[1]));
            return json("valid", true, "rut_is_document", inst.optBoolean("rut_is_document"), "user_data", data,
                    "first_login", inst.opt("profile_form"), "sign_data", inst.opt("sign_form"));
        }));
        s.route("POST", "user_verificate", s.auth(r -> {
            JSONObject errors = submit(s, r, "profile_form");
            if (errors.length() > 0) return json("valid", false, "errors", errors);
            r.user.put("perfil_pendiente", false);
            return json("valid", true);
        }));
        s.route("GET", "certificacion/feedback", s.auth(r -> {
            for (JSONObject c : s.list("certifications"))
                if (c.getInt("user") == r.user.getInt("id") && status(s, c) == 1 && !c.has("feedback"))
                    return json("valid", true, "certificacion", json("crid", c.get("crid"), "titulo", c.get("titulo"), "evaluacion", c.opt("evaluacion")));
            return json("valid", true);
        }));
        s.route("POST", "certificacion/feedback/(\\d+)", s.auth(r -> {
            JSONObject c = mine(s, r);
            if (c == null || status(s, c) != 1) return json("valid", false, "error", "not_found");
            c.put("feedback", json("texto", r.get("feedback"), "share", r.get("share").equals("1")));
            flags(s, r.user);
            return json("valid", true);
        }));
        s.http.createContext(s.base + "archivos/", ex -> {
            Matcher m = Pattern.compile(".*/(certificado|documentos|documento)-(\\d+)\\.pdf").matcher(ex.getRequestURI().getPath());
            byte[] body;
            try {
                body = m.matches() ? pdf(s, m.group(1), m.group(2)) : null;
            } catch (Exception e) {
                body = null;
            }
            ex.getResponseHeaders().set("Content-Type", "application/pdf");
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (body != null) os.write(body);
            }
        });
    }

    /** The file: an approved certification's certificate or its documents' state, or a document to sign; else null. */
    private static byte[] pdf(StubServer s, String kind, String id) throws Exception {
        for (JSONObject c : s.list("certifications")) {
            if (kind.equals("documento")) {
                for (JSONObject d : list(c, "documentos"))
                    if (d.get("pwid").toString().equals(id)) return pdf(List.of(d.getString("nombre"), c.getString("titulo")));
            } else if (c.get("crid").toString().equals(id) && status(s, c) == 1) {
                List<String> lines = new ArrayList<>(List.of(c.getString("titulo")));
                for (JSONObject u : s.users())
                    if (u.getInt("id") == c.getInt("user")) lines.add(u.getString("first_name") + " " + u.getString("last_name") + ", RUT " + u.optString("rut"));
                if (kind.equals("documentos"))
                    for (JSONObject d : list(c, "documentos"))
                        lines.add(d.getString("nombre") + ": " + (d.isNull("firma") ? "sin firmar" : "firmado el " + d.getJSONObject("firma").getString("fecha")));
                return pdf(lines);
            }
        }
        return null;
    }

    /** The certification of the path's crid when it is the user's, else null. */
    private static JSONObject mine(StubServer s, StubServer.Req r) throws Exception {
        for (JSONObject c : s.list("certifications"))
            if (c.get("crid").toString().equals(r.path.group(1)) && c.getInt("user") == r.user.getInt("id")) return c;
        return null;
    }

    private static List<JSONObject> list(JSONObject o, String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static List<JSONObject> courses(StubServer s, JSONObject c) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < c.getJSONArray("cursos").length(); i++)
            for (JSONObject course : s.list("courses")) if (course.getInt("cid") == c.getJSONArray("cursos").getInt(i)) out.add(course);
        return out;
    }

    /** The mean progress of its courses, as listed for its user. */
    private static int progress(StubServer s, JSONObject c) throws Exception {
        int sum = 0;
        List<JSONObject> courses = courses(s, c);
        for (JSONObject course : courses) sum += Integer.parseInt(Courses.listed(s, course, c.get("user").toString()).getString("progress"));
        return courses.isEmpty() ? 0 : sum / courses.size();
    }

    /** -1 failed, 1 approved (every course done), 0 in course. */
    private static int status(StubServer s, JSONObject c) throws Exception {
        return c.optBoolean("reprobada") ? -1 : progress(s, c) == 100 ? 1 : 0;
    }

    private static JSONArray docs(JSONObject c, boolean unsignedOnly) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject d : list(c, "documentos"))
            if (!unsignedOnly || d.isNull("firma"))
                out.put(json("pwcrid", d.get("pwcrid"), "pwid", d.get("pwid"), "crid", c.get("crid"), "tipo", d.get("tipo"),
                        "pdf", file("documento", d), "firma", json("fdcid", d.get("fdcid"))));
        return out;
    }

    private static String file(String kind, JSONObject o) throws Exception {
        return StubServer.setting("api_url") + "archivos/" + kind + "-" + o.opt(kind.equals("documento") ? "pwid" : "crid") + ".pdf";
    }

    private static void flags(StubServer s, JSONObject u) throws Exception {
        boolean signs = false, feedback = false;
        for (JSONObject c : s.list("certifications"))
            if (c.getInt("user") == u.getInt("id") && status(s, c) == 1) {
                signs |= docs(c, true).length() > 0;
                feedback |= !c.has("feedback");
            }
        u.put("firmas_pendientes", signs);
        u.put("feedback_certificacion_pendientes", feedback);
    }

    /** Checks the fields the institution's form lets the user edit; stores them in the user when all hold. */
    private static JSONObject submit(StubServer s, StubServer.Req r, String form) throws Exception {
        JSONObject inst = s.institution(r.user), config = inst.optJSONObject(form), errors = new JSONObject();
        List<String[]> edited = new ArrayList<>();
        for (String[] f : FIELDS) {
            JSONObject field = config == null ? null : config.optJSONObject(f[0]);
            if (field == null || !field.optBoolean("visible") || !field.optBoolean("enabled")) continue;
            String v = r.get(f[0]).trim(), error = null;
            if (v.isEmpty()) error = "Este campo es obligatorio.";
            else if (f[0].equals("rut") && !inst.optBoolean("rut_is_document") && !rut(v)) error = "El RUT no es válido.";
            else if (f[0].equals("serie_carnet") && !v.replace(".", "").matches("[A-Za-z]?\\d{9}")) error = "El número de serie no es válido.";
            else if (f[0].equals("email_user") && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error = "El correo no es válido.";
            else if (f[0].equals("phone") && !v.matches("\\+\\d{8,15}")) error = "El teléfono no es válido.";
            if (error != null) errors.put(f[0], error);
            edited.add(new String[]{f[1], v});
        }
        if (errors.length() == 0) for (String[] e : edited) r.user.put(e[0], e[1]);
        return errors;
    }

    /** A Chilean RUT: digits, then its modulo-11 check digit (0-9 or K). */
    private static boolean rut(String v) {
        String t = v.replace(".", "").replace("-", "").toUpperCase();
        if (!t.matches("\\d{1,9}[0-9K]")) return false;
        int sum = 0, weight = 2;
        for (int i = t.length() - 2; i >= 0; i--, weight = weight == 7 ? 2 : weight + 1) sum += (t.charAt(i) - '0') * weight;
        int dv = 11 - sum % 11;
        return t.charAt(t.length() - 1) == (dv == 11 ? '0' : dv == 10 ? 'K' : (char) ('0' + dv));
    }

    /** A one-page PDF with the lines as text. */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 60 780 Td 20 TL");
        for (String line : lines) text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.toString().getBytes(ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(ISO_8859_1));
        return out.toByteArray();
    }
}
