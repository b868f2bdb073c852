/*
 * Shows a single question that belongs to the activity that opened this screen, which must be an
 * Activity_BaseActivity. On create it reads its launch flags from the intent, takes the current
 * question from that parent activity and puts it into a QuestionView inside the layout. Later
 * calls ask the parent for the next question or hand navigation back to it. Subclasses supply the
 * question type and must set up the datasource before the view is built. If the screen was opened
 * from any other kind of activity, no question view is added.
 */
package com.beldedex.flip.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Activity_DataSource;
import com.beldedex.flip.utils.questionnaire.ObjectQuestion;
import com.beldedex.flip.utils.questionnaire.QuestionView;

public abstract class Activity_BaseActivity_Question extends AppCompatActivity_Flip {

    /**
     * Worked out once when the class loads and passed to QuestionView.init as a size of 16dp in
     * pixels.
     */
    protected final static int DP16 = (int) FAPI.convertDpToPixel(16);

    protected RelativeLayout layout;

    protected QuestionView questionView;

    protected Context context;

    protected String acid;

    /**
     * Each flag comes from a boolean intent extra of the same name and is false when that extra is
     * absent.
     */
    protected boolean poll, local, formativa, has_feedback;

    protected ObjectQuestion question;

    protected DB_Activity_DataSource datasource;

    /**
     * Defaults to 1 when the "video" extra is missing.
     */
    protected int video;

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the shared watch-video flag each time this screen becomes visible.
        FAPI.setWatchVideo(false);
    }

    protected abstract String getQuestionType();

    protected abstract void createDatasource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_question);
        context = this;

        showSupportActionBar(R.layout.action_bar_custom);

        // Must run before QuestionView.init below, because the datasource it sets is passed into
        // that call.
        createDatasource();

        Intent intent = getIntent();

        acid = intent.getStringExtra("acid");
        local = intent.getBooleanExtra("local", false);
        poll = intent.getBooleanExtra("poll", false);
        formativa = intent.getBooleanExtra("formativa", false);
        has_feedback = intent.getBooleanExtra("has_feedback", false);
        video = intent.getIntExtra("video", 1);

        setActionBarTitle(intent.getStringExtra("title"));

        setActionBarLeftDrawable(R.drawable.ic_close_white);

        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToCourse();
            }
        });

        hideActionBarRight();

        actionBarProgressBar = (ProgressBar) getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_progress);

        layout = (RelativeLayout) findViewById(R.id.linear_video_question);

        if (preActivity instanceof Activity_BaseActivity) {
            question = ((Activity_BaseActivity) preActivity).currentQuestion();

            // A poll flag of true from the intent is kept; otherwise the question's own poll value
            // is used.
            if (!poll)
                poll = question.getPoll();

            questionView = new QuestionView(this);

            questionView.init(DP16, datasource, acid, getQuestionType(), local, this, formativa, has_feedback, false);

            questionView.setQuestion(question);

            // The send button uses the action bar's right button, which was hidden just above.
            questionView.addSendButton(getActionBarRightButton());

            layout.addView(questionView);
        }
    }

    /**
     * Asks the parent for the next question. A null result closes this screen; otherwise the same
     * view is reused with the new question.
     */
    public void postQuestion() {

        if (preActivity instanceof Activity_BaseActivity) {
            question = ((Activity_BaseActivity) preActivity).postQuestion();

            if (question == null)
                finish();
            else
                questionView.setQuestion(question);
        }
    }

    public void backToPlayer() {

        if (preActivity instanceof Activity_BaseActivity) {
            // This screen finishes first, then the parent is asked to return to its player.
            finish();
            ((Activity_BaseActivity) preActivity).backToPlayer();
        } else
            finish();
    }

    /**
     * Used by both the close button and the back key, so either one also finishes the parent
     * activity.
     */
    protected void backToCourse() {

        if (preActivity instanceof Activity_BaseActivity)
            ((Activity_BaseActivity) preActivity).finishActivity();

        finish();
    }


    @Override
    public void onBackPressed() {
        backToCourse();
    }
}
