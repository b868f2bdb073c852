/*
 * Runs the sign-in screen through three routes: the username and password form, Google Sign-In,
 * and a Microsoft token obtained through MSAL and checked with Graph. Every route ends in a
 * UserLoginTask, an AsyncTask that posts to one of three endpoints and turns the JSON reply into a
 * LoginResponse. A valid reply stores the user row, sets the FAPI session, refreshes four local
 * tables on the UI thread and opens the courses screen as a new task. A multiple-account reply
 * fills the static gAccounts and tokenJson and opens an account picker. The picker's result comes
 * back through onActivityResult and starts a second task with the chosen account.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_ActivityFile_Datasource;
import com.beldedex.flip.databases.DB_Podcasts_DataSource;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.databases.DB_Videos_DataSource;
import com.beldedex.flip.microsoft.AuthenticationHelper;
import com.beldedex.flip.microsoft.GraphHelper;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Login extends AppCompatActivity_Flip implements View.OnClickListener {

    // UI references.
    private EditText mUserNameView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private ProgressBar mProgressView;
    /**
     * Static, so it outlives this activity instance; it is set from the reply's "users" array only
     * when the server reports more than one account for the login.
     */
    public static JSONArray gAccounts;
    /**
     * Holds the reply's "tokenJSON" for a Google multi-account login, or the Microsoft access
     * token (overwritten in onPostExecute), and is sent back as "token" once the picker returns an
     * account.
     */
    public static String tokenJson;
    /**
     * Request code of the alert shown for an obsolete app; onActivityResult tests it after the
     * FAPI codes, so an equal FAPI value would be caught by an earlier branch instead.
     */
    public static int UPDATE_APP_FINISH_REQUEST = 3;

    /**
     * Compared with the reply's "error" field; a match turns an invalid login into
     * LoginResponseType.Obsolete.
     */
    public static String api_obsolete_string = "app_version_obsolete";
    /**
     * Compared with the reply's "error" field; a match sets LoginResponse.is_password_invalid.
     */
    public static String user_invalid_password = "fail_login";

    /**
     * Non-null while a login request is in flight; attemptLogin returns early while it is set, and
     * onPostExecute and onCancelled reset it. The Google and Microsoft paths assign it without
     * that check.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Taken from the helper's getInstance with the application context and signed out at the end
     * of onCreate, so each visit to this screen starts with no Microsoft account.
     */
    private AuthenticationHelper mAuthHelper = null;
    private DB_User_DataSource datasource;
    private DB_Videos_DataSource videodatasource;
    private DB_Podcasts_DataSource podcastdatasource;
    private DB_Questionnaire_DataSource  questionnairedatasource;
    private DB_ActivityFile_Datasource activityfiledatasource;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * The three pending flags are read from user_data on the worker thread and forwarded as extras
     * to the courses screen; each is true only when its key is present and true.
     */
    private boolean perfil_pendiente = false;
    private boolean firmas_pendientes = false;
    private boolean feedback_certificacion_pendientes = false;
    /**
     * Defaults to "spanish" and is replaced only when the institution sends a language; because it
     * is a field, a value from an earlier attempt on this screen stays for a later reply that has
     * none.
     */
    private String language = "spanish";


    @Override
    protected void onStart() {
        super.onStart();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        hideSupportActionBar();

        Window window = getWindow();
        // setStatusBarColor takes effect only while the window draws its own system bar
        // backgrounds, so the flag is added before the transparent colour is applied.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Taps on the background, the form, the username block and the logo all go to onClick,
        // which clears focus and hides the soft keyboard.
        findViewById(R.id.loginMainLayout).setOnClickListener(this);
        findViewById(R.id.login_form).setOnClickListener(this);

        findViewById(R.id.login_form_username).setOnClickListener(this);
        findViewById(R.id.login_flip_logo).setOnClickListener(this);

        // Set up the login form.
        mUserNameView = findViewById(R.id.username);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Starts the login either on the IME action id stored in R.integer.login or on
                // IME_NULL, which a hardware Enter key sends; returning true consumes the event so
                // the field does not handle it as well.
                if (id == getResources().getInteger(R.integer.login) || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Asks for a server auth code bound to the server client id instead of a usable token; the
        // code is later posted as "authcode" for the backend to exchange. The scopes add email,
        // profile and the Classroom course, roster and coursework access.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(getString(R.string.google_server_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.email"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.profile"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/classroom.coursework.me"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/classroom.coursework.students"))
                .build();

// Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        Button mGoogleSignInButton = findViewById(R.id.googleButton);
        mGoogleSignInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The picked account comes back in onActivityResult under FAPI.GOOGLE_SIGN_IN.
                startActivityForResult(signInIntent, FAPI.GOOGLE_SIGN_IN);
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        // Tints the indeterminate spinner white; SRC_ATOP keeps the drawable's alpha and replaces
        // only its colour.
        mProgressView.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The five datasources are created once here; each use later opens and closes its own
        // around the call.
        datasource = new DB_User_DataSource(this);
        videodatasource = new DB_Videos_DataSource(this);
        podcastdatasource = new DB_Podcasts_DataSource(this);
        questionnairedatasource = new DB_Questionnaire_DataSource(this);
        activityfiledatasource = new DB_ActivityFile_Datasource(this);

        // Forgot password button
        Button forgotButton = findViewById(R.id.forgotPasswordButton);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent intent = new Intent(Activity_Login.this, Activity_Forgot_Password.class);
                // Prefills the reset screen with whatever is typed in the username field, which
                // may be empty.
                intent.putExtra("username", mUserNameView.getText().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });

        Button termsButton = findViewById(R.id.termsButton);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse(getString(R.string.terms_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }
        });

        Button policyButton = findViewById(R.id.policyButton);
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse(getString(R.string.policy_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }
        });

        Button officeButton = findViewById(R.id.officeButton);
        officeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown at once; it is hidden again by the callback's onError or
                // onCancel, by a Graph failure, or by onPostExecute of the task that follows.
                doInteractiveSignIn();
                showProgress(true);
            }
        });

        mAuthHelper = AuthenticationHelper.getInstance(getApplicationContext());
        mAuthHelper.signOut();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Ignores the call while an earlier form login is still running, so repeated taps or Enter
        // presses do not post twice.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String username = mUserNameView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that a username was entered.
        if (TextUtils.isEmpty(username)) {
            mUserNameView.setError(getString(R.string.error_field_required));
            focusView = mUserNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
            // Clears focus and hides the keyboard before the form fades out.
            clearFocus();

            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // The typed username goes in as the task's email argument, which doInBackground posts
            // as the "username" body field.
            mAuthTask = new UserLoginTask(username, password);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean showProgress) {
        // Sets visibility right away and sets it again when each fade ends, so a view is left GONE
        // or VISIBLE to match the flag once its alpha change finishes.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(showProgress ? 0f : 1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(showProgress ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Picks the endpoint and body fields in doInBackground, which request code is used for the
     * account picker, and which provider is signed out after a failed login.
     */
    private enum LoginType {Flip, Google, Microsoft }

    @Override
    public void onClick(View v) {
        clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For Google Sign-In, getResult throws ApiException when the sign-in is cancelled or
        // fails, which leads to the alert below; otherwise the account's server auth code starts a
        // Google task.
        if (requestCode == FAPI.GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                clearFocus();

                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                showProgress(true);
                mAuthTask = new UserLoginTask(account.getServerAuthCode());
                mAuthTask.execute((Void) null);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                Log.e("GOOGLE LOGIN", "Error al intentar iniciar sesión con Google (" + e.getStatusCode() + "): " + e.getMessage());
                e.printStackTrace();

                Intent intent = new Intent(this, Activity_Alert.class);
                intent.putExtra("text", getString(R.string.google_sign_in_error));
                intent.putExtra("ok", getString(R.string.ok));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        }
        else if ( (requestCode == FAPI.GOOGLE_ACCOUNT_SELECTED) ||  (requestCode == FAPI.MICROSOFT_ACCOUNT_SELECTED)) {
            // Both picker results arrive here; the request code alone tells whether the choice
            // belongs to the Google or the Microsoft flow.
            Boolean isGoogle = (requestCode == FAPI.GOOGLE_ACCOUNT_SELECTED);

            String account = data.getStringExtra("username");
            // The sentinel "-1" signs out of the provider that started the round and starts no
            // login.
            if (account.equals("-1")) {
                if (isGoogle) {
                    mGoogleSignInClient.signOut();
                }
                else {
                    mAuthHelper.signOut();
                }
            }
            else {
                clearFocus();

                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                showProgress(true);
                // The chosen account is sent with the stored tokenJson. For Google it becomes
                // "username" with the "token" field; for Microsoft mEmail and mUsername both hold
                // it, so the builder receives "username" twice with the same value.
                mAuthTask = new UserLoginTask(isGoogle, account, Activity_Login.tokenJson);
                mAuthTask.execute((Void) null);
            }
        }
        else if (requestCode == UPDATE_APP_FINISH_REQUEST) {
            // Runs after the obsolete-version alert closes and opens the app's store page through
            // the market scheme; when no app handles that scheme, ActivityNotFoundException falls
            // back to the web page.
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    private void clearFocus()
    {
        // Does nothing when no view has focus; otherwise it hides the keyboard with the window
        // token of the focused view.
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * An inner, non-static class so its default message can call the activity's getString; its
     * defaults are type Valid and the unknown-error text. Every branch of doInBackground
     * overwrites type.
     */
    public class LoginResponse
    {
        public LoginResponseType type = LoginResponseType.Valid;
        public boolean is_password_invalid = false;
        public String errorDescription = getString(R.string.unknown_error);
    }

    /**
     * onPostExecute treats Valid and Multiple separately and shows an alert for every other value;
     * Obsolete alone opens that alert for a result.
     */
    private enum LoginResponseType { Valid, Invalid, Multiple, MissingUserData, ParsingError, ConnectionError, Obsolete }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, LoginResponse> {

        private final String mUsername;
        private final String gToken;
        private final String microsoftToken;
        private final String mEmail;
        private final String mPassword;
        private final String gAuthCode;
        private final LoginType loginType;

        /**
         * The form login: username and password, and no provider tokens.
         */
        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
            gAuthCode = null;
            gToken = null;
            microsoftToken = null;
            mUsername = null;
            loginType = LoginType.Flip;
        }

        /**
         * The first Google step: only the server auth code is posted.
         */
        UserLoginTask(String authCode) {
            loginType = LoginType.Google;

            gAuthCode = authCode;
            mEmail = null;
            mPassword = null;
            gToken = null;
            microsoftToken = null;
            mUsername = null;

        }

        /**
         * The second round after the account picker, or a Microsoft login from Graph; the boolean
         * picks which token field is filled, and mEmail is set in both cases.
         */
        UserLoginTask(Boolean isGoogle, String email, String token) {

            if (isGoogle) {
                loginType = LoginType.Google;
                gToken = token;
                gAuthCode = null;
                microsoftToken = null;
                mUsername = null;
            }
            else {
                loginType = LoginType.Microsoft;
                microsoftToken = token;
                mUsername = email;
                gToken = null;
                gAuthCode = null;
            }

            mEmail = email;
            mPassword = null;
        }

        @Override
        protected LoginResponse doInBackground(Void... par) {

            // Execute the API call, and get the response (synchronously!)
            String apiCall = "";

            // The endpoint name is added to FAPI.API_URL; any type other than Flip or Google falls
            // through to the Microsoft endpoint.
            if (loginType == LoginType.Flip) {
                apiCall = "user_login";
            }
            else if (loginType == LoginType.Google) {
                apiCall = "user_login_google";
            }
            else {
                apiCall = "user_login_microsoft";
            }

            // Each body field is added only when its value is non-null. For example, a Google
            // auth-code task posts just "authcode", and the Microsoft task from getUserCallback
            // posts just "token", because its email is null.
            ANRequest.PostRequestBuilder postRequestBuilder = AndroidNetworking.post(FAPI.API_URL + apiCall);

            if (mEmail != null) {
                postRequestBuilder.addBodyParameter("username", mEmail);
            }

            if (mPassword != null) {
                postRequestBuilder.addBodyParameter("password", mPassword);
            }

            if (gAuthCode != null) {
                postRequestBuilder.addBodyParameter("authcode", gAuthCode);
            }

            if (gToken != null) {
                postRequestBuilder.addBodyParameter("token", gToken);
            }

            if (microsoftToken != null) {
                postRequestBuilder.addBodyParameter("token", microsoftToken);
            }

            if (mUsername != null) {
                postRequestBuilder.addBodyParameter("username", mUsername);
            }

            // These two fixed fields are sent only on the form login.
            if (loginType == LoginType.Flip) {
                postRequestBuilder.addBodyParameter("api_version", String.valueOf(9));
                postRequestBuilder.addBodyParameter("origin", String.valueOf(2));
            }

            ANRequest postRequest = postRequestBuilder.build();
            // executeForJSONObject blocks until the reply arrives, which is why it runs in
            // doInBackground on the worker thread and not on the UI thread.
            ANResponse<JSONObject> response = postRequest.executeForJSONObject();

            LoginResponse loginResponse = new LoginResponse();

            // Check for a connection error or success, and fill the
            // login response accordingly.

            if (response.isSuccess()) {
                // Check if we were able to log in correctly
                try {
                    JSONObject data = response.getResult();
                    // "valid" is required: getBoolean throws JSONException when it is missing or
                    // not a boolean, and the catch below reports ParsingError.
                    boolean valid = data.getBoolean("valid");

                    if (!valid) {
                        if (data.has("error_description")) {
                            String errorDescription = data.getString("error_description");

                            // An empty or missing description falls back to the sign_in_invalid
                            // text; for example
                            // {"valid":false,"error":"app_version_obsolete","error_description":""}
                            // gives type Obsolete with that fallback text.
                            if (errorDescription.length() > 0) {
                                loginResponse.errorDescription = errorDescription;
                            }
                            else {
                                loginResponse.errorDescription = getString(R.string.sign_in_invalid);
                            }
                        }
                        else {
                            loginResponse.errorDescription = getString(R.string.sign_in_invalid);
                        }

                        if (data.has("error") &&
                                data.getString("error").equals(user_invalid_password)) {
                            loginResponse.is_password_invalid = true;
                        }

                        if (data.has("error") &&
                                data.getString("error").equals(api_obsolete_string)) {
                            loginResponse.type = LoginResponseType.Obsolete;
                        }
                        else {
                            loginResponse.type = LoginResponseType.Invalid;
                        }
                    }
                    else {
                        // Check if we have a multiple account situation

                        if (data.has("multiple") && data.getBoolean("multiple") == true) {
                            Activity_Login.gAccounts = data.getJSONArray("users");
                            Activity_Login.tokenJson = data.getString("tokenJSON");

                            loginResponse.type = LoginResponseType.Multiple;
                        }
                        else {
                            // If the response has the user info, persist it.
                            // Otherwise, report the missing user data.

                            if (data.has("user_data")) {
                                // Get the user information
                                JSONObject user = data.getJSONObject("user_data");

                                // id, email, username and the top-level token are required and
                                // throw when missing; the optional text fields below stay "" when
                                // they are absent or JSON null.
                                String uid = user.getString("id");
                                String email = user.getString("email");
                                String username = user.getString("username");
                                String first_name = "";
                                String last_name = "";
                                String rut = "";
                                String serie_carnet = "";
                                String phone = "";
                                String token = data.getString("token");

                                if (user.has("first_name") && !user.isNull("first_name"))
                                {
                                    first_name = user.getString("first_name");
                                }

                                if (user.has("last_name") && !user.isNull("last_name"))
                                {
                                    last_name = user.getString("last_name");
                                }

                                if (user.has("rut") && !user.isNull("rut"))
                                {
                                    rut = user.getString("rut");
                                }

                                if (user.has("serie_carnet") && !user.isNull("serie_carnet"))
                                {
                                    serie_carnet = user.getString("serie_carnet");
                                }

                                if (user.has("phone") && !user.isNull("phone"))
                                {
                                    phone = user.getString("phone");
                                }

                                Boolean support = false;
                                Boolean notifications = false;
                                String background_color = null;
                                String foreground_color = null;
                                Integer institution_id = null;

                                if (data.has("features")) {
                                    JSONObject features = data.getJSONObject("features");

                                    // optBoolean falls back to false for a missing key, and the
                                    // two flags are stored as 1 or 0.
                                    support = features.optBoolean("support", false);
                                    notifications = features.optBoolean("notifications", false);
                                }

                                if (user.has("institution") && !user.isNull("institution")) {
                                    JSONObject institution = user.getJSONObject("institution");

                                    if (institution.has("colors") && !institution.isNull("colors")) {
                                        JSONObject colors = institution.getJSONObject("colors");

                                        background_color = colors.isNull("background") ? null : colors.optString("background");
                                        foreground_color = colors.isNull("foreground") ? null : colors.optString("foreground");

                                        // Each colour is pushed to FAPI as soon as it is read,
                                        // before the user row is written.
                                        if (colors.has("background") && !colors.isNull("background")) {
                                            background_color = colors.getString("background");
                                            FAPI.setBackgroundColor(background_color);
                                        }

                                        if (colors.has("foreground") && !colors.isNull("foreground")) {
                                            foreground_color = colors.getString("foreground");
                                            FAPI.setForegroundColor(foreground_color);
                                        }
                                    }

                                    // institution_id stays null without an institution id; getInt
                                    // throws when the value is not numeric.
                                    if (institution.has("id") && !institution.isNull("id")) {
                                        institution_id =  institution.getInt("id");
                                    }

                                    if (institution.has("language") && !institution.isNull("language"))
                                    {
                                        language = institution.getString("language");
                                    }
                                }

                                // The row is written through open, create and close on the worker
                                // thread, with the language current at this point.
                                datasource.open();
                                datasource.create(uid, email, username, first_name, last_name, token, support ? 1 : 0, notifications ? 1 : 0, rut, serie_carnet, phone, background_color, foreground_color, institution_id, language);
                                datasource.close();

                                // The FAPI session gets the uid and token from the same reply that
                                // was stored, and only then is the device token sent.
                                FAPI.setUID(user.getString("id"));
                                FAPI.setToken(data.getString("token"));
                                FAPI.sendDeviceToken(FAPI.getDeviceToken());

                                loginResponse.type = LoginResponseType.Valid;

                                perfil_pendiente = (user.has("perfil_pendiente") && user.getBoolean("perfil_pendiente") == true);
                                firmas_pendientes = (user.has("firmas_pendientes") && user.getBoolean("firmas_pendientes") == true);
                                feedback_certificacion_pendientes = (user.has("feedback_certificacion_pendientes") && user.getBoolean("feedback_certificacion_pendientes") == true);
                            }
                            else {
                                // A valid reply with neither "multiple" nor "user_data" reports
                                // MissingUserData; a non-empty server description replaces the
                                // default unknown-error text.
                                if (data.has("error_description")) {
                                    String errorDescription = data.getString("error_description");

                                    if (errorDescription.length() > 0) {
                                        loginResponse.errorDescription = errorDescription;
                                    }
                                }

                                loginResponse.type = LoginResponseType.MissingUserData;
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    loginResponse.type = LoginResponseType.ParsingError;
                    e.printStackTrace();
                }
            } else {
                // Covers any request that did not succeed as JSON, so no reply field is read.
                loginResponse.errorDescription = getString(R.string.connection_error);
                loginResponse.type = LoginResponseType.ConnectionError;
            }

            return loginResponse;
        }

        @Override
        protected void onPostExecute(LoginResponse response) {

            // Cleared before anything else so that a form login can start again from any of the
            // branches below.
            mAuthTask = null;
            showProgress(false);

            if (response.type == LoginResponseType.Valid) {
                // copyMaster(null) runs on each of the four tables, each opened and closed in
                // turn, on the UI thread before the courses screen opens.
                videodatasource.open();
                videodatasource.copyMaster(null);
                videodatasource.close();

                podcastdatasource.open();
                podcastdatasource.copyMaster(null);
                podcastdatasource.close();

                questionnairedatasource.open();
                questionnairedatasource.copyMaster(null);
                questionnairedatasource.close();

                activityfiledatasource.open();
                activityfiledatasource.copyMaster(null);
                activityfiledatasource.close();

                // The language is applied before the next screen is created so that it starts with
                // the institution's language.
                FAPI.changeLanguage(Activity_Login.this, language);

                Context context = getApplicationContext();
                Intent intent = new Intent(context, Activity_Courses_Recycle.class);
                // NEW_TASK with CLEAR_TASK clears the back stack, so Back from the courses screen
                // does not return to this login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("perfil_pendiente", perfil_pendiente);
                intent.putExtra("firmas_pendientes", firmas_pendientes);
                intent.putExtra("feedback_certificacion_pendientes", feedback_certificacion_pendientes);

                startActivity(intent);
            }
            else if (response.type == LoginResponseType.Multiple)
            {
                if (loginType == LoginType.Microsoft)
                {
                    // A Microsoft reply's tokenJSON is replaced by the Microsoft access token, so
                    // the second round resends that token; a Google round keeps the server's
                    // tokenJSON.
                    Activity_Login.tokenJson = microsoftToken;
                }

                Intent intent = new Intent(Activity_Login.this, Activity_Select_Account.class);

                // The request code decides which branch of onActivityResult handles the picker's
                // answer and which provider the second task uses.
                int requestCode = (loginType == LoginType.Google) ? FAPI.GOOGLE_ACCOUNT_SELECTED : FAPI.MICROSOFT_ACCOUNT_SELECTED;
                startActivityForResult(intent, requestCode);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
            else {
                Log.e("FLIP LOGIN ERRROR", response.type.toString());
                Intent intent = new Intent(Activity_Login.this, Activity_Alert.class);
                intent.putExtra("text", response.errorDescription);
                intent.putExtra("ok", getString(R.string.ok));

                // Only the obsolete case waits for the alert to close, so that onActivityResult
                // can then open the store page.
                if (response.type == LoginResponseType.Obsolete) {
                    startActivityForResult(intent, UPDATE_APP_FINISH_REQUEST);
                }
                else {
                    startActivity(intent);
                }

                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

                // After a failed Google or Microsoft login, that provider's session is cleared; a
                // form login has nothing to sign out.
                if (loginType == LoginType.Google) {
                    mGoogleSignInClient.signOut();
                }
                else if (loginType == LoginType.Microsoft) {
                    mAuthHelper.signOut();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the same state as onPostExecute so that a cancelled task does not block the
            // next attempt.
            mAuthTask = null;
            showProgress(false);
        }
    }

    private void doSilentSignIn()
    {
        // Uses the same callback as the interactive sign-in, so success leads to the same Graph
        // lookup and task.
        mAuthHelper.acquireTokenSilently(getAuthCallback());
    }

    private void doInteractiveSignIn()
    {
        mAuthHelper.acquireTokenInteractively(this, getAuthCallback());
    }

    /**
     * The callback does not log in by itself: on success it hands the access token to the Graph
     * lookup, whose callback starts the task.
     */
    public AuthenticationCallback getAuthCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                String accessToken = authenticationResult.getAccessToken();
                Log.d("AUTH", "Access token acquired");

                GraphHelper.getInstance().getUser(accessToken, getUserCallback(accessToken));
            }

            @Override
            public void onError(MsalException exception) {
                // Check the type of exception and handle appropriately
                Boolean showAlert = true;

                // A UI-required error, or a client error with code "no_current_account", restarts
                // the interactive sign-in and shows no alert; any other error shows the connection
                // alert.
                if (exception instanceof MsalUiRequiredException) {
                    Log.d("AUTH", "Interactive login required");
                    doInteractiveSignIn();
                    showAlert = false;
                } else if (exception instanceof MsalClientException) {
                    MsalClientException clientException = (MsalClientException)exception;
                    if ("no_current_account".equals(clientException.getErrorCode()))
                    {
                        Log.d("AUTH", "No current account, interactive login required");
                        doInteractiveSignIn();
                        showAlert = false;
                    }
                    else
                    {
                        Log.e("AUTH", "Client error authenticating", exception);
                    }
                } else if (exception instanceof MsalServiceException) {
                    // Exception when communicating with the STS
                    Log.e("AUTH", "Service error authenticating", exception);
                }

                // The spinner is hidden on every error path, including the two that reopen the
                // interactive sign-in.
                showProgress(false);

                if (showAlert)
                {
                    Intent intent = new Intent(Activity_Login.this, Activity_Alert.class);
                    intent.putExtra("text", getString(R.string.connection_error));
                    intent.putExtra("ok", getString(R.string.ok));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                }
            }

            @Override
            public void onCancel() {
                // User canceled the authentication
                Log.d("AUTH", "Authentication canceled");
                showProgress(false);
            }
        };
    }

    private ICallback<User> getUserCallback(final String accessToken) {
        return new ICallback<User>() {
            @Override
            public void success(final User user) {
                // The server reads the account's mail (or else its userPrincipalName) from Graph
                // with this token, so it logs in only the account Microsoft signed in.
                Activity_Login.this.runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          // Passes a null email, so only "token" is posted;
                                                          // this task replaces mAuthTask without the in-flight
                                                          // check that attemptLogin makes.
                                                          mAuthTask = new UserLoginTask(false, null, accessToken);
                                                          mAuthTask.execute((Void) null);
                                                      }
                                                  }
                );
            }

            @Override
            public void failure(ClientException ex) {
                Log.e("AUTH", "Error getting /me", ex);

                // The UI work is posted to the main thread because this callback can run on a
                // background thread; the spinner is hidden and the connection alert shown, and no
                // task is started.
                Activity_Login.this.runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          showProgress(false);

                                                          Intent intent = new Intent(Activity_Login.this, Activity_Alert.class);
                                                          intent.putExtra("text", getString(R.string.connection_error));
                                                          intent.putExtra("ok", getString(R.string.ok));
                                                          startActivity(intent);
                                                          overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

                                                      }
                                                  }
                );
            }
        };
    }
}
