/*
 * Runs a paged questionnaire screen that subclasses complete by supplying the questions, intent
 * handling, answer sending and exit behavior. onCreate wires the action bar and the prev/next
 * buttons, reads the "aid" extra into acid, and then calls processIntent and getQuestions.
 * initializeAdapter must run before paging, evaluation or setEnabledViews, because all of these
 * use pagerAdapter. Evaluation works in rounds: evaluateAnswers resets the counters and asks each
 * question view to evaluate, and setAnswer counts the reports until the total triggers
 * sendAnswers. The file, gallery and camera pickers park the requesting view in questionFile until
 * onActivityResult hands it the chosen Uri.
 */
package com.beldedex.flip.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;
import com.beldedex.flip.utils.Broadcast_Time_In_App;
import com.beldedex.flip.utils.CustomTypefaceSpan;
import com.beldedex.flip.utils.questionnaire.Button_Index_Questionnaire;
import com.beldedex.flip.utils.questionnaire.GridAdapter_QuestionsIndex;
import com.beldedex.flip.utils.questionnaire.ObjectQuestion;
import com.beldedex.flip.utils.questionnaire.PagerAdapter_Activity;
import com.beldedex.flip.utils.questionnaire.QuestionView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class also listens to its own ViewPager, so every page change refreshes the title, the nav
 * buttons and the index highlight.
 */
public abstract class Activity_Activity extends AppCompatActivity_Flip implements ViewPager.OnPageChangeListener {
    /**
     * These are the directions accepted by moveToQuestionDirection; any other value leaves the
     * page unchanged.
     */
    public static final int PAGE_MOVE_LEFT = -1;
    public static final int PAGE_MOVE_RIGHT = 1;

    /**
     * These request codes are shared by the startActivityForResult calls here and the branches of
     * onActivityResult, so each one must stay distinct.
     */
    public static final int RATING_SEND_OR_SAVED = 1;
    public static final int QUESTION_FILE_SELECTED = 2;
    public static final int USER_CONFIRM_EXIT = 0;
    /**
     * Holds the view waiting for a picker result; it is set when a picker launches and cleared
     * once a Uri has been delivered to it.
     */
    protected QuestionView questionFile=null;
    public static final int QUESTION_FILE_TAKE_PHOTO = 3;
    public static final int QUESTION_FILE_SELECT_PHOTO_GALLERY = 4;
    /**
     * This is the permission request code for the camera; it goes to requestPermissions, not to
     * onActivityResult.
     */
    public static final int REQUEST_CAMERA = 5;

    protected Typeface fontawesome;
    /**
     * Holds the value of the "aid" intent extra, which is passed on to the pager adapter.
     */
    protected String acid;

    /**
     * This is the number of setAnswer calls that completes a round; sendAnswers fires only on the
     * call where the count equals it, so with 3 the third call sends, and with 0 no call does.
     */
    protected int totalValidQuestion = 0;
    /**
     * These are per-round counters reset by evaluateAnswers: all reports, OK reports, and OK
     * reports that are obligatory.
     */
    protected int currentValidQuestion = 0;
    protected int currentValidQuestionComplete = 0;

    protected int totalObligatoryQuestion = 0;
    protected int currentObligatoryQuestion = 0;
    /**
     * Collects answer data by key during one round; evaluateAnswers replaces it with a new object
     * each time.
     */
    protected JSONObject dataMerge;
    protected RelativeLayout loadingLayout;

    //UI
    protected PagerAdapter_Activity pagerAdapter;
    protected GridView gridview;
    protected Button prevButton, nextButton;
    /**
     * isIndexShow tracks the index grid, blockAction rejects toggles while the fade runs, and
     * finishActivity sets exit_activity before leaving.
     */
    protected boolean isIndexShow = false, blockAction = false, exit_activity = false, new_retry = false;
    protected ViewPager viewPager;

    protected ArrayList<ObjectQuestion> questions;
    protected JSONArray jsonQuestions;

    //feedback
    protected abstract boolean hasFeedbackAlumno();

    protected abstract void goToRating(String result);

    // PROCESAR INTENT
    protected abstract void processIntent(Intent intent);

    //OBJETOS
    protected abstract void getQuestions();

    public abstract void backToCourse(boolean skipValidation);

    public abstract boolean hasFeedback();

    public abstract boolean isFormativa();

    // ENVIO DE RESPUESTA API
    protected abstract void sendAnswers();

    protected abstract void sendAnswersFail(String extra);


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from a picker or an alert.
        FAPI.setWatchVideo(false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questionnaire);
        showSupportActionBar(R.layout.action_bar_custom);


        // A tap on the title toggles the question index, the left button leaves, and the right
        // button evaluates all answers.
        getActionBarTitle().setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                toggleIndexView();
            }
        });
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToCourse();
            }
        });
        getActionBarRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evaluateAnswers();
            }
        });

        // The lookup uses the custom action bar view installed by showSupportActionBar, so it must
        // come after that call.
        actionBarProgressBar = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_progress);

        loadingLayout = findViewById(R.id.loading_layout);
        viewPager = findViewById(R.id.questionnaireViewpager);
        viewPager.addOnPageChangeListener(this);
        gridview = findViewById(R.id.questionnaire_index_view);

        prevButton = findViewById(R.id.questionnaire_prev_btn);

        nextButton = findViewById(R.id.questionnaire_next_btn);

        // Prev steps back one page directly, while next goes through moveToNextQuestion, which may
        // evaluate instead of moving.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToQuestionDirection(PAGE_MOVE_LEFT);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToNextQuestion();
            }
        });

        // The icon font styles only the first character of the previous label and the last
        // character of the next label, so each glyph string must be a single char.
        fontawesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        SpannableStringBuilder text = new SpannableStringBuilder(String.format("%s %s", getResources().getString(R.string.fa_chevron_left), getResources().getString(R.string.questionnaire_previous)));
        text.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        prevButton.setText(text);

        text = new SpannableStringBuilder(String.format("%s %s", getResources().getString(R.string.questionnaire_next), getResources().getString(R.string.fa_chevron_right)));
        text.setSpan(new CustomTypefaceSpan("", fontawesome), text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        nextButton.setText(text);

        // acid is read before processIntent, and both run before getQuestions.
        Intent intent = getIntent();
        acid = intent.getStringExtra("aid");
        processIntent(intent);

        // The lists are created right before getQuestions so that it can fill them.
        questions = new ArrayList<>();
        jsonQuestions = new JSONArray();
        getQuestions();
    }

    /**
     * In a formative questionnaire, an evaluable, non-poll question that is still unanswered is
     * evaluated in place instead of advancing; any other question moves one page right. This
     * relies on questions and the pager views sharing indices.
     */
    protected void moveToNextQuestion() {
        if (questions.size() == 0) {
            return;
        }
        int currentPage = viewPager.getCurrentItem();
        ObjectQuestion q = questions.get(currentPage);
        if (isFormativa() && q.isEvaluable() && !q.getPoll() && !q.isAnswered()) {
            pagerAdapter.getQuestionsViews().get(currentPage).evaluateAnswer(false, true);
        } else {
            moveToQuestionDirection(PAGE_MOVE_RIGHT);
        }
    }

    /**
     * Shows the 1-based page and the total; for example, current item 2 of 10 gives "3 de 10",
     * followed by an arrow that flips with isIndexShow.
     */
    protected void setTitle() {
        if(questions != null) {
            setActionBarTitle(String.format("%s de %s %s", viewPager.getCurrentItem() + 1, questions.size(), isIndexShow ? "\u25B2" : "\u25BC "));
        }
    }


    /**
     * Funcion llamada al presionar los botones de evaluacion, debe validar si
     * hay preguntas no contestadas aun en el quesitonnaire o no
     */

    public void evaluateAnswers() {
        toggleActionBarProgressBar(true);
        ListIterator<QuestionView> i = pagerAdapter.getQuestionsViews().listIterator();

        // The counters and dataMerge are reset before any view evaluates, so reports from a
        // previous round cannot carry over.
        dataMerge = new JSONObject();
        currentValidQuestion = 0;
        currentValidQuestionComplete = 0;
        currentObligatoryQuestion = 0;

        while (i.hasNext()) {
            QuestionView questionView = i.next();
            // Views of type "4" are skipped and are not asked to evaluate.
            if (questionView.getQuestion().getType().equals("4")) {
                continue;
            }
            questionView.evaluateAnswer(true);
        }
    }

    /**
     * Disables or enables all the views on all the currently generated questionviews
     *
     * @param enabled boolean to set if the views should be enabled or disabled
     */

    protected void setEnabledViews(boolean enabled, boolean finish) {
        // Also dims the evaluate button to half opacity while disabled; only the views the adapter
        // has already generated are affected.
        ListIterator<QuestionView> i = pagerAdapter.getQuestionsViews().listIterator();
        getActionBarRightButton().setEnabled(enabled);
        getActionBarRightButton().setAlpha(enabled ? 1.0f : 0.5f);

        while (i.hasNext()) {
            i.next().setEnabledViews(enabled, finish);
        }
    }

    /**
     * Called once per evaluated question. Every call counts toward the total, whether or not the
     * answer is OK. Only OK answers count as complete, and also as obligatory when obligatory is
     * true.
     */
    public void setAnswer(Boolean isOk, String key, JSONObject data, Boolean obligatory) {
        // The count rises before the OK check, so failed answers still move the round toward
        // sendAnswers.
        currentValidQuestion += 1;

        if (isOk) {
            currentValidQuestionComplete += 1;
            if (obligatory) {
                currentObligatoryQuestion += 1;
            }
            if (data != null) {
                try {
                    // data must hold an object under key itself; a missing key throws
                    // JSONException, which is only printed, so the question still counts as
                    // complete but without merged data.
                    dataMerge.put(key, data.getJSONObject(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        // The equality check makes sendAnswers fire once, on the exact call that reaches the
        // total.
        if (currentValidQuestion == totalValidQuestion) {
            sendAnswers();
        }
    }


    /**
     * The default exit keeps the subclass validation by passing skipValidation as false.
     */
    public void backToCourse() {
        backToCourse(false);
    }

    @Override
    public void onBackPressed() {

        backToCourse();
    }

    /**
     * Shows a message in 'Activity_Alert' with just one button to dismiss the alert
     *
     * @param message The message to be shown in the alert
     */


    public void showMessage(String message, boolean skipValidation) {
        // The alert is started without a result request, so its button choice does not come back
        // here.
        Intent alert = new Intent(this, Activity_Alert.class);
        alert.putExtra("text", message);
        startActivity(alert);
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

        // When true, this screen finishes right after launching the alert, so it is gone by the
        // time the alert closes.
        if (skipValidation) {
            this.finish();
        }
    }

    public void showMessage(int message) {
        this.showMessage(this.getString(message), false);
    }

    /**
     * Toggles to show or hide Index Grid
     */
    protected void toggleIndexView() {

        // Toggles that arrive during the 200 ms fade are dropped; onAnimationEnd clears the flag.
        if (!blockAction) {
            blockAction = true;
            if (isIndexShow) {
                Animation animation;

                animation = new AlphaAnimation(1, 0);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(200);


                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        blockAction = false;
                        // The grid is hidden only after the fade-out, so it stays visible while it
                        // fades.
                        gridview.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                gridview.startAnimation(animation);

            } else {
                // The grid is made visible before the fade-in starts so the animation can be seen.
                gridview.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                alphaAnimation.setDuration(200);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        blockAction = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });


                gridview.startAnimation(alphaAnimation);
            }
            // The flag flips at once, not at animation end, so the title arrow updates
            // immediately.
            isIndexShow = !isIndexShow;
            setTitle();
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs on every scroll frame, keeping the title and buttons current in the middle of a
        // swipe.
        setTitle();
        updateUI(position);
    }

    @Override
    public void onPageSelected(int position) {
        setTitle();
        updateUI(position);
        // Checks that position is within the adapter's count before telling that view it is shown.
        if (pagerAdapter.getCount() > position) {
            pagerAdapter.getQuestionsViews().get(position).onDisplayQuestion();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        setTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The time service runs only while this screen is in the foreground; onPause stops it.
        startService(new Intent(Activity_Activity.this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopService(new Intent(Activity_Activity.this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaves without validation only when the confirm alert returned OK with result true.
        if (requestCode == USER_CONFIRM_EXIT) {
            if (resultCode == RESULT_OK && data.getBooleanExtra("result", false)) {
                backToCourse(true);
            }
        } else if (requestCode == RATING_SEND_OR_SAVED){
            backToCourse();
        }else if (requestCode == QUESTION_FILE_SELECTED || requestCode == QUESTION_FILE_TAKE_PHOTO || requestCode == QUESTION_FILE_SELECT_PHOTO_GALLERY) {
            // Needs a view set by takePhoto, selectPhoto or selectFile; a cancelled picker leaves
            // questionFile as it was.
            if (resultCode == RESULT_OK && questionFile != null) {
                // comprobamos que haya devuelto una uri
                // clipData -> multiple file selection
                ClipData clipData = data != null ? data.getClipData() : null;
                Uri uriData = null;

                if (clipData == null) {
                    uriData = data != null ? data.getData() : null;
                } else {
                    // se toma solo el primero porque la pregunta es de 1 solo archivo
                    Uri[] uris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris[i] = clipData.getItemAt(i).getUri();
                    }
                    uriData = uris.length > 0 ? uris[0] : null;
                }

                // si la camara no devuelve uri se usa la del archivo donde se guardo la foto
                if (uriData == null && requestCode == QUESTION_FILE_TAKE_PHOTO) {
                    uriData = getCameraPhotoUri();
                }

                if (uriData != null) {
                    // The second argument is true for gallery and camera images and false for the
                    // document picker.
                    questionFile.selectFile(uriData, requestCode == QUESTION_FILE_SELECT_PHOTO_GALLERY || requestCode == QUESTION_FILE_TAKE_PHOTO);
                    // Cleared so that a later result is not delivered to the same view.
                    questionFile = null;
                } else {
                    Log.e("FLIPDEBUG", "uriData es nulo");
                }
            }
        }
    }

    /// RETURN THE PHOTO FILE PATH.
    protected String getCameraPhotoDirPath() {
        // Points to one fixed file under the current activity's files directory, so each new photo
        // replaces the last one.
        return String.format("%s/%s/%s", AppCompatActivity_Ext.currentActivity.getFilesDir().getPath(), "temp", "cameraphoto.jpg");
    }

    /// RETURN FILE URI TO USE IN TAKE CAMERA PHOTO
    protected Uri getCameraPhotoUri(boolean mustReset) {
        String path = getCameraPhotoDirPath();
        File file = new File(path);

        // si mustreset es verdadero es porque va a crear un nuevo archivo de la camara
        if (mustReset) {
            if (file.exists() && !file.delete()) {
                Log.e("FLIPDEBUG", "Error eliminando el archivo: " + path);
            }
            try {
                String parent = file.getParent();
                if (parent != null) {
                    File parentDir = new File(parent);
                    if (!parentDir.exists() && !parentDir.mkdirs()) {
                        Log.e("FLIPDEBUG", "Error creando el directorio: " + parentDir.getName());
                    }
                }
                if (!file.createNewFile()) {
                    Log.e("FLIPDEBUG", "Error creando archivo: " + path);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("FLIPDEBUG", "Error creating empty file : " + e.getLocalizedMessage());
            }
        } else if (!file.exists()) {
            Log.e("FLIPDEBUG", "Archivo no existe: " + path);
        }

        // The authority is the package name plus ".provider"; it must match a FileProvider
        // declared for the app whose paths cover the temp folder.
        return FileProvider.getUriForFile(
                this,
                getApplicationContext().getPackageName() + ".provider",
                file);
    }
    protected Uri getCameraPhotoUri() {
        return getCameraPhotoUri(false);
    }


    /// TOMAR UNA FOTO DESDE LA CAMARA
    public void takePhoto(QuestionView qview) {
        // Without camera permission, this call only requests it; the camera is not opened and
        // questionFile is not set.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQUEST_CAMERA);
        } else {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Resets the photo file so the camera writes into a fresh, empty file.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraPhotoUri(true));

            startActivityForResult(cameraIntent, QUESTION_FILE_TAKE_PHOTO);
            this.questionFile = qview;
        }
    }

    public void selectPhoto(QuestionView qview) {
        // Opens the gallery picker for images; its result is handled as a photo.
        final Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(photoIntent, QUESTION_FILE_SELECT_PHOTO_GALLERY);
        this.questionFile = qview;
    }

    /// FILE SELECTION
    public void selectFile(QuestionView qview, String[] mimeTypes) {
        // INTENT NATIVO DE ANDROID
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The type is fixed to PDF while mimeTypes goes in EXTRA_MIME_TYPES; which one limits the
        // choice depends on the picker.
        intent.setType("application/pdf");

        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, QUESTION_FILE_SELECTED);
        this.questionFile = qview;
    }

    /**
     * With 5 questions, current 4 and RIGHT returns without moving, while current 2 and LEFT goes
     * to 1; an unknown direction leaves newPos equal to current and returns.
     */
    protected void moveToQuestionDirection(int direction) {
        if (questions.isEmpty()) {
            return;
        }
        int last = questions.size() - 1;
        int current = viewPager.getCurrentItem();
        int newPos = current;

        switch (direction) {
            case PAGE_MOVE_LEFT:
                if (current > 0) {
                    newPos -= 1;
                } else {
                    return;
                }
                break;
            case PAGE_MOVE_RIGHT:
                if (current < last) {
                    newPos += 1;
                } else {
                    return;
                }
                break;
        }

        if (current == newPos) {
            return;
        }
        moveToQuestion(newPos);
    }

    /**
     * The cast expects the grid adapter set in initializeAdapter; the index highlight is updated
     * before the pager scrolls smoothly to position.
     */
    protected void moveToQuestion(int position) {
        ((GridAdapter_QuestionsIndex) gridview.getAdapter()).setCurrentPosition(position);
        viewPager.setCurrentItem(position, true);
        updateUI(position);
    }

    // METODOS PARA INDEX DEL CUESTIONARIO

    protected void initializeAdapter(Context context, String type, ArrayList<ObjectQuestion> questions, DB_Questionnaire_DataSource db, boolean local) {
        // The pager and the index grid get the same questions list, so their positions match.
        pagerAdapter = new PagerAdapter_Activity(context, type, questions, acid, db, local);

        viewPager.setAdapter(pagerAdapter);

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.pageIndicator);
        indicator.setViewPager(viewPager);
        gridview.setAdapter(new GridAdapter_QuestionsIndex(context, questions));

        // Tapping an index cell jumps to that question and closes the index.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                moveToQuestion(position);
                toggleIndexView();
            }
        });

        setTitle();
        // The loading overlay is hidden only once the adapters are in place; updateUI(0) then sets
        // the buttons for the first page.
        loadingLayout.setVisibility(View.GONE);
        updateUI(0);
    }

    /**
     * The buttons follow the pager's current item, while the index highlight follows position; on
     * the first page prev is disabled and fully transparent, and on the last page next is.
     */
    protected void updateUI(int position) {
        int lastIndex = questions.size() - 1;
        int currentItem = viewPager.getCurrentItem();

        if (currentItem == 0) {
            prevButton.setEnabled(false);
            prevButton.setTextColor(Color.argb(0, 0, 0, 0));
        } else {
            prevButton.setEnabled(true);
            prevButton.setTextColor(getResources().getColor(R.color.buttonEnable));
        }

        if (lastIndex == currentItem) {
            nextButton.setEnabled(false);
            nextButton.setTextColor(Color.argb(0, 0, 0, 0));
        } else {
            nextButton.setEnabled(true);
            nextButton.setTextColor(getResources().getColor(R.color.buttonEnable));
        }

        // Resets every index button currently in the grid to black before coloring the child at
        // position with the primary color.
        for (int i = 0; i < gridview.getChildCount(); i++) {
            View v = gridview.getChildAt(i);
            if (v instanceof Button_Index_Questionnaire) {
                ((Button_Index_Questionnaire) v).setTextColor(Color.BLACK);
            }
        }

        View currentView = gridview.getChildAt(position);
        if (currentView instanceof Button_Index_Questionnaire) {
            ((Button_Index_Questionnaire) currentView).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    protected void finishActivity() {
        finishActivity(null);
    }

    /**
     * Goes to rating when hasFeedbackAlumno is true; otherwise it sets exit_activity before the
     * validated exit, so backToCourse can read it.
     */
    protected void finishActivity(String result) {
        if (hasFeedbackAlumno()) {
            goToRating(result);
        } else {
            exit_activity = true;
            backToCourse();
        }
    }

}
