/*
 * Runs the feedback screen for one certification. On creation it fetches the certification with
 * the user id and token, then shows its title and percentage. Both the action bar send button and
 * the submit button go through submitFeedback, which rejects empty text and posts the feedback to
 * a path keyed by the fetched crid. Closing, by back or by the left bar button, asks for
 * confirmation through Activity_Alert; a confirmed exit posts empty feedback without error alerts
 * and then opens Activity_Certification. toggleLoading wraps every request, so inputs stay
 * disabled until the callback runs.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Certification_Feedback extends AppCompatActivity_Flip implements View.OnClickListener {
    // Request codes
    private static final int USER_CONFIRM_EXIT = 1;

    /**
     * Kept so the request callbacks can reach the input method service through the activity.
     */
    protected Context context;

    protected ScrollView contentView;
    protected ProgressBar progressBar;

    protected EditText certification_feedback;
    protected RadioButton certification_share;
    protected Button submit_button;

    protected TextView certification_title, certification_percent;

    protected String title;
    /**
     * Filled from the load response and reset to 0 or empty when a key is missing; crid chooses
     * the POST path and is handed on to Activity_Certification, so it stays 0 until the load
     * succeeds.
     */
    protected int  percent, crid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification_feedback);
        context = this;

        showSupportActionBar(R.layout.action_bar_custom);

        contentView = findViewById(R.id.certification_feedback_scroll_view);
        certification_title = findViewById(R.id.certification_title);
        certification_percent = findViewById(R.id.certification_percent);

        // Action bar responsive items
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFeedback();
            }
        });
        setActionBarLeftDrawable(R.drawable.ic_close_white);

        setActionBarRight(R.string.send);
        getActionBarRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        // This lookup relies on the custom view inflated by showSupportActionBar, so it must come
        // after that call.
        actionBarProgressBar = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_progress);

        certification_feedback = findViewById(R.id.certification_feedback);
        // These flags turn off the suggestion strip while setSingleLine(false) below still allows
        // several lines of text.
        certification_feedback.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        certification_feedback.setSingleLine(false);

        certification_share = findViewById(R.id.certification_share);

        submit_button = findViewById(R.id.certification_feedback_button);
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        // Drops whatever focus the layout gave at start and hides the keyboard, so the screen
        // opens without it.
        clearFocus();

        progressBar = findViewById(R.id.certification_feedback_progress_bar);
        // Tints the indeterminate spinner with the app's primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // This has to run after every view above is assigned. toggleLoading touches the action bar
        // button, certification_feedback and submit_button, so calling it earlier throws on null.
        getCertificationFeedback();
    }

    private void submitFeedback() {
        String feedback = certification_feedback.getText().toString();
        // isEmpty does not trim, so text of only spaces passes and is sent.
        if(!feedback.isEmpty()) {
            sendFeedback(feedback, certification_share.isChecked());
        } else {
            showError(getString(R.string.certification_sent_no_feedback));
            certification_feedback.requestFocus();
        }
    }

    private void setTitleAndPercent() {
        setActionBarTitle(title);
        certification_title.setText(title);
        certification_percent.setText(String.format("%s%s", percent, "%"));
    }

    private void getCertificationFeedback() {
        toggleLoading(true);
        // When offline, no request is made; the alert is shown and this screen finishes.
        if(AppCompatActivity_Ext.connected) {
            try {
                // A JSONException from building the parameters is caught below and handled like a
                // bad response, before any request is sent.
                FAPI.get("certificacion/feedback/",
                        new JSONObject()
                                .put("user_id", FAPI.getUID())
                                .put("token", FAPI.getToken())
                ).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject result) {
                        try {
                            // A missing "valid" key makes getBoolean throw, which lands in the
                            // JSON error branch; the finally block ends loading whichever branch
                            // ran.
                            if(result.getBoolean("valid")) {
                                if(result.has("certificacion") && !result.isNull("certificacion")) {
                                    JSONObject certification = result.getJSONObject("certificacion");

                                    // Each field falls back when absent or JSON null: crid and
                                    // percent to 0, title to an empty string.
                                    crid = (certification.has("crid") && !certification.isNull("crid")) ? certification.getInt("crid") : 0;
                                    title = (certification.has("titulo") && !certification.isNull("titulo")) ? certification.getString("titulo") : "";
                                    percent = (certification.has("evaluacion") && !certification.isNull("evaluacion")) ? certification.getInt("evaluacion") : 0;

                                    setTitleAndPercent();
                                } else {
                                    // The true flag makes showError finish this screen too, since
                                    // there is nothing to give feedback on.
                                    showError(getString(R.string.certification_feedback_no_certification_error), true);
                                    Log.e("ERROR", "No certification data");
                                }
                            } else {
                                showError(getString(R.string.certification_feedback_invalid_error), true);
                                Log.e("ERROR", "No valid data");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError(getString(R.string.certification_feedback_json_error), true);
                            Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                        } finally {
                            toggleLoading(false);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        toggleLoading(false);
                        showError(getString(R.string.certification_feedback_request_error), true);
                        // The log text uses the localized message, else the plain message, else
                        // "-".
                        Log.e("ERROR", "Request ERROR: " + (anError.getLocalizedMessage() != null ? anError.getLocalizedMessage() : (anError.getMessage() != null ? anError.getMessage() : "-")));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                toggleLoading(false);
                showError(getString(R.string.certification_feedback_json_error), true);
                Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
            }
        } else {
            toggleLoading(false);
            showError(getString(R.string.certification_feedback_no_internet_error), true);
            Log.e("ERROR", "Pre Request ERROR: no internet connection");
        }
    }

    private void sendFeedback() {
        // Used only for a confirmed exit: empty text, no sharing, and show_error false, so every
        // outcome ends in onExit.
        sendFeedback("", false, false);
    }
    private void sendFeedback(String feedback, Boolean share) {
        sendFeedback(feedback, share, true);
    }

    /**
     * show_error is true for a user submit, so failures keep the screen open for a retry; false
     * means failures are ignored and the screen is left.
     */
    private void sendFeedback(String feedback, Boolean share, final Boolean show_error) {
        toggleLoading(true);
        certification_feedback.clearFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(certification_feedback.getWindowToken(), 0);
        if(AppCompatActivity_Ext.connected) {
            try {
                JSONObject data = new JSONObject()
                        .put("user_id", FAPI.getUID())
                        .put("token", FAPI.getToken())
                        .put("feedback", feedback)
                        .put("share", (share ? 1 : 0));
                // With crid still 0 the path becomes "certificacion/feedback/0".
                FAPI.post("certificacion/feedback/" + crid, data).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject result) {
                        try {
                            if (result.getBoolean("valid")) {
                                // A valid response leaves the screen in both modes.
                                onExit();
                            } else {
                                if(show_error) {
                                    // After this alert the finally block re-enables the inputs, so
                                    // the user can edit and send again.
                                    showError(getString(R.string.certification_sent_feedback_invalid_error));
                                } else {
                                    onExit();
                                }
                                Log.e("ERROR", "No valid data");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(show_error) {
                                showError(getString(R.string.certification_sent_feedback_json_error));
                            } else {
                                onExit();
                            }
                            Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                        } finally {
                            toggleLoading(false);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        toggleLoading(false);
                        if(show_error) {
                            showError(getString(R.string.certification_sent_feedback_request_error));
                        } else {
                            onExit();
                        }
                        Log.e("ERROR", "Request ERROR: " + (anError.getLocalizedMessage() != null ? anError.getLocalizedMessage() : (anError.getMessage() != null ? anError.getMessage() : "-")));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                toggleLoading(false);
                if(show_error) {
                    showError(getString(R.string.certification_sent_feedback_json_error));
                } else {
                    onExit();
                }
                Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
            }
        } else {
            toggleLoading(false);
            if(show_error) {
                showError(getString(R.string.certification_sent_feedback_no_internet_error));
            } else {
                onExit();
            }
            Log.e("ERROR", "Pre Request ERROR: no internet connection");
        }
    }

    public void setEnabledViews(boolean enabled) {
        getActionBarRightButton().setEnabled(enabled);
        // Half alpha marks the action bar send button as disabled while a request runs.
        getActionBarRightButton().setAlpha(enabled ? 1f : 0.5f);
        certification_feedback.setEnabled(enabled);
        submit_button.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        view.requestFocus();
        clearFocus();
    }

    public void clearFocus() {
        View v = getCurrentFocus();

        // Nothing has focus when getCurrentFocus returns null, so there is nothing to clear.
        if(v != null) {
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close at once; it shows the same confirmation as the close button.
        exitFeedback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == USER_CONFIRM_EXIT){
            // Only an OK result whose "result" extra is true counts as confirmed; cancelling
            // leaves the screen as it was.
            if(resultCode== Activity.RESULT_OK) {
                Boolean result = data.getBooleanExtra("result", false);
                if(result) {
                    sendFeedback();
                }
            }
        }
    }

    private void exitFeedback() {
        // Activity_Alert gets the question and both button labels; its answer comes back through
        // onActivityResult with USER_CONFIRM_EXIT.
        Intent intent = new Intent(this, Activity_Alert.class);
        intent.putExtra("text", getString(R.string.certification_feedback_exit_question));
        intent.putExtra("ok", getString(R.string.yes));
        intent.putExtra("cancel", getString(R.string.cancel));
        startActivityForResult(intent, USER_CONFIRM_EXIT);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    private void onExit() {
        // Finishing before starting Activity_Certification keeps this screen out of the back
        // stack.
        finish();

        Intent intent = new Intent(this, Activity_Certification.class);
        intent.putExtra("crid", crid);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }
    private void showError(String error) {
        showError(error, false);
    }

    private void showError(String error, boolean show_error_and_exit) {
        // Unlike the exit prompt, no ok or cancel labels are passed, so no answer is read back.
        // With the flag set, this activity finishes after launching the alert.
        Intent intent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
        intent.putExtra("text", error);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        if(show_error_and_exit) finish();
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        int DURATION = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The later setVisibility call and animation decide the state the bar ends in: visible and
        // fading in when show is true, gone otherwise.
        progressBar.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.animate().setDuration(DURATION).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(DURATION).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Runs the full-screen spinner, the action bar spinner and the enabled state together, so
     * inputs are locked exactly while a request is pending.
     */
    private void toggleLoading(boolean loading) {
        // Toggle LoadingScreen
        showProgress(loading);
        // Toggle ActionBar progressBar
        toggleActionBarProgressBar(loading);
        // Toggle enabled views
        setEnabledViews(!loading);
    }
}
