/*
 * Lets the user change the stored email and password. onCreate loads the user row from the local
 * database as JSON, prefills the email, and attaches watchers that set sendEmail and sendPass. The
 * watchers keep the save button enabled while either flag is set. saveChanges rechecks the fields
 * and posts them to user_update with 1/0 flags naming the changes to apply. On reply it writes an
 * accepted email to the local row, clears the flags of accepted changes and shows the outcome on
 * the alert screen. onResume and onPause start and stop a service while this screen is in the
 * foreground.
 */
package com.beldedex.flip.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.utils.Broadcast_Time_In_App;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_EditProfile extends AppCompatActivity_Flip {

    /**
     * In-memory copy of the user row. It is updated together with the database when an email
     * change is accepted.
     */
    private JSONObject user;

    /**
     * Opened only around each read or update and closed right after.
     */
    private DB_User_DataSource dataSource;

    private EditText email;

    private EditText currentPass;
    private EditText newPass;

    private Menu menu;

    /**
     * Each flag means its field holds a change that passes the local checks. saveChanges sends the
     * flags as email_set and pass_set, and the save button follows them.
     */
    private boolean sendEmail = false;
    private boolean sendPass  = false;

    @Override
    protected void onStart() {
        super.onStart();

        // Set on every start, so these FAPI values are applied again each time the screen returns.
        FAPI.setWatchVideo(false);
        FAPI.setContext("app");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        dataSource = new DB_User_DataSource(this);
        dataSource.open();
        // The row is read once per creation. Later changes are written to this JSON copy and to
        // the database together.
        user = dataSource.userAsJSONObject();
        dataSource.close();

        // Custom Action Bar
        showSupportActionBar(R.layout.action_bar_custom);
        setActionBarTitle(R.string.edit_profile);
        // Leaves without saving, so unsent edits are dropped.
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setActionBarRight(R.string.save);
        getActionBarRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops focus and hides the keyboard first, then saves.
                View view = getCurrentFocus();
                if (view != null) {
                    view.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                saveChanges();
            }
        });

        // Takes the progress bar out of the custom action bar view and stores it in the inherited
        // actionBarProgressBar field.
        actionBarProgressBar = getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_progress);

        email = findViewById(R.id.emailEditText);

        // The field is prefilled only when the key exists. Without it, the watcher takes any valid
        // address as a change, as the save check does.
        if (user.has("email")) {
            // The text is set before the watcher is attached below, so prefilling does not flag a
            // change.
            try {
                email.setText(user.getString("email"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts as a change only when the text matches the platform email pattern and
                // differs from the stored address. For example, retyping the stored address gives
                // sendEmail false.
                Boolean valid = Patterns.EMAIL_ADDRESS.matcher(editable.toString()).matches();

                try {
                    if (valid && (!user.has("email") || !user.getString("email").equals(editable.toString()))) {
                        getActionBarRightButton().setEnabled(true);
                        getActionBarRightButton().setAlpha(1.0f);

                        sendEmail = true;
                    }
                    else {
                        // The button stays enabled while a password change is still pending.
                        if (!sendPass) {
                            getActionBarRightButton().setEnabled(false);
                            getActionBarRightButton().setAlpha(0.5f);
                        }

                        sendEmail = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        currentPass = findViewById(R.id.currentPasswordEditText);
        newPass     = findViewById(R.id.newPasswordEditText);

        // Shared by both password fields, so editing either one rechecks the pair. Both must be
        // non-empty and different: "abc" to "abd" counts, while "abc" to "abc" does not.
        TextWatcher passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean valid = !newPass.getText().toString().isEmpty() &&
                        !currentPass.getText().toString().isEmpty() &&
                        !currentPass.getText().toString().equals(newPass.getText().toString());

                if (valid) {
                    getActionBarRightButton().setEnabled(true);
                    getActionBarRightButton().setAlpha(1.0f);

                    sendPass = true;
                }
                else {
                    // Mirrors the email watcher: the button is disabled only if no email change is
                    // pending.
                    if (!sendEmail) {
                        getActionBarRightButton().setEnabled(false);
                        getActionBarRightButton().setAlpha(0.5f);
                    }

                    sendPass = false;
                }
            }
        };

        currentPass.addTextChangedListener(passwordWatcher);
        newPass.addTextChangedListener(passwordWatcher);

        View rootView = findViewById(R.id.activityEditProfile);
        // The root view takes focus so no field starts focused. Tapping the background clears
        // focus and hides the keyboard.
        rootView.requestFocus();
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    view.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // Fields start enabled and the save button disabled until a watcher sets a flag.
        enabledViews(true, false);
    }

    /**
     * Disables the fields and button while it rechecks the flagged changes, and an unflagged part
     * counts as valid. If a check fails, nothing is sent and the views are re-enabled with the
     * button following the flags.
     */
    private void saveChanges() {
        enabledViews(false, false);

        boolean valid = true;

        Boolean emailIsValid = true;

        if (sendEmail) {
            String currentEmail = email.getText().toString();

            emailIsValid = Patterns.EMAIL_ADDRESS.matcher(currentEmail).matches();

            if (emailIsValid) {
                try {
                    // When no stored email exists this throws, and the new address counts as a
                    // change.
                    emailIsValid = !user.getString("email").equals(currentEmail);
                } catch (JSONException e) {
                    e.printStackTrace();
                    emailIsValid = true;
                }
            }
        }

        valid = emailIsValid;

        if (sendPass) {
            boolean passIsValid = !newPass.getText().toString().isEmpty() &&
                    !currentPass.getText().toString().isEmpty() &&
                    !currentPass.getText().toString().equals(newPass.getText().toString());

            valid &= passIsValid;
        }

        if (valid) {
            toggleActionBarProgressBar(true);

            try {
                // All fields are sent every time. email_set and pass_set say which of them to
                // apply.
                JSONObject params = new JSONObject()
                        .put("user_id", FAPI.getUID())
                        .put("token", FAPI.getToken())
                        .put("email", email.getText().toString())
                        .put("current_password", currentPass.getText().toString())
                        .put("new_password", newPass.getText().toString())
                        .put("email_set", sendEmail ? 1 : 0)
                        .put("pass_set", sendPass ? 1 : 0);

                FAPI.post("user_update/", params).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean emailUpdated = true;

                            String finalText = "";
                            String emailMessage = "";

                            // Only an accepted email is written, both to the JSON copy and to the
                            // database row keyed by the user's uid.
                            if (sendEmail) {
                                if (response.getBoolean("email_valid")) {
                                    user.put("email", email.getText().toString());

                                    ContentValues values = new ContentValues();
                                    values.put("email", email.getText().toString());

                                    dataSource.open();
                                    dataSource.update(user.getString("uid"), values);
                                    dataSource.close();
                                }
                                else {
                                    emailUpdated = false;
                                }

                                finalText = getString(emailUpdated ? R.string.change_email_success : R.string.change_email_fail);
                                emailMessage = finalText;
                            }

                            boolean passUpdated = false;

                            String passMessage = "";

                            if (sendPass) {
                                passUpdated = response.getBoolean("pass_valid");

                                finalText = getString(passUpdated ? R.string.change_pass_success : R.string.change_pass_fail);
                                passMessage = finalText;
                            }

                            // When both changes were sent, the two texts are joined with a space.
                            // For example, an accepted email and a refused password give the email
                            // success text, a space, then the password failure text. A
                            // password-only change uses its own text, and an email-only change
                            // keeps the text set in the email branch.
                            if (sendEmail && sendPass) {
                                finalText = String.format("%s %s", emailMessage, passMessage);
                            }
                            else if (!sendEmail) {
                                finalText = passMessage;
                            }

                            // Accepted changes clear their flags. Refused ones stay set, so the
                            // button remains enabled for another try.
                            if (sendEmail && emailUpdated) sendEmail = false;

                            if (sendPass && passUpdated) {
                                sendPass = false;

                                // Clearing the fields fires the password watcher, which keeps
                                // sendPass false.
                                currentPass.setText("");
                                newPass.setText("");
                            }

                            enabledViews(true, sendEmail || sendPass);

                            Intent alert = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);

                            alert.putExtra("text", finalText);

                            startActivity(alert);
                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                        } catch (JSONException e) {
                            // A missing email_valid or pass_valid key throws before the alert, so
                            // no message is shown. If email_valid was already accepted, the new
                            // email is already stored, yet sendEmail stays set.
                            e.printStackTrace();
                        } finally {
                            // Runs on every path through onResponse, so the progress bar is hidden
                            // and the views re-enabled even when parsing fails partway.
                            toggleActionBarProgressBar(false);

                            enabledViews(true, sendEmail || sendPass);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed request keeps both flags, so the same changes can be saved
                        // again.
                        toggleActionBarProgressBar(false);

                        enabledViews(true, sendEmail || sendPass);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                // Only building the params can throw here, so no request was sent.
                toggleActionBarProgressBar(false);

                enabledViews(true, sendEmail || sendPass);
            }
        }
        else {
            enabledViews(true, sendEmail || sendPass);
        }
    }

    /**
     * enabled controls the three fields. validActionButton sets the save button's enabled state
     * and draws it at half opacity when disabled.
     */
    private void enabledViews(Boolean enabled, Boolean validActionButton) {
        getActionBarRightButton().setEnabled(validActionButton);
        getActionBarRightButton().setAlpha(validActionButton ? 1.0f : 0.5f);

        email.setEnabled(enabled);

        currentPass.setEnabled(enabled);
        newPass.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started on each resume and stopped in onPause, so it runs only while this screen is
        // resumed.
        startService(new Intent(this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopService(new Intent(this, Broadcast_Time_In_App.class));
    }
}
