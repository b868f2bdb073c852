/*
 * Collects a problem report (name, email, subject, message and optional attached documents) and
 * posts it to the server's support_message/ endpoint with device and build details. onCreate
 * prefills name and email from the locally stored user, wires both the action bar button and the
 * bottom button to sendSupport, and opens the system document picker, whose result
 * onActivityResult keeps in supportFileUri. sendSupport locks the form with enabledViews, turns
 * the chosen URIs into files and sends them; showAlert then opens Activity_Alert and closes this
 * screen. The send controls stay disabled while the message is empty.
 */
package com.beldedex.flip.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.BuildConfig;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Support_DataSource;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.utils.Broadcast_Time_In_App;
import com.beldedex.flip.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Support extends AppCompatActivity_Flip {

    private Button sendButton = null;
    private EditText supportText = null;

    private DB_Support_DataSource dataSource = null;
    private DB_User_DataSource dataUserSource = null;
    private JSONObject user = null;

    private EditText supportName = null;
    private EditText supportEmail = null;
    private Spinner supportSubject = null;
    private Button supportFileButton = null;
    private TextView supportFilename = null;
    /**
     * Filled by onActivityResult and read by sendSupport; each new picker result replaces the
     * previous selection rather than adding to it.
     */
    private List<Uri> supportFileUri = new ArrayList<>();
    /**
     * Tags the picker request started by the file button so onActivityResult can tell its result
     * apart.
     */
    private static final int READ_REQUEST_CODE = 42;

    private Menu menu = null;

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only on creation, so these FAPI settings are applied again
        // whenever the screen returns to the foreground.
        FAPI.setWatchVideo(false);
        FAPI.setContext("app");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        dataSource = new DB_Support_DataSource(this);
        dataUserSource = new DB_User_DataSource(this);
        // The user record is read once into a JSONObject and the source is closed straight away;
        // later code only uses the copy in user.
        dataUserSource.open();
        user = dataUserSource.userAsJSONObject();
        dataUserSource.close();

        showSupportActionBar(R.layout.action_bar_custom);
        setActionBarTitle(R.string.report_error);
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setActionBarRight(R.string.report);
        getActionBarRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSupport();
            }
        });
        // Looked up inside the custom view set by showSupportActionBar, so it must run after that
        // call.
        actionBarProgressBar = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_progress);
        // Tapping empty space on the screen drops focus and hides the keyboard.
        findViewById(R.id.activitySupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
            }
        });
        supportName = findViewById(R.id.supportName);
        supportEmail = findViewById(R.id.supportEmail);
        if (user.has("first_name")) {
            try {
                // first_name is required for the prefill and last_name falls back to empty; trim
                // removes the trailing space, so first_name Ana with no last name gives Ana rather
                // than Ana followed by a space.
                supportName.setText(String.format(
                        "%s %s",
                        user.getString("first_name"),
                        user.optString("last_name", "")
                ).trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (user.has("email")) {
            try {
                supportEmail.setText(user.getString("email"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        supportSubject = findViewById(R.id.reportSubject);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.report_error_subject_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The selected entry's text, not its index, is what sendSupport sends as asunto.
        supportSubject.setAdapter(adapter);

        supportText = findViewById(R.id.supportText);
        supportText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // The message field stays enabled while the send controls follow its content:
                // typing a first character enables them and deleting the last one disables them
                // again.
                enabledViews(true, !text.isEmpty());
            }
        });
        // With no horizontal scrolling and no line limit the message wraps and grows over several
        // lines, while the Done action below still applies.
        supportText.setHorizontallyScrolling(false);
        supportText.setMaxLines(Integer.MAX_VALUE);
        supportText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Done hides the keyboard, and returning true consumes the action; other actions
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearFocus();
                    result = true;
                }
                return result;
            }
        });

        supportFileButton = findViewById(R.id.supportFileBtn);
        supportFilename = findViewById(R.id.supportFilename);
        supportFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system document picker for openable documents of any type and allows
                // several at once; the chosen URIs come back in onActivityResult under
                // READ_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("*/*");
                startActivityForResult(intent, READ_REQUEST_CODE);
            }
        });

        sendButton = findViewById(R.id.supportSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSupport();
            }
        });

        // Starts with sending disabled because the message is empty; the TextWatcher only fires on
        // later edits.
        enabledViews(true, false);
    }

    private void sendSupport() {
        clearFocus();

        JSONObject jsonObject;
        String message;

        // An empty message never reaches the network: an alert is shown and this screen stays open
        // so the user can keep typing.
        if (!supportText.getText().toString().isEmpty()) {
            toggleActionBarProgressBar(true);
            // Locks the message field and both send controls so a second tap cannot start another
            // request while this one runs.
            enabledViews(false, false);

            // Without a connection nothing is sent or stored; showAlert reports it and closes the
            // screen.
            if (AppCompatActivity_Ext.connected) {
                try {
                    jsonObject = new JSONObject()
                            .put("user_id", FAPI.getUID())
                            .put("token", FAPI.getToken())
                            .put("name", supportName.getText().toString())
                            .put("email", supportEmail.getText().toString())
                            .put("asunto", supportSubject.getSelectedItem().toString())
                            .put("message", supportText.getText().toString())
                            .put("system", String.format("%s-%s", "android-", String.valueOf(Build.VERSION.SDK_INT)))
                            .put("model", Build.MODEL)
                            .put("flip_version", BuildConfig.VERSION_NAME)
                            .put("environment", BuildConfig.BUILD_TYPE);
                    // The array length matches the selection, so with no documents an empty array
                    // is passed to FAPI.post.
                    File[] files = new File[supportFileUri.size()];
                    if (!supportFileUri.isEmpty()) {
                        try {
                            for (int s = 0; s < supportFileUri.size(); s++)
                                files[s] = FileUtil.from(this, supportFileUri.get(s));
                        } catch (IOException e) {
                            // The report is not sent without a document that can't be copied; the
                            // screen stays open, so the form is unlocked.
                            toggleActionBarProgressBar(false);
                            enabledViews(true, true);
                            e.printStackTrace();
                            return;
                        }
                    }
                    // The documents travel under the archivos field next to the JSON fields.
                    FAPI.post("support_message/", jsonObject, files, "archivos").getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Both outcomes go through showAlert, which finishes this screen;
                                // the finally block hides the progress bar even if valid can't be
                                // read.
                                if (response.getBoolean("valid"))
                                    showAlert(getString(R.string.report_success), false);
                                else
                                    showAlert(getString(R.string.report_fail), false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                toggleActionBarProgressBar(false);
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A network or server failure is reported like a rejected report and
                            // also closes the screen.
                            showAlert(getString(R.string.report_fail), false);
                            toggleActionBarProgressBar(false);
                        }
                    });
                } catch (JSONException e) {
                    // The form is unlocked because the screen stays open, as when a document can't
                    // be copied.
                    toggleActionBarProgressBar(false);
                    enabledViews(true, true);
                    e.printStackTrace();
                }
            } else {
                message = getString(R.string.report_no_saving_no_internet);
                showAlert(message, false);
                toggleActionBarProgressBar(false);
            }
        } else {
            Intent intent = new Intent(this, Activity_Alert.class);
            intent.putExtra("text", getString(R.string.report_error_empty_text));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        }
    }

    /**
     * Shows message in Activity_Alert and then finishes this screen; when save is true it first
     * stores the message text, device model, SDK level, user id and FAPI's offline token date
     * through dataSource, opening and closing it around the write.
     */
    private void showAlert(String message, Boolean save) {
        if (save) {
            dataSource.open();
            dataSource.create(
                    supportText.getText().toString(),
                    Build.MODEL,
                    String.format("%s-%s", "android-", String.valueOf(Build.VERSION.SDK_INT)),
                    FAPI.getUID(),
                    FAPI.getOfflineTokenDateFormat()
            );
            dataSource.close();
        }

        Intent intent = new Intent(this, Activity_Alert.class);
        intent.putExtra("text", message);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        finish();
    }

    private void clearFocus() {
        // getCurrentFocus returns null when nothing has focus, and then there is no keyboard to
        // hide.
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * editText controls only the message field; button controls both send controls, and the action
     * bar button is drawn at half opacity while disabled. Name, email, subject and file button are
     * never changed here.
     */
    private void enabledViews(Boolean editText, Boolean button) {
        getActionBarRightButton().setEnabled(button);
        getActionBarRightButton().setAlpha(button ? 1F : 0.5F);
        sendButton.setEnabled(button);
        supportText.setEnabled(editText);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started here and stopped in onPause, so the Broadcast_Time_In_App service runs only
        // while this screen is in the foreground.
        startService(new Intent(this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopService(new Intent(this, Broadcast_Time_In_App.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // A cancelled picker or a null result leaves the earlier selection and its label
        // untouched.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            if (resultData != null) {
                supportFileUri.clear();
                // Several selected documents arrive as ClipData and the label shows their count
                // through the formatted string; a single document comes through getData instead,
                // with ClipData null.
                ClipData data = resultData.getClipData();
                if (data != null) {
                    for (int i = 0; i < data.getItemCount(); i++) {
                        ClipData.Item item = data.getItemAt(i);
                        supportFileUri.add(item.getUri());
                    }
                    supportFilename.setText(String.format(getString(R.string.report_error_file_selected_two_or), data.getItemCount()));
                } else {
                    supportFileUri.add(resultData.getData());

                    // Queries the document's display name for the label; if the cursor is null or
                    // empty the URI is still kept but the label keeps its previous text. The
                    // cursor is closed in finally on every path.
                    Cursor cursor = getContentResolver().query(resultData.getData(), null, null, null, null, null);
                    try {
                        String filename;
                        if (cursor != null && cursor.moveToFirst()) {
                            filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            supportFilename.setText(filename);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }

            }
        }
    }

}
