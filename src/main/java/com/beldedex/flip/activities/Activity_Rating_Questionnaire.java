/*
 * Lets the user send a free-text suggestion after a questionnaire or poll, optionally showing the
 * score percentage passed in the intent. The "type" extra picks the endpoint and "acid" is
 * appended to it; unlike the star rating screens, no star value is sent. When connected,
 * sendRating posts the trimmed suggestion; a valid reply finishes the screen. A rejected or
 * unreadable reply, a network error or being offline all call alertAndSave, and the "local_save"
 * extra decides whether that also stores the suggestion and closes the screen. While the screen is
 * in the foreground it keeps the Broadcast_Time_In_App service started.
 */
package com.beldedex.flip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Rating_DataSource;
import com.beldedex.flip.utils.Broadcast_Time_In_App;
import com.beldedex.flip.utils.FlipActivityUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Rating_Questionnaire extends AppCompatActivity_Flip {

    /** ATTRIBUTES **/
    private Context context;
    /**
     * type selects the endpoint and acid ends the request path; both come from the intent.
     */
    private String acid, type;
    /**
     * Read once from the intent. It decides the alert text, whether a failed send is stored, and
     * whether the screen then closes.
     */
    private boolean local_save;

    private LinearLayout linear, layout_result;

    private DB_Rating_DataSource datasource;
    private EditText editText;

    @Override
    protected void onStart() {
        super.onStart();
        FAPI.setWatchVideo(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_questionnaire);
        context = this;
        /** BASE **/
        showSupportActionBar(R.layout.action_bar_custom);
        // Datasource
        datasource = new DB_Rating_DataSource(this);
        // Intent
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        acid = intent.getStringExtra("acid");
        String result = intent.getStringExtra("result");
        // Both flags default to false when the extra is missing.
        Boolean poll = intent.getBooleanExtra("poll", false), has_open_questions = intent.getBooleanExtra("has_open_questions", false);
        local_save = intent.getBooleanExtra("local_save", false);
        setActionBarTitle(intent.getStringExtra("title"));
        // Left button
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToList();
            }
        });
        setActionBarRight(R.string.send);
        getActionBarRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating();
            }
        });
        // Progress bar
        actionBarProgressBar = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_progress);
        // Linear
        linear = findViewById(R.id.rating_q_linear);
        layout_result = findViewById(R.id.rating_q_result_layout);
        // TextView
        if (poll || result == null || result.isEmpty() || has_open_questions) layout_result.setVisibility(View.GONE);
        else {
            TextView text = findViewById(R.id.percent_text_view);
            text.setText(String.format("%s%s", result, "%"));
            // Only the exact string "100" gets the correct colour; "99" or "100.0" are coloured as
            // incorrect.
            if (result.equals("100")) text.setTextColor(ContextCompat.getColor(this, R.color.answerCorrect));
            else text.setTextColor(ContextCompat.getColor(this, R.color.answerIncorrect));
        }
        // Edittext
        editText = findViewById(R.id.suggestion_edit_text);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setSingleLine(false);
        // Button
        Button button = findViewById(R.id.rating_q_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating();
            }
        });
        // Removes the initial focus so the keyboard does not open when the screen appears.
        clearFocus();
    }

    /** METHODS **/
    private void sendRating() {
        toggleActionBarProgressBar(true);
        setEnabledViews(false);
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Trimmed before sending, while the local save in alertAndSave stores the untrimmed text.
        String suggestion = editText.getText().toString().trim();
        // Built from the type extra on every send.
        String ratingURL = FlipActivityUtilities.getSendRatingEndpoint(type);
        if (AppCompatActivity_Ext.connected) {
            try {
                JSONObject params = new JSONObject();
                params.put("user_id", FAPI.getUID());
                params.put("token", FAPI.getToken());
                params.put("sugerencias", suggestion);
                FAPI.post(ratingURL + acid, params).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("valid")) {
                                backToList();
                            } else {
                                alertAndSave();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without a boolean "valid" is handled the same way as a
                            // rejection.
                            alertAndSave();
                        } finally {
                            // Runs after every reply, including after backToList has already
                            // finished the screen.
                            setEnabledViews(true);
                            toggleActionBarProgressBar(false);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        alertAndSave();
                        toggleActionBarProgressBar(false);
                        setEnabledViews(true);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                alertAndSave();
                toggleActionBarProgressBar(false);
                setEnabledViews(true);
            }
        } else {
            // Offline: no request is made, so the views are re-enabled here because no callback
            // will do it.
            alertAndSave();
            toggleActionBarProgressBar(false);
            setEnabledViews(true);
        }
    }

    /**
     * Always opens the alert screen. Only with local_save does it also store the suggestion and
     * close this screen; without it the user stays here and can try again.
     */
    private void alertAndSave() {
        Intent intent = new Intent(this, Activity_Alert.class);
        intent.putExtra("text", context.getString(!local_save ? R.string.rating_fail : R.string.rating_fail_save));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        // Local save
        if (local_save) {
            datasource.open();
            // Stores the suggestion as typed, with rating and type both fixed at 0.
            datasource.create(acid, editText.getText().toString(), 0, 0, FAPI.getUID(), FAPI.getOfflineTokenDateFormat());
            datasource.close();
            backToList();
        }
    }

    /**
     * Disables the send button and every direct child of linear while a request is pending.
     */
    public void setEnabledViews(boolean enabled) {
        getActionBarRightButton().setEnabled(enabled);
        getActionBarRightButton().setAlpha(enabled ? 1 : 0.5f);
        for (int i = 0; i < linear.getChildCount(); i++) linear.getChildAt(i).setEnabled(enabled);
    }

    public void clearFocus() {
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only finishes the activity; the back button, a valid reply and a local save all leave
     * through here.
     */
    public void backToList() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the time-in-app service each time the screen becomes visible, and onPause stops
        // it when the screen leaves the foreground.
        Intent intent = new Intent(this, Broadcast_Time_In_App.class);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = new Intent(this, Broadcast_Time_In_App.class);
        stopService(intent);
    }
}
