/*
 * Shows the certification's signable documents one at a time and drives their signing. onCreate
 * reads the certification id from the launching intent and calls onRequestDocuments. That method
 * posts the user's id and token, takes the first entry of the returned list and loads its pdf into
 * an embedded web viewer. Confirming opens Activity_Profile_Pending for a result. When it comes
 * back with RESULT_OK the state is reset and the list is fetched again, so the loop runs until the
 * server returns an empty list, which ends the activity with RESULT_OK. requestState gates the
 * fetch, so only one fetch runs after each reset.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Certification_Sign extends AppCompatActivity_Flip implements View.OnClickListener {

    /**
     * showProgress shows these two in turn: the spinner while a fetch is in flight and the form
     * afterwards. signsDocument holds the pdf viewer.
     */
    private ProgressBar signsProgress;
    private RelativeLayout signsForm;
    private WebView signsDocument;

    /**
     * A collapsible panel and its toggle button, switched by the click handler set up in onCreate.
     */
    private RelativeLayout certification_expandable;
    private ImageView certification_expandable_button;

    /**
     * Certification id from the launching intent's "crid" extra, 0 when the extra is absent. It
     * forms the request path and is passed on in onSubmit, and is not the crid of the loaded
     * document.
     */
    private int crid = 0;

    /**
     * onRequestDocuments proceeds only in Initialize. LoadingDocument covers the request in
     * flight, WaitingConfirmation follows any response, and Error follows a failed request. Only
     * onActivityResult moves the state back to Initialize.
     */
    private enum RequestState {
        Initialize,
        LoadingDocument,
        Error,
        WaitingConfirmation
    }

    /**
     * Fields of the first signable document. Missing or null numbers are stored as 0 and a missing
     * pdf as an empty string. The outer class reads pdf and fdcid directly instead of through the
     * getters.
     */
    private class Documento {
        private int pwcrid, pwid, crid, tipo, fdcid;
        private String pdf;

        public Documento(int pwcrid, int pwid, int crid, int tipo, String pdf, int fdcid) {
            this.pwcrid = pwcrid;
            this.pwid = pwid;
            this.crid = crid;
            this.tipo = tipo;
            this.pdf = pdf;
            this.fdcid = fdcid;
        }

        public int getPwcrid() {
            return pwcrid;
        }
        public int getPwid() {
            return pwid;
        }
        public int getCrid() {
            return crid;
        }
        public int getTipo() {
            return tipo;
        }
        public String getPdf() {
            return pdf;
        }
        public int getFdcid() {
            return fdcid;
        }
    }

    /**
     * Null until the first document is parsed, and replaced on each later fetch.
     */
    private RequestState requestState = RequestState.Initialize;
    private Documento documento = null;

    /**
     * Request code for the confirmation screen, matched in onActivityResult.
     */
    private final int SIGN_DOCUMENT_FINISH_REQUEST = 0;

    /**
     * True until the confirmation screen first returns RESULT_OK. It is passed to that screen as
     * the "isFirstDocument" extra.
     */
    private boolean isFirstDocument = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification_sign);
        hideAndroidUI();

        signsProgress = findViewById(R.id.signsProgress);
        signsForm = findViewById(R.id.signsForm);
        signsDocument = findViewById(R.id.signsDocument);

        Button confirm = findViewById(R.id.confirmButton);
        Button cancel = findViewById(R.id.cancelButton);

        certification_expandable = findViewById(R.id.certification_expandable);
        certification_expandable_button = findViewById(R.id.certification_expandable_button);

        // Tints the indeterminate spinner with the primary colour, drawn only over the spinner's
        // own pixels (SRC_ATOP).
        signsProgress.getIndeterminateDrawable().setColorFilter(getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        // JavaScript is enabled for the viewer page loaded in onRequestDocuments, and the lint
        // warning for this line is suppressed on the method.
        signsDocument.getSettings().setJavaScriptEnabled(true);
        signsDocument.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Collapsing hides the panel, shows the expand_less icon and pins the button to the
        // parent's bottom edge. Expanding does the reverse by removing that rule.
        // beginDelayedTransition is called before each change so the visibility switch animates,
        // and the layout params are set back so the changed rule takes effect.
        certification_expandable_button.setOnClickListener(v -> {
            if (certification_expandable.getVisibility() == View.VISIBLE) {
                TransitionManager.beginDelayedTransition(certification_expandable, new AutoTransition());
                certification_expandable.setVisibility(View.GONE);
                certification_expandable_button.setImageResource(R.drawable.baseline_expand_less_24);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) certification_expandable_button.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                certification_expandable_button.setLayoutParams(layoutParams);
            } else {
                TransitionManager.beginDelayedTransition(certification_expandable, new AutoTransition());
                certification_expandable.setVisibility(View.VISIBLE);
                certification_expandable_button.setImageResource(R.drawable.baseline_expand_more_24);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) certification_expandable_button.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                certification_expandable_button.setLayoutParams(layoutParams);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExit();
            }
        });

        // Read before the fetch because it forms the request path. A missing extra requests
        // "certificacion_documentos/0".
        crid = getIntent().getIntExtra("crid", 0);

        onRequestDocuments();
    }

    /**
     * Back leaves with RESULT_CANCELED, the same as the cancel button.
     */
    @Override
    public void onBackPressed() {
        onExit();
    }

    /**
     * Only clears focus and hides the soft keyboard.
     */
    @Override
    public void onClick(View view) {
        clearFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result, such as a cancelled confirmation, leaves the state at
        // WaitingConfirmation, so the current document stays shown. On success the state is reset
        // before the call, because onRequestDocuments returns at once unless the state is
        // Initialize.
        if (requestCode == SIGN_DOCUMENT_FINISH_REQUEST && resultCode == RESULT_OK){
            isFirstDocument = false;
            requestState = RequestState.Initialize;
            onRequestDocuments();
        }
    }

    /**
     * Lays content out full screen behind the status bar and hides the action bar.
     */
    private void hideAndroidUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        hideSupportActionBar();
    }

    private void onRequestDocuments() {
        // Blocks a second fetch while one is loading, waiting on confirmation, or has failed.
        if (requestState != RequestState.Initialize) {
            return;
        }

        requestState = RequestState.LoadingDocument;
        showProgress(true);

        try {
            JSONObject params = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken());

            FAPI.post("certificacion_documentos/" + crid, params).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    showProgress(false);
                    // Set for any response, so even the error branches below leave the state at
                    // WaitingConfirmation.
                    requestState = RequestState.WaitingConfirmation;
                    JSONObject docData;
                    try {
                        // A response without this key counts as invalid and closes the screen
                        // through showError. An empty array means nothing is left to sign.
                        if (response.has("signabledocs")){

                            JSONArray docs = response.getJSONArray("signabledocs");

                            if (docs.length() == 0) {
                                // The alert opens without finishing here. onExit(true) then
                                // finishes with RESULT_OK, whether or not any document was
                                // confirmed earlier.
                                showError(getString(R.string.signs_docs_no_docs), false);
                                onExit(true);
                            }
                            else {
                                // Only the first document is shown. The rest are reached by
                                // fetching again after each confirmation.
                                docData = docs.getJSONObject(0);

                                int pwcrid = docData.has("pwcrid") && !docData.isNull("pwcrid") ? docData.getInt("pwcrid") : 0;
                                int pwid   = docData.has("pwid") && !docData.isNull("pwid") ? docData.getInt("pwid") : 0;
                                // This local crid shadows the field and only feeds the Documento.
                                int crid   = docData.has("crid") && !docData.isNull("crid") ? docData.getInt("crid") : 0;
                                int tipo   = docData.has("tipo") && !docData.isNull("tipo") ? docData.getInt("tipo") : 0;
                                String pdf = docData.has("pdf") && !docData.isNull("pdf") ? docData.getString("pdf") : "";

                                JSONObject firma = new JSONObject();

                                // A missing or null firma leaves an empty object, so fdcid falls
                                // back to 0.
                                if (docData.has("firma") && !docData.isNull("firma")) {
                                    firma = docData.getJSONObject("firma");
                                }

                                int fdcid = firma.has("fdcid") && !firma.isNull("fdcid") ? firma.getInt("fdcid") : 0;

                                documento = new Documento(pwcrid, pwid, crid, tipo, pdf, fdcid);

                                // The pdf address is encoded as the embedded viewer's url
                                // parameter. An empty pdf gives an empty url parameter.
                                String url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(documento.pdf);
                                signsDocument.loadUrl(url);
                            }
                        }
                        else {
                            showError(getString(R.string.signs_docs_invalid_error));
                        }
                    }
                    catch (JSONException e) {
                        // Any JSONException from the code above ends here, for example when an id
                        // is not an integer. showError then closes the screen.
                        e.printStackTrace();
                        showError(getString(R.string.signs_docs_json_error));

                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(ANError anError) {
                    showProgress(false);
                    // Error stops onRequestDocuments from running again, and showError also
                    // finishes the activity.
                    requestState = RequestState.Error;
                    showError(getString(R.string.signs_docs_request_error));

                    Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
                }
            });
        } catch (JSONException e) {
            // Only building the params can throw here, so no request was sent.
            e.printStackTrace();
            showProgress(false);
            requestState = RequestState.Error;
            showError(getString(R.string.signs_docs_request_error));

            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends this screen's crid, the current document's fdcid and the first-document flag. The
     * confirmation screen's RESULT_OK then triggers the next fetch through onActivityResult.
     */
    private void onSubmit() {
        Intent intent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Profile_Pending.class);

        intent.putExtra("isSignConfirmation", true);
        intent.putExtra("crid", crid);
        intent.putExtra("fdcid", documento.fdcid);
        intent.putExtra("isFirstDocument", isFirstDocument);

        startActivityForResult(intent, SIGN_DOCUMENT_FINISH_REQUEST);
    }

    /**
     * With isPending true (used when no documents remain) the caller gets RESULT_OK; with false it
     * gets RESULT_CANCELED. The empty Intent carries no extras.
     */
    private void onExit(boolean isPending) {
        setResult(isPending ? RESULT_OK : RESULT_CANCELED, new Intent());
        finish();
    }

    private void onExit() {
        onExit(false);
    }

    /**
     * Does nothing when no view has focus. Otherwise it drops focus and hides the soft keyboard
     * for that view's window.
     */
    private void clearFocus() {
        View view = this.getCurrentFocus();

        if (view != null) {
            view.clearFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Visibility is set at once and again when each animation ends, so the form and spinner settle
     * in the state of the latest call. The alpha fades use the platform's short animation time.
     */
    private void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        signsForm.setVisibility(show ? View.GONE : View.VISIBLE);
        signsForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                signsForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        signsProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        signsProgress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                signsProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Opens the alert screen with the text, slides it up, and finishes this screen only when
     * exitActivity is true.
     */
    private void showError(String text, boolean exitActivity) {
        Intent alert = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);

        alert.putExtra("text", text);

        startActivity(alert);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

        if (exitActivity) finish();
    }

    /**
     * This one-argument form always finishes the screen after showing the alert.
     */
    private void showError(String text) {
        showError(text, true);
    }
}
