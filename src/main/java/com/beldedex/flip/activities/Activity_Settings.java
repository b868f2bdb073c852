/*
 * Settings screen offering edit profile, support, sign out and the app version. onCreate reads the
 * stored user once from the local user database and hides the support entries when has_support is
 * 0. Sign out takes two steps: the button opens a confirmation alert for a result, and
 * onActivityResult logs out only when that alert returns RESULT_OK with a true "result" extra.
 * onStart prepares the sign-in clients and FAPI flags on every start, and the in-app time service
 * runs only between onResume and onPause.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.beldedex.flip.BuildConfig;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.microsoft.AuthenticationHelper;
import com.beldedex.flip.utils.Broadcast_Time_In_App;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Settings extends AppCompatActivity_Flip {

    private DB_User_DataSource dataSource;
    private JSONObject user;

    private GoogleSignInClient mGoogleSignInClient;

    private AuthenticationHelper mAuthHelper = null;

    @Override protected void onStart() {
        super.onStart();
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Obtained as the helper's shared instance, built with the application context rather than
        // this activity.
        mAuthHelper = AuthenticationHelper.getInstance(getApplicationContext());

        // Set on every start, which follows onCreate, so returning to settings from other screens
        // restores these FAPI values.
        FAPI.setWatchVideo(false);
        FAPI.setContext("app");
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        showSupportActionBar(R.layout.action_bar_custom);

        // Action bar
        setActionBarTitle(R.string.settings);

        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        hideActionBarRight();

        // The data source is opened only for this single read and closed right away; user is a
        // snapshot that does not follow later profile edits.
        dataSource = new DB_User_DataSource(this);
        dataSource.open();
        user = dataSource.userAsJSONObject();
        dataSource.close();

        // Edit profile button
        Button edit = findViewById(R.id.editProfileButton);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(Activity_Settings.this, Activity_EditProfile.class);
                startActivity(intent);
            }
        });

        TextView supportTextView = findViewById(R.id.supportTextView);
        Button supportButton = findViewById(R.id.supportButton);

        try {
            // A missing has_support key throws into the catch and leaves both support views
            // visible with no click listener on the button.
            if(user.getInt("has_support") == 0) {
                supportTextView.setVisibility(View.GONE);
                supportButton.setVisibility(View.GONE);
            } else {
                supportButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Intent intent = new Intent(Activity_Settings.this, Activity_Support.class);
                        startActivity(intent);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sign out button
        Button signOut = findViewById(R.id.signOutButton);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(Activity_Settings.this, Activity_Alert.class);
                intent.putExtra("text", getString(R.string.sign_out_text));
                intent.putExtra("ok", getString(R.string.yes));
                intent.putExtra("cancel", getString(R.string.cancel));
                // FAPI.ALERT_LOG_OUT is the request code that onActivityResult matches.
                startActivityForResult(intent, FAPI.ALERT_LOG_OUT);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
            }
        });

        // Version TextView
        TextView versionTextView = findViewById(R.id.versionTextView);
        String version = getString(R.string.version_);
        // The version name is formatted into the version_ string resource.
        versionTextView.setText(String.format(version, BuildConfig.VERSION_NAME));

    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == FAPI.ALERT_LOG_OUT && resultCode == RESULT_OK) {
            // Cancelling the alert, or a false result, leaves the user signed in.
            Boolean result = data.getBooleanExtra("result", false);
            if(result)
                FAPI.logOut(this);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Started on every resume and stopped on every pause, so the service runs only while this
        // screen is in front.
        Intent intent = new Intent(this, Broadcast_Time_In_App.class);
        startService(intent);
    }

    @Override protected void onPause() {
        super.onPause();
        Intent intent = new Intent(this, Broadcast_Time_In_App.class);
        stopService(intent);
    }
    
}
