/*
 * Draws an app bar in code as two alternative strips, one per orientation, and shows only the one
 * that matches the current configuration. The portrait strip is a vertical bar holding a
 * VerticalTextView title and a back arrow at its bottom. The landscape strip is a horizontal bar
 * with the title and a back arrow at its start. setup gives both strips their title and stores the
 * owning activity that clearFocus relies on; setColors can then replace the default primary colour
 * with colours from FAPI. Both back arrows end the host activity through finish.
 */
package com.beldedex.flip.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_BaseActivity;
import com.beldedex.flip.api.FAPI;

public class DinamicUpperBar extends RelativeLayout implements View.OnClickListener{

    private VerticalTextView sideBarTitle;
    private TextView sideBarTitle_LandScape;
    private static final int DP16 = (int)FAPI.convertDpToPixel(16);
    private RelativeLayout sideBar;
    private RelativeLayout sideBar_LandScape;
    private Button backButton;
    private Button backButton_LandScape;
    private Activity_BaseActivity parent;

    public DinamicUpperBar(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);

        // Bar thickness as returned by FAPI.convertDpToPixel(50); the arrow size and margins below
        // derive from it, e.g. a value of 100 gives a 50 square arrow with margins of 25.
        final int WIDTH_BAR = (int)FAPI.convertDpToPixel(50);

        /*Portrait */

        sideBar = new RelativeLayout(getContext());

        // Define la anchura de la sidebar de la compañía
        sideBar.setLayoutParams(new LayoutParams(WIDTH_BAR, LayoutParams.MATCH_PARENT));

        // Asigna el color de fondo del color primario de la webapp
        sideBar.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));

        // Inserta el sideBar en el RelativeLayout
        addView(sideBar);

        // Título de la compañia
        sideBarTitle = new VerticalTextView(getContext());
        sideBarTitle.setLines(1);
        sideBarTitle.setTextColor(Color.WHITE);
        sideBarTitle.setTextSize(16f);
        sideBarTitle.setTypeface(Typeface.DEFAULT_BOLD);
        sideBarTitle.setGravity(Gravity.CENTER);

        LayoutParams titleParams = new LayoutParams(WIDTH_BAR, LayoutParams.MATCH_PARENT);
        // Top and bottom margins of one bar width keep the title clear of the arrow, whose
        // half-width size plus two quarter-width margins fill exactly the last bar width of the
        // strip.
        titleParams.setMargins(0, WIDTH_BAR, 0, WIDTH_BAR);
        sideBarTitle.setLayoutParams(titleParams);
        sideBar.addView(sideBarTitle);

        // Botón de regreso

        backButton = new Button(getContext());
        backButton.setBackgroundResource(R.drawable.ic_arrow_downward_white);

        LayoutParams backButtonParams = new LayoutParams(WIDTH_BAR / 2, WIDTH_BAR / 2);
        // Anchored to the bottom of the portrait strip; the quarter-width margins on both sides
        // centre the half-width arrow across the bar.
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        backButtonParams.setMargins(WIDTH_BAR / 4, WIDTH_BAR / 4, WIDTH_BAR / 4, WIDTH_BAR / 4);

        backButton.setLayoutParams(backButtonParams);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sideBar.addView(backButton);

        /* LandScape */

        sideBar_LandScape = new RelativeLayout(getContext());

        // Define la anchura de la sidebar de la compañía
        sideBar_LandScape.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, WIDTH_BAR));

        // Asigna el color de fondo del color primario de la webapp
        sideBar_LandScape.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));

        // Inserta el sideBar en el RelativeLayout
        addView(sideBar_LandScape);

        // Título de la compañia
        sideBarTitle_LandScape = new TextView(getContext());
        sideBarTitle_LandScape.setLines(1);
        sideBarTitle_LandScape.setTextColor(Color.WHITE);
        sideBarTitle_LandScape.setTextSize(16f);
        sideBarTitle_LandScape.setTypeface(Typeface.DEFAULT_BOLD);
        sideBarTitle_LandScape.setGravity(Gravity.CENTER);

        LayoutParams titleParams_LandScape = new LayoutParams(LayoutParams.MATCH_PARENT, WIDTH_BAR);
        // Left and right margins of one bar width reserve room for the arrow at the start and keep
        // the title centred across the strip.
        titleParams_LandScape.setMargins(WIDTH_BAR, 0, WIDTH_BAR, 0);
        sideBarTitle_LandScape.setLayoutParams(titleParams_LandScape);
        sideBar_LandScape.addView(sideBarTitle_LandScape);

        // Botón de regreso LandScape

        backButton_LandScape = new Button(getContext());
        backButton_LandScape.setBackgroundResource(R.drawable.ic_arrow_back_white);

        LayoutParams backButtonParams_LandScape = new LayoutParams(WIDTH_BAR / 2, WIDTH_BAR / 2);
        backButtonParams_LandScape.addRule(RelativeLayout.ALIGN_PARENT_START);
        backButtonParams_LandScape.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams_LandScape.setMargins(WIDTH_BAR / 4, WIDTH_BAR / 4, WIDTH_BAR / 4, WIDTH_BAR / 4);

        backButton_LandScape.setLayoutParams(backButtonParams_LandScape);
        backButton_LandScape.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sideBar_LandScape.addView(backButton_LandScape);

        // Starts with the strip for the orientation at construction time; later orientation
        // changes are reflected only if a caller invokes enableBar again.
        enableBar(getResources().getConfiguration().orientation);
    }

    /**
     * Any value other than ORIENTATION_PORTRAIT, including landscape and undefined, shows the
     * landscape strip.
     */
    public void enableBar(int orientation) {

        /**
         * Show the portrait or the landscape bar based on
         * configuration (portrait/landscape)
         */

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            /**
             * Portrait config
             */

            sideBar.setVisibility(View.VISIBLE);
            sideBar_LandScape.setVisibility(View.GONE);

        } else {

            /**
             * Landscape config
             */

            sideBar.setVisibility(View.GONE);
            sideBar_LandScape.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before any focus handling, since clearFocus reads parent without a null check; the
     * same title goes on both strips so switching orientation keeps it.
     */
    public void setup(String title, Activity_BaseActivity parent) {
        this.parent = parent;

        this.sideBarTitle.setText(title);
        this.sideBarTitle_LandScape.setText(title);
    }

    /**
     * Acts only when FAPI supplies a background colour; foreground colours are applied only inside
     * that case, so a foreground alone is ignored. Each string goes through Color.parseColor,
     * which throws IllegalArgumentException on an unparseable value. The SRC_ATOP filter tints the
     * arrow drawables themselves, because the buttons show their icons as backgrounds.
     */
    public void setColors(){
        if(FAPI.getBackgroundColor() != null) {
            sideBar.setBackgroundColor(Color.parseColor(FAPI.getBackgroundColor()));
            sideBar_LandScape.setBackgroundColor(Color.parseColor(FAPI.getBackgroundColor()));
            if (FAPI.getForegroundColor() != null) {
                sideBarTitle.setTextColor(Color.parseColor(FAPI.getForegroundColor()));
                backButton.setTextColor(Color.parseColor(FAPI.getForegroundColor()));
                backButton.getBackground().setColorFilter(Color.parseColor(FAPI.getForegroundColor()), PorterDuff.Mode.SRC_ATOP);
                sideBarTitle_LandScape.setTextColor(Color.parseColor(FAPI.getForegroundColor()));
                backButton_LandScape.setTextColor(Color.parseColor(FAPI.getForegroundColor()));
                backButton_LandScape.getBackground().setColorFilter(Color.parseColor(FAPI.getForegroundColor()), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Ends the host only when the view's context is an Activity_BaseActivity; in any other context
     * the back arrows do nothing.
     */
    private void finish (){
        if (getContext() instanceof Activity_BaseActivity) {
            ((Activity_BaseActivity) getContext()).finishActivity();
        }
    }

    /**
     * Handles clicks routed to this bar by giving the clicked view focus and then dropping
     * whatever holds focus, which hides the soft keyboard.
     */
    @Override
    public void onClick(View v) {
        v.requestFocus();
        clearFocus();
    }

    /**
     * Does not clear this view's own focus but the parent activity's current focus, then hides the
     * keyboard for that view's window; with nothing focused it does nothing.
     */
    @Override
    public void clearFocus() {
        View view = parent.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
