/*
 * Feeds a grid with one numbered cell per question, showing position n as n + 1. The cell at
 * currentPosition is drawn in the app's primary color and every other cell in black.
 * setCurrentPosition only stores the index, so the grid shows the change only when its cells are
 * bound again. getItem and getItemId return placeholders, so callers must work from the position
 * itself.
 */
package com.beldedex.flip.utils.questionnaire;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.beldedex.flip.R;

import java.util.ArrayList;

public class GridAdapter_QuestionsIndex extends BaseAdapter {

    private Context context;
    private ArrayList<ObjectQuestion> questions;
    private int currentPosition;

    public GridAdapter_QuestionsIndex(Context context, ArrayList<ObjectQuestion> questions) {
        this.context = context;
        this.questions = questions;

        this.currentPosition = 0;
    }

    @Override
    public int getCount() {
        // Reads the size of the list passed in, so questions added to that list change the count.
        return this.questions.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // create a new View for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView button = null;

        // Both branches set the text, because a recycled cell still shows the number of its old
        // position.
        if (convertView == null) {
            button = new Button_Index_Questionnaire(this.context);
            button.setText(String.valueOf(position + 1));
        } else {
            button = (TextView) convertView;
            button.setText(String.valueOf(position + 1));
        }

        // The black branch is needed because a recycled cell may still carry the highlight color.
        if (position == this.currentPosition) {
            button.setTextColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
        }else{
            button.setTextColor(Color.BLACK);
        }

        return button;
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

}
