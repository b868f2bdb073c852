/*
 * Lets a user ask the server to restore a forgotten password for a username. The username field
 * can be prefilled from the launching intent's "username" extra, and a text watcher keeps the
 * restore button enabled only while the field is non-empty. Pressing the button posts the username
 * to the "forgot_password" endpoint and disables the inputs until the reply arrives. Every outcome
 * is reported through Activity_Alert, and only a valid reply also closes this screen. Taps on the
 * background, title and text clear focus and hide the keyboard.
 */
package com.beldedex.flip.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Forgot_Password extends AppCompatActivity_Flip implements View.OnClickListener
{
    //Interfaz de usuario
    private Button restoreButton;

    //Datos
    private EditText username;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot__password);

        // Draws content behind a transparent status bar; the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // flag is what lets the status bar color set on the next lines take effect.
        hideSupportActionBar();

        Window w = getWindow();

        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);

        //REGISTRAR EL LISTENER
        findViewById(R.id.forgot_password_linear).setOnClickListener(this);
        // Taps on the container, title and text all go to this activity's onClick, which only
        // clears focus and hides the keyboard; they never submit.
        findViewById(R.id.forgot_password_title).setOnClickListener(this);
        findViewById(R.id.forgot_password_text).setOnClickListener(this);

        //Recuperar el username de los extras
        final String username_recovered = getIntent().getStringExtra("username");

        //Datos
        username = findViewById(R.id.usernameForgot);
        // The watcher reads restoreButton, which is assigned further down; this works because the
        // text first changes at the setText at the end of onCreate, after that assignment.
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                restoreButton.setEnabled(!username.getText().toString().isEmpty());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //Restore button
        restoreButton = findViewById(R.id.restoreButton);
        // Sets the initial button state from the extra before the field is filled. For example, an
        // extra of "ana" enables the button at once, while "" leaves it disabled until the user
        // types.
        restoreButton.setEnabled(!username_recovered.isEmpty());
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Checked again at click time, so an empty field only shows the username_empty
                // alert and sends nothing.
                if(!username.getText().toString().isEmpty())
                {
                    // Disables the field and button while the request is in flight so the same
                    // username can't be sent twice; each failure branch below turns them back on.
                    enabledViews(false);

                    try
                    {
                        JSONObject data = new JSONObject().put("username", username.getText().toString());

                        FAPI.post("forgot_password", data).getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try
                                {
                                    // A reply with "valid" false shows the fail message, while a
                                    // reply with no "valid" key throws JSONException and shows the
                                    // generic error instead.
                                    if(response.getBoolean("valid"))
                                    {
                                        // The views stay disabled here because showAlert with
                                        // close true finishes this activity.
                                        showAlert(getString(R.string.restore_password_success), true);
                                    }
                                    else
                                    {
                                        showAlert(getString(R.string.restore_password_fail), false);
                                        enabledViews(true);
                                    }
                                }
                                catch (JSONException ex)
                                {
                                    showAlert(getString(R.string.restore_password_error), false);
                                    enabledViews(true);
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                showAlert(getString(R.string.restore_password_error), false);
                                enabledViews(true);
                            }
                        });
                    }
                    catch (JSONException e)
                    {
                        // Reached only if building the request body fails, before anything is
                        // sent.
                        showAlert(getString(R.string.restore_password_error), false);
                        enabledViews(true);
                        e.printStackTrace();
                    }
                }
                else
                {
                    showAlert(getString(R.string.username_empty), false);
                }
            }
        });

        // Filled after restoreButton is assigned, so the watcher's afterTextChanged can run and
        // enable the button.
        if(!username_recovered.isEmpty())
        {
            username.setText(username_recovered);
        }
    }

    private void enabledViews(boolean enabled)
    {
        username.setEnabled(enabled);
        restoreButton.setEnabled(enabled);
    }

    /**
     * Starts the alert first and only then finishes this screen when close is true, so the alert
     * opens on top of whatever activity lies beneath.
     */
    private void showAlert(String text, boolean close)
    {
        Intent intent_alert = new Intent(this, Activity_Alert.class);
        intent_alert.putExtra("text", text);
        startActivity(intent_alert);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

        if(close)
        {
            close();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through close so that leaving by back uses the same slide animation as closing
        // after a successful request.
        close();
    }

    private void close()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v)
    {
        clearFocus();
    }

    private void clearFocus()
    {
        View view = getCurrentFocus();
        // When nothing has focus, getCurrentFocus returns null and there is no keyboard to hide.
        if (view != null)
        {
            //Limpiar focus y cerrar teclado
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
