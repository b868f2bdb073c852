/*
 * Collects a star rating and a free-text suggestion for the item whose id arrives in the "acid"
 * intent extra, then either posts them to the server or stores them in the local rating table.
 * Subclasses supply only the endpoint prefix and the numeric type saved with offline rows. The
 * action-bar send button and the on-screen button both call sendRating, which disables input and
 * shows progress. A valid server reply finishes the screen; an invalid reply, a network error or
 * being offline goes through saveRating, which stores the row, shows an alert screen and finishes.
 * The previous activity, when it is an Activity_BaseActivity, gets setSent after a success or
 * local save and finishActivity when the user backs out.
 */
package com.beldedex.flip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Rating_DataSource;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Activity_Rating extends AppCompatActivity_Flip implements View.OnClickListener{

    protected Context context;

    protected DB_Rating_DataSource datasource;

    /** ATTRIBUTES **/
    protected String acid;

    protected LinearLayout linear;
    protected RatingBar ratingBar;
    protected EditText editText;

    /**
     * Path prefix for the POST; sendRating appends acid to it directly, with no separator added.
     */
    abstract protected String getRatingEndpoint();
    /**
     * Numeric type stored with offline ratings: 1 for the video subclass and 2 for the podcast
     * subclass.
     */
    abstract protected int getVideoType();

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the flag is reset each time the screen comes back to the
        // foreground.
        FAPI.setWatchVideo(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_video);
        context = this;
        /** BASE **/
        showSupportActionBar(R.layout.action_bar_custom);
        // Datasource
        datasource = new DB_Rating_DataSource(this);
        // Intent
        Intent intent = getIntent();
        acid = intent.getStringExtra("acid");
        setActionBarTitle(intent.getStringExtra("title"));
        // Left button
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backing out with the left button also asks the previous screen to close, the
                // same as onBackPressed.
                if (preActivity instanceof Activity_BaseActivity) ((Activity_BaseActivity) preActivity).finishActivity();
                finish();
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
        linear = findViewById(R.id.rating_v_linear);
        linear.setOnClickListener(this);
        // Rating bar
        ratingBar = findViewById(R.id.rating_v_stars);
        ratingBar.setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user input is rounded up to a whole star, e.g. 2.5 becomes 3; the setRating
                // call reports fromUser as false, so the listener does not loop.
                if(fromUser)  {
                    ratingBar.setRating((float) Math.ceil(rating));
                }
            }
        });
        // Edittext
        editText = findViewById(R.id.suggestion_edit_text);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setSingleLine(false);
        // Button
        Button button = findViewById(R.id.rating_v_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating();
            }
        });
        // Drops any focus the layout gave the text box at creation so the keyboard does not open
        // by itself.
        clearFocus();
    }

    /** METHODS **/

    private void sendRating() {
        // Always true here, so every offline attempt stores the rating locally.
        Boolean local_save = true;
        toggleActionBarProgressBar(true);
        setEnabledViews(false);
        // The change listener keeps user ratings whole, so this cast loses nothing for values the
        // user set.
        int rating = (int) ratingBar.getRating();
        String suggestion = editText.getText().toString();
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // When offline, no request is made and the rating goes straight to a local save.
        if (AppCompatActivity_Ext.connected) {
            try {
                JSONObject params = new JSONObject();
                params.put("user_id", FAPI.getUID());
                params.put("token", FAPI.getToken());
                params.put("star", rating);
                params.put("sugerencias", suggestion);
                FAPI.post(getRatingEndpoint() + acid, params).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without a boolean "valid" lands in the catch below, which
                            // logs the error and re-enables the views but neither saves nor
                            // finishes.
                            if (response.getBoolean("valid")) {
                                if (preActivity instanceof Activity_BaseActivity) ((Activity_BaseActivity) preActivity).setSent();
                                finish();
                            } else {
                                // The server rejected the rating, so it is kept locally and the
                                // user is shown the failure text.
                                saveRating(getString(R.string.rating_fail), true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every reply path, including after finish() has been called.
                            setEnabledViews(true);
                            toggleActionBarProgressBar(false);
                        }
                    }

                    @Override
                    public void onError(ANError e) {
                        saveRating(getString(R.string.rating_fail), true);
                        toggleActionBarProgressBar(false);
                        setEnabledViews(true);
                        // Logs the best available message and falls back to a dash when both
                        // messages are null.
                        Log.v("FLIPA", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage() != null ? e.getMessage() : "-");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                toggleActionBarProgressBar(false);
                setEnabledViews(true);
            }
        } else {
            saveRating(getString(R.string.rating_saving_local), local_save);
        }
    }

    /**
     * Reads the rating and suggestion from the widgets again, so they must still hold what the
     * user entered. Whether or not a row is stored, it always shows the alert, marks the previous
     * screen as sent and finishes.
     */
    private void saveRating(String text, Boolean local_save) {
        if (local_save) {
            int rating = (int) ratingBar.getRating();
            String suggestion = editText.getText().toString();
            datasource.open();
            datasource.create(acid, suggestion, rating, getVideoType(), FAPI.getUID(), FAPI.getOfflineTokenDateFormat());
            datasource.close();
        }
        // The alert is started from the globally tracked current activity, not from this instance.
        Intent intent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
        intent.putExtra("text", text);
        AppCompatActivity_Ext.currentActivity.startActivity(intent);
        AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        if (preActivity instanceof Activity_BaseActivity) ((Activity_BaseActivity) preActivity).setSent();
        finish();
    }

    /**
     * Also disables every direct child of linear, so its controls cannot be used while a send is
     * pending.
     */
    public void setEnabledViews(boolean enabled) {
        getActionBarRightButton().setEnabled(enabled);
        getActionBarRightButton().setAlpha(enabled ? 1 : 0.5f);
        for (int i = 0; i < linear.getChildCount(); i++) linear.getChildAt(i).setEnabled(enabled);
    }

    /**
     * A tap on the background layout or the star bar moves focus there and then drops it, which
     * closes the keyboard.
     */
    @Override
    public void onClick(View v) {
        v.requestFocus();
        clearFocus();
    }

    /**
     * Does nothing when no view has focus.
     */
    public void clearFocus() {
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        if (preActivity instanceof Activity_BaseActivity) ((Activity_BaseActivity) preActivity).finishActivity();
        finish();
    }
}
