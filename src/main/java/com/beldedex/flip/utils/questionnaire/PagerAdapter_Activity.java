/*
 * Builds one QuestionView for each question in the constructor and serves those same views to a
 * ViewPager. A page's view is added to the container when the pager asks for it and removed when
 * the pager destroys it. The view itself is the page key, so isViewFromObject is an identity
 * check. The context must be an Activity_Activity, because it is cast and asked for its formative
 * and feedback settings; the view for the last question is told that it is last. getQuestionsViews
 * gives the built views in question order.
 */
package com.beldedex.flip.utils.questionnaire;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.beldedex.flip.activities.Activity_Activity;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;

import java.util.ArrayList;
import java.util.Iterator;

public class PagerAdapter_Activity extends PagerAdapter {

    private static final int DP16 = (int) FAPI.convertDpToPixel(16);

    private Context context;
    private ArrayList<ObjectQuestion> questions;
    private ArrayList<QuestionView> questionViews;
    private int windowWidth;
    private int startWidth;
    private Activity_Activity parent;

    public PagerAdapter_Activity(Context context, String course_id, ArrayList<ObjectQuestion> questions, String activity_id, DB_Questionnaire_DataSource db_source, boolean visor_mode) {
        // This cast throws ClassCastException for any other kind of context.
        this.parent = (Activity_Activity) context;
        this.context = context;
        this.questions = questions;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        this.windowWidth = displaymetrics.widthPixels;
        this.startWidth = displaymetrics.widthPixels;

        this.questionViews = new ArrayList<QuestionView>();

        // An explicit iterator is used so that hasNext, called after next, tells whether the
        // current question is the last one.
        for (Iterator<ObjectQuestion> it = this.questions.iterator(); it.hasNext(); ) {
            ObjectQuestion question = it.next();

            QuestionView questionView = new QuestionView(context);
            questionView.init(DP16, db_source, activity_id, course_id, visor_mode, this.parent, this.parent.isFormativa(), this.parent.hasFeedback(), !it.hasNext());
            questionView.setQuestion(question);

            this.questionViews.add(questionView);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        QuestionView questionView = this.questionViews.get(position);

        // Views are kept for the adapter's whole life and never recreated. Adding a view that
        // still has a parent throws IllegalStateException, so destroyItem must have removed it
        // first.
        container.addView(questionView);
        return questionView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(this.questionViews.get(position));
    }

    @Override
    public int getCount() {
        // The count is fixed when the adapter is built; questions added to the list later get no
        // page.
        return this.questionViews.size();
    }

    public ArrayList<QuestionView> getQuestionsViews() {
        return this.questionViews;
    }

}
