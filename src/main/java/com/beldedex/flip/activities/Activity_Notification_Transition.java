/*
 * Opens one notification from the server and sends the user to the screen it points to. onCreate
 * reads the notification id from the "nid" intent extra and calls getNotification, which fetches
 * the notification and its "extra" payload and passes them to processNotification.
 * processNotification picks a target activity by the notification's ntid and launches it when
 * Item_Course.fechaEnPlazo accepts the course's plazo_limite. It then asks the server to mark the
 * notification as read and finishes this screen. Every failure path also finishes it, so the
 * screen only shows a white spinner while the fetch is in flight.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Course;
import com.beldedex.flip.items.Item_Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Notification_Transition extends AppCompatActivity_Flip {
    /**
     * Notification id from the launching intent; it is 0 when the "nid" extra is absent, and the
     * fetch is still made, for "notificacion/0".
     */
    private int nid;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_transition);

        // Hides the system bars and the support action bar before the window flags below let the
        // layout draw behind a transparent status bar.
        hideAndroidUI();

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        progressBar = (ProgressBar)findViewById(R.id.notification_progress_bar);
        // Tints the indeterminate spinner white with SRC_ATOP, so it keeps its shape but takes the
        // new color.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        Intent intent = getIntent();
        nid = intent.getIntExtra("nid", 0);

        // Runs after nid is read, because getNotification builds its URL from that field.
        getNotification();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    private void close(){
        finish();
    }

    /**
     * Posts "notificacion/leer/<nid>" with the user id and token. Both callbacks only log, so a
     * failed call leaves the notification unread without telling the user and never holds up the
     * navigation in processNotification.
     */
    private void readNotification(int nid){
        try {
            JSONObject data = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken());

            FAPI.post("notificacion/leer/"+nid, data).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(response.has("valid") && response.getBoolean("valid")){
                            Log.i("DEBUG", "notificacion marcada como leida");
                        }
                        else{
                            Log.e("ERROR", "No valid data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(ANError anError) {
                    anError.printStackTrace();
                    Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
        }
    }

    /**
     * ntid 1, 5, 6, 7 and 8 open Activity_Course_Recycle, 2 opens Activity_Questionnaire, 3 opens
     * Activity_Video and 4 opens Activity_Podcast; any other ntid launches nothing and is not
     * marked read. In the handled cases readNotification runs whether or not the deadline check
     * passed, and close() after the switch finishes this activity in every case. Required keys
     * read with getString or getInt throw JSONException before the launch, which getNotification
     * catches before closing the screen.
     */
    private void processNotification(Item_Notification notification, final JSONObject extra) throws JSONException {
        switch(notification.getNtid()){
            case 1: case 5: case 6: case 7: case 8:
                // For these types the deadline fields sit at the top level of extra, while types 2
                // to 4 read plazo_limite from a nested "curso" object. A missing plazo_limite
                // becomes 0 and a missing plazo stays null.
                int plazo_limite = extra.optInt("plazo_limite", 0);
                String plazo = extra.has("plazo")?extra.getString("plazo"):null;

                if(Item_Course.fechaEnPlazo(plazo_limite)) {
                    Intent intent = new Intent(this, Activity_Course_Recycle.class);
                    intent.putExtra("cid", extra.getString("cid"));
                    intent.putExtra("title", extra.getString("nombre"));
                    intent.putExtra("progress", extra.getString("progress"));
                    intent.putExtra("total_activities", extra.getInt("total_activities"));
                    intent.putExtra("progress_activities", extra.getInt("progress_activities"));
                    // has_cert is passed as the int 1 or 0, while cert_reprobada below is passed
                    // as a boolean that is true only when the int equals 1.
                    intent.putExtra("has_cert", extra.optBoolean("has_cert", false) ? 1 : 0);

                    intent.putExtra("instancia_sence", extra.getString("instancia_sence"));
                    intent.putExtra("ruta_formativa", extra.optInt("ruta_formativa", 0));
                    intent.putExtra("plazo_limite", plazo_limite);
                    intent.putExtra("plazo", plazo);
                    intent.putExtra("cert_reprobada", (extra.getInt("cert_reprobada")==1));
                    if (extra.has("imagen"))
                        intent.putExtra("imagen", extra.getString("imagen"));
                    if(notification.getNtid()>=6 && notification.getNtid()<=8){
                        //Es notificacion de foro, debe abrir los foros de una
                        intent.putExtra("foro", true);
                    }

                    // Request code 0, the same as the video case; close() finishes this screen
                    // right after the launch.
                    startActivityForResult(intent, 0);
                }
                else{
                    Log.i("FLIPDEBUG", "curso con plazo vencido");
                }

                readNotification(notification.getNid());
                break;
            case 2:
                // getJSONObject throws when "curso" is missing, so types 2 to 4 need the nested
                // course object even to reach the deadline check.
                JSONObject curso = extra.getJSONObject("curso");
                plazo_limite = curso.optInt("plazo_limite", 0);

                if(Item_Course.fechaEnPlazo(plazo_limite)) {
                    Intent intent = new Intent(this, Activity_Questionnaire.class);
                    // Each player screen gets its item id under "aid", taken from "ccid" here,
                    // from "vcid" for videos and from "pcid" for podcasts.
                    intent.putExtra("aid", extra.getString("ccid"));
                    startActivityForResult(intent, 1);
                }
                else{
                    Log.i("FLIPDEBUG", "curso con plazo vencido");
                }

                readNotification(notification.getNid());
                break;
            case 3:
                curso = extra.getJSONObject("curso");
                plazo_limite = curso.optInt("plazo_limite", 0);

                if(Item_Course.fechaEnPlazo(plazo_limite)) {
                    Intent intent = new Intent(this, Activity_Video.class);
                    intent.putExtra("type", "video");
                    intent.putExtra("aid", extra.getString("vcid"));
                    startActivityForResult(intent, 0);
                }
                else{
                    Log.i("FLIPDEBUG", "curso con plazo vencido");
                }

                readNotification(notification.getNid());
                break;
            case 4:
                curso = extra.getJSONObject("curso");
                plazo_limite = curso.optInt("plazo_limite", 0);

                if(Item_Course.fechaEnPlazo(plazo_limite)) {
                    Intent intent = new Intent(this, Activity_Podcast.class);
                    intent.putExtra("type", "podcast");
                    intent.putExtra("aid", extra.getString("pcid"));
                    startActivityForResult(intent, 5);
                }
                else{
                    Log.i("FLIPDEBUG", "curso con plazo vencido");
                }

                readNotification(notification.getNid());
                break;
        }

        close();
    }

    /**
     * Fetches "notificacion/<nid>". The response must have "valid" true and a non-null
     * "notification", or the screen closes. Missing or null fields fall back to 0, "-" or false,
     * so Item_Notification always gets a value.
     */
    private void getNotification(){
        try {
            JSONObject data = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken());

            FAPI.get("notificacion/" + nid, data).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(response.has("valid") && response.getBoolean("valid")){
                            if (response.has("notification") && !response.isNull("notification")){
                                JSONObject notification = response.getJSONObject("notification");

                                // This local nid hides the field, and the id sent by the server,
                                // not the one from the intent, is the one processNotification
                                // marks as read.
                                int nid = notification.has("nid") && !notification.isNull("nid")?notification.getInt("nid"):0;
                                int ntid = notification.has("ntid") && !notification.isNull("ntid")?notification.getInt("ntid"):0;
                                int tid = notification.has("tid") && !notification.isNull("tid")?notification.getInt("tid"):0;
                                String date = notification.has("date") && !notification.isNull("date")?notification.getString("date"):"-";
                                String message = notification.has("message") && !notification.isNull("message")?notification.getString("message"):"-";
                                boolean read = notification.has("read") && !notification.isNull("read") && notification.getBoolean("read");

                                // This is empty when "extra" is absent or null, so its required keys throw.
                                final JSONObject extra = response.has("extra") && !response.isNull("extra")? response.getJSONObject("extra") : new JSONObject();

                                Item_Notification item = new Item_Notification(nid, ntid, tid, date, message, read);
                                // processNotification closes the screen itself, so only the
                                // failure branches here call close().
                                processNotification(item, extra);
                            }
                            else{
                                Log.e("ERROR", "No user data");
                                close();
                            }
                        }
                        else{
                            Log.e("ERROR", "No valid data");
                            close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                        close();
                    }
                }

                @Override
                public void onError(ANError anError) {
                    anError.printStackTrace();
                    Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
                    close();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
            close();
        }
    }

    private void hideAndroidUI(){
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content extend under the status bar, and
        // FULLSCREEN hides that bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        hideSupportActionBar();
    }

    /**
     * Shows or hides the progress spinner with a fade animation.
     */
    private void showProgress(final boolean show) {
        // The fade length comes from the platform's short animation time. Visibility is set before
        // the alpha animation starts and set again in onAnimationEnd.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
