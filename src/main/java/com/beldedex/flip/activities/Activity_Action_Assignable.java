/*
 * Shows one assignable action loaded from the server and lets the user assign it with a title, an
 * optional description, reminder weekdays and a deadline. onCreate binds the views, hides all
 * seven day checkboxes and calls getActionData. That method's response fills in the name, enables
 * only the weekdays the server lists, and sets the date picker's upper bound from the action's end
 * date. sendActionData checks the form and posts it. Every way out of the screen goes through
 * backToList, which returns the action id with RESULT_OK, while showLoading swaps between the
 * progress bar and the content container.
 */
package com.beldedex.flip.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.utils.FlipActivityUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Action_Assignable extends AppCompatActivity_Flip {

  private String acid; // id de la acción
  private TextView actionName; // Nombre de la acción
  private TextView actionTitle; // Título de la acción específica
  private EditText actionDescription; // Descripción de la acción específica
  /**
   * Index 0 is Sunday and 6 is Saturday, following the id order in onCreate; the same index is
   * read from the server's day numbers and sent back as the day key.
   */
  private CheckBox[] actionDays = new CheckBox[7]; // Días para recordar la acción
  private TextView actionLimitDate; // Fecha límite
  private TextView actionlimitDateHint; // Mensaje con la fecha límite
  private Button actionButton; // Botón para enviar datos
  private LinearLayout actionContainer; // Contenedor del contenido
  private ProgressBar progressBar; // Indicador de progreso
  private DatePickerDialog datePickerDialog; // Ventana para escoger la fecha
  /**
   * Stays empty until the user picks a date, and sendActionData treats empty as missing; once set
   * it holds year-month-day with zero-padded parts.
   */
  private String selectedDate = ""; // Fecha seleccionada en el formato correcto
  /**
   * Millisecond bounds for the date picker: the minimum is the activity's creation time, and the
   * maximum is only set once the action data arrives.
   */
  private long min_date = 0; // Fecha mínima
  private long max_date = 0; // Fecha máxima

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_action_assignable);

    // Personalizar action bar
    showSupportActionBar(R.layout.action_bar_custom);

    // Obtener identificador de la acción
    acid = getIntent().getStringExtra("acid");

    // Preparar action bar
    setActionBarTitle(R.string.action_assignable_action_title);
    getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        backToList();
      }
    });
    hideActionBarRight();

    // Instanciar views
    progressBar = findViewById(R.id.results_progress_bar);
    actionContainer = findViewById(R.id.action_container);
    actionName = findViewById(R.id.action_name);
    actionTitle = findViewById(R.id.action_title);
    actionDescription = findViewById(R.id.action_description);
    actionLimitDate = findViewById(R.id.action_limit_date);
    actionlimitDateHint = findViewById(R.id.action_limit_date_hint);
    actionButton = findViewById(R.id.action_assignable_button);

    // Instanciar days
    int[] days = {
      R.id.action_assignable_sunday,
      R.id.action_assignable_monday,
      R.id.action_assignable_tuesday,
      R.id.action_assignable_wednesday,
      R.id.action_assignable_thursday,
      R.id.action_assignable_friday,
      R.id.action_assignable_saturday,
    };

    // Every box starts hidden and disabled, so only the days the server later enables can be
    // checked.
    for (int i = 0; i < 7; i++) {
      actionDays[i] = findViewById(days[i]);
      actionDays[i].setVisibility(View.GONE);
      actionDays[i].setEnabled(false);
    }

    // Agregar texto de requerido
    setTextRequired(R.id.action_title_label);
    setTextRequired(R.id.action_dates_label);
    setTextRequired(R.id.action_limit_date_label);

    // Cambiar color del progress bar
    progressBar.getIndeterminateDrawable().setColorFilter(
      getColor(R.color.colorPrimary),
      PorterDuff.Mode.SRC_ATOP
    );

    // Preparar min
    min_date = (new Date()).getTime();

    // Configurar botón de enviar
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendActionData();
      }
    });

    // Obtener datos
    getActionData();

  }

  /**
   * Presionar botón de atrás
   */
  @Override
  public void onBackPressed() {
    backToList();
  }

  /**
   * Volver a la lista de tareas
   */
  public void backToList() {
    // The caller receives the action id under the key built by getActivityCourseKey("action"),
    // plus curr_repeat fixed at 1.
    Intent data = new Intent();
    data.putExtra(FlipActivityUtilities.getActivityCourseKey("action"), acid);
    data.putExtra("curr_repeat", 1);
    setResult(RESULT_OK, data);
    finish();
  }

  /**
   * Obtener datos de item para mostrarlo
   */
  private void getActionData() {

    // Mostrar progreso
    showLoading(true);

    try {

      JSONObject params = new JSONObject()
        .put("user_id", FAPI.getUID())
        .put("token", FAPI.getToken());

      FAPI
        .get(("actions/assign/data/" + acid), params)
        .getAsJSONObject(new JSONObjectRequestListener() {
          @Override
          public void onResponse(JSONObject response) {
            try {

              // Verificar contenido
              if (response.has("valid") && response.getBoolean("valid")) {

                // Verificar contenido
                if (response.has("action") && !response.isNull("action")) {

                  // Mostrar información
                  showLoading(false);
                  JSONObject action = response.getJSONObject("action");
                  String name = action.getString("titulo");
                  String limit = action.getString("fecha_fin");
                  actionName.setText(name);
                  actionlimitDateHint.setText(getString(R.string.action_assignable_limit_hint, limit));

                  // Activar días
                  JSONArray daysArray = action.getJSONArray("dias");
                  // Each server value is used directly as an index into actionDays, so values must
                  // lie in 0 to 6 with 0 as Sunday; a repeated value just enables the same box
                  // again.
                  for (int i = 0; i < daysArray.length(); i++) {
                    int day = daysArray.getInt(i);
                    actionDays[day].setVisibility(View.VISIBLE);
                    actionDays[day].setEnabled(true);
                  }

                  // Preparar fecha máxima
                  max_date = min_date;
                  SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                  try {
                    Date up = sdf.parse(limit);
                    if (up != null) {
                      max_date = up.getTime();
                    }
                  } catch (ParseException e) {
                    e.printStackTrace();
                  }

                  // Preparar acción de mostrar calendario
                  actionLimitDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // A new dialog is built on every tap and opens on the current date, with the
                      // bounds applied to it before it is shown.
                      final Calendar cldr = Calendar.getInstance();
                      int day = cldr.get(Calendar.DAY_OF_MONTH);
                      int month = cldr.get(Calendar.MONTH);
                      int year = cldr.get(Calendar.YEAR);
                      datePickerDialog = new DatePickerDialog(Activity_Action_Assignable.this,
                        new DatePickerDialog.OnDateSetListener() {

                          @Override
                          public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                int dayOfMonth) {
                            String yr = String.valueOf(year);
                            // DatePicker months are zero-based, hence the +1; single digits are
                            // padded, so month index 2 becomes "03" and day 7 becomes "07".
                            String mn = String.valueOf(monthOfYear + 1);
                            if (mn.length() < 2) mn = "0" + mn;
                            String dy = String.valueOf(dayOfMonth);
                            if (dy.length() < 2) dy = "0" + dy;
                            // The server value is kept as year-month-day, while the label shows
                            // day/month/year.
                            selectedDate = yr + "-" + mn + "-" + dy;
                            actionLimitDate.setText(dy + "/" + mn + "/" + yr);
                          }
                        }, year, month, day);
                      datePickerDialog.getDatePicker().setMinDate(min_date);
                      datePickerDialog.getDatePicker().setMaxDate(max_date);
                      datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
                      datePickerDialog.show();

                    }
                  });

                }
                else {
                  Log.e("ERROR", "No action data");
                  showMessageAndFinish(R.string.action_assignable_getdata_error);
                }

              }
              else {
                Log.e("ERROR", "No valid data");
                showMessageAndFinish(R.string.action_assignable_getdata_error);
              }

            }
            catch (JSONException e) {
              e.printStackTrace();
              Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
              showMessageAndFinish(R.string.action_assignable_getdata_error);
            }
          }

          @Override
          public void onError(ANError anError) {
            anError.printStackTrace();
            Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
            showMessageAndFinish(R.string.action_assignable_getdata_error);
          }
        });
    }
    catch (JSONException e) {
      e.printStackTrace();
      Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
      showMessageAndFinish(R.string.action_assignable_getdata_error);
    }

  }

  /**
   * Enviar datos para asignar accion
   */
  private void sendActionData() {

    // Verificar datos
    String title = actionTitle.getText().toString();
    // The checks run in order, and the first one that fails shows the required-fields alert and
    // returns before any request is sent; only the title field gets focus.
    if (title.isEmpty()) {
      showMessageAndStay(R.string.required_fields);
      actionTitle.requestFocus();
      return;
    }
    String description = actionDescription.getText().toString();

    // Extraer días
    JSONObject days = new JSONObject();
    // Keys are weekday indexes as strings with the value "1". For example, checking Monday and
    // Wednesday gives {"1":"1","3":"1"}. Hidden, disabled boxes cannot be checked by the user, so
    // only days the server allowed can appear.
    for (int i = 0; i < actionDays.length; i++) {
      if (actionDays[i].isChecked()) {
        try {
          days.put(i + "", "1");
        }
        catch (JSONException e) {
          // No realizar nada
        }
      }
    }
    // At least one weekday is required.
    if (days.length() == 0) {
      showMessageAndStay(R.string.required_fields);
      return;
    }

    // Extraer fecha
    String date = selectedDate;
    if (date.isEmpty()) {
      showMessageAndStay(R.string.required_fields);
      return;
    }

    // Mostrar progreso
    showLoading(true);

    try {

      // The credentials come from FAPI and travel with the form fields in the same body.
      JSONObject params = new JSONObject()
        .put("user_id", FAPI.getUID())
        .put("token", FAPI.getToken())
        .put("titulo", title)
        .put("descripcion", description)
        .put("dias", days)
        .put("fecha", date);

      FAPI
        .post(("actions/assign/" + acid), params)
        .getAsJSONObject(new JSONObjectRequestListener() {
          @Override
          public void onResponse(JSONObject response) {

            // Ocultar progreso
            showLoading(false);

            try {

              // Verificar contenido
              if (response.has("valid") && response.getBoolean("valid")) {

                // Starts the success alert and then returns the action id to the caller.
                showMessageAndFinish(R.string.action_assignable_senddata_success);
                backToList();

              }
              else {
                Log.e("ERROR", "No valid data");
                showMessageAndStay(R.string.action_assignable_senddata_error);
              }

            }
            catch (JSONException e) {
              e.printStackTrace();
              Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
              showMessageAndStay(R.string.action_assignable_senddata_error);
            }
          }

          @Override
          public void onError(ANError anError) {
            // Network failures also bring the form back, with the entered values still in place.
            showLoading(false);
            anError.printStackTrace();
            Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
            showMessageAndStay(R.string.action_assignable_senddata_error);
          }
        });

    }
    catch (JSONException e) {
      // Reached only if building the request body fails; no request has been sent at that point.
      showLoading(false);
      e.printStackTrace();
      Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
      showMessageAndStay(R.string.action_assignable_senddata_error);
    }

  }

  /**
   * Mostrar mensaje y permanecer en la actividad
   */
  public void showMessageAndStay(int message) {
    // Only shows the alert; the activity and its entered data remain.
    showMessage(message);
  }

  /**
   * Mostrar mensaje y terminar la actividad
   */
  public void showMessageAndFinish(int message) {
    // The alert activity is started before finishing, so it stays on top of whichever screen comes
    // back.
    showMessage(message);
    backToList();
  }

  /**
   * Función que se encarga de mostrar mensajes
   * @param message - Mensaje a mostrar
   */
  public void showMessage(int message) {
    // Alerts are a separate activity that receives the resolved text under "text", opened with a
    // slide-up transition.
    Intent intent = new Intent(this, Activity_Alert.class);
    intent.putExtra("text", getString(message));
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
  }

  /**
   * Mostrar u ocultar progreso
   */
  public void showLoading(boolean show) {

    if (show) {

      // Only showing is animated, fading alpha up to 1 over the system's short duration; hiding is
      // immediate.
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      progressBar.animate().setDuration(shortAnimTime).alpha(1);
      progressBar.setVisibility(View.VISIBLE);
      actionContainer.setVisibility(View.GONE);

    }
    else {

      progressBar.setVisibility(View.GONE);
      actionContainer.setVisibility(View.VISIBLE);

    }
  }

  /**
   * Establecer texto requerido
   * @param identificador - identificación del elemento
   */
  private void setTextRequired(int identificador) {
    TextView textView = findViewById(identificador);
    // The red colour spans the whole " *", and appending keeps the label's existing text and
    // styling.
    Spannable spannable = new SpannableString(" *");
    spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    textView.append(spannable);
  }

}
