/*
 * Runs an external authentication form for a course in a full-screen WebView before opening the
 * course. onCreate rebuilds an Item_Course from the Intent extras and calls getSence, which asks
 * the server for the form HTML and a token. The HTML is loaded into the WebView, and
 * webViewOnPageFinished checks each finished page URL. A success marker with the token opens the
 * course screen; an error marker with the token clears cookies and shows an alert. Every path that
 * ends this screen goes through close.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Course;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class Activity_Sence extends AppCompatActivity_Ext {

    private ProgressBar progressBar;
    private WebView webView;

    private Item_Course course;

    /**
     * Replaced by the token from the server reply in getSence and matched against page URLs.
     */
    private String token = "";
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sence);
        // Lays content behind the status bar and hides it along with the action bar; the window
        // flag and transparent status bar below complete the full-screen look.
        hideAndroidUI();

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);


        // Web View
        webView = findViewById(R.id.webviewSence);
        // The form page runs with JavaScript enabled, and the custom client reports each finished
        // page so its URL can be inspected.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView webView, String url) {
                webViewOnPageFinished(url);
            }
        });

        // Progress bar
        progressBar = findViewById(R.id.progressBarSence);
        // Tints the spinner white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Get course data
        Intent intent = getIntent();

        String cid = intent.getStringExtra("cid");
        String title = intent.getStringExtra("title");
        String progress = intent.getStringExtra("progress");
        int totalactivities = intent.getIntExtra("total_activities", 0);
        int progress_activities  = intent.getIntExtra("progress_activities", 0);
        int has_cert = intent.getIntExtra("has_cert", 0);
        String instanciaSence = intent.getStringExtra("instancia_sence");
        int rutaFormativa = intent.getIntExtra("ruta_formativa", 0);
        int plazoLimite = intent.getIntExtra("plazo_limite", 0);
        String plazo = intent.getStringExtra("plazo");
        String imagen = intent.getStringExtra("imagen");
        // Missing extras fall back to null strings, zero numbers and false, and the rebuilt course
        // carries them unchanged to the next screen.
        Boolean certReprobada = intent.getBooleanExtra("cert_reprobada", false);

        course = new Item_Course(cid, title, "", progress, totalactivities, progress_activities,
                has_cert, instanciaSence, rutaFormativa, plazoLimite, plazo, imagen, certReprobada);

        getSence();
    }

    private void webViewOnPageFinished(String url) {
        // contains matches the marker anywhere in the URL, and success is tested before error.
        if(url.contains("?success="+token))
            goToCourse();
        else if(url.contains("?error="+token)) {
            // Clears every WebView cookie, so a later attempt starts without the stored session.
            CookieManager.getInstance().removeAllCookies(null);
            showError(R.string.sence_invalid);
        }
    }

    private void goToCourse() {
        // Forwards every course field received in onCreate under the same extra keys, so the
        // course screen gets the data this screen was started with.
        Intent intent = new Intent(this, Activity_Course_Recycle.class);
        intent.putExtra("cid", course.getCid());
        intent.putExtra("title", course.getName());
        intent.putExtra("progress", course.getProgress());
        intent.putExtra("total_activities", course.getTotalactivities());
        intent.putExtra("progress_activities", course.getProgressActivities());
        intent.putExtra("has_cert", course.getHasCert());
        intent.putExtra("instancia_sence", course.getInstanciaSence());
        intent.putExtra("ruta_formativa", course.getRutaFormativa());
        intent.putExtra("plazo_limite", course.getPlazoLimite());
        intent.putExtra("plazo", course.getPlazo());
        intent.putExtra("imagen", course.getImagen());
        intent.putExtra("cert_reprobada", course.hasCertReprobada());

        startActivityForResult(intent, 0);
        // This screen finishes right after launching the course, so back from the course does not
        // return to the form.
        close();
    }

    private void hideAndroidUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN);

        hideSupportActionBar();
    }

    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set immediately and again when the alpha animation ends, so the final
        // state matches show even if the animation is cut short.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void close() {
        finish();
    }

    private void showError(int message) {
        // Finishes this screen first, then opens the alert with the resolved message and a
        // slide-up transition.
        close();
        Intent intent = new Intent(Activity_Sence.currentActivity, Activity_Alert.class);
        intent.putExtra("text", getString(message));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    private void getSence() {
        showProgress(true);

        try {
            JSONObject params = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken());

            // The path carries only the course id; user id and token travel in params.
            String endpoint = "course/sence/" + course.getCid();

            FAPI.get(endpoint, params).getAsJSONObject(new JSONObjectRequestListener() {
                @Override public void onResponse(JSONObject response) {
                    try {
                        if(!response.has("valid") || !response.getBoolean("valid")) {
                            Log.e("ERROR", "No valid data");
                            showError(R.string.sence_error);
                        } else if(!response.has("form_html") || response.isNull("form_html")) {
                            Log.e("ERROR", "No html data");
                            showError(R.string.sence_error);
                        } else {
                            String html = response.getString("form_html");
                            token = response.getString("token");
                            // The HTML is Base64 encoded and passed with the "base64" encoding, so
                            // characters such as # and % in it are not read as URL syntax by
                            // loadData.
                            webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
                            webView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                        showError(R.string.sence_error);
                    }

                    // Runs after every branch above, including those that already called
                    // showError.
                    showProgress(false);
                }

                @Override public void onError(ANError anError) {
                    anError.printStackTrace();
                    Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
                    showProgress(false);
                    showError(R.string.sence_error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
            showProgress(false);
            showError(R.string.sence_error);
        }
    }

}
