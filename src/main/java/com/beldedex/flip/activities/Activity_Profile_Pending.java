/*
 * Runs a screen that loads a form definition from the server, lets the user check or fill their
 * identity fields, and posts them either as an account verification or as a document signing
 * confirmation. onCreate reads the intent extras, picks the endpoint, wires the buttons and the
 * RUT formatter, and then calls getFormData. getFormData fills the field values from "user_data"
 * and hands the "first_login" or "sign_data" object to processFormData, which decides what shows.
 * onSubmit posts every visible field, then marks per-field errors or shows success and closes with
 * RESULT_OK. Every step works on the shared inputStates map.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_User_DataSource;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Profile_Pending extends AppCompatActivity_Flip implements View.OnClickListener {

    private ProgressBar mProgressView;

    /**
     * Set from "obligatorio" in the form definition. When true, the cancel button is hidden and
     * onBackPressed does nothing, so the screen can only close through a successful submit.
     */
    private boolean formulario_obligatorio = false;

    /**
     * Set when a submit starts so a second tap does nothing until the request ends.
     */
    private boolean submitting = false;

    /**
     * Chooses between the two modes. It selects the endpoint and texts in onCreate, the
     * "sign_data" key in getFormData, and adds fdcid to the submit body.
     */
    private boolean isSignConfirmation = false;

    /**
     * crid becomes part of the signing endpoint path and fdcid is sent in the signing body. Both
     * stay 0 when the intent lacks them.
     */
    private int crid = 0;
    private int fdcid = 0;

    /**
     * Fixed once in onCreate and used by onSubmit for every post.
     */
    private String endpoint = "";

    /**
     * When false in signing mode, the first description and the whole form container are hidden.
     */
    private boolean isFirstDocument = true;

    private final int RUT = 0;
    private final int NOMBRE = 1;
    private final int APELLIDO = 2;
    private final int SERIE_CARNET = 3;
    private final int EMAIL = 4;
    private final int PHONE = 5;

    /**
     * Keys are the names used in the form definition, in the submit body and in the "errors"
     * object. Each InputState carries its own key, which names the same value inside "user_data"
     * (for example "nombre_user" is filled from "first_name"). HashMap iteration order is
     * unspecified, so the code must not rely on the order the fields are visited.
     */
    private HashMap<String, InputState> inputStates = new HashMap<String, InputState>();

    /**
     * When true, the RUT field holds a document number and the text watcher leaves it unformatted.
     */
    private boolean rutIsDocument = false;

    private DB_User_DataSource datasource;

    private LinearLayout profileContainer;

    private TextView signsTitle;
    private TextView signsDescription0;
    private TextView signsDescription1;
    private TextView signsDescription2;

    private NestedScrollView profileForm;
    private LinearLayout profileFormContainer;
    private TextView rutTextView;
    private EditText rutEditText;
    private TextView serieTextView;
    private EditText serieEditText;
    private TextView nombreTextView;
    private EditText nombreEditText;
    private TextView apellidoTextView;
    private EditText apellidoEditText;
    private TextView emailTextView;
    private EditText emailEditText;
    private TextView phoneTextView;
    private EditText phoneEditText;
    private Button confirmarButton;
    private Button cancelarButton;

    private TextView successTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_pending);

        hideAndroidUI();

        // The datasource stays in a field. saveUserData opens and closes it again around its
        // update.
        datasource = new DB_User_DataSource(this);
        datasource.open();
        datasource.userAsJSONObject();
        datasource.close();

        profileContainer = (LinearLayout)findViewById(R.id.profileContainer);
        signsTitle = (TextView)findViewById(R.id.signsTitle);
        signsDescription0 = (TextView)findViewById(R.id.signsDescription0);
        signsDescription1 = (TextView)findViewById(R.id.signsDescription1);
        signsDescription2 = (TextView)findViewById(R.id.signsDescription2);
        profileForm = (NestedScrollView) findViewById(R.id.profileForm);
        profileFormContainer = (LinearLayout)findViewById(R.id.profileFormContainer);
        mProgressView = (ProgressBar) findViewById(R.id.profileProgress);
        rutTextView = (TextView)findViewById(R.id.profileRUTTextView);
        rutEditText = (EditText)findViewById(R.id.profileRUT);
        serieTextView = (TextView)findViewById(R.id.profileSerieTextView);
        serieEditText = (EditText)findViewById(R.id.profileSerie);
        nombreTextView = (TextView)findViewById(R.id.profileNameTextView);
        nombreEditText = (EditText)findViewById(R.id.profileName);
        apellidoTextView = (TextView)findViewById(R.id.profileLastNameTextView);
        apellidoEditText = (EditText)findViewById(R.id.profileLastName);
        emailTextView = (TextView)findViewById(R.id.profileEmailTextView);
        emailEditText = (EditText)findViewById(R.id.profileEmail);
        phoneTextView = (TextView)findViewById(R.id.profilePhoneTextView);
        phoneEditText = (EditText)findViewById(R.id.profilePhone);
        confirmarButton = (Button) findViewById(R.id.confirmButton);
        cancelarButton = (Button) findViewById(R.id.cancelButton);
        successTextView = (TextView) findViewById(R.id.profileSuccess);

        inputStates.put("rut", new InputState(rutEditText, rutTextView, "rut"));
        inputStates.put("nombre_user", new InputState(nombreEditText, nombreTextView, "first_name"));
        inputStates.put("apellido_user", new InputState(apellidoEditText, apellidoTextView, "last_name"));
        inputStates.put("serie_carnet", new InputState(serieEditText, serieTextView, "serie_carnet"));
        inputStates.put("email_user", new InputState(emailEditText, emailTextView, "email"));
        // Only the phone field uses the subclass, which prefixes "+" when the value is read for
        // submission.
        inputStates.put("phone", new PhoneInputState(phoneEditText, phoneTextView, "phone"));

        // White is the default spinner tint. The theme block below replaces it with text_color
        // when both theme colors are present.
        mProgressView.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

        Intent intent = getIntent();

        // Each extra falls back to the field's initial value, so a bare intent means verification
        // mode with crid and fdcid 0 and isFirstDocument true.
        isSignConfirmation = intent.getBooleanExtra("isSignConfirmation", isSignConfirmation);
        crid = intent.getIntExtra("crid", crid);
        fdcid = intent.getIntExtra("fdcid", fdcid);
        isFirstDocument = intent.getBooleanExtra("isFirstDocument", isFirstDocument);

        if (isSignConfirmation) {
            // For example, crid 12 gives "certificacion_firmar/12".
            endpoint = "certificacion_firmar/" + crid;
            signsTitle.setText(R.string.signs_docs_sign_title);

            // The values are still posted for every state the server marks visible, because
            // onSubmit checks InputState.visible and not the container's visibility.
            if (!isFirstDocument) {
                signsDescription0.setVisibility(View.GONE);
                profileFormContainer.setVisibility(View.GONE);
            }

            signsDescription0.setText(R.string.profile_description_sign);

            confirmarButton.setText(R.string.signs_docs_sign_submit);
        } else {
            // The two extra descriptions only apply to signing, so verification mode hides them.
            endpoint = "user_verificate/";
            signsDescription1.setVisibility(View.GONE);
            signsDescription2.setVisibility(View.GONE);
        }

        confirmarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        cancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExit();
            }
        });

        profileContainer.getBackground().setColorFilter(primary_color, PorterDuff.Mode.MULTIPLY);

        // Recolors texts, inputs, hints and the spinner only when a background color exists and a
        // foreground color is set.
        if (FAPI.getBackgroundColor() != null && FAPI.hasForegroundColor()) {
            signsTitle.setTextColor(text_color);
            successTextView.setTextColor(text_color);

            signsDescription0.setTextColor(text_color);
            signsDescription1.setTextColor(text_color);
            signsDescription2.setTextColor(text_color);

            for (Map.Entry<String, InputState> entry : inputStates.entrySet()) {
                InputState state = entry.getValue();

                state.textView.setTextColor(text_color);
                state.input.setTextColor(text_color);
                state.input.setHintTextColor(text_color);

            }

            mProgressView.getIndeterminateDrawable().setColorFilter(text_color, PorterDuff.Mode.SRC_ATOP);
        }

        // Reformats the RUT as it is typed. Dots and dashes are stripped, the last character is
        // kept as the check digit, and the rest is parsed and grouped in thousands. For example,
        // typing "123456789" gives the body "12345678" and check digit "9", which becomes
        // "12.345.678-9". The caret moves by the length change: 12 - 9 = 3, so a caret at 9 moves
        // to 12.
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (rutIsDocument) return;

                String text_string = text.toString();
                String rut_string = text_string.trim();

                if (rut_string.length() > 0) {
                    rut_string = rut_string.replace("-", "").replace(".", "");  // Delete all [-.] from RUT.

                    // At least two characters are needed so that both the body and the check digit
                    // are non-empty. A single "1" is left as typed.
                    if (rut_string.length() > 1) {
                        String rut = rut_string.substring(0, rut_string.length() - 1);

                        try {
                            String dv = rut_string.substring(rut_string.length() - 1);

                            // DecimalFormat uses the default locale's grouping symbol. The replace
                            // turns commas into dots.
                            DecimalFormat f = new DecimalFormat("#,###,###");
                            Log.e("FLIPDEBUG", "text: " + rut_string + ", rut: " + rut);
                            // Integer.parseInt throws for a body with non-digits or one above
                            // Integer.MAX_VALUE. The catch below then leaves the text as typed.
                            rut_string = f.format(Integer.parseInt(rut)).replace(",", ".") + "-" + dv;

                            // The watcher is detached while its own setText runs, otherwise that
                            // change would call onTextChanged again and reformat recursively.
                            rutEditText.removeTextChangedListener(textWatcher);

                            int lengthDiff = rut_string.length() - text_string.length();

                            int position = rutEditText.getSelectionStart() + lengthDiff;

                            rutEditText.setText(rut_string);
                            rutEditText.setSelection(position);

                            rutEditText.addTextChangedListener(textWatcher);
                        } catch (Exception ex) {
                            // If something fails, we keep the unformatted RUT.
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing on purpose
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing on purpose
            }
        };

        // Added after the listener object exists. The same instance is removed and re-added inside
        // onTextChanged.
        rutEditText.addTextChangedListener(textWatcher);

        // Called last so the views, input states and watcher are ready before server data arrives.
        // RUT values loaded later pass through the watcher too.
        getFormData();
    }

    private TextWatcher textWatcher;

    /**
     * Applies the form definition. Each map key that maps to a JSON object sets that field's
     * visible and enabled flags, label and hint. processInput runs for every state, including ones
     * the definition omits. Those keep their previous flags, which start as false, so a field the
     * server does not mention is hidden and disabled. A value that is not an object makes
     * getJSONObject throw, and the caller reports a data JSON error.
     */
    private void processFormData(JSONObject data) throws JSONException {
        formulario_obligatorio = data.optBoolean("obligatorio", false);
        if (formulario_obligatorio) {
            cancelarButton.setVisibility(View.GONE);
        }

        for (Map.Entry<String, InputState> entry : inputStates.entrySet()) {
            String key = entry.getKey();

            InputState state = entry.getValue();

            if (data.has(key) && !data.isNull(key)) {
                JSONObject input = data.getJSONObject(key);

                state.set(input.optBoolean("visible", false), input.optBoolean("enabled", false));

                state.setInputData(input.optString("label", ""), input.optString("placeholder", ""));
            }

            state.processInput();
        }
    }

    /**
     * Hides the form behind the spinner and fetches "user/first_login/" with the stored user id
     * and token. A missing or false "valid" shows an invalid-data alert. Otherwise the RUT mode is
     * set, the values are filled, and the mode's definition object goes to processFormData. Any
     * JSONException while reading shows the JSON error alert.
     */
    private void getFormData() {
        showProgress(true);

        try {
            FAPI.get(
                "user/first_login/",
                new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken()))
                .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    showProgress(false);

                    try {
                        // getBoolean throws if "valid" is present but is not a boolean, which
                        // lands in the JSON catch.
                        if (!response.has("valid") || !response.getBoolean("valid")) {
                            // If not 'response.valid' or response.valid is false.

                            Log.i("DEBUG", "no valid data.");
                            showError(getString(R.string.profile_data_invalid_error));
                        } else {
                            // If response 'valid' is true.

                            rutIsDocument = (response.has("rut_is_document") && !response.isNull("rut_is_document")) && response
                                .optBoolean("rut_is_document", false);

                            if (response.has("user_data") && !response.isNull("user_data")) {
                                JSONObject user_data = response.getJSONObject("user_data");

                                // Matches on state.getKey(), the user_data name, rather than on
                                // the map key.
                                for (final Iterator<Map.Entry<String, InputState>> it = inputStates.entrySet().iterator(); it.hasNext();) {
                                    Map.Entry<String, InputState> entry = it.next();

                                    InputState state = entry.getValue();
                                    String key = state.getKey();

                                    if (user_data.has(key) && !user_data.isNull(key)) {
                                        // getString also returns non-string JSON values as text,
                                        // so numbers fill the field too.
                                        state.setInputValue(user_data.getString(key));
                                    }
                                }
                            }

                            // Verification reads its definition from "first_login" and signing
                            // reads it from "sign_data". A missing or null object shows the
                            // invalid-data alert and leaves every field in its initial state.
                            String key = "first_login";
                            if (isSignConfirmation) {
                                key = "sign_data";
                            }

                            if (!response.has(key) || response.isNull(key)) {
                                Log.i("DEBUG", "no " + key + " in response.");
                                showError(getString(R.string.profile_data_invalid_error));
                            } else {
                                JSONObject data = response.getJSONObject(key);

                                processFormData(data);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        showError(getString(R.string.profile_data_json_error));
                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(ANError anError) {
                    showProgress(false);

                    showError(getString(R.string.profile_data_request_error));
                    Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();

            showProgress(false);

            showError(getString(R.string.profile_data_request_error));
            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
        }
    }

    /**
     * super is not called, so a mandatory form ignores back entirely. Otherwise the screen closes
     * with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (!formulario_obligatorio) {
            onExit();
        }
    }

    /**
     * Lays the content under the status bar, hides the status bar, and hides the support action
     * bar.
     */
    private void hideAndroidUI() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );

        hideSupportActionBar();
    }

    /**
     * Returns an empty result intent, so the caller only learns OK or CANCELED.
     */
    private void onExit(boolean success) {
        setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void onExit() {
        onExit(false);
    }

    private void onSubmit() {
        // Guards against double submission. submitting is reset on a rejected response, on request
        // error and on a JSON failure, so every path that keeps the form re-enables the button; after
        // a success it stays set until the screen closes.
        if (submitting) {
            return;
        }

        submitting = true;

        showProgress(true);

        try {
            // The body always carries the user id and token. Fields are added under their map
            // keys, only when visible, and trimmed. Their old error marks are cleared at the same
            // time.
            final JSONObject data = new JSONObject().put("user_id", FAPI.getUID()).put("token", FAPI.getToken());

            for (Map.Entry<String, InputState> entry : inputStates.entrySet()) {
                String key = entry.getKey();
                InputState state = entry.getValue();

                if (state.isVisible()) {
                    // For the phone field, getInputValue also rewrites the EditText with the "+"
                    // prefix.
                    data.put(key, state.getInputValue());
                    state.cleanInputError();
                }
            }

            if (isSignConfirmation) {
                data.put("fdcid", fdcid);
            }

            // On a rejected response, each key in "errors" that matches a field sets its message
            // on that field. When none match, the generic invalid alert is shown. On acceptance,
            // the success text is shown and the submitted body is copied into the local user row.
            FAPI.post(endpoint, data).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    showProgress(false);

                    try {
                        if (!response.has("valid") || !response.getBoolean("valid")) {
                            // If not 'response.valid' or response.valid is false.
                            submitting = false;

                            boolean has_errors = false;
                            if (response.has("errors") && !response.isNull("errors")) {
                                JSONObject errors = response.getJSONObject("errors");

                                // Each flagged field calls requestFocus, and HashMap order decides
                                // which one ends up focused.
                                for (Map.Entry<String, InputState> entry : inputStates.entrySet()) {
                                    String key = entry.getKey();
                                    InputState state = entry.getValue();

                                    if (errors.has(key) && !errors.isNull(key)) {
                                        state.setError(errors.getString(key));

                                        has_errors = true;
                                    }
                                }
                            }

                            if (!has_errors) {
                                showError(getString(R.string.profile_invalid_error));
                            }
                        } else {
                            // If response 'valid' is true.

                            showCorrect(isSignConfirmation ? R.string.sign_success : R.string.profile_success);

                            // Only accepted values reach the local user row. A JSONException thrown
                            // inside, such as a user without "uid", falls into the catch below.
                            saveUserData(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        submitting = false;

                        showError(getString(R.string.profile_json_error));
                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(ANError anError) {
                    showProgress(false);
                    submitting = false;

                    showError(getString(R.string.profile_request_error));
                    Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();

            showProgress(false);
            submitting = false;

            showError(getString(R.string.profile_request_error));
            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
        }
    }

    /**
     * Copies the accepted submission into the local user row found by its "uid". Each body key is
     * stored under its column name ("email_user" to "email", "nombre_user" to "first_name",
     * "apellido_user" to "last_name"; "rut", "serie_carnet" and "phone" keep theirs). Only keys
     * present in the body are written, which means only the fields that were visible. The user id,
     * token and fdcid are not stored.
     */
    private void saveUserData(final JSONObject data) throws JSONException {
        datasource.open();
        JSONObject user = datasource.userAsJSONObject();

        String db_uid = user.getString("uid");

        ContentValues values = new ContentValues();

        if (data.has("email_user") && !data.isNull("email_user")) {
            values.put("email", data.getString("email_user"));
        }

        if (data.has("nombre_user") && !data.isNull("nombre_user")) {
            values.put("first_name", data.getString("nombre_user"));
        }

        if (data.has("apellido_user") && !data.isNull("apellido_user")) {
            values.put("last_name", data.getString("apellido_user"));
        }

        if (data.has("rut") && !data.isNull("rut")) {
            values.put("rut", data.getString("rut"));
        }

        if (data.has("serie_carnet") && !data.isNull("serie_carnet")) {
            values.put("serie_carnet", data.getString("serie_carnet"));
        }

        if (data.has("phone") && !data.isNull("phone")) {
            values.put("phone", data.getString("phone"));
        }

        datasource.update(db_uid, values);

        datasource.close();
    }

    /**
     * Clears focus and hides the keyboard for any view that has this activity as its click
     * listener.
     */
    @Override
    public void onClick(View v) {
        clearFocus();
    }

    /**
     * Does nothing when no view has focus. Otherwise the soft keyboard is closed using the focused
     * view's window token.
     */
    private void clearFocus() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Switches between the form and the spinner. Visibility is set at once and again in each
     * animation's end listener, while alpha fades to 0 or 1 over the platform's short animation
     * time. setListener replaces any earlier listener on the same animator, so the latest call
     * decides the final visibility.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        profileForm.setVisibility(show ? View.GONE : View.VISIBLE);
        profileForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                profileForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the message, then closes with RESULT_OK after 5000 ms. submitting stays true
     * meanwhile, so the confirm button does nothing during the wait.
     */
    private void showCorrect(int resID) {
        successTextView.setVisibility(View.VISIBLE);

        successTextView.setText(resID);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onExit(true);
            }
        }, 5000);
    }

    /**
     * Shows the message in Activity_Alert, started from AppCompatActivity_Ext.currentActivity and
     * sliding up over this screen. The form stays underneath.
     */
    private void showError(String error) {
        Intent alert = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
        alert.putExtra("text", error);
        startActivity(alert);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    /**
     * Binds one field and its label to the server's per-field flags and the user_data key. set
     * only stores the flags. processInput is what applies them to the views, so the two must be
     * called in that order.
     */
    private class InputState {
        protected boolean visible;
        protected boolean enabled;

        protected EditText input;
        protected TextView textView;

        protected String key;

        public InputState(EditText input, TextView textView, String key) {
            this.input = input;
            this.textView = textView;

            this.key = key;
        }

        public void set(boolean visible, boolean enabled) {
            this.visible = visible;
            this.enabled = enabled;
        }

        /**
         * Visibility covers both the input and its label. Enabled only affects the input, so a
         * visible but disabled field is still submitted.
         */
        public void processInput() {
            input.setEnabled(this.enabled);

            input.setVisibility(this.visible ? View.VISIBLE : View.GONE);
            textView.setVisibility(this.visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Also takes focus so the user sees the flagged field.
         */
        public void setError(String error) {
            input.setError(error);
            input.requestFocus();
        }

        public void setInputValue(String value) {
            input.setText(value);
        }

        public void setInputData(String label, String placeholder) {
            textView.setText(label);
            input.setHint(placeholder);
        }

        public void cleanInputError() {
            input.setError(null);
        }

        public boolean isVisible() {
            return this.visible;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public String getKey() {
            return key;
        }

        /**
         * Trimmed, so input made only of whitespace is sent as an empty string.
         */
        public String getInputValue() {
            return input.getText().toString().trim();
        }
    }

    /**
     * Sends phone numbers with a leading "+". For example, "56912345678" becomes "+56912345678"
     * and is written back into the field. An empty value stays empty, and any value already
     * containing "+" anywhere is left unchanged.
     */
    private class PhoneInputState extends InputState {
        public PhoneInputState(EditText input, TextView textView, String key) {
            super(input, textView, key);
        }

        @Override
        public String getInputValue() {
            String res = super.getInputValue();
            
            if (res.length() > 0 && !res.contains("+")) {
                res = "+" + res;
            }
            
            setInputValue(res);
            
            return res;
        }
    }

}
