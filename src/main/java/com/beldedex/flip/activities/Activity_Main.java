/*
 * Starts the app and chooses between the login screen and the courses list. It reads the stored
 * user from DB_User_DataSource and loads its uid, token, colors and language into FAPI and this
 * activity. It asks Firebase for a device token asynchronously and reads an optional notification
 * id from the "nid" extra. Without a stored uid it opens Activity_Login. With one it calls the
 * "user_token" endpoint. A valid reply updates the stored user and pending flags before
 * goToCourses. An invalid or malformed reply calls FAPI.logOut. A network failure still goes to
 * courses using the cached data.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_User_DataSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity principal, chequea si el usuario ya inicio sesion.
 * Decide si mostrar la actividad de Login o la de lista de Cursos.
 */
public class Activity_Main extends AppCompatActivity_Flip
{
    // Id para las notificaciones
    public static final int NOTIFICACION_SIN_ID = -1;

    /**
     * Opened and closed around each use: once to read the user in onCreate and once to write the
     * refreshed data after a valid token check.
     */
    private DB_User_DataSource dataSource;
    private ProgressBar mProgressView;

    // Notificaciones
    private boolean perfil_pendiente = false;
    /**
     * These pending flags stay false unless a valid token reply sets them, and goToCourses passes
     * them to the courses screen as extras.
     */
    private boolean firmas_pendientes = false;
    private boolean feedback_certificacion_pendientes = false;
    /**
     * Stays NOTIFICACION_SIN_ID unless the launching intent carries a usable "nid", and it is
     * forwarded to the courses screen only when it differs from that value.
     */
    private int notification_id = NOTIFICACION_SIN_ID;

    /**
     * Defaults to "spanish". A stored language replaces it in onCreate, and an institution
     * language from the token reply replaces it again before goToCourses applies it.
     */
    private String language = "spanish";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dataSource = new DB_User_DataSource(this);
        dataSource.open();
        JSONObject userData = dataSource.userAsJSONObject();
        dataSource.close();

        hideSupportActionBar();

        Window w = getWindow();

        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.TRANSPARENT);

        mProgressView = findViewById(R.id.login_progress);
        mProgressView.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        String uid = "", token = "";

        boolean checkToken = false;
        if(userData.has("uid"))
        {
            try
            {
                // "uid" must be numeric: if getInt or getString throws, the catch leaves
                // checkToken false and the user is sent to login.
                uid = String.valueOf(userData.getInt("uid"));
                token = userData.getString("token");
                FAPI.setUID(uid);
                FAPI.setToken(token);
                if(userData.has("background_color") && !userData.isNull("background_color"))
                {
                    FAPI.setBackgroundColor(userData.getString("background_color"));
                }
                if(userData.has("foreground_color") && !userData.isNull("foreground_color"))
                {
                    FAPI.setForegroundColor(userData.getString("foreground_color"));
                }
                if(userData.has("language") && !userData.isNull("language"))
                {
                    language = userData.getString("language");
                }
                // Set only after uid and token were both read, so a partial read never triggers a
                // server check.
                checkToken = true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // The device token arrives later on a callback and is only handed to FAPI; nothing below
        // waits for it. A failed fetch just logs a warning.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task)
            {
                if (!task.isSuccessful())
                {
                    Log.w("FIREBASE", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // get new FCM registration token
                String token = task.getResult();

                FAPI.setDeviceToken(token);
            }
        });

        Intent intent = getIntent();

        int extra_notification_id = intent.getIntExtra("nid", NOTIFICACION_SIN_ID);
        notification_id = extra_notification_id;

        // Si "nid" viene como texto, getIntExtra retorna -1;
        // en ese caso se intenta convertir el texto a entero
        if (intent.hasExtra("nid") && extra_notification_id == NOTIFICACION_SIN_ID)
        {
            String extra_nid_string = intent.getStringExtra("nid");

            try
            {
                notification_id = Integer.parseInt(extra_nid_string);
            }
            catch (NumberFormatException e)
            {
                Log.d("FLIPDEBUG", "ID de notificación inválido: " + extra_nid_string);
            }
        }


        // Initialized before checkToken makes its FAPI request below.
        AndroidNetworking.initialize(getApplicationContext());

        Log.i("FLIPDEBUG", checkToken ? "checking token..." : "no checking token!");
        if(checkToken)
        {
            showProgress(true);
            checkToken(uid, token);
        }
        else
        {
            Intent intent_login = new Intent(this, Activity_Login.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back on login does not
            // return to this screen.
            intent_login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent_login);
        }
    }

    /**
     * hidden_log goes only to the error log, while text is what the user sees in Activity_Alert.
     */
    private void showError(String text, String hidden_log)
    {
        Log.e("Flip Token Error", hidden_log);

        Intent intent_error = new Intent(this, Activity_Alert.class);
        intent_error.putExtra("text", text);
        intent_error.putExtra("ok", getString(R.string.ok));
        startActivity(intent_error);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    private void goToCourses()
    {
        // Applies the language chosen by onCreate or by the token reply before the courses screen
        // opens.
        FAPI.changeLanguage(this, language);

        Intent intent_courses = new Intent(getApplicationContext(), Activity_Courses_Recycle.class);
        intent_courses.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent_courses.putExtra("perfil_pendiente", perfil_pendiente);
        intent_courses.putExtra("firmas_pendientes", firmas_pendientes);
        intent_courses.putExtra("feedback_certificacion_pendientes", feedback_certificacion_pendientes);

        if(notification_id != NOTIFICACION_SIN_ID)
        {
            intent_courses.putExtra("nid", notification_id);
        }

        startActivity(intent_courses);
    }

    private void checkToken(String uid, String token)
    {
        try
        {
            JSONObject request = new JSONObject();
            // api_version and origin are sent as strings along with the stored uid and token.
            request.put("user_id", uid).put("token", token).put("api_version", String.valueOf(9)).put("origin", String.valueOf(2));

            FAPI.get("user_token", request).getAsJSONObject(new JSONObjectRequestListener()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    showProgress(false);
                    try
                    {
                        // A missing "valid" counts as invalid and takes the logout branch.
                        if(response.has("valid") && response.getBoolean("valid"))
                        {
                            if(response.has("user_data"))
                            {
                                Log.i("FLIPDEBUG", "token is valid");

                                JSONObject user_data = response.getJSONObject("user_data");
                                // The id from the server reply, not the locally stored uid,
                                // selects the row to update.
                                String uid = user_data.getString("id");

                                ContentValues newUserData = new ContentValues();
                                // Optional fields that are missing or null are stored as empty
                                // strings, but "username" is required: if it is absent, getString
                                // throws and the catch logs the user out.
                                newUserData.put("email", user_data.has("email") && !user_data.isNull("email") ? user_data.getString("email") : "");
                                newUserData.put("username", user_data.getString("username"));
                                newUserData.put("first_name", user_data.has("first_name") && !user_data.isNull("first_name") ? user_data.getString("first_name") : "");
                                newUserData.put("last_name", user_data.has("last_name") && !user_data.isNull("last_name") ? user_data.getString("last_name") : "");
                                newUserData.put("rut", user_data.has("rut") && !user_data.isNull("rut") ? user_data.getString("rut") : "");
                                newUserData.put("serie_carnet", user_data.has("serie_carnet") && !user_data.isNull("serie_carnet") ? user_data.getString("serie_carnet") : "");
                                newUserData.put("phone", user_data.has("phone") && !user_data.isNull("phone") ? user_data.getString("phone") : "");

                                // Colors are both saved to the row and pushed to FAPI, so the
                                // current session and later launches use the same values. A
                                // missing institution or colors object leaves the earlier values
                                // in place.
                                if(user_data.has("institution") && !user_data.isNull("institution"))
                                {
                                    JSONObject institution = user_data.getJSONObject("institution");
                                    if(institution.has("colors") && !institution.isNull("colors"))
                                    {
                                        JSONObject colors = institution.getJSONObject("colors");
                                        if(colors.has("background") && !colors.isNull("background"))
                                        {
                                            String background_color = colors.getString("background");
                                            newUserData.put("background_color", background_color);
                                            FAPI.setBackgroundColor(background_color);
                                        }
                                        if(colors.has("foreground") && !colors.isNull("foreground"))
                                        {
                                            String foreground_color = colors.getString("foreground");
                                            newUserData.put("foreground_color", foreground_color);
                                            FAPI.setForegroundColor(foreground_color);
                                        }
                                    }
                                    if(institution.has("id") && !institution.isNull("id"))
                                    {
                                        newUserData.put("instid", institution.getInt("id"));
                                    }
                                    if(institution.has("language") && !institution.isNull("language"))
                                    {
                                        language = institution.getString("language");
                                        newUserData.put("language", language);
                                    }
                                }

                                dataSource.open();
                                dataSource.update(uid, newUserData);
                                dataSource.close();

                                // Each flag is true only when the key exists and is true.
                                // getBoolean is reached only after has succeeds, so a missing key
                                // gives false without throwing.
                                perfil_pendiente = user_data.has("perfil_pendiente") && user_data.getBoolean("perfil_pendiente");
                                firmas_pendientes = user_data.has("firmas_pendientes") && user_data.getBoolean("firmas_pendientes");
                                feedback_certificacion_pendientes = user_data.has("feedback_certificacion_pendientes") && user_data.getBoolean("feedback_certificacion_pendientes");

                                goToCourses();
                            }
                            else
                            {
                                String missing_data_error = "missing user data";

                                if (response.has("error_description"))
                                {
                                    String error_description = response.getString("error_description");

                                    // An empty error_description keeps the default text, so the
                                    // log never ends with a blank reason.
                                    if(error_description.length() > 0)
                                    {
                                        missing_data_error = error_description;
                                    }
                                }

                                // This branch neither opens courses nor shows an alert; it calls
                                // FAPI.logOut and only logs the reason.
                                FAPI.logOut(Activity_Main.this);

                                missing_data_error = "missing data error: " + missing_data_error;

                                Log.e("TOKEN ERROR", missing_data_error);
                            }
                        }
                        else
                        {
                            String invalid_data_error = "invalid";

                            if (response.has("error_description"))
                            {
                                String error_description = response.getString("error_description");

                                if (error_description.length() > 0)
                                {
                                    invalid_data_error = error_description;
                                }
                            }

                            FAPI.logOut(Activity_Main.this);

                            invalid_data_error = "invalid data error: " + invalid_data_error;

                            Log.e("TOKEN ERROR", invalid_data_error);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        FAPI.logOut(Activity_Main.this);

                        Log.e("TOKEN ERROR", "json response error: " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(ANError anError)
                {
                    // Connection or request failures still open the courses screen with the cached
                    // credentials, colors and language. The pending flags stay false because no
                    // reply was read.
                    showProgress(false);

                    goToCourses();

                    Log.e("TOKEN ERROR", "Connection or request error: " + anError.getLocalizedMessage());
                }
            });
        }
        catch (JSONException e)
        {
            // Reached only if the request body cannot be built; the user is logged out without any
            // request being sent.
            e.printStackTrace();
            showProgress(false);
            FAPI.logOut(Activity_Main.this);

            Log.e("TOKEN ERROR", "put params error: " + e.getLocalizedMessage());
        }
    }

    private void showProgress(final boolean show)
    {
        // The fade lasts the platform's short animation time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Visibility is set both at once and again when the alpha animation ends, so after the
        // fade it always matches show.
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
