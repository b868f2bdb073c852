/*
 * Themes each screen from colors supplied by FAPI, falling back to resource colors, and gives
 * access to the views of a custom action bar layout. onCreate fixes the color fields first.
 * showSupportActionBar must then install the custom layout before any title or button getter runs,
 * because every getter looks its view up in that custom view. Each getter caches its view on first
 * lookup and tints it at that moment. Every touch reports user activity to FAPI before normal
 * dispatch.
 */
package com.beldedex.flip.api;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.beldedex.flip.R;

public class AppCompatActivity_Flip extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of every subclass and can hold an Activity beyond
     * that activity's own lifetime.
     */
    public static Activity preActivity = null;

    /**
     * Filled in onCreate from resources and then overridden by FAPI values when present;
     * subclasses read these after super.onCreate.
     */
    protected int primary_color = 0;
    protected int text_color = 0;
    protected int disable_color = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resource colors are read first so they stay in effect when FAPI supplies no colors.
        primary_color = getColor(R.color.colorPrimary);
        disable_color = getColor(R.color.buttonDisable);
        text_color = getColor(R.color.white);

        // The foreground color is only applied inside this branch, so without a background color
        // text_color stays white even if a foreground color exists.
        if (FAPI.getBackgroundColor() != null) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, which
            // would abort onCreate.
            primary_color = Color.parseColor(FAPI.getBackgroundColor());

            Window w = getWindow();
            // Clears the system bar background flag when the navigation bar already has the
            // primary color, and sets it otherwise; setStatusBarColor only takes effect while that
            // flag is set.
            if (w.getNavigationBarColor() == primary_color) w.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            else w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(primary_color);

            // The support action bar is null when the theme has none, so it is only tinted when
            // present.
            if (getSupportActionBar() != null) getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primary_color));

            if (FAPI.getForegroundColor() != null)
                text_color = Color.parseColor(FAPI.getForegroundColor());
        }
    }

    /**
     * Tints icons only when both FAPI colors exist, using text_color from onCreate. It is called
     * only after showSupportActionBar has checked the action bar for null and set the custom view.
     */
    private void checkIconsColor() {
        if (FAPI.getBackgroundColor() != null && FAPI.getForegroundColor() != null){
            int[] ids = new int[] {
                    R.id.custom_bar_right_button_certification,
                    R.id.custom_bar_right_button_support,
                    R.id.custom_bar_right_button_notification,
                    R.id.custom_bar_right_button
            };

            for (int id: ids){
                Button btn = getSupportActionBar().getCustomView().findViewById(id);
                // Layouts that lack one of these ids yield null here and are skipped.
                if (btn != null) {
                    for (Drawable drawable: btn.getCompoundDrawablesRelative()){
                        if (drawable != null)
                            drawable.setColorFilter(text_color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every touch, before the event reaches any view.
        FAPI.setActiveUser();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Never assigned in this class, so a subclass must set it; until then
     * toggleActionBarProgressBar does nothing.
     */
    protected ProgressBar actionBarProgressBar;

    public void toggleActionBarProgressBar(Boolean status) {
        // actionBarTitle is only set by getActionBarTitle, so the toggle also does nothing until
        // the title has been fetched once.
        if (actionBarTitle != null && actionBarProgressBar != null) {
            // INVISIBLE rather than GONE keeps the title's space, so the bar layout does not shift
            // while the spinner shows.
            actionBarTitle.setVisibility(status == true ? View.INVISIBLE : View.VISIBLE);
            actionBarProgressBar.setVisibility(status == true ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private TextView actionBarTitle;
    /**
     * Requires showSupportActionBar to have run first; otherwise getCustomView returns null. The
     * foreground tint is applied once, at first lookup.
     */
    public TextView getActionBarTitle(){
        if (actionBarTitle == null) {
            actionBarTitle = getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_title);
            if (FAPI.getForegroundColor() != null) actionBarTitle.setTextColor(Color.parseColor(FAPI.getForegroundColor()));
        }
        return actionBarTitle;
    }

    public void setActionBarTitle(String title) {
        getActionBarTitle().setText(title);
    }
    public void setActionBarTitle(int title) {
        setActionBarTitle(getString(title));
    }


    /**
     * Expects actionBarLeftButton to be already looked up; both callers ensure this.
     */
    private void updateActionBarLeftButtonColor(){
        if (FAPI.getForegroundColor() != null) {
            int color = Color.parseColor(FAPI.getForegroundColor());
            for(Drawable drawable: actionBarLeftButton.getCompoundDrawables()){
                if (drawable != null)
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private Button actionBarLeftButton;
    public Button getActionBarLeftButton() {
        if (actionBarLeftButton == null) {
            actionBarLeftButton = getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_left_button);
            // Tints whatever drawables the layout gave the button on first lookup.
            updateActionBarLeftButtonColor();
        }
        return actionBarLeftButton;
    }

    public void setActionBarLeftDrawable(int icon) {
        getActionBarLeftButton().setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // Setting a new icon creates a fresh, untinted drawable, so the tint must be applied
        // again.
        updateActionBarLeftButtonColor();
    }

    public void hideActionBarLeft() {
        getActionBarLeftButton().setVisibility(View.GONE);
    }


    private Button actionBarRightButton;
    public Button getActionBarRightButton() {
        if (actionBarRightButton == null) {
            actionBarRightButton = getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_right_button);
            // Only the text color is set here; the button's icons are tinted by checkIconsColor.
            if (FAPI.getForegroundColor() != null) {
                int color = Color.parseColor(FAPI.getForegroundColor());
                actionBarRightButton.setTextColor(color);
            }
        }
        return actionBarRightButton;
    }

    public void hideActionBarRight() {
        getActionBarRightButton().setVisibility(View.GONE);
    }

    public void setActionBarRight(String text) {
        getActionBarRightButton().setText(text);
    }
    public void setActionBarRight(int text) {
        setActionBarRight(getString(text));
    }
    public void setActionBarRight(SpannableStringBuilder text) {
        getActionBarRightButton().setText(text);
    }

    public void showSupportActionBar(int layout_id) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // setDisplayOptions with one flag replaces all other options, so the standard title
            // and home views are hidden and only the custom layout shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(layout_id);
            // Cached title and button fields are not cleared here, so after a second call they
            // still point at views from the layout they were first fetched from.
            this.checkIconsColor();
        }
    }

    public void hideSupportActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
}
