/*
 * Loads one activity's results from the server and lists them under the activity title. onCreate
 * reads the activity id, its type and the repeat index from the launching Intent, sets up the
 * action bar and views, then calls getResults. getResults builds the endpoint from those three
 * values and parses the JSON reply in its callback. Every failure path (bad params, request error,
 * invalid or missing data, malformed fields) shows the results error through showMessage, which
 * opens an alert screen and finishes this one. The back arrow and the back key both call
 * backToList, which hands the id and repeat index back to the caller.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.utils.ActivityResult;
import com.beldedex.flip.utils.FlipActivityUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Results extends AppCompatActivity_Flip {

    private ProgressBar progressBar;
    private LinearLayout container;
    private TextView questionnaireTitle;
    private LinearLayout resultsList;

    /**
     * Set from the Intent in onCreate and reused by getResults and backToList, so the endpoint,
     * the data key and the returned extra key all follow the same type.
     */
    private String type;
    private String acid;

    private final int error_message = R.string.results_error;
    /**
     * Holds every ActivityResult built from the reply, one per parsed result; nothing is ever
     * removed.
     */
    private ArrayList<ActivityResult> results = new ArrayList<>();
    /**
     * Defaults to 0 when the launching Intent has no curr_repeat extra, and is sent back unchanged
     * in backToList.
     */
    private int curr_repeat;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        showSupportActionBar(R.layout.action_bar_custom);

        Intent intent = getIntent();
        acid = intent.getStringExtra("acid");
        type = intent.getStringExtra("type");
        curr_repeat = intent.getIntExtra("curr_repeat", 0);

        // Action bar
        setActionBarTitle(R.string.results_title);

        // The left action bar button behaves like the back key, so the caller receives the result
        // Intent either way.
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                backToList();
            }
        });

        hideActionBarRight();

        // Controls
        progressBar = findViewById(R.id.results_progress_bar);
        container = findViewById(R.id.results_container);
        questionnaireTitle = findViewById(R.id.questionnaire_title);
        resultsList = findViewById(R.id.results_details_list);

        // Blanks the title until the reply supplies it.
        questionnaireTitle.setText("");

        progressBar.getIndeterminateDrawable().setColorFilter(getColor(R.color.colorPrimary),
                android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Fades the spinner in over the system's short animation time while the request runs.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressBar.animate().setDuration(shortAnimTime).alpha(1.0f);

        getResults();
    }

    private void getResults() {
        try {
            // Credentials go with the request; building this object can throw JSONException, which
            // the outer catch handles.
            JSONObject params = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken());

            String endpoint = FlipActivityUtilities.getResultsEndpoint(type, acid, curr_repeat);
            // Key under which the reply holds this activity's data, chosen by type; it is final
            // because the anonymous listener reads it.
            final String data_name = FlipActivityUtilities.getActivityDataName(type);
            FAPI.get(endpoint, params).getAsJSONObject(new JSONObjectRequestListener() {
                @Override public void onResponse(JSONObject response) {
                    try {

                        // A reply is usable only when "valid" is present and true and the data key
                        // holds a non-null value; otherwise the alert replaces this screen.
                        if(!response.has("valid") || !response.getBoolean("valid")) {
                            Log.e("ERROR", "No valid data");
                            showMessage(R.string.results_error);
                        } else if(!response.has(data_name) || response.isNull(data_name)) {
                            Log.e("ERROR", "No questionnaire data");
                            showMessage(R.string.results_error);
                        } else {
                            JSONObject values = response.getJSONObject(data_name);
                            String title = values.getString("titulo");

                            // The spinner is hidden and the content shown only on the success
                            // path; error paths finish the activity instead.
                            progressBar.setVisibility(View.GONE);
                            container.setVisibility(View.VISIBLE);

                            questionnaireTitle.setText(title);

                            // Two reply shapes are accepted. One is a "resultados" array with one
                            // entry per attempt, each carrying its own curr_retry. The other is a
                            // single result whose fields sit directly on the data object and which
                            // uses the constructor without a retry number.
                            if(values.has("resultados")) {
                                JSONArray resultados = values.getJSONArray("resultados");
                                for(int i = 0; i < resultados.length(); i++) {

                                    // Every field read here is required: org.json getters throw on
                                    // a missing key and jump to the catch below, after any earlier
                                    // entries were already added.
                                    JSONObject result = resultados.getJSONObject(i);
                                    boolean encuesta = result.getBoolean("encuesta");
                                    boolean mostrar_retroalimentacion = result.getBoolean("mostrar_retroalimentacion");
                                    boolean mostrar_tabla = result.getBoolean("mostrar_tabla");
                                    String correcto = result.getString("correcto");
                                    boolean porcentaje_aprobado = result.getBoolean("porcentaje_aprobado");
                                    boolean mostrar_porcentaje = result.getBoolean("mostrar_porcentaje");
                                    boolean mostrar_alerta = result.getBoolean("mostrar_alerta");
                                    boolean mostrar_alerta_incorrectas = result.getBoolean("mostrar_alerta_incorrectas");
                                    String fecha = result.getString("fecha");
                                    JSONArray respuestas = result.getJSONArray("respuestas");
                                    int retry = result.getInt("curr_retry");

                                    // Each ActivityResult receives this activity, the type and
                                    // resultsList as the layout it works with.
                                    results.add(new ActivityResult(Activity_Results.this, type, resultsList,
                                            retry,
                                            encuesta, mostrar_retroalimentacion, mostrar_porcentaje, correcto, porcentaje_aprobado,
                                            mostrar_alerta, mostrar_alerta_incorrectas, mostrar_tabla, fecha, respuestas));
                                }
                            } else {
                                boolean encuesta = values.getBoolean("encuesta");
                                boolean mostrar_retroalimentacion = values.getBoolean("mostrar_retroalimentacion");
                                boolean mostrar_tabla = values.getBoolean("mostrar_tabla");
                                String correcto = values.getString("correcto");
                                boolean porcentaje_aprobado = values.getBoolean("porcentaje_aprobado");
                                boolean mostrar_porcentaje = values.getBoolean("mostrar_porcentaje");
                                boolean mostrar_alerta = values.getBoolean("mostrar_alerta");
                                boolean mostrar_alerta_incorrectas = values.getBoolean("mostrar_alerta_incorrectas");
                                String fecha = values.getString("fecha");
                                JSONArray respuestas = values.getJSONArray("respuestas");

                                results.add(new ActivityResult(Activity_Results.this, type, resultsList,
                                        encuesta, mostrar_retroalimentacion, mostrar_porcentaje, correcto, porcentaje_aprobado,
                                        mostrar_alerta, mostrar_alerta_incorrectas, mostrar_tabla, fecha, respuestas));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                        showMessage(R.string.results_error);
                    }
                }

                @Override public void onError(ANError anError) {
                    anError.printStackTrace();
                    Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
                    showMessage(R.string.results_error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
            showMessage(R.string.results_error);
        }
    }

    @Override public void onBackPressed() {
        backToList();
    }

    public void backToList() {
        Intent intent = new Intent();
        // The extra key for the id depends on the activity type, so the caller can tell which kind
        // of item returned.
        intent.putExtra(FlipActivityUtilities.getActivityCourseKey(type), acid);
        intent.putExtra("curr_repeat", curr_repeat);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Starts the alert with the text and finishes this screen, so leaving the alert does not come
     * back here.
     */
    public void showMessage(String message) {
        Intent intent = new Intent(this, Activity_Alert.class);
        intent.putExtra("text", message);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        finish();
    }

    public void showMessage(int messageResource) {
        showMessage(getString(messageResource));
    }

}
