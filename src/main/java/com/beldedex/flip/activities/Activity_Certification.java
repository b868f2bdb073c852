/*
 * Shows one user certificate: fetches its record by crid, fills in the title, progress and end
 * date, and loads the certificate file inside an online document viewer in a WebView. Download
 * opens the raw file url, and share sends a text that holds the title and the share url.
 * requestState moves from Initialize to LoadingDocument when the request starts, to Waiting when
 * the response arrives and to Done when the page finishes loading. Any failure sets Error instead.
 * Each failure that reaches showError opens an alert screen and closes this one. The progress bar
 * and the two buttons are switched together, so the buttons cannot be used while loading.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Certification extends AppCompatActivity_Flip implements View.OnClickListener {
    /**
     * Read from the "crid" extra, with a default of 0, and used as the last part of the request
     * path.
     */
    private int crid;
    /**
     * Set only when the response holds a "certificacion" object; the download and share buttons
     * read from it.
     */
    private Certificacion_Usuario certificacion_usuario;
    private enum RequestState {
        Initialize,
        LoadingDocument,
        Error,
        Waiting,
        Done
    }
    /**
     * Starting at Initialize is what lets onRequestDocuments run; once it has started, any later
     * call returns at once.
     */
    private RequestState requestState = RequestState.Initialize;

    //Variables
    private final String documentViewerURL = "https://drive.google.com/viewerng/viewer?embedded=true&url=";

    //Views
    private ProgressBar progressBar;
    private TextView certification_title, certification_progress, certification_date;
    private WebView certification_document_WebView;
    private Button certification_download, certification_share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);

        //SetupActionBar
        showSupportActionBar(R.layout.action_bar_custom);
        // The close button and the back key both lead to onExit.
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExit();
            }
        });

        hideActionBarRight();

        //Set views
        progressBar = findViewById(R.id.certification_progress_bar);

        certification_title = findViewById(R.id.certification_title);
        certification_progress = findViewById(R.id.certification_progress);
        certification_date = findViewById(R.id.certification_date);

        certification_document_WebView = findViewById(R.id.certification_document);

        certification_download = findViewById(R.id.certification_download);
        certification_share = findViewById(R.id.certification_share);

        //Setup
        progressBar.getIndeterminateDrawable().setColorFilter(getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // JavaScript and DOM storage are turned on so the viewer page can run inside the WebView.
        certification_document_WebView.getSettings().setJavaScriptEnabled(true);
        certification_document_WebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        certification_document_WebView.getSettings().setDomStorageEnabled(true);
        certification_document_WebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Loading ends here. showProgress(false) was already called when the response
                // arrived, so this second call mainly turns the buttons back on.
                requestState = RequestState.Done;
                showProgress(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page itself failing is a document error, not one of its resources.
                if (!request.isForMainFrame()) {
                    return;
                }

                requestState = RequestState.Error;
                showProgress(false);

                showError(getString(R.string.certification_document_error));

                Log.e("ERROR", "DOCUMENT ERROR: " + error.getDescription());
            }
        });

        certification_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the raw certificate url and not the viewer page. If no app can open it,
                // the given error text is shown.
                OpenURL(certificacion_usuario.getUrl(), R.string.certification_download_error);
            }
        });

        certification_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text is built by filling the string resource with the title and the
                // share url, and it is sent through the system share sheet.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.certification_share, certificacion_usuario.getTitulo(), certificacion_usuario.getShareUrl()));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });

        //Get Intent info
        Intent intent = getIntent();
        crid = intent.getIntExtra("crid",0);

        // Called last, once every view and listener is ready, because the response handlers write
        // to them.
        onRequestDocuments();
    }

    @Override
    public void onBackPressed() {
        onExit();
    }

    @Override
    public void onClick(View view) {
        // A tap on any view registered with this listener drops the current focus and closes the
        // keyboard.
        clearFocus();
    }

    private void hideAndroidUI() {
        // Hides the status bar while keeping the layout stable, and also hides the action bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        hideSupportActionBar();
    }

    private void onRequestDocuments(){
        //Cancel if not in correct state
        if (requestState != RequestState.Initialize)
            return;

        requestState = RequestState.LoadingDocument;

        showProgress(true);

        try {
            // The user id and token go into the request data. A JSONException thrown while
            // building it is handled by the outer catch.
            JSONObject data = new JSONObject().put("user_id", FAPI.getUID()).put("token", FAPI.getToken());

            // For example, a crid of 42 gives the path "certificacion/42".
            FAPI.get("certificacion/"+crid, data).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    showProgress(false);
                    // Waiting covers the time between the response and the end of the page load.
                    requestState = RequestState.Waiting;

                    try {
                        if (response.has("certificacion")) {
                            JSONObject certificacion = response.getJSONObject("certificacion");
                            // Each field is read only when present and not null. Otherwise vencida
                            // becomes false, the progress 0, the title and date "-", and both urls
                            // become empty.
                            boolean vencida = certificacion.has("vencida") && !certificacion.isNull("vencida") && certificacion.getBoolean("vencida");
                            String titulo = certificacion.has("titulo") && !certificacion.isNull("titulo") ? certificacion.getString("titulo") : "-";
                            int progreso = certificacion.has("progreso") && !certificacion.isNull("progreso") ? certificacion.getInt("progreso") : 0;
                            String fecha_termino = certificacion.has("fecha_termino") && !certificacion.isNull("fecha_termino") ? certificacion.getString("fecha_termino") : "-";
                            String url = certificacion.has("url") && !certificacion.isNull("url") ? certificacion.getString("url") : "";
                            String share_url = certificacion.has("share_url") && !certificacion.isNull("share_url") ? certificacion.getString("share_url") : "";

                            certificacion_usuario = new Certificacion_Usuario(vencida, progreso, titulo, fecha_termino, url, share_url);

                            // The certificate url is encoded as the viewer's url= parameter. An
                            // empty url loads the viewer with nothing after url=.
                            String document_url = documentViewerURL + Uri.encode(url);

                            certification_document_WebView.loadUrl(document_url);

                            certification_title.setText(titulo);
                            setActionBarTitle(titulo);

                            // For example, a progreso of 75 is shown as "75%".
                            certification_progress.setText(progreso + "%");
                            certification_date.setText(fecha_termino);
                        } else {
                            // A response with no "certificacion" key counts as invalid, and the
                            // screen closes through showError.
                            requestState = RequestState.Error;
                            showError(getString(R.string.certification_invalid_error));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        requestState = RequestState.Error;
                        showError(getString(R.string.certification_json_error));

                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                    }

                }

                @Override
                public void onError(ANError error) {
                    showProgress(false);
                    // A failed network request also closes the screen through the alert.
                    requestState = RequestState.Error;
                    showError(getString(R.string.certification_request_error));

                    Log.e("ERROR", "Request ERROR: " + error.getLocalizedMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();

            // Failing to build the request data is treated the same as a failed request.
            showProgress(false);
            requestState = RequestState.Error;
            showError(getString(R.string.certification_request_error));

            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
        }
    }

    private void onExit(){
        finish();
    }

    private void clearFocus() {
        // Nothing is done when no view has focus.
        View v = this.getCurrentFocus();
        if (v != null) {
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The visibility is set at once and set again when the alpha animation ends, so the final
        // state holds even if the animation is cut short.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        // The buttons are on exactly when the progress bar is hidden.
        enableButtons(!show);
    }

    private void enableButtons(boolean enable){
        certification_download.setEnabled(enable);
        certification_share.setEnabled(enable);
    }

    /**
     * Holds the fields parsed from one response; the values are set once in the constructor.
     */
    private class Certificacion_Usuario {
        private boolean vencida;
        private int progreso;
        private String titulo;
        private String fecha_termino;
        private String url;
        private String share_url;

        public Certificacion_Usuario(boolean vencida, int progreso, String titulo, String fecha_termino, String url, String share_url) {
            this.vencida = vencida;
            this.progreso = progreso;
            this.titulo = titulo;
            this.fecha_termino = fecha_termino;
            this.url = url;
            this.share_url = share_url;
        }

        public boolean isVencida() {
            return vencida;
        }

        public int getProgreso() {
            return progreso;
        }

        public String getTitulo() {
            return titulo;
        }

        public String getFechaTermino() {
            return fecha_termino;
        }

        public String getUrl() {
            return url;
        }

        public String getShareUrl() {
            return share_url;
        }
    }

    private void showError(String error){
        // The alert starts from the shared current activity, gets the message as its "text" extra,
        // and then this screen finishes, so every error ends the certificate view.
        Intent alertActivity = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
        alertActivity.putExtra("text", error);
        startActivity(alertActivity);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        finish();
    }

    private void OpenURL(String url, int error){
        try {
            // A null or empty url does nothing, and no alert is shown.
            if (url != null && !url.equals("")) {
                Intent openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(openURLIntent);
            }
        }catch (Exception e){
            Intent alertActivity = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
            alertActivity.putExtra("text", AppCompatActivity_Ext.currentActivity.getString(error));
            startActivity(alertActivity);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        }
    }
}
