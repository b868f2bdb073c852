/*
 * Plays an activity's video through MediaPlayer on a TextureView and pauses it at timed questions,
 * while subclasses supply the activity type, item parsing, question and rating screens, data
 * source and progress reporting. onCreate loads the activity and its pending questions, either
 * from the local data source or from a network request, and then sets questionsReady. onResume
 * builds a player and polls until the questions are ready, then goes through streamURLReady to
 * mediaPlayerStart. onPrepared sizes the texture, seeks, and starts the tick and progress loops on
 * the shared Handler. Each tick updates currentTime and opens the question screen when the head of
 * times is reached, and postQuestion pops the answered question.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Activity_DataSource;
import com.beldedex.flip.items.Item_PlayerActivity;
import com.beldedex.flip.utils.Broadcast_Time_In_App;
import com.beldedex.flip.utils.DinamicUpperBar;
import com.beldedex.flip.utils.FlipActivityUtilities;
import com.beldedex.flip.utils.VideoControlsView;
import com.beldedex.flip.utils.questionnaire.ObjectQuestion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is registered as the player's prepared, info, error, seek and completion
 * listener and as the TextureView's surface listener, so all of those callbacks land on this
 * instance.
 */
public abstract class Activity_BaseActivity extends AppCompatActivity_Flip implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener {

    /**
     * Milliseconds after the latest delayAutoHide call before the controls fade, and only if the
     * video is still playing then.
     */
    protected static final int UI_TIME_AUTOHIDE = 2000;
    /**
     * Duration in milliseconds of every playerUI alpha fade, both in and out.
     */
    protected static final int UI_TIME_ANIMATION = 300;
    /**
     * Milliseconds between runs of updateProgress.
     */
    protected static final int UPDATE_PROGRESS_DELTA = 5000;
    /**
     * Milliseconds between polls of questionsReady by mediaPlayerQuestionReady, and the delay
     * before the first poll in onResume.
     */
    protected static final int CHECK_QUESTION_READY = 1000;
    /**
     * onInfo treats this code the same as rendering start, so it also hides the loading view.
     */
    protected static final int MEDIA_INFO_AUDIO_START = 10973;
    protected static final int MEDIA_ERROR_SYSTEM = -2147483648;
    protected DinamicUpperBar dinamicUpperBar;
    protected Surface surfacePlayer;
    protected TextureView textureView;
    protected VideoControlsView videoControls;
    protected RelativeLayout playerUI;
    protected LinearLayout loadingPlayer;
    protected TextView loadingPlayerText;
    /**
     * Set in onSurfaceTextureAvailable, with the callback's width and height swapped when the
     * configuration is not portrait, so both orientations store them in the same order.
     */
    protected int windowWidth, windowHeight;
    /**
     * Start equal to the window size and are shrunk once by setNewVideoSize to the video's aspect
     * ratio. setTextureView uses them swapped as the texture's layout size.
     */
    protected int maxWidth, maxHeight;
    /**
     * Video length in milliseconds from onPrepared. While it is zero, updateProgress does not
     * re-post itself.
     */
    protected int duration;

    /**
     * Set by the first setNewVideoSize call, so the aspect fit is computed once. Later calls only
     * reposition the texture, and only when exec is true.
     */
    protected boolean sizeSet = false;
    /**
     * Last playback position in milliseconds reported to onUpdatePlayer. It drives the resume seek
     * in onPrepared, the progress percentage, backToPlayer and the time check in postQuestion.
     */
    protected int currentTime = 0;

    /**
     * Set by onCompletion. After that, ticks stop enforcing segments, and postQuestion finishes
     * the activity once no question is left.
     */
    protected boolean activityComplete = false;
    /**
     * Seeded from activity.getSent() when the activity loads. finishActivity sets it, so the
     * rating branch is taken at most once.
     */
    protected boolean ratingShowed = false;
    /**
     * Becomes true only after every question has parsed. mediaPlayerQuestionReady waits for it
     * before any stream is opened.
     */
    protected Boolean questionsReady = false;

    //RESOURCES
    protected String streamURL;
    /**
     * Null until the local load or the network response builds it. The runnables and callbacks
     * below dereference it without checks.
     */
    protected Item_PlayerActivity activity;

    /**
     * Created by the subclass in createDataSource. Every use here is wrapped in its own open and
     * close pair.
     */
    protected DB_Activity_DataSource datasource;

    /**
     * Mirrors whether playerUI is faded in. The tap handler uses it to choose between play/pause
     * and just revealing the controls.
     */
    protected boolean uiVisible = true;
    /**
     * Set when a tick seeks back into a segment and cleared in onSeekComplete, so later ticks
     * issue no second seek while one is pending.
     */
    protected boolean isJumping = false;

    protected String acid;

    /**
     * Question times in milliseconds, kept in the same order and at the same indexes as questions.
     * The head is the time of the next question.
     */
    protected ArrayList<Integer> times;
    /**
     * Created in onResume, and released and set to null by onStop, finishActivity and onDestroy.
     * Code that touches it checks for null first.
     */
    public MediaPlayer mediaPlayer;

    /**
     * When true, onPrepared fits the texture to the video's own dimensions.
     */
    protected boolean resizeTexture = true;

    /**
     * Raw question JSON. In local mode, postQuestion strips each answered pgid from it and saves
     * the remainder.
     */
    protected JSONArray jsonQuestions;
    /**
     * Unanswered questions, with the current one at index 0.
     */
    protected ArrayList<ObjectQuestion> questions;
    /**
     * Receives each question popped by postQuestion. It is the only input to
     * calculateLocalEvaluation.
     */
    protected ArrayList<ObjectQuestion> answeredQuestions = new ArrayList<>();

    protected String activityType;
    protected Boolean isLocal;

    /**
     * Starts true so the first onResume builds a player. onStop sets it again, so a resume after a
     * stop rebuilds the player instead of only resuming playback.
     */
    protected boolean onStop = true;
    protected boolean isUrlEncoded = false;
    protected boolean hasStarted = false;
    /**
     * Returned to the caller as the "retry" result extra.
     */
    protected boolean new_retry = false;
    /**
     * While this is true, the first finishActivity call only records the request in
     * postCallToBackToCourse and returns. A second call proceeds.
     */
    protected boolean waitingForRetryFlag = false;
    protected boolean postCallToBackToCourse = false;
    protected boolean poll = false;
    protected boolean formativa = false;
    /**
     * Seek target in milliseconds, stored by jumpToTime when no player exists. onPrepared applies
     * it and then resets it to 0.
     */
    protected int backToPendient = 0;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity. Every runnable below runs on that thread.
     */
    protected final Handler mediaPlayerHandler = new Handler();
    /* PlayerRunnable is the generator of the MediaPlayer */
    protected final Runnable mediaPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by streamURLReady once the stream URL is known.
            mediaPlayerStart();
        }
    };

    /* Controlador del tiempo "actual" en text views para el reproductor */
    protected Runnable mediaPlayerTime = new Runnable() {
        // Re-posts itself with zero delay after each pass until onStop, finishActivity or
        // onDestroy removes it. An exception thrown before the re-post ends the loop.
        public void run() {
            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // The first tick that finds the player playing hides the loading view,
                        // which also covers streams that send no start info event.
                        if (!hasStarted) {
                            playerFirstStart();
                        }
                        //Times in milisecond
                        int actualTime = mediaPlayer.getCurrentPosition();
                        if (activity.hasSegments()) {
                            // Outside every segment, closestMilisecond gives the seek target, and
                            // -1 means no segment remains. For example, at 12000 ms a result of
                            // 20000 seeks there, while -1 ends the video through onCompletion.
                            if (!activity.secondInSegments(actualTime)) {
                                // isJumping blocks repeat seeks until the pending one completes,
                                // and activityComplete keeps onCompletion from being entered a
                                // second time.
                                if (!isJumping && !activityComplete) {
                                    actualTime = activity.closestMilisecond(actualTime);
                                    if (actualTime == -1) {
                                        onCompletion(mediaPlayer);
                                    } else {
                                        jumpToTime(actualTime);
                                        isJumping = true;
                                    }
                                }
                            }
                        }
                        // When a jump was just issued, this receives the jump target rather than
                        // the stale position, so currentTime and the progress bar move to it at
                        // once.
                        onUpdatePlayer(actualTime);
                    }
                }
                mediaPlayerHandler.postDelayed(mediaPlayerTime, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reached from both onInfo and the tick. Calling it again only re-hides the loading view.
     */
    private void playerFirstStart() {
        hasStarted = true;
        loadingPlayer.setVisibility(View.GONE);
    }

    /* Oculta la interfaz del reproductor si sigue visible mientras se reproduce */
    protected final Runnable autoHideUI = new Runnable() {
        @Override
        public void run() {
            try {
                // Fades only when the controls are visible and the video is playing, so a paused
                // video keeps its controls on screen.
                if (uiVisible && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    uiVisible = false;
                    playerUI.animate().alpha(0).setDuration(UI_TIME_ANIMATION).start();
                }
            } catch (Exception e) {

            }
        }
    };

    public void delayAutoHide() {
        // Removing the pending hide first means only the latest call's countdown can fade the
        // controls.
        mediaPlayerHandler.removeCallbacks(autoHideUI);
        mediaPlayerHandler.postDelayed(autoHideUI, UI_TIME_AUTOHIDE);
    }

    public void toggleUI(){
        // Showing the controls schedules an auto-hide, while hiding them cancels nothing and
        // schedules nothing.
        if (!uiVisible) {
            uiVisible = true;
            playerUI.animate().alpha(1).setDuration(UI_TIME_ANIMATION).start();
            delayAutoHide();
        }else{
            uiVisible = false;
            playerUI.animate().alpha(0).setDuration(UI_TIME_ANIMATION).start();
        }
    }

    public boolean isUIVisible(){
        return uiVisible;
    }

    /* Actualiza periódicamente el progreso de la actividad */
    protected Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (duration > 0) {
                // The percentage is truncated: 45000 ms of 180000 gives 25. It is stored and sent
                // only when it exceeds the stored progress, so the reported progress never goes
                // down.
                if((int) ((float) currentTime / (float) duration * 100f) > activity.getProgressAsInt()){
                    activity.setProgress(String.valueOf((int) ((float) currentTime / (float) duration * 100f)));
                    sendProgress();
                }
                mediaPlayerHandler.postDelayed(updateProgress, UPDATE_PROGRESS_DELTA);
            }
        }
    };

    /* PlayerQuestionReady is the handler to ready the MediaPlayer and check if the questions are ready*/
    protected final Runnable mediaPlayerQuestionReady = new Runnable() {
        @Override
        public void run() {
            // Drops any start that is still queued before deciding. If the questions are not
            // ready, the poll repeats every CHECK_QUESTION_READY ms.
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable);

            if (questionsReady) {
                // A URL cached by an earlier streamURLReady is reused after a resume. Otherwise
                // the item is asked for it and receives this activity.
                if (streamURL != null) {
                    streamURLReady(streamURL);
                } else {
                    activity.getUrlStream(Activity_BaseActivity.this);
                }
            } else {
                mediaPlayerHandler.postDelayed(mediaPlayerQuestionReady, CHECK_QUESTION_READY);
            }
        }
    };

    public void streamURLReady(String url){
        // Caching the URL lets a rebuilt player skip the lookup. Removing and then re-posting
        // leaves exactly one start queued.
        streamURL = url;
        mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable);

        mediaPlayerHandler.postDelayed(mediaPlayerRunnable, 0);
    }


    /**
     * Opens the alert screen with the given text. When finish is true, the player screen closes
     * behind the alert.
     */
    public void showMessage(String message, boolean finish){
        Intent alert_intent = new Intent(Activity_BaseActivity.this, Activity_Alert.class);
        alert_intent.putExtra("text", message);
        startActivity(alert_intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

        if(finish){
            finish();
        }
    }

    /**
     * The steps run in order: surface, data source, subclass config, listeners, then prepareAsync.
     * The surface may still be null here, in which case onSurfaceTextureAvailable attaches it
     * later. The completion listener is only set in onPrepared.
     */
    protected void mediaPlayerStart() {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surfacePlayer);
            try {
                mediaPlayer.setDataSource(streamURL);
                mediaPlayerConfig();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from setDataSource closes the player behind an alert naming the
                // activity type.
                showMessage(String.format(getString(R.string.activity_fail_url), getActivityType()), true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Keeps the screen awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideAndroidUI();

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        Intent intent = getIntent();
        acid = intent.getStringExtra("aid");
        isLocal = intent.getBooleanExtra("is_local", false);
        activityType = intent.getStringExtra("type");

        questions = new ArrayList<>();
        jsonQuestions = new JSONArray();
        times = new ArrayList<>();

        // Must run before either branch, since both use datasource.
        createDataSource();

        if (isLocal) {
            datasource.open();
            JSONObject localActivity = datasource.activityAsJSONObject(acid);
            datasource.close();
            try {
                // The stored "data" field is itself a JSON string holding the question array.
                jsonQuestions = new JSONArray(localActivity.getString("data"));

                datasource.open();
                // Answers already saved for this user and activity. Their pgids are skipped below.
                JSONArray userAnswers = datasource.activityAnswersFromUser(acid, FAPI.getUID());
                datasource.close();

                activity = createActivityFromLocalJSON(localActivity);
                ratingShowed = activity.getSent();

                // Preguntas ya respondidas por el usuario
                ArrayList<String> answeredPgids = new ArrayList<>();
                for (int i = 0; i < userAnswers.length(); i++) {
                    answeredPgids.add(userAnswers.getJSONObject(i).getString("pgid"));
                }

                for (int i = 0; i < jsonQuestions.length(); i++) {
                    JSONObject question = jsonQuestions.getJSONObject(i);
                    String pgid = question.getString("pgid");
                    String description = question.getString("description");
                    String type = question.getString("type");
                    String feedback = question.has("feedback") ? question.getString("feedback") : "";
                    // Question times arrive as seconds in a string. For example, "45" becomes
                    // 45000 ms.
                    int time = Integer.parseInt(question.getString("time")) * 1000;
                    // A missing "not_evaluated" key counts as false.
                    Boolean notEvaluated = question.has("not_evaluated") && question.getBoolean("not_evaluated");

                    // Only unanswered questions are added, and each time is added together with
                    // its question, so the two lists keep matching indexes.
                    if (!answeredPgids.contains(pgid)) {
                        Map<String, String> alternatives = new HashMap<>();
                        // Only types "1" and "2" carry "alts". Each alt is split at "_._" into key
                        // and text: "a_._Yes" maps a to Yes. Alts without exactly two parts are
                        // dropped, and a repeated key keeps its last text.
                        if (type.equals("1") || type.equals("2")) {
                            JSONArray alts = question.getJSONArray("alts");
                            for (int j = 0; j < alts.length(); j++) {
                                String[] parts = alts.getString(j).split("_._");
                                if (parts.length == 2) {
                                    alternatives.put(parts[0], parts[1]);
                                }
                            }
                        }
                        times.add(time);
                        JSONArray resp = question.has("resp") ? question.getJSONArray("resp") : null;
                        questions.add(new ObjectQuestion(pgid, description, type, time, alternatives, true, null, "", notEvaluated, feedback, resp));
                    }
                }
                // Set only after the whole list has parsed. On a JSONException the alert closes
                // the screen instead.
                questionsReady = true;
            } catch (JSONException e) {
                e.printStackTrace();
                showMessage(String.format(getString(R.string.activity_fail_url), getActivityType()), true);
            }

            datasource.open();
            // Runs after the parse whether or not it succeeded.
            datasource.addOfflineView(acid);
            datasource.close();
        } else {
            try {
                JSONObject params = new JSONObject()
                        .put("user_id", FAPI.getUID())
                        .put("token", FAPI.getToken());
                // The request is asynchronous, so the view lookups below run before activity
                // exists. Nothing that needs activity or questions may run until questionsReady is
                // set.
                FAPI.get(FlipActivityUtilities.getActivityDataEndpoint(getActivityType(), acid), params)
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Both a present and a true "valid" field are required.
                                    // Anything else is handled as an invalid response.
                                    if (response.has("valid") && response.getBoolean("valid")) {
                                        // The activity object sits under a key equal to the
                                        // activity type.
                                        JSONObject activityJson = response.getJSONObject(getActivityType());
                                        activity = createActivityFromJSON(activityJson);
                                        ratingShowed = activity.getSent();

                                        JSONArray jsonArray = activityJson.getJSONArray("preguntas");

                                        datasource.open();
                                        // Called before the questions are parsed. This branch adds
                                        // every question, answered or not.
                                        datasource.answersNeedToBeUpdated();
                                        datasource.close();

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject question = jsonArray.getJSONObject(i);
                                            String pgid = question.getString("pgid");
                                            String description = question.getString("description");
                                            String type = question.getString("type");
                                            String feedback = question.has("feedback") ? question.getString("feedback") : "";
                                            int time = Integer.parseInt(question.getString("time")) * 1000;

                                            Map<String, String> alternatives = new HashMap<>();
                                            if (type.equals("1") || type.equals("2")) {
                                                JSONArray alts = question.getJSONArray("alts");
                                                for (int j = 0; j < alts.length(); j++) {
                                                    String[] parts = alts.getString(j).split("_._");
                                                    if (parts.length == 2) {
                                                        alternatives.put(parts[0], parts[1]);
                                                    }
                                                }
                                            }

                                            // "not_evaluated" puede venir como booleano o como "1"
                                            Boolean notEvaluated = question.has("not_evaluated");
                                            // The key's mere presence starts the value at true and
                                            // then the real value is read. For example, true gives
                                            // true, while "1" gives true and "0" gives false.
                                            if (notEvaluated) {
                                                try {
                                                    if (question.get("not_evaluated").getClass().equals(Boolean.class)) {
                                                        notEvaluated = question.getBoolean("not_evaluated");
                                                    } else {
                                                        notEvaluated = question.getString("not_evaluated").equals("1");
                                                    }
                                                } catch (JSONException e) {

                                                }
                                            }

                                            times.add(time);
                                            JSONArray resp = question.has("resp") ? question.getJSONArray("resp") : null;
                                            questions.add(new ObjectQuestion(pgid, description, type, time, alternatives, true, null, "", notEvaluated, feedback, resp));
                                        }
                                        questionsReady = true;
                                    } else {
                                        Log.i("DEBUG", "Invalid data");
                                        String error;
                                        // A missing or JSON-null "error" becomes an empty string,
                                        // which takes the message path.
                                        if (response.has("error") && !response.isNull("error")) {
                                            error = response.getString("error");
                                        } else {
                                            error = "";
                                        }
                                        // Only these two errors end the session; any other invalid
                                        // response closes the player with a message.
                                        if (error.equals("invalid_token") || error.equals("invalid_user")) {
                                            FAPI.logOut(Activity_BaseActivity.this);
                                        } else {
                                            showMessage(String.format(getString(R.string.activity_fail_url), getActivityType()), true);
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.i("DEBUG", "JSON error");
                                    e.printStackTrace();
                                    showMessage(String.format(getString(R.string.activity_fail_url), getActivityType()), true);
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                Log.i("DEBUG", "Request error");
                                showMessage(String.format(getString(R.string.activity_fail_url), getActivityType()), true);
                            }
                        });
            } catch (JSONException e) {
                Log.i("DEBUG", "Pre request error");
                e.printStackTrace();
                showMessage(String.format(getString(R.string.activity_fail_url), getActivityType()), true);
            }
        }

        textureView = (TextureView) findViewById(R.id.activityVideoView);
        textureView.setSurfaceTextureListener(this);
        playerUI = (RelativeLayout) findViewById(R.id.activityVideoUI);
        videoControls = (VideoControlsView) findViewById(R.id.activityVideoControls);
        dinamicUpperBar = (DinamicUpperBar) findViewById(R.id.activityVideoBar);
        dinamicUpperBar.setColors();
        loadingPlayer = (LinearLayout) findViewById(R.id.activityVideoLoading);
        ((ProgressBar) findViewById(R.id.activityVideoLoadingProgress)).getIndeterminateDrawable()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Local playback hides the loading view immediately instead of waiting for the first
        // frame.
        if (isLocal) {
            loadingPlayer.setVisibility(View.GONE);
        }
        loadingPlayerText = (TextView) findViewById(R.id.activityVideoLoadingText);

        // Every change in system UI visibility re-applies the fullscreen flags, so the bars are
        // hidden again after the user reveals them.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideAndroidUI();
            }
        });
    }

    @Override
    protected  void onStart(){
        // Registers this screen as preActivity. onDestroy clears it.
        super.onStart();
        FAPI.setWatchVideo(true);
        AppCompatActivity_Flip.preActivity = this;
    }

    @Override
    protected void onStop() {
        // The player is released here. Because onStop is set, the next onResume rebuilds the
        // player and polls again, and currentTime is kept so onPrepared seeks back to it.
        super.onStop();

        FAPI.setWatchVideo(false);

        videoControls.togglePlaying(false);
        // onPrepared starts both loops again with the player rebuilt on resume.
        mediaPlayerHandler.removeCallbacks(mediaPlayerTime);
        mediaPlayerHandler.removeCallbacks(updateProgress);
        releaseMediaPlayer();
        onStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a stop, or on the first resume, a new player is built and the readiness poll
        // starts after CHECK_QUESTION_READY ms. After a mere pause, playback only resumes.
        if (onStop) {
            onStop = false;
            if(mediaPlayer == null){
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayerHandler.postDelayed(mediaPlayerQuestionReady, CHECK_QUESTION_READY);
        } else {
            videoControls.togglePlaying(true);
        }
        hideAndroidUI();

        FAPI.setWatchVideo(true);

        // Started on each resume and stopped in onPause.
        startService(new Intent(this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // The toggle is called only while playing, so a video that is already paused is not
            // started by it.
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                videoControls.togglePlaying();
            }
        }catch (Exception e){

        }
        FAPI.setWatchVideo(false);

        stopService(new Intent(this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player and then clearing every callback ends all loops, whichever paths
        // queued them.
        releaseMediaPlayer();
        // Ends every loop still queued, e.g. the tick re-posted after finishing from it.
        mediaPlayerHandler.removeCallbacksAndMessages(null);

        AppCompatActivity_Flip.preActivity = null;

        FAPI.setWatchVideo(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setUISizePosition();
        if (sizeSet) {
            setNewVideoSize(0, 0, true);
        }
        dinamicUpperBar.enableBar(newConfig.orientation);
        videoControls.enableControls(newConfig.orientation);
    }

    /**
     * Fullscreen with a stable layout, applied again each time the system bars change, and the
     * support action bar is hidden as well.
     */
    protected void hideAndroidUI(){
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        hideSupportActionBar();
    }

    /* Eventos para el MediaPlayer */

    //Se completa el MediaPlayer/Video
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            activityComplete = true;

            activity.setProgress("100");
            sendProgress();


            if (!times.isEmpty()) {
                setupQuestion();
            } else {
                finishActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Error del reproductor
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlayerError(mp, what, extra);
        return true;
    }

    //El Player termino de cargar, parsear y hacer cosas de invisibles, se puede comenzar a mostrar la interfaz o empezar la reproducción
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Rendering start, audio start and buffering end all hide the loading view, and buffering
        // start shows it again.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START || what == MEDIA_INFO_AUDIO_START
                || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            playerFirstStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            loadingPlayer.setVisibility(View.VISIBLE);
        }
        return false;
    }

    //El Player está listo para reproducir algo, es el mejor momento para comenzar a hacerlo y obtener información extra del recurso
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.setOnCompletionListener(this);

        if (resizeTexture) {
            // Fits the texture to the video's own dimensions the first time; later prepares reuse
            // the fitted size.
            setNewVideoSize(mp.getVideoWidth(), mp.getVideoHeight(), false);
        }

        duration = mediaPlayer.getDuration();
        videoControls.setDuration(duration);
        videoControls.setLastProgress(activity.getProgressAsInt());
        videoControls.setContext(this);

        // Starts the zero-delay tick and the first progress check after UPDATE_PROGRESS_DELTA ms.
        mediaPlayerHandler.post(mediaPlayerTime);
        mediaPlayerHandler.postDelayed(updateProgress, UPDATE_PROGRESS_DELTA);

        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the controls visible, a tap restarts the hide timer and toggles play. With
                // them hidden, a tap only reveals them.
                if(uiVisible){
                    delayAutoHide();
                    videoControls.togglePlaying();
                }else{
                    toggleUI();
                }
            }});

        // Seek the video
        if (currentTime > 0) {
            mediaPlayer.seekTo(currentTime);
        }
        // A nonzero backToPendient, stored by a jump made without a player, overrides the resume
        // seek. Each seek here also starts playback through onSeekComplete.
        if(backToPendient != 0) {
            mediaPlayer.seekTo(backToPendient);
            backToPendient = 0;
        }

        videoControls.togglePlaying(true);
        delayAutoHide();
        dinamicUpperBar.setup(activity.getTitle(), this);
    }


    //Se terminó de cambiar la posición del reproductor, se reanuda la reproducción
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Every completed seek resumes playback, including seeks made while paused, such as
        // backToPlayer or a pending jump.
        mp.start();
        if (isJumping) {
            isJumping = false;
        }
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfacePlayer = new Surface(surface);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            maxWidth = width;
            maxHeight = height;
            windowWidth = width;
            windowHeight = height;
        } else {
            maxWidth = height;
            maxHeight = width;
            windowWidth = height;
            windowHeight = width;
        }
        setUISizePosition();

        // The surface can arrive after mediaPlayerStart has already run, so it is attached here to
        // the existing player.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surfacePlayer);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture; the Surface made from it is
        // released here.
        surfacePlayer.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    @Override
    public void onBackPressed() {
        finishActivity();
    }


    /**
     * Lays the loading view out as a box windowHeight wide and windowWidth tall. In portrait, it
     * turns the box -90 degrees about its center and offsets it so that center sits at the window
     * center. For example, with 1080 by 1920: x = 540 - 960 = -420 and y = 960 - 540 = 420.
     * Integer halves are used.
     */
    public void setUISizePosition() {
        float newX, newY;
        int newRotation;

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            newX = (windowWidth / 2) - (windowHeight / 2);
            newY = (windowHeight / 2) - (windowWidth / 2);
            newRotation = -90;
        } else {
            // Unrotated, the window-sized box sits at the window's origin.
            newX = 0;
            newY = 0;
            newRotation = 0;
        }

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(windowHeight, windowWidth);

        loadingPlayer.setLayoutParams(params);
        loadingPlayer.setX(newX);
        loadingPlayer.setY(newY);
        loadingPlayer.setRotation(newRotation);
    }

    /**
     * Works like setUISizePosition but sizes the texture as maxHeight by maxWidth and centers it
     * in the window. For example, in landscape with a 1920 by 1080 window and a full-window fit,
     * both offsets are 0.
     */
    public void setTextureView() {
        float newX, newY;
        int newRotation;

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            newX = (windowWidth / 2) - (maxHeight / 2);
            newY = (windowHeight / 2) - (maxWidth / 2);
            newRotation = -90;
        } else {
            newX = (windowHeight / 2) - (maxHeight / 2);
            newY = (windowWidth / 2) - (maxWidth / 2);
            newRotation = 0;
        }

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(maxHeight, maxWidth);

        textureView.setLayoutParams(params);
        textureView.setX(newX);
        textureView.setY(newY);
        textureView.setRotation(newRotation);
    }


    //Esto se ejecuta en dos momentos: (1) Cuando el reproductor de video está listo para iniciar el video. (2) Cuando hay un cambio en la orientación
    protected void setNewVideoSize(int videoWidth, int videoHeight, boolean exec) {
        // Example: in portrait with max 1080 by 1920 and a 1280x720 video, ratio = 0.5625 and
        // maxWidth = 0.5625 × 1920 = 1080. Neither cap applies, so the texture is laid out 1920
        // wide by 1080 tall and turned -90 degrees.
        if (!sizeSet) {
            sizeSet = true;
            int orientation = getResources().getConfiguration().orientation;

            float ratio;
            if (videoWidth > videoHeight) {
                ratio = (float) videoHeight / videoWidth;
                maxWidth = (int) (ratio * maxHeight);
            } else {
                ratio = (float) videoWidth / videoHeight;
                maxHeight = (int) (ratio * maxWidth);
            }
            // These caps keep the fitted size within the window while keeping the same ratio.
            if (maxWidth > windowWidth) {
                maxWidth = windowWidth;
                maxHeight = (int) (maxWidth / ratio);
            }
            if (maxHeight > windowHeight) {
                maxHeight = windowHeight;
                maxWidth = (int) (maxHeight * ratio);
            }

            setTextureView();
        } else {
            if (exec) {
                setTextureView();
            }
        }

    }


    protected void releaseMediaPlayer() {
        // Calls reset before release, then nulls the reference so that every null check elsewhere
        // skips the old player.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    protected void showRating() {
        // Opens the subclass's rating screen with the activity id and title. This screen stays
        // open behind it, because backToCourse is not called on this path.
        Intent rating_intent = new Intent(Activity_BaseActivity.this, getRatingClass());
        rating_intent.putExtra("acid", activity.getAcid());
        rating_intent.putExtra("title", activity.getTitle());

        startActivity(rating_intent);

        FAPI.setWatchVideo(false);
    }

    /**
     * Whole percentage of correct answers over the evaluable ones answered here, truncated: 2 of 3
     * gives 66, and no evaluable ones gives 0.
     */
    private int calculateLocalEvaluation(){
        int totals = 0;
        int corrects = 0;

        for(ObjectQuestion question : answeredQuestions){
            totals += question.countEvaluables();
            corrects += question.countCorrects();
        }

        return totals > 0 ? corrects*100/totals : 0;
    }

    public void finishActivity() {
        // While a retry is pending, only the first call is deferred; postCallToBackToCourse lets
        // the next call go through.
        if (waitingForRetryFlag && !postCallToBackToCourse) {
            postCallToBackToCourse = true;
            return;
        }
        // Stops the three loops before releasing the player, so none of them runs against a
        // released player.
        if (mediaPlayer != null) {
            mediaPlayerHandler.removeCallbacks(autoHideUI);
            mediaPlayerHandler.removeCallbacks(mediaPlayerTime);
            mediaPlayerHandler.removeCallbacks(updateProgress);
            releaseMediaPlayer();
        }

        // The rating branch needs all four conditions: not yet shown, not sent, the video
        // completed, and every question answered. Without student feedback on the activity, it
        // goes straight back to the course.
        if (!ratingShowed && !activity.getSent() && activityComplete && questions.isEmpty()) {
            ratingShowed = true;
            if (activity.hasFeedbackAlumno()) {
                showRating();
            } else {
                backToCourse();
            }
        } else {
            backToCourse();
        }
    }

    protected void backToCourse() {

        // Times are whole seconds, truncated: 95500 ms becomes "95".
        String actualTime = String.valueOf(currentTime / 1000);
        String durationTime = String.valueOf(duration / 1000);

        Intent returnIntent = new Intent();
        // The id extra is keyed by the activity's own ID column name, so the caller must read it
        // under that key.
        returnIntent.putExtra(activity.getIDColumn(), activity.getAcid());
        returnIntent.putExtra("progress", activity.getProgress());
        returnIntent.putExtra("sent", activity.getSent());
        returnIntent.putExtra("duration", durationTime);
        returnIntent.putExtra("current_time", actualTime);
        returnIntent.putExtra("retry", new_retry);
        returnIntent.putExtra("local_evaluation", calculateLocalEvaluation());
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    protected void setupQuestion() {
        // Pauses the video and opens the subclass's question screen, passing flags from the
        // activity. The question stays at the head of both lists until postQuestion pops it.
        if (!times.isEmpty()) {
            videoControls.togglePlaying(false);

            Intent question_intent = new Intent(Activity_BaseActivity.this, getQuestionClass());
            question_intent.putExtra("acid", activity.getAcid());
            question_intent.putExtra("title", activity.getTitle());
            question_intent.putExtra("local", activity.isLocal());
            question_intent.putExtra("poll", activity.getPoll());
            question_intent.putExtra("formativa", activity.getFormativa());
            question_intent.putExtra("video", getVideoType());
            question_intent.putExtra("has_feedback", activity.hasFeedback());

            startActivity(question_intent);

            FAPI.setWatchVideo(false);
        }
    }

    /**
     * The question fires as soon as the position reaches the head time. For example, with times
     * [30000, 90000], a tick at 30012 ms opens the first question.
     */
    protected void onUpdatePlayer(int actualTime) {
        currentTime = actualTime;
        videoControls.setProgress(actualTime);

        if (!times.isEmpty() && times.get(0) <= actualTime) {
            setupQuestion();
        }
    }

    public void jumpToTime(int actualTime) {
        if (mediaPlayer != null) {
            mediaPlayer.getCurrentPosition();
            // From API 26 the seek lands on the closest frame. On older versions the target is
            // moved 300 ms later. With no player, the jump is stored in backToPendient for
            // onPrepared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(actualTime, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(actualTime + 300);
            }
        } else {
            // Sin reproductor, se deja pendiente el salto
            backToPendient = actualTime;
        }
    }

    /**
     * Returns the head of questions, or null when none is left.
     */
    public ObjectQuestion currentQuestion() {
        if (questions.isEmpty()) {
            return null;
        }

        return questions.get(0);
    }

    public ObjectQuestion postQuestion() {
        if (!times.isEmpty()) {
            // In local mode, the answered pgid is also removed from jsonQuestions and the
            // remainder is saved. JSON entries that fail to parse are skipped.
            if (activity.isLocal()) {
                String pgid = questions.get(0).getPgid();

                JSONArray newJsonQuestions = new JSONArray();
                for (int i = 0; i < jsonQuestions.length(); i++) {
                    try {
                        JSONObject question = jsonQuestions.getJSONObject(i);

                        String currentPgid = question.getString("pgid");
                        if (!currentPgid.equals(pgid)) {
                            newJsonQuestions.put(question);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                jsonQuestions = newJsonQuestions;

                datasource.open();
                datasource.saveUserAnswers(activity.getAcid(), newJsonQuestions);
                datasource.close();
            }

            // Pops the head of both lists together, keeping their indexes matched, and keeps the
            // question for the local evaluation.
            times.remove(0);
            answeredQuestions.add(questions.remove(0));
        }

        // Returns null when no question is left, or when the next one is still ahead and the video
        // has not completed. With no question left and the video complete, this finishes the
        // activity; otherwise playback resumes watching. For example, with times [30000, 32000]
        // and currentTime 33000, the second question is returned at once. After completion, every
        // remaining question is returned in turn.
        if (times.isEmpty() || times.get(0) > currentTime && !activityComplete) {
            if (activityComplete) {
                finishActivity();
            } else {
                FAPI.setWatchVideo(true);
            }
            return null;
        }

        return currentQuestion();
    }

    public void setSent() {
        // Marking the activity as sent first makes finishActivity skip the rating branch.
        activity.setSent(true);
        finishActivity();
    }

    public void backToPlayer(int secondsBack) {
        // The target is clamped at 0. For example, currentTime 20000 with -30 gives max(-10000, 0)
        // = 0.
        jumpToTime(Math.max(currentTime + secondsBack * 1000, 0));
        FAPI.setWatchVideo(true);
    }

    public void backToPlayer() {
        // Defaults to jumping 30 seconds back.
        backToPlayer(-30);
    }

    /**
     * Also names the activity in failure messages, the data endpoint and the key of the response
     * object.
     */
    protected abstract String getActivityType();
    /**
     * Runs between setDataSource and prepareAsync, so any player setting it makes applies before
     * preparation.
     */
    protected abstract void mediaPlayerConfig();
    protected abstract Item_PlayerActivity createActivityFromJSON(JSONObject response);
    protected abstract Item_PlayerActivity createActivityFromLocalJSON(JSONObject response);
    protected abstract Class<?> getQuestionClass();
    protected abstract Class<?> getRatingClass();
    protected abstract int getVideoType();
    protected abstract void createDataSource();
    /**
     * Receives every player error. onError has already marked the error as handled.
     */
    protected abstract void onPlayerError(MediaPlayer mp, int what, int extra);
    /**
     * Called from updateProgress and onCompletion, always after activity.setProgress has stored
     * the new value.
     */
    protected abstract void sendProgress();
}
