/*
 * Holds one questionnaire question as parsed data and scores a user's answers against it. The data
 * includes the type code, the alternatives, the correct answers in resp, the saved answer and the
 * matrix settings. calculateCorrects sets totalEvaluables and totalCorrects according to the type
 * and reports them through a callback. countEvaluables and countCorrects return the stored values,
 * so they only mean something after a scoring call has finished. Completion questions are scored
 * by a JavaScript function in a WebView, so their callback runs later, when the WebView replies;
 * the other handled types call back before calculateCorrects returns.
 */
package com.beldedex.flip.utils.questionnaire;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectQuestion {

    /**
     * getTipoMatriz indexes this enum with the type_matriz number, so the declaration order sets
     * the mapping: 0 is De1a5 and 3 is SiNo.
     */
    public enum TipoMatriz {
        De1a5,
        AbiertaTexto,
        AbiertaNumerica,
        SiNo
    }

    /**
     * Type codes are compared as strings against the type field; headers use the word title and
     * not a number.
     */
    public static final String TIPO_ENCABEZADO = "title";
    public static final String TIPO_ABIERTA = "0";
    public static final String TIPO_ALTERNATIVA = "1";
    public static final String TIPO_MULTIPLE = "2";
    public static final String TIPO_COMPLETACION = "3";
    public static final String TIPO_INFORMACION = "4";
    public static final String TIPO_EVIDENCIA = "5";
    public static final String TIPO_FIRMA = "6";
    public static final String TIPO_MATRIZ = "7";

    private String pgid;
    private String description;
    private String type;
    private int time;
    private Map<String, String> alts;
    private Boolean obligatory;
    private Boolean poll;
    private JSONObject answer;
    private String title;
    private String feedback;
    private JSONArray resp;
    /**
     * Set by setAnswered and never reset in this class.
     */
    private Boolean answered = false;
    private int totalEvaluables = 0; //cantidad de elementos a ser evaluados
    private int totalCorrects = 0; //Cantidad de elementos correctos
    /**
     * Index into TipoMatriz.values(); getTipoMatriz works only for 0 to 3.
     */
    private int type_matriz;
    private String pdf_url;
    private boolean text_required;
    private int num_opts;
    private boolean has_noaplica;

    /**
     * Constructor completo
     */
    public ObjectQuestion(final String pgid,
                          final String description,
                          final String type,
                          final int time,
                          final Map<String, String> alts,
                          final Boolean obligatory,
                          final JSONObject answer,
                          final String title,
                          final Boolean poll,
                          final String feedback,
                          final JSONArray resp,
                          final int type_matriz,
                          final String pdf_url,
                          final boolean text_required,
                          final int num_opts,
                          final boolean has_noaplica) {
        this.pgid = pgid;
        this.description = description;
        this.type = type;
        this.time = time;
        this.alts = alts;
        this.obligatory = obligatory;
        this.answer = answer;
        // A null title becomes an empty string, so getTitle returns null only if setTitle is given
        // null.
        this.title = title != null ? title : "";
        this.poll = poll;
        this.feedback = feedback;
        this.resp = resp;
        this.type_matriz = type_matriz;
        this.pdf_url = pdf_url;
        this.text_required = text_required;
        this.num_opts = num_opts;
        this.has_noaplica = has_noaplica;
    }

    public ObjectQuestion(final String pgid,
                          final String description,
                          final String type,
                          final int time,
                          final Map<String, String> alts,
                          final Boolean obligatory,
                          final JSONObject answer,
                          final String title,
                          final Boolean poll,
                          final String feedback,
                          final JSONArray resp) {
        // Questions built this way get matrix index 0 (De1a5), an empty PDF URL, no text
        // requirement, zero options and no not-applicable option.
        this(pgid, description, type, time, alts, obligatory, answer, title, poll, feedback, resp, 0, "", false, 0, false);
    }

    /**
     * Receives the scores once calculateCorrects has them; for completion questions it is called
     * from the WebView's result callback.
     */
    public interface CalculateCorrectsCallback {
        void OnFinish(int totalEvaluables, int totalCorrects);
    }

    public void calculateCorrects(final WebView webView, final String[] userAnswers, final CalculateCorrectsCallback callback) {

        // A type that matches no case changes nothing and never calls the callback. A null type
        // throws, because a switch on a String calls hashCode.
        switch (this.type) {
            case TIPO_INFORMACION:
            case TIPO_ENCABEZADO:
                this.totalEvaluables = 0;
                this.totalCorrects = 0;

                if (callback != null)
                    callback.OnFinish(0, 0);
                break;
            case TIPO_ABIERTA:
            case TIPO_EVIDENCIA:
            case TIPO_FIRMA:
            case TIPO_MATRIZ:
                // isEvaluable returns false for these types, yet each one still adds one item to
                // totalEvaluables.
                this.totalEvaluables = 1;
                this.totalCorrects = 0; //Se asume incorrecta

                if (callback != null)
                    callback.OnFinish(1, 0);
                break;
            case TIPO_ALTERNATIVA:
                this.totalEvaluables = 1;
                this.totalCorrects = 0;

                try {
                    // Only the first entry of resp is the right answer. An empty resp throws
                    // JSONException and the score stays 0; for example, resp ["12"] with the
                    // answer "12" gives 1 of 1.
                    String rightAltId = this.resp.getString(0); //Obtenemos el id de la alternativa correcta

                    // Each match adds one, so a repeated id in userAnswers is counted more than
                    // once.
                    for (String userAnswer : userAnswers) { //Recorremos las alternativas marcadas por el usuario
                        if (userAnswer.equals(rightAltId)) { //Vemos si coincide con la alternativa correcta
                            this.totalCorrects += 1;
                        }
                    }
                } catch (JSONException e) {
                    this.totalCorrects = 0;
                }

                if (callback != null)
                    callback.OnFinish(this.totalEvaluables, this.totalCorrects);
                break;
            case TIPO_MULTIPLE:
                // Each alternative counts as one item. With 4 alternatives and resp ["a","c"],
                // picking a and b gives 1 of 4. Wrong picks are not subtracted, and a correct
                // alternative the user did not pick adds nothing.
                this.totalEvaluables = this.alts.size(); //Este totalEvaluables es distinto para este tipo de pregunta
                this.totalCorrects = 0;

                try {
                    ArrayList<String> rightAltsIds = new ArrayList<String>(); //Generamos una lista de las correctas

                    for (int i = 0; i < this.resp.length(); i++) {
                        // toString turns numeric ids such as 7 into "7", so they compare equal to
                        // the strings in userAnswers.
                        rightAltsIds.add(this.resp.get(i).toString()); //Obtenemos los ID de las respuestas correctas
                    }

                    for (String userAnswer : userAnswers) { //Recorremos las respuestas del usuario
                        if (rightAltsIds.contains(userAnswer)) { //Vemos si la respuesta del usuario coincide con una correcta
                            this.totalCorrects += 1;
                        }
                    }
                } catch (JSONException e) {
                    this.totalCorrects = 0;
                }

                if (callback != null)
                    callback.OnFinish(this.totalEvaluables, this.totalCorrects);
                break;
            case TIPO_COMPLETACION:
                this.totalEvaluables = 0;
                this.totalCorrects = 0;

                try {
                    // The quotes around each string from join are stripped, so ["x","y"] becomes x,y
                    // and is passed inside single quotes to getEvaluation: join's escapes stay, and
                    // apostrophes are escaped.
                    String SolTotalFormatted = this.resp.join(",").replaceAll("\"((?:[^\"\\\\]|\\\\.)*)\"", "$1").replace("'", "\\'");

                    // For resp ["a","b"] the script that runs is getEvaluation('a,b').
                    webView.evaluateJavascript(String.format("getEvaluation('%s')", SolTotalFormatted), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // evaluateJavascript returns its result as JSON, so a string arrives
                            // wrapped in double quotes and a missing result arrives as the text
                            // null. Both are reduced here, so "\"3/5\"" becomes 3/5, which means 3
                            // correct of 5.
                            if (value.equals("null"))
                                value = "";

                            if (!value.isEmpty())
                                value = value.substring(1, value.length() - 1);

                            String[] solution = value.isEmpty() ? new String[0] : value.split("/", -1); //con el -1, en caso de que haya un string vacio al final se toma.

                            // Any other shape, such as an empty reply, keeps both counts at the 0
                            // set before the call. A part that is not an integer becomes 0 by
                            // itself, so 3/x gives 3 correct of 0.
                            if (solution.length == 2) {
                                try {
                                    totalCorrects = Integer.parseInt(solution[0]);
                                } catch (NumberFormatException e) {
                                    totalCorrects = 0;
                                }

                                try {
                                    totalEvaluables = Integer.parseInt(solution[1]);
                                } catch (NumberFormatException e) {
                                    totalEvaluables = 0;
                                }
                            }

                            if (callback != null)
                                callback.OnFinish(totalEvaluables, totalCorrects);
                        }
                    });
                } catch (JSONException e) {
                    // If join fails, the script is not run and the zeros set above are reported.
                    if (callback != null)
                        callback.OnFinish(this.totalEvaluables, this.totalCorrects);
                }
                break;
        }
    }

    /**
     * Getters
     */
    public String getPgid() {
        return pgid;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public int getTime() {
        return this.time;
    }

    public Map<String, String> getAlts() {
        return alts;
    }

    public Boolean getObligatory() {
        return obligatory;
    }

    public void setObligatory(Boolean obligatory) {
        this.obligatory = obligatory;
    }

    public JSONObject getAnswer() {
        return answer;
    }

    public void setAnswer(JSONObject answer) {
        this.answer = answer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getPoll() {
        return poll;
    }

    public void setPoll(Boolean poll) {
        this.poll = poll;
    }

    public JSONArray getResp() {
        return resp;
    }

    public void setAnswered() {
        this.answered = true;
    }

    public Boolean isAnswered() {
        return this.answered;
    }

    public Boolean isEvaluable() {
        // Only alternative, multiple and completion types count as scorable here.
        return this.type.equals(TIPO_ALTERNATIVA) || this.type.equals(TIPO_MULTIPLE) || this.type.equals(TIPO_COMPLETACION);
    }

    public int countEvaluables() {
        // Holds the last value set by calculateCorrects, and 0 before any call.
        return this.totalEvaluables;
    }

    public int countCorrects() {
        return this.totalCorrects;
    }

    public String getFeedback() {
        return feedback;
    }

    public TipoMatriz getTipoMatriz() {
        // Throws ArrayIndexOutOfBoundsException if type_matriz is outside 0 to 3.
        return TipoMatriz.values()[this.type_matriz];
    }

    public String getPDFURL() {
        return this.pdf_url;
    }

    public boolean isTextRequired(final String activityType) {
        // Text is required only when the activity type is exactly action. The comparison is
        // case-sensitive, and a null activityType throws.
        return activityType.equals("action") && this.text_required;
    }

    public int getNumOpts() {
        return this.num_opts;
    }

    public boolean hasNoAplica() {
        return this.has_noaplica;
    }
}
