/*
 * Loads the questions of one repeat of an action from the server, builds ObjectQuestion objects
 * for the inherited questionnaire screen, and posts the answers back when the user finishes.
 * getQuestions must succeed first, because it creates the action object that sendAnswers,
 * backToCourse, goToRating and the feedback getters all read. Counters and flags such as
 * totalObligatoryQuestion, exit_activity and new_retry are shared with the parent class and decide
 * whether answers are sent, the rating screen is opened or a result intent is returned to the
 * caller.
 */
package com.beldedex.flip.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Action;
import com.beldedex.flip.utils.questionnaire.ObjectQuestion;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Action extends Activity_Activity {

    /**
     * Stays null until a valid question response arrives; every method that reads it assumes that
     * fetch succeeded.
     */
    private Item_Action action;
    private int curr_repeat;

    @Override
    protected void processIntent(Intent intent) {
        // Defaults to repeat 1 when the caller passed no "curr_repeat" extra.
        curr_repeat = intent.getIntExtra("curr_repeat", 1);
    }

    @Override
    protected void getQuestions() {
        try {
            JSONObject data = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken());

            // Builds the path from the inherited acid and the repeat, e.g. acid "12" and repeat 1
            // give "actions/12/1".
            FAPI.get("actions/" + acid + "/" + curr_repeat, data)
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // A missing "valid" key is treated the same as false.
                                if (jsonObject.has("valid") && jsonObject.getBoolean("valid")) {
                                    JSONObject jsonActivity = jsonObject.getJSONObject("action");

                                    // Most server flags arrive as "1"/"0" strings, so only the
                                    // exact string "1" counts as true. has_open_questions is read
                                    // as a boolean, and has_feedback_alumno as an int that
                                    // defaults to 1, so a missing key means true.
                                    action = new Item_Action(acid, jsonActivity.optString("titulo", ""),
                                            jsonActivity.optString("progress", ""),
                                            jsonActivity.optString("sent", "0").equals("1"),
                                            jsonActivity.optString("encuesta", "0").equals("1"),
                                            jsonActivity.optString("formativa", "0").equals("1"),
                                            jsonActivity.optString("has_feedback", "0").equals("1"), false,
                                            jsonActivity.optBoolean("has_open_questions", false),
                                            jsonActivity.optInt("has_feedback_alumno", 1) == 1,
                                            jsonActivity.optInt("curr_repeat", 0),
                                            jsonActivity.optInt("num_repeat", 0));

                                    JSONArray jsonQuestions = jsonActivity.getJSONArray("preguntas_accion");
                                    JSONObject jsonAnswers;
                                    // Previous answers are used only when "respuestas" is a JSON
                                    // object. An array, null or missing value falls back to an
                                    // empty object, so later pgid lookups find nothing.
                                    if (jsonActivity.has("respuestas") && !jsonActivity.isNull("respuestas") && jsonActivity.get("respuestas") instanceof JSONObject)
                                        jsonAnswers = jsonActivity.getJSONObject("respuestas");
                                    else
                                        jsonAnswers = new JSONObject();

                                    // With no question entries the user gets a message and the
                                    // adapter is never initialized.
                                    if (jsonQuestions.length() == 0) {
                                        showMessage(getString(R.string.action_no_questions), true);
                                    } else {
                                        // Counts added questions flagged not_evaluated; this count
                                        // later decides whether the action is treated as a poll.
                                        int notEvaluated = 0;
                                        for (int i = 0; i < jsonQuestions.length(); i++) {
                                            JSONObject jsonQuestion = jsonQuestions.getJSONObject(i);

                                            String pgid = "";
                                            if (jsonQuestion.has("pgid")) {
                                                pgid = jsonQuestion.getString("pgid");
                                            }

                                            String description = "";
                                            if (jsonQuestion.has("description")) {
                                                description = jsonQuestion.getString("description");
                                            }

                                            String type = "";
                                            if (jsonQuestion.has("type")) {
                                                type = jsonQuestion.getString("type");
                                            }

                                            String feedbackValue = "";
                                            if (jsonQuestion.has("feedback")) {
                                                feedbackValue = jsonQuestion.getString("feedback");
                                            }

                                            Boolean obligatory = false;
                                            if (jsonQuestion.has("obligatory")) {
                                                obligatory = jsonQuestion.getBoolean("obligatory");
                                            }

                                            boolean text_required = jsonQuestion.has("text_required") && jsonQuestion.getBoolean("text_required");

                                            // Entries lacking a pgid or type are dropped. Title
                                            // entries are skipped, as are entries with an empty
                                            // description unless their type is "6".
                                            if (!pgid.isEmpty() && !type.isEmpty()) {
                                                if (type.equals("title") || (description.isEmpty() && !type.equals("6")))
                                                    continue;

                                                Map<String, String> alts = new LinkedHashMap<>();

                                                // Types "1" and "2" carry their options as strings
                                                // joined by the "_._" separator, e.g. "a_._Yes" maps
                                                // a to Yes. Strings that do not split into exactly
                                                // two parts are ignored.
                                                if (type.equals("1") || type.equals("2")) {
                                                    JSONArray jsonAlts = jsonQuestion.getJSONArray("alts");
                                                    for (int j = 0; j < jsonAlts.length(); j++) {
                                                        String[] parts = ((String) jsonAlts.get(j)).split("_._");
                                                        if (parts.length == 2) {
                                                            alts.put(parts[0], parts[1]);
                                                        }
                                                    }
                                                } else if (type.equals("7")) {
                                                    // Type "7" carries its options as an object. The
                                                    // LinkedHashMap keeps the order in which keys()
                                                    // returns them, and a key whose value cannot be read
                                                    // as a string is logged and skipped.
                                                    JSONObject jsonAlts = jsonQuestion.getJSONObject("alts");
                                                    Iterator<String> itr = jsonAlts.keys();
                                                    while (itr.hasNext()) {
                                                        String key = itr.next();
                                                        try {
                                                            alts.put(key, jsonAlts.getString(key));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }

                                                // Wraps any earlier answer under its pgid. If that
                                                // stored value is not an object, getJSONObject
                                                // throws and the whole response falls to the
                                                // parse-failure message.
                                                JSONObject answer = new JSONObject();
                                                if (jsonAnswers.has(pgid)) {
                                                    answer.put(pgid, jsonAnswers.getJSONObject(pgid));
                                                }

                                                String title = "";
                                                // A non-string title, such as a number or null,
                                                // leaves the title empty.
                                                if (jsonQuestion.has("title") && jsonQuestion.get("title") instanceof String) {
                                                    title = jsonQuestion.getString("title");
                                                }

                                                // not_evaluated vale verdadero si tiene el tag, salvo que su valor indique lo contrario
                                                boolean not_evaluated = jsonQuestion.has("not_evaluated");
                                                // The key's presence alone means true. A Boolean is
                                                // used as is, an int is true only when it equals 1
                                                // (so "0" or 2 gives false), and a value getInt
                                                // cannot read keeps the initial true, e.g. "x".
                                                if(not_evaluated){
                                                    try {
                                                        if(jsonQuestion.get("not_evaluated").getClass().equals(Boolean.class)){
                                                            not_evaluated = jsonQuestion.getBoolean("not_evaluated");
                                                        }else if(jsonQuestion.getInt("not_evaluated") == 1){
                                                            not_evaluated = true;
                                                        }else{
                                                            not_evaluated = false;
                                                        }
                                                    } catch (JSONException e) {
                                                    }
                                                }
                                                if(not_evaluated) notEvaluated++;

                                                // Stays null when the question has no "resp" array.
                                                JSONArray copiesResp = null;
                                                if(jsonQuestion.has("resp"))
                                                    copiesResp = jsonQuestion.getJSONArray("resp");

                                                // Missing or null type_matriz, pdf_url and num_opts
                                                // fall back to 0, "" and 0.
                                                int type_matriz = 0;
                                                if (jsonQuestion.has("type_matriz") && !jsonQuestion.isNull("type_matriz")) {
                                                    type_matriz = jsonQuestion.getInt("type_matriz");
                                                }

                                                String pdf_url = "";
                                                if (jsonQuestion.has("pdf_url") && !jsonQuestion.isNull("pdf_url")) {
                                                    pdf_url = jsonQuestion.getString("pdf_url");
                                                }

                                                int num_opts = 0;
                                                if (jsonQuestion.has("num_opts") && !jsonQuestion.isNull("num_opts")) {
                                                    num_opts = jsonQuestion.getInt("num_opts");
                                                }

                                                boolean has_noaplica = jsonQuestion.has("has_noaplica") && !jsonQuestion.isNull("has_noaplica") && jsonQuestion.getBoolean("has_noaplica");

                                                // The fourth argument is always 0 here.
                                                ObjectQuestion question = new ObjectQuestion(pgid, description, type, 0, alts, obligatory, answer, title, not_evaluated, feedbackValue, copiesResp, type_matriz, pdf_url, text_required, num_opts, has_noaplica);
                                                questions.add(question);
                                                // Type "4" questions are shown but left out of the
                                                // valid and obligatory totals, so even an obligatory
                                                // type-4 question never blocks sending.
                                                if (!type.equals("4")) {
                                                    totalValidQuestion++;
                                                    if (obligatory) {
                                                        totalObligatoryQuestion++;
                                                    }
                                                }
                                            }
                                        }

                                        // Indicamos que la acción es encuesta si todas las preguntas tienen el tag not_evaluated
                                        if (notEvaluated == questions.size()) {
                                            // If every entry was skipped, both counts can be zero,
                                            // which also marks the action as a poll.
                                            action.setPoll(true);
                                        }

                                        initializeAdapter(Activity_Action.this, "action", questions, null, false);
                                    }
                                } else {
                                    // On an invalid response only invalid_token or invalid_user
                                    // log the user out; any other error is logged and no message
                                    // is shown.
                                    Log.i("DEBUG", "Invalid data");
                                    String error = "";
                                    if (jsonObject.has("error") && !jsonObject.isNull("error")) {
                                        error = jsonObject.getString("error");
                                    }

                                    if (error.equals("invalid_token") || error.equals("invalid_user")) { // Redirigimos login
                                        FAPI.logOut(Activity_Action.this);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("Action ERROR", "Error al intentar convertir el json de datos de la accion: " + e.getMessage());
                                e.printStackTrace();
                                // Any JSON failure while reading the response, including one
                                // inside the loop, ends up here after part of the list may already
                                // have been added.
                                showMessage(getString(R.string.action_fail_parsing_json), true);
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            // Network or request failures show the fetch error message and leave
                            // the question list unbuilt.
                            error.printStackTrace();
                            // Error al tratar de hacer la petición (Solicitud inválida ó sin conexión)
                            showMessage(getString(R.string.action_fail_get), true);
                        }
                    });
        } catch (JSONException e) {
            // Reached only if building the request body fails, before any request is sent.
            showMessage(getString(R.string.action_fail_get), true);
            e.printStackTrace();
        }
    }

    @Override
    protected void sendAnswers() {
        // Percentage of valid questions answered, e.g. 3 of 4 gives 0.75 * 100 = 75. A zero
        // denominator gives 0 instead of dividing by zero.
        final int progress = currentValidQuestion != 0 ? (int) (((float) currentValidQuestionComplete / (float) currentValidQuestion) * 100f) : 0;

        // Progress is stored before branching, so an early exit still reports it to the caller.
        action.setProgress(String.valueOf(progress));

        // Once the exit flag is set, through a skip or the rating flow, nothing is posted.
        if (exit_activity) {
            backToCourse();
        } else {
            // Posting is allowed only when the obligatory-answered counter has reached the total
            // computed while loading.
            if (currentObligatoryQuestion == totalObligatoryQuestion) {
                if (AppCompatActivity_Ext.connected) {
                    try {
                        // Views stay disabled while the request is in flight; sendAnswersFail
                        // turns them back on so the user can retry.
                        setEnabledViews(false, false);
                        pagerAdapter.getQuestionsViews().listIterator();
                        // Sends the inherited merged answer data with origin set to 2.
                        JSONObject data = new JSONObject()
                                .put("user_id", FAPI.getUID())
                                .put("token", FAPI.getToken())
                                .put("data", dataMerge)
                                .put("origin", 2);

                        // Posts to "action_end/" plus the action's id.
                        FAPI.post("action_end/" + action.getAccid(), data)
                                .getAsJSONObject(new JSONObjectRequestListener() {
                                    @Override
                                    public void onResponse(JSONObject jsonObject) {
                                        try {
                                            if (jsonObject.has("valid") && jsonObject.getBoolean("valid")) {
                                                // The result defaults to "0" unless the server sends
                                                // it as a string.
                                                String result = jsonObject.has("result") && jsonObject.get("result") instanceof String ? jsonObject.getString("result") : "0";
                                                // A retry is flagged only when racid_retry is
                                                // present as a string; backToCourse passes this flag
                                                // back in the result intent.
                                                new_retry = jsonObject.has("racid_retry") && jsonObject.get("racid_retry") instanceof String;

                                                // A second successful send on an already-sent action
                                                // returns straight to the course. The first send
                                                // marks it as sent and hands the result to
                                                // finishActivity.
                                                if (action.getSent()) {
                                                    exit_activity = true;
                                                    backToCourse();
                                                } else {
                                                    action.setSent(true);
                                                    finishActivity(result);
                                                }
                                            } else {
                                                sendAnswersFail("invalid response");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            sendAnswersFail("json error: " + e.getLocalizedMessage());
                                        } finally {
                                            // Hides the progress bar whether parsing succeeded or
                                            // failed.
                                            toggleActionBarProgressBar(false);
                                        }
                                    }

                                    @Override
                                    public void onError(ANError error) {
                                        toggleActionBarProgressBar(false);
                                        sendAnswersFail("network error: " + error.getLocalizedMessage());
                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendAnswersFail("json error: " + e.getLocalizedMessage());
                        toggleActionBarProgressBar(false);
                    }
                } else {
                    sendAnswersFail("no internet");
                    toggleActionBarProgressBar(false);
                }
            } else {
                // Not all obligatory questions are answered, so the user is warned and nothing is
                // sent.
                toggleActionBarProgressBar(false);
                showMessage(R.string.questionnaire_obligatory_text);
            }
        }
    }

    @Override
    protected void sendAnswersFail(String reason) {
        // Shared by every send failure: the reason is only logged, and the user sees one generic
        // message.
        Log.e("action end", reason);
        showMessage(getString(R.string.action_fail_send), true);
        setEnabledViews(true, false);
    }

    @Override
    public void backToCourse(boolean skip) {
        // With the exit flag set, progress, id, sent state, retry flag and repeat index are
        // returned with RESULT_OK, and the screen closes.
        if (exit_activity) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("progress", action.getProgress());
            resultIntent.putExtra("accid", action.getAccid());
            resultIntent.putExtra("sent", action.getSent());
            resultIntent.putExtra("retry", new_retry);
            resultIntent.putExtra("curr_repeat", action.getCurrRepeat());
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            if (skip) {
                // The flag is set before evaluateAnswers and backToCourse(), so that a later call
                // into this method takes the result-returning branch.
                exit_activity = true;
                evaluateAnswers();
                backToCourse();
            } else {
                // Mostramos mensaje de alerta con opciones de salir o continuar
                Intent intent = new Intent(this, Activity_Alert.class);
                // Asks the user to confirm leaving; the answer comes back under the
                // USER_CONFIRM_EXIT request code.
                intent.putExtra("text", getString(R.string.questionnaire_close_warning));
                intent.putExtra("ok", getString(R.string.yes));
                intent.putExtra("cancel", getString(R.string.cancel));
                startActivityForResult(intent, USER_CONFIRM_EXIT);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        }
    }

    @Override
    public boolean isFormativa() {
        // This method and the two feedback getters below read the loaded action, so they need
        // getQuestions to have succeeded.
        return action.getFormativa();
    }

    @Override
    public boolean hasFeedback() {
        return action.hasFeedback();
    }

    @Override
    protected boolean hasFeedbackAlumno() {
        return action.hasFeedbackAlumno();
    }

    @Override
    protected void goToRating(String result) {
        // The exit flag is set before the rating screen opens, so later exit handling returns the
        // result instead of asking for confirmation.
        exit_activity = true;
        Intent rateIntent = new Intent(Activity_Action.this, Activity_Rating_Questionnaire.class);
        rateIntent.putExtra("type", "action");
        rateIntent.putExtra("acid", action.getAccid());
        rateIntent.putExtra("title", action.getTitle());
        if (result != null) {
            rateIntent.putExtra("result", result);
        }
        rateIntent.putExtra("poll", action.getPoll());
        rateIntent.putExtra("has_open_questions", action.hasOpenQuestions());
        // The rating screen is told that the answers were sent rather than saved locally. Its
        // reply returns under RATING_SEND_OR_SAVED.
        rateIntent.putExtra("local_save", false);
        startActivityForResult(rateIntent, RATING_SEND_OR_SAVED);
    }
}
