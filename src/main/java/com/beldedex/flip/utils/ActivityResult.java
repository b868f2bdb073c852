/*
 * Builds one result card for an activity attempt and appends it to a given layout. The constructor
 * inflates row_result_detail, fills the score, date and alert views from its flags, then calls
 * refreshList. refreshList turns a JSON array of per-question answers into Item_Result rows shown
 * in an animated RecyclerView. It can be called again later with fresh answers, reusing the
 * adapter and the items list created on the first call. Row colours come either from a colour
 * string in each answer or from the colores table, indexed by the answer's evaluation code.
 */
package com.beldedex.flip.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.R;
import com.beldedex.flip.adapters.RecyclerAdapter_Result;
import com.beldedex.flip.items.Item_Result;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityResult {

    private String type;
    private boolean es_encuesta = false;
    private boolean mostrar_feedback = false;
    private int curr_retry = 0;
    private Context context;
    private TextView resultTitle;
    private TextView resultValue;
    private TextView pendingAlert;
    private TextView answersDate;
    private TextView incorrectsAlert;
    private TextView resultsTitle;

    private ArrayList<Item_Result> items;
    private RecyclerView recyclerView;

    /**
     * Duration in milliseconds applied to all four item animations (add, remove, move and change)
     * of the results list.
     */
    private final int ITEM_ANIMATION_TIME = 500;
    /**
     * Indexed by an answer's numeric evaluation code in getResultColor; position 0 is also the
     * fallback for codes outside 0 to 4.
     */
    protected static final int[] colores = {
            R.color.answerNotEval,
            R.color.answerPending,
            R.color.answerBad,
            R.color.answerGood,
            R.color.answerPartial
    };

        /**
         * Convenience form that passes curr_retry as 0, which the title then shows as attempt 1.
         */
        public ActivityResult(Context context, String type, LinearLayout parent_layout, boolean es_encuesta, boolean mostrar_feedback, boolean showResult, String resultValue, boolean isCorrect, boolean isPending, boolean showAlert, boolean showFeedback, String date, JSONArray answers) {
            this(context, type, parent_layout, 0, es_encuesta, mostrar_feedback, showResult, resultValue, isCorrect, isPending, showAlert, showFeedback, date, answers);
        }


    /**
     * View state is set from the arguments once, here; only es_encuesta and mostrar_feedback are
     * kept, and refreshList copies them into every row. The attempt number in the title treats a
     * curr_retry of 0 or less as "1", so 0 gives 1 and 3 gives 3.
     */
    public ActivityResult(Context context, String type, LinearLayout parent_layout, int curr_retry, boolean es_encuesta, boolean mostrar_feedback, boolean showResult, String resultValue, boolean isCorrect, boolean isPending, boolean showAlert, boolean showFeedback, String date, JSONArray answers) {
        this.context = context;
        this.type = type;
        this.curr_retry = curr_retry;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the row can be fully configured before it is added to
        // parent_layout at the end of the constructor.
        View inflatedLayout = inflater.inflate(R.layout.row_result_detail, parent_layout, false);

        this.resultTitle = inflatedLayout.findViewById(R.id.result_title);
        this.resultValue = inflatedLayout.findViewById(R.id.result_value);
        this.pendingAlert = inflatedLayout.findViewById(R.id.questionnaire_pending_alert);
        this.answersDate = inflatedLayout.findViewById(R.id.questionnaire_answers_date);
        this.incorrectsAlert = inflatedLayout.findViewById(R.id.questionnaire_incorrects_alert);
        this.resultsTitle = inflatedLayout.findViewById(R.id.results_title);
        this.items = new ArrayList<>();
        this.recyclerView = inflatedLayout.findViewById(R.id.results_list);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The animator runs on each single insertion that refreshList signals, so rows appear one
        // by one.
        this.recyclerView.setItemAnimator(new FadeInDownAnimator());
        this.recyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
        this.recyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
        this.recyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
        this.recyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);

        this.es_encuesta = es_encuesta;
        this.mostrar_feedback = mostrar_feedback;

        /*
        Lanza automáticamente el valor recibido y el color obtenido del resultado
         */

        this.resultTitle.setText(context.getString(R.string.results_evaluation, (curr_retry > 0) ? String.valueOf(curr_retry) : "1"));
        this.resultValue.setText(resultValue);
        // An "action" type always uses the action colour regardless of isCorrect; for other types
        // isCorrect picks the correct or incorrect colour.
        this.resultValue.setTextColor(context.getColor((type.equals("action")) ? R.color.answerAction : ((isCorrect) ? R.color.answerCorrect : R.color.answerIncorrect)));

        /*
        Estado del texto del resultado
         */

        if(!es_encuesta) {
            // These two views are only ever made visible here, never hidden, and only for
            // non-survey results; for a survey, showResult and isPending are ignored and the
            // layout's own visibility stands.
            if (showResult) {
                this.resultTitle.setVisibility(View.VISIBLE);
                this.resultValue.setVisibility(View.VISIBLE);
            }

            if (isPending) {
                this.pendingAlert.setVisibility(View.VISIBLE);
            }
        }

        /*
        Fecha de la respuesta
         */

        this.answersDate.setText(String.format(context.getString(R.string.results_answers_date), date));

        /*
        Initialize the Feedback Layouts
         */

        if(!showFeedback) {
            // Without feedback, both the heading and the list are removed from layout, though
            // refreshList below still fills the list.
            this.resultsTitle.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.GONE);
        }

        // The heading text depends only on mostrar_feedback, and is set even when showFeedback has
        // hidden it.
        this.resultsTitle.setText((mostrar_feedback) ? R.string.results_answers : R.string.results_answers_incorrect);

        /*
        Alerta de respuestas incorrectas
         */

        if(!showAlert) {
            this.incorrectsAlert.setVisibility(View.GONE);
        }

        /*
        Obtener las respuestas preparadas a mostrar como resúmenes
        */

        refreshList(answers);
        // Added last, after the list is populated, so the row enters the parent already filled.
        parent_layout.addView(inflatedLayout);
    }

    /**
     * Replaces the shown rows with those parsed from answers and returns the same items list the
     * adapter was built with. On the first call it creates the adapter. On later calls it signals
     * removal of every old row before clearing, so the adapter still sees the old size, then
     * signals each insertion. An answer missing numero, evaluacion or feedback, or with a
     * non-object url_data, throws JSONException and is logged and skipped. A malformed color
     * string makes Color.parseColor throw IllegalArgumentException out of this method.
     */
    public ArrayList<Item_Result> refreshList(JSONArray answers) {

        RecyclerAdapter_Result adapter = (RecyclerAdapter_Result) recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new RecyclerAdapter_Result(context, items);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyItemRangeRemoved(0, items.size());
        }

        items.clear();

        for (int i = 0; i<answers.length(); i++) {
            try {
                JSONObject current_answer = answers.getJSONObject(i);
                String background;
                String answer;
                ResultButton button;

                int questionNumber = current_answer.getInt("numero");
                int questionResult = current_answer.getInt("evaluacion");
                // porcentaje_correcto stays null when absent or JSON null; respuestas and color
                // fall back to an empty string in the same way.
                Integer correcto = (!current_answer.has("porcentaje_correcto") || current_answer.isNull("porcentaje_correcto")) ?  null : current_answer.getInt("porcentaje_correcto");
                String feedback = current_answer.getString("feedback");
                answer = (!current_answer.has("respuestas") || current_answer.isNull("respuestas")) ? "" : current_answer.getString("respuestas");
                background = (!current_answer.has("color") || current_answer.isNull("color")) ? "" : current_answer.getString("color");
                // An empty colour selects the table colour for the evaluation code, e.g.
                // evaluacion 3 gives answerGood; a non-empty string is parsed as a colour
                // directly.
                int finalBackground = (background.isEmpty()) ? getResultColor(questionResult) : Color.parseColor(background);

                // Obtener el botón configurable del resultado de una actividad
                button = (current_answer.has("url_data") && !current_answer.isNull("url_data") && current_answer.getJSONObject("url_data").has("texto") && !current_answer.getJSONObject("url_data").isNull("texto") && current_answer.getJSONObject("url_data").has("url") && !current_answer.getJSONObject("url_data").isNull("url")) ? new ResultButton(current_answer.getJSONObject("url_data").getString("texto"), current_answer.getJSONObject("url_data").getString("url")) : null;

                // A button is attached only when url_data is an object whose texto and url are
                // both present and non-null; otherwise the row gets null. The inserted index is
                // the position just appended.
                items.add(new Item_Result(questionNumber, answer, questionResult, feedback, es_encuesta, mostrar_feedback, correcto, finalBackground, button));
                adapter.notifyItemInserted(items.size() - 1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Maps an evaluation code to a resolved colour: codes 0 to 4 index colores, and anything else,
     * e.g. -1 or 7, falls back to colores[0].
     */
    private int getResultColor(int value) {
        int selector = ((value >= 0) && (value < colores.length)) ? colores[value] : colores[0];
        return context.getColor(selector);
    }

    /**
     * Inner, non-static holder for the label and target URL of an optional per-answer button,
     * built by refreshList from url_data.
     */
    public class ResultButton {
        private String texto;
        private String url;

        public ResultButton(String texto, String url) {
            this.texto = texto;
            this.url = url;
        }

        public String getTexto() {
            return texto;
        }

        public String getURL() {
            return url;
        }
    }
}
