/*
 * Holds one numbered result row and decides how its evaluation is shown. The constructor maps an
 * evaluation code to a string resource through resultados. getEvaluacion prefers a percentage when
 * one is present. The other getters return the HTML answers, color, feedback flags and result
 * button unchanged.
 */
package com.beldedex.flip.items;

import android.content.Context;

import com.beldedex.flip.R;
import com.beldedex.flip.utils.ActivityResult;

public class Item_Result {
    protected int numero;
    protected String respuestas_html;
    protected int evaluacion_id;
    protected int evaluacion_message_id;
    protected int color;
    protected String feedback;
    protected Boolean mostrar_feedback;
    protected Boolean es_encuesta;
    protected Integer porcentaje_correcto;
    protected ActivityResult.ResultButton resultButton;


    public Item_Result(int numero, String respuestas_html, int evaluacion_id, String feedback, Boolean es_encuesta, Boolean mostrar_feedback, Integer porcentaje_correcto, int color, ActivityResult.ResultButton resultButton) {
        this.numero = numero;
        this.feedback = feedback;
        this.evaluacion_id = evaluacion_id;
        // evaluacion_id indexes resultados directly, so it must be 0 to 5. For example, 3 stores
        // R.string.result_type_correct, and any value outside that range throws
        // ArrayIndexOutOfBoundsException.
        this.evaluacion_message_id = resultados[evaluacion_id];
        this.color = color;
        this.respuestas_html = respuestas_html;
        this.es_encuesta = es_encuesta;
        this.mostrar_feedback = mostrar_feedback;
        this.porcentaje_correcto = porcentaje_correcto;
        this.resultButton = resultButton;
    }

    protected static final int[] resultados = {
            R.string.result_type_no_evaluation,
            R.string.result_type_pending,
            R.string.result_type_incorrect,
            R.string.result_type_correct,
            R.string.result_type_semi_correct,
            R.string.no_apply};


    public int getNumero() {
        return numero;
    }
    public String getRespuestasHtml() {
        return respuestas_html;
    }
    /**
     * A non-null percentage wins over the message, so 80 yields "80%". Only a null percentage
     * falls back to the resource text.
     */
    public String getEvaluacion(Context context) {

        if (porcentaje_correcto == null)
            return context.getString(evaluacion_message_id);
        else
            return porcentaje_correcto + "%";
    }

    public int getColor() {
        return color;
    }

    public String getFeedback() { return feedback; }

    /**
     * A lone "-" counts as no feedback, just like the empty string.
     */
    public boolean hasFeedback() {
        return !(feedback.isEmpty() || feedback.equals("-"));
    }

    public boolean mostrarFeedback() { return mostrar_feedback; }

    public boolean esEncuesta() { return es_encuesta; }

    public ActivityResult.ResultButton getResultButton() {
        return resultButton;
    }
}
