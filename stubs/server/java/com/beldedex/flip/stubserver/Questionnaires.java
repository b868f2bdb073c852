// Stand-in for the API server's questionnaires and actions: their questions (seed "questionnaires" and "actions"),
// and per user, under the activity's users.<uid>: answers, evidence files (seed "question_files"), attempts and
// repeats with their results, suggestions and self-assignments.
package com.beldedex.flip.stubserver;

import com.beldedex.flip.stubserver.StubServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import static com.beldedex.flip.stubserver.StubServer.json;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Questionnaires {
    private Questionnaires() {}

    private record Kind(String key, String content, String questions, String name, String retry, String done) {}

    private record Found(JSONArray acts, JSONObject a, JSONObject content) {}

    private static final Kind Q = new Kind("ccid", "questionnaires", "preguntas", "questionnaire", "rcid_retry", "intentos"),
            A = new Kind("accid", "actions", "preguntas_accion", "action", "racid_retry", "repeticiones");

    private interface Handler { JSONObject handle(Req r, Found f, JSONObject st) throws Exception; }

    static void routes(StubServer s) {
        route(s, "GET", "questionnaire/(\\d+)", Q, (r, f, st) -> content(s, r, Q, f, st, 0));
        route(s, "GET", "actions/(\\d+)/(\\d+)", A, (r, f, st) -> content(s, r, A, f, st, Integer.parseInt(r.path.group(2))));
        for (Kind k : new Kind[]{Q, A}) {
            String name = k == Q ? "questionnaire" : "action";
            route(s, "POST", (k == Q ? "questionnaire" : "actions") + "_setanswer/(\\d+)", k, (r, f, st) -> {
                JSONObject data = new JSONObject(r.get("data")), answers = obj(st, "respuestas");
                JSONArray correct = new JSONArray();
                for (Iterator<String> i = data.keys(); i.hasNext(); ) {
                    String pgid = i.next();
                    JSONObject q = question(f, k, pgid);
                    if (q == null || st.optInt("sent") == 1) return json("valid", false, "error", "invalid_question");
                    answers.put(pgid, data.get(pgid));
                    if (q.has("resp")) correct = q.getJSONArray("resp");
                }
                st.put("progress", progress(f, k, answers));
                return json("valid", true, "correct", correct);
            });
            route(s, "POST", (k == Q ? "questionnaires" : "actions") + "_set_question_file/(\\d+)", k, (r, f, st) -> {
                if (!r.files.containsKey("file")) return json("valid", false, "error", "no_file");
                JSONObject file = r.files.get("file").get(0);
                if (!s.seed().has("question_files")) s.seed().put("question_files", new JSONArray());
                JSONArray files = s.seed().getJSONArray("question_files");
                files.put(json("id", files.length() + 1, "user", r.user.get("id"), "name", file.get("name"), "type", file.get("type"), "data", file.get("data")));
                return json("valid", true, "file", json("location", Courses.url("question_file/" + files.length()), "name", file.get("name"),
                        "type", file.get("type"), "size", Base64.getDecoder().decode(file.getString("data")).length));
            });
            route(s, "POST", name + "_end/(\\d+)", k, (r, f, st) -> end(k, f, st, new JSONObject(r.get("data"))));
            route(s, "GET", name + "/results/(\\d+)" + (k == Q ? "" : "/(\\d+)"), k, (r, f, st) -> {
                JSONArray done = st.optJSONArray(k.done), out = new JSONArray();
                for (int i = 0; done != null && i < done.length(); i++)
                    if (k == Q || done.getJSONObject(i).getInt("curr_retry") <= Integer.parseInt(r.path.group(2)))
                        out.put(block(k, f, done.getJSONObject(i)));
                if (out.length() == 0) return json("valid", false, "error", "no_results");
                if (k == A) st.put("feedback_visto", true);
                return json("valid", true, k.name, json("titulo", st.optString("titulo", f.a.getString("titulo")), "resultados", out));
            });
            // Also the offline sync's, with the offline token.
            s.route("POST", name + "_setrating/(\\d+)", r -> {
                JSONObject u = Courses.offlineUser(s, r);
                Found f = u == null ? null : find(s, u, k, r.path.group(1));
                if (f == null) return json("valid", false, "error", u == null ? "invalid_token" : "not_found");
                arr(state(f.a, String.valueOf(u.get("id"))), "sugerencias").put(json("sugerencias", r.get("sugerencias"), "star", r.get("star"),
                        "fecha", r.get("offline_date").isEmpty() ? now() : r.get("offline_date")));
                return json("valid", true);
            });
        }
        route(s, "GET", "actions/assign/data/(\\d+)", A, (r, f, st) -> !f.a.optBoolean("autoasignable") ? json("valid", false, "error", "not_assignable")
                : json("valid", true, "action", json("titulo", f.a.get("titulo"), "fecha_fin", f.content.get("fecha_fin"), "dias", f.content.get("dias"))));
        route(s, "POST", "actions/assign/(\\d+)", A, (r, f, st) -> {
            JSONObject dias = new JSONObject(r.get("dias").isEmpty() ? "{}" : r.get("dias"));
            JSONArray allowed = f.content.getJSONArray("dias");
            boolean ok = f.a.optBoolean("autoasignable") && !r.get("titulo").isEmpty() && dias.length() > 0 && r.get("fecha").matches("\\d{4}-\\d\\d-\\d\\d")
                    && !new SimpleDateFormat("yyyy-MM-dd").parse(r.get("fecha")).after(new SimpleDateFormat("dd-MM-yyyy").parse(f.content.getString("fecha_fin")));
            for (Iterator<String> i = dias.keys(); i.hasNext(); ) if (!has(allowed, i.next())) ok = false;
            if (!ok) return json("valid", false, "error", "invalid_data");
            st.put("asignacion", json("titulo", r.get("titulo"), "descripcion", r.get("descripcion"), "dias", dias, "fecha", r.get("fecha")))
                    .put("titulo", r.get("titulo")).put("descripcion", r.get("descripcion")).put("autoasignable", false);
            return json("valid", true);
        });
        Courses.raw(s, "question_file/", (r, ex) -> {
            for (JSONObject file : s.list("question_files"))
                if (String.valueOf(file.get("id")).equals(r.path.group(1))) {
                    Courses.send(ex, 200, file.getString("type"), file.has("data") ? Base64.getDecoder().decode(file.getString("data"))
                            : file.getString("content").getBytes(UTF_8));
                    return;
                }
            Courses.send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        });
    }

    /** An authenticated route on a questionnaire or action (the first group of the path) the user's courses hold. */
    private static void route(StubServer s, String method, String path, Kind k, Handler h) {
        s.route(method, path, s.auth(r -> {
            Found f = find(s, r.user, k, r.path.group(1));
            return f == null ? json("valid", false, "error", "not_found") : h.handle(r, f, state(f.a, r.get("user_id")));
        }));
    }

    private static Found find(StubServer s, JSONObject user, Kind k, String id) throws JSONException {
        for (JSONObject c : s.list("courses")) {
            JSONArray acts = c.optJSONArray("actividades");
            for (int i = 0; acts != null && c.getInt("institution") == user.getInt("institution") && i < acts.length(); i++)
                if (String.valueOf(acts.getJSONObject(i).opt(k.key)).equals(id))
                    for (JSONObject q : s.list(k.content))
                        if (String.valueOf(q.get(k.key)).equals(id)) return new Found(acts, acts.getJSONObject(i), q);
        }
        return null;
    }

    /** What the user did in the activity (users.<uid>), created on first use. */
    private static JSONObject state(JSONObject a, String uid) throws JSONException {
        return obj(obj(a, "users"), uid);
    }

    private static JSONObject obj(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) o.put(key, new JSONObject());
        return o.getJSONObject(key);
    }

    private static JSONArray arr(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) o.put(key, new JSONArray());
        return o.getJSONArray(key);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The questions and the user's answers, or with omit_view the activity's row as the course lists it. */
    private static JSONObject content(StubServer s, Req r, Kind k, Found f, JSONObject st, int repeat) throws Exception {
        if (r.get("omit_view").equals("true")) return json("valid", true, k.name, Courses.activity(s, f.acts, f.a, r.get("user_id")));
        JSONObject c = f.content, answers = st.optJSONObject("respuestas");
        boolean sent = st.optInt("sent") == 1;
        int current = st.optInt("curr_repeat", f.a.optInt("curr_repeat", 1));
        JSONArray done = st.optJSONArray(k.done), questions = new JSONArray(c.getJSONArray(k.questions).toString());
        for (int i = 0; k == A && repeat != current && done != null && i < done.length(); i++)
            if (done.getJSONObject(i).getInt("curr_retry") == repeat) {
                answers = done.getJSONObject(i).getJSONObject("respuestas");
                sent = true;
            }
        for (int i = 0; i < questions.length(); i++)
            if (questions.getJSONObject(i).has("pdf_url")) questions.getJSONObject(i).put("pdf_url", Courses.url(questions.getJSONObject(i).getString("pdf_url")));
        JSONObject out = json("titulo", st.optString("titulo", f.a.getString("titulo")), "progress", st.optString("progress", "0"),
                "sent", sent ? "1" : "0", "encuesta", c.optString("encuesta", "0"), "formativa", c.optString("formativa", "0"),
                "has_feedback", c.optString("has_feedback", "0"), "has_open_questions", c.optBoolean("has_open_questions"),
                "has_feedback_alumno", c.optInt("has_feedback_alumno", 1), k.questions, questions, "respuestas", answers == null ? new JSONObject() : answers);
        if (k == A) out.put("curr_repeat", repeat).put("num_repeat", f.a.optInt("num_repeat", 1));
        return json("valid", true, k.name, out);
    }

    /** The attempt (or the repeat) ends: its result, then a retry if it failed and the seed allows one, the next repeat, or sent. */
    private static JSONObject end(Kind k, Found f, JSONObject st, JSONObject data) throws JSONException {
        if (st.optInt("sent") == 1) return json("valid", true);
        JSONObject answers = obj(st, "respuestas");
        for (Iterator<String> i = data.keys(); i.hasNext(); ) {
            String pgid = i.next();
            answers.put(pgid, data.get(pgid));
        }
        Integer result = result(f, k, answers);
        int retry = st.optInt("curr_retry", f.a.optInt("curr_retry", 1)), repeat = st.optInt("curr_repeat", f.a.optInt("curr_repeat", 1)),
                repeats = f.a.optInt("num_repeat", 1);
        arr(st, k.done).put(json("curr_retry", k == Q ? retry : repeat, "fecha", now(), "respuestas", answers));
        st.put("respuestas", new JSONObject()).put("evaluation", result == null ? 0 : result);
        JSONObject out = json("valid", true);
        if (result != null) out.put("result", String.valueOf(result));
        if (result != null && result < f.a.optInt("porc_req") && retry < f.a.optInt("num_retries", 1)) {
            st.put("curr_retry", retry + 1).put("progress", "0");
            out.put(k.retry, String.valueOf(retry + 1));
        } else if (k == A && repeat < repeats) st.put("curr_repeat", repeat + 1).put("progress", String.valueOf(repeat * 100 / repeats));
        else st.put("sent", 1).put("progress", "100").put("respuestas", answers);
        return out;
    }

    private static JSONObject question(Found f, Kind k, String pgid) throws JSONException {
        JSONArray qs = f.content.getJSONArray(k.questions);
        for (int i = 0; i < qs.length(); i++) if (qs.getJSONObject(i).getString("pgid").equals(pgid)) return qs.getJSONObject(i);
        return null;
    }

    /** Share of the questions (information ones aside) that have an answer. */
    private static String progress(Found f, Kind k, JSONObject answers) throws JSONException {
        JSONArray qs = f.content.getJSONArray(k.questions);
        int all = 0, answered = 0;
        for (int i = 0; i < qs.length(); i++)
            if (!qs.getJSONObject(i).getString("type").equals("4")) {
                all++;
                if (answers.has(qs.getJSONObject(i).getString("pgid"))) answered++;
            }
        return String.valueOf(all == 0 ? 0 : answered * 100 / all);
    }

    /** The mean score of the graded questions, null if none is graded. */
    private static Integer result(Found f, Kind k, JSONObject answers) throws JSONException {
        JSONArray qs = f.content.getJSONArray(k.questions);
        int sum = 0, graded = 0;
        for (int i = 0; i < qs.length(); i++) {
            Integer score = score(qs.getJSONObject(i), answers.optJSONObject(qs.getJSONObject(i).getString("pgid")));
            if (score != null) {
                sum += score;
                graded++;
            }
        }
        return graded == 0 ? null : sum / graded;
    }

    /**
     * 0-100 for a graded question (single, multiple and fill-in choice, not marked not_evaluated), null for the others:
     * multiple choice by the alternatives rightly marked or left, fill-in by the blanks as the template compares them.
     */
    private static Integer score(JSONObject q, JSONObject answer) throws JSONException {
        String type = q.getString("type");
        if (!type.matches("[123]") || q.optInt("not_evaluated") == 1 || q.optBoolean("not_evaluated")) return null;
        JSONArray right = q.optJSONArray("resp") == null ? new JSONArray() : q.getJSONArray("resp");
        Object resp = answer == null ? null : answer.opt("resp");
        if (resp == null) return 0;
        if (type.equals("1")) return String.valueOf(resp).equals(right.optString(0)) ? 100 : 0;
        int ok = 0, all = type.equals("2") ? q.getJSONArray("alts").length() : right.length();
        for (int i = 0; i < all; i++)
            if (type.equals("2")) {
                String id = q.getJSONArray("alts").getString(i).split("_\\._")[0];
                if (has(right, id) == "1".equals(((JSONObject) resp).optString(id))) ok++;
            } else if (norm(blank(resp, i)).equals(norm(right.getString(i)))) ok++;
        return all == 0 ? 0 : ok * 100 / all;
    }

    private static boolean has(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) if (String.valueOf(array.opt(i)).equals(value)) return true;
        return false;
    }

    private static String blank(Object resp, int i) {
        return resp instanceof JSONArray ? ((JSONArray) resp).optString(i) : resp instanceof JSONObject ? ((JSONObject) resp).optString(String.valueOf(i)) : "";
    }

    private static String norm(String s) {
        return s.trim().toLowerCase();
    }

    /** One attempt's block of the results: each question's evaluation (0 none, 1 pending, 2 wrong, 3 right, 4 partly), answers, feedback. */
    private static JSONObject block(Kind k, Found f, JSONObject attempt) throws Exception {
        JSONArray qs = f.content.getJSONArray(k.questions), rows = new JSONArray();
        JSONObject answers = attempt.getJSONObject("respuestas");
        boolean pending = false, wrong = false;
        for (int i = 0; i < qs.length(); i++) {
            JSONObject q = qs.getJSONObject(i), a = answers.optJSONObject(q.getString("pgid"));
            if (q.getString("type").equals("4")) continue;
            Integer score = score(q, a);
            boolean graded = q.optInt("not_evaluated") != 1 && !q.optBoolean("not_evaluated");
            int ev = !graded ? 0 : score == null ? 1 : score == 100 ? 3 : score == 0 ? 2 : 4;
            pending |= ev == 1;
            wrong |= ev == 2 || ev == 4;
            JSONObject row = json("numero", rows.length() + 1, "evaluacion", ev, "feedback", ev == 2 || ev == 4 ? q.optString("feedback") : "",
                    "respuestas", html(q, a));
            if (ev == 4) row.put("porcentaje_correcto", score);
            if (a != null && a.has("filedata"))
                row.put("url_data", json("texto", "Ver archivo", "url", Courses.url(new JSONObject(a.getString("filedata")).getString("location"))));
            rows.put(row);
        }
        Integer result = result(f, k, answers);
        return json("encuesta", f.content.optString("encuesta").equals("1"), "mostrar_retroalimentacion", f.content.optString("has_feedback").equals("1"),
                "mostrar_tabla", true, "correcto", result == null ? "" : result + "%", "porcentaje_aprobado", result != null && result >= f.a.optInt("porc_req"),
                "mostrar_porcentaje", result != null, "mostrar_alerta", pending, "mostrar_alerta_incorrectas", wrong,
                "fecha", attempt.getString("fecha"), "respuestas", rows, "curr_retry", attempt.getInt("curr_retry"));
    }

    /** The answer as the results show it. */
    private static String html(JSONObject q, JSONObject a) throws JSONException {
        if (a == null) return "<p><em>Sin respuesta</em></p>";
        Object resp = a.opt("resp");
        StringBuilder out = new StringBuilder();
        switch (q.getString("type")) {
            case "1":
            case "2":
                JSONArray alts = q.getJSONArray("alts");
                for (int i = 0; i < alts.length(); i++) {
                    String[] alt = alts.getString(i).split("_\\._", 2);
                    if (resp instanceof JSONObject ? "1".equals(((JSONObject) resp).optString(alt[0])) : alt[0].equals(String.valueOf(resp)))
                        out.append("<p>").append(esc(alt[1])).append("</p>");
                }
                return out.toString();
            case "3":
                for (int i = 0; i < q.getJSONArray("resp").length(); i++) out.append(i == 0 ? "" : ", ").append(esc(blank(resp, i)));
                return "<p>" + out + "</p>";
            case "6":
                return "<p>Firmado con cédula N° " + esc(a.optString("serie_carnet")) + "</p>";
            case "7":
                JSONObject rows = q.getJSONObject("alts");
                String[] yesNo = {"Sí", "No", "No aplica"};
                for (Iterator<String> i = rows.keys(); i.hasNext(); ) {
                    String key = i.next(), v = ((JSONObject) resp).optString(key, "-");
                    if (q.optInt("type_matriz") == 3 && v.matches("[012]")) v = yesNo[Integer.parseInt(v)];
                    else if (q.optInt("type_matriz") == 0 && v.equals("0")) v = "No aplica";
                    out.append("<p><b>").append(esc(rows.getString(key))).append("</b>: ").append(esc(v)).append("</p>");
                }
                return out.toString();
            default:
                return "<p>" + esc(String.valueOf(resp)) + "</p>";
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
