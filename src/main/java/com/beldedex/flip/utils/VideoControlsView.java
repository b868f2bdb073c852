/*
 * Video control overlay with two layouts: a vertical strip on the right edge for portrait and a
 * horizontal bar at the bottom for landscape. Each layout has a play/pause icon button, a progress
 * bar and a fully transparent seek bar stacked over that bar to take drags. enableControls shows
 * only the layout that matches the orientation. Both layouts get the same duration and progress,
 * and both seek bars report to this view. It controls the MediaPlayer held by the static
 * AppCompatActivity_Flip.preActivity when that is an Activity_BaseActivity. setContext must be
 * called first, because taps and seeks do nothing while context is null.
 */
package com.beldedex.flip.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_BaseActivity;
import com.beldedex.flip.api.AppCompatActivity_Flip;
import com.beldedex.flip.api.FAPI;

public class VideoControlsView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    private ProgressBar progressBar;
    private VerticalSeekBar seekBar;
    /**
     * Maximum of all four bars, in the same units as setProgress; setLastProgress uses it to turn
     * a percentage into a position.
     */
    private int duration;
    private int progress;
    /**
     * Furthest position reached, or the position set by setLastProgress; it drives the secondary
     * progress and caps how far a drag may seek.
     */
    private int lastProgress;

    private RelativeLayout portraitControls;
    private RelativeLayout landscapeControls;

    /**
     * These sizes are raw pixels, passed straight into LayoutParams without dp conversion: 50 px
     * for the button, 40 px bar thickness and 5 + 5 px of spacing.
     */
    private int height = 50;
    private int progressBarHeight = 40;
    private int marginLeft = 5;
    private int marginRight = 5;

    /**
     * Icon string resources drawn in the icon font: the play icon shows while paused, the pause
     * icon while playing.
     */
    private int playIcon = R.string.fa_play;
    private int stopIcon = R.string.fa_pause;

    private SeekBar seekBar_Landscape;
    private ProgressBar progressBar_Landscape;
    private TextView stateButton;
    private TextView stateButton_Landscape;

    private Typeface iconFont;

    private Activity_BaseActivity context;

    public VideoControlsView(Context context, AttributeSet attrs){
        super(context, attrs);

        iconFont = FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf");
        // edgeOffset is the thickness of either control bar (30dp in pixels), and paddingOffset is
        // the inset at each end of the bar.
        int edgeOffset = (int) FAPI.convertDpToPixel(30);
        int paddingOffset = (int) FAPI.convertDpToPixel(10);

        portraitControls = new RelativeLayout(getContext());
        // The portrait strip is edgeOffset wide, spans the full height and sits against the right
        // edge.
        RelativeLayout.LayoutParams portraitParams = new LayoutParams(edgeOffset, ViewGroup.LayoutParams.MATCH_PARENT);
        portraitParams.addRule(ALIGN_PARENT_END, RelativeLayout.TRUE);
        portraitParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        portraitControls.setLayoutParams(portraitParams);
        portraitControls.setBackground(getContext().getResources().getDrawable(R.drawable.video_control_bar));
        portraitControls.setPadding(0, paddingOffset, 0, paddingOffset);
        addView(portraitControls);

            stateButton = new TextView(context);
            stateButton.setTextColor(Color.WHITE);
            stateButton.setTextSize(20);
            stateButton.setGravity(Gravity.CENTER);
            FontManager.markAsIconContainer(stateButton, iconFont);
            stateButton.setText(R.string.fa_play);
            RelativeLayout.LayoutParams stateButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            stateButtonParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            stateButton.setLayoutParams(stateButtonParams);
            // The icon is rotated so it reads along the vertical strip, and it sits at the strip's
            // bottom, 50 px tall.
            stateButton.setRotation(-90);
            stateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlaying();
                }
            });

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // Zero height with top and bottom alignment stretches the bar along the strip; the 60
            // px bottom margin (50 + 10) leaves room for the state button below it.
            RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(progressBarHeight, 0);
            progressBarParams.addRule(ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            progressBarParams.addRule(ALIGN_PARENT_TOP,RelativeLayout.TRUE);
            progressBarParams.setMargins(marginLeft+marginRight, 0, 0, height+(marginLeft+marginRight));
            progressBar.setLayoutParams(progressBarParams);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_bar_vertical));

            VerticalSeekBarWrapper wrapper = new VerticalSeekBarWrapper(context);
            // Alpha 0 hides the seek bar but it still takes touches, so the visible progress bar
            // under it seems draggable.
            wrapper.setAlpha(0);

            seekBar = new VerticalSeekBar(context);
            wrapper.addView(seekBar);
            // The rotation makes the seek track run vertically along the strip, matching the
            // vertical progress drawable.
            seekBar.setRotationAngle(VerticalSeekBar.ROTATION_ANGLE_CW_270);
            seekBar.setSplitTrack(false);
            RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(progressBarHeight, 0);
            wrapperParams.addRule(ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            wrapperParams.addRule(ALIGN_PARENT_TOP,RelativeLayout.TRUE);
            wrapperParams.addRule(ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            wrapperParams.addRule(ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            wrapperParams.addRule(ALIGN_PARENT_START,RelativeLayout.TRUE);
            wrapperParams.addRule(ALIGN_PARENT_END,RelativeLayout.TRUE);
            // The same 60 px bottom margin as the progress bar keeps the touch track over the
            // visible bar.
            wrapperParams.setMargins(0, 0, 0, height+(marginLeft+marginRight));
            wrapper.setLayoutParams(wrapperParams);

            FrameLayout.LayoutParams seekBarParams = new FrameLayout.LayoutParams(0,0);
            // Zero padding keeps the seek track's ends level with the ends of the progress bar
            // under it.
            seekBar.setPadding(0,0,0,0);
            seekBar.setPaddingRelative(0,0,0,0);
            seekBar.setLayoutParams(seekBarParams);

            seekBar.setOnSeekBarChangeListener(this);

        // Add order sets the stacking: progress bar at the bottom, the transparent seek wrapper
        // over it to catch drags, and the button on top.
        portraitControls.addView(progressBar);
        portraitControls.addView(wrapper);
        portraitControls.addView(stateButton);

        landscapeControls = new RelativeLayout(getContext());
        // The landscape bar spans the full width, is edgeOffset tall and sits at the bottom.
        RelativeLayout.LayoutParams landscapeParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, edgeOffset);
        landscapeParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        landscapeControls.setLayoutParams(landscapeParams);
        landscapeControls.setBackground(getContext().getResources().getDrawable(R.drawable.video_control_bar));
        landscapeControls.setPadding(paddingOffset, 0, paddingOffset, 0);
        addView(landscapeControls);

            stateButton_Landscape = new TextView(context);
            stateButton_Landscape.setTextColor(Color.WHITE);
            stateButton_Landscape.setTextSize(20);
            stateButton_Landscape.setGravity(Gravity.CENTER);
            FontManager.markAsIconContainer(stateButton_Landscape, iconFont);
            stateButton_Landscape.setText(R.string.fa_play);
            // The landscape button is 50 px wide and as tall as the bar, at its left end.
            RelativeLayout.LayoutParams stateButtonLandscapeParams = new RelativeLayout.LayoutParams(height, ViewGroup.LayoutParams.MATCH_PARENT);
            stateButtonLandscapeParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            stateButton_Landscape.setLayoutParams(stateButtonLandscapeParams);
            stateButton_Landscape.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlaying();
                }
            });

            progressBar_Landscape = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            RelativeLayout.LayoutParams progressBarLandscapeParams = new RelativeLayout.LayoutParams(0, progressBarHeight);
            progressBarLandscapeParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            progressBarLandscapeParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // A 60 px left margin clears the button, and the 10 px top margin offsets the bar
            // inside the strip.
            progressBarLandscapeParams.setMargins(height+(marginLeft+marginRight), marginLeft+marginRight, 0, 0);
            progressBar_Landscape.setLayoutParams(progressBarLandscapeParams);
            progressBar_Landscape.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_bar_horizontal));

            seekBar_Landscape = new SeekBar(context);
            seekBar_Landscape.setSplitTrack(false);
            // Same transparent-overlay approach as the portrait seek bar.
            seekBar_Landscape.setAlpha(0);
            RelativeLayout.LayoutParams seekBarLandscapeParams = new RelativeLayout.LayoutParams(0, progressBarHeight);
            seekBarLandscapeParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            seekBarLandscapeParams.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            seekBarLandscapeParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            seekBarLandscapeParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            seekBarLandscapeParams.addRule(ALIGN_PARENT_START,RelativeLayout.TRUE);
            seekBarLandscapeParams.addRule(ALIGN_PARENT_END,RelativeLayout.TRUE);
            // Its left margin matches the progress bar's 60 px, so the touch track covers the
            // visible bar.
            seekBarLandscapeParams.setMargins(height + (marginLeft + marginRight), 0, 0, 0);
            seekBar_Landscape.setLayoutParams(seekBarLandscapeParams);
            seekBar_Landscape.setPadding(0, 0, 0, 0);
            seekBar_Landscape.setPaddingRelative(0, 0, 0, 0);
            seekBar_Landscape.setOnSeekBarChangeListener(this);

        landscapeControls.addView(progressBar_Landscape);
        landscapeControls.addView(seekBar_Landscape);
        landscapeControls.addView(stateButton_Landscape);
        // Only the orientation current at construction is applied here; a later rotation needs
        // another enableControls call.
        enableControls(getResources().getConfiguration().orientation);
    }

    public void enableControls(int orientation){
        // Any value other than portrait, including an undefined orientation, shows the landscape
        // controls.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            portraitControls.setVisibility(VISIBLE);
            landscapeControls.setVisibility(GONE);
        } else {
            portraitControls.setVisibility(GONE);
            landscapeControls.setVisibility(VISIBLE);
        }
    }

    /**
     * Both layouts get the same maximum, so switching orientation shows the same position; call
     * this before setLastProgress, which depends on duration.
     */
    public void setDuration(int duration){
        if(progressBar!=null){
            this.duration = duration;
            progressBar.setMax(duration);
        }
        if(seekBar!=null){
            seekBar.setMax(duration);
        }

        if(progressBar_Landscape!=null){
            this.duration = duration;
            progressBar_Landscape.setMax(duration);
        }
        if(seekBar_Landscape!=null){
            seekBar_Landscape.setMax(duration);
        }
    }

    /**
     * Primary progress always follows the new value, but secondary progress only moves forward,
     * marking the furthest point reached. Example: with lastProgress 5000, a call with 3000 sets
     * primary to 3000 and leaves secondary at 5000; a later call with 6000 sets both to 6000 and
     * raises lastProgress to 6000.
     */
    public void setProgress(int newProgress){
        progress = newProgress;
        if(progressBar!=null) {
            progressBar.setProgress(newProgress);
            if(lastProgress<newProgress){
                progressBar.setSecondaryProgress(newProgress);
            }
        }
        if(progressBar_Landscape!=null){
            progressBar_Landscape.setProgress(newProgress);
            if(lastProgress<newProgress){
                progressBar_Landscape.setSecondaryProgress(newProgress);
            }
        }
        if(lastProgress<newProgress){
            lastProgress = newProgress;
        }
    }

    public void setLastProgress(int percentage){
        // Multiplying before dividing keeps integer precision: 40 percent of a 120000 duration
        // gives 40 * 120000 / 100 = 48000. If duration is still 0, the result is 0.
        lastProgress = percentage * duration / 100;
        if(progressBar!=null){
            progressBar.setSecondaryProgress(lastProgress);
        }
        if(progressBar_Landscape!=null){
            progressBar_Landscape.setSecondaryProgress(lastProgress);
        }
    }

    public void setContext(Activity_BaseActivity context_){
        context = context_;
    }

    /**
     * Named values for the argument of togglePlaying(Boolean).
     */
    public final static boolean PAUSE = false;
    public final static boolean PLAY = true;

    /**
     * When the controls are visible, a tap flips the player between playing and paused, swaps both
     * buttons' icons and restarts the auto-hide delay. When they are hidden, the tap only shows
     * the UI. Any exception ends the call silently.
     */
    public void togglePlaying(){
        try {
            if (AppCompatActivity_Flip.preActivity instanceof Activity_BaseActivity) {
                // The player comes from the static preActivity, not from context, so the two
                // references can point to different activities.
                MediaPlayer mediaPlayer = ((Activity_BaseActivity) AppCompatActivity_Flip.preActivity).mediaPlayer;
                if (mediaPlayer != null && context != null) {
                    if (context.isUIVisible()) {
                        context.delayAutoHide();
                        if (!mediaPlayer.isPlaying()) {
                            stateButton.setText(stopIcon);
                            stateButton_Landscape.setText(stopIcon);
                            mediaPlayer.start();
                        } else {
                            stateButton.setText(playIcon);
                            stateButton_Landscape.setText(playIcon);
                            mediaPlayer.pause();
                        }
                    } else {
                        context.toggleUI();
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Sets the state directly instead of flipping it. Unlike the no-argument form, it ignores UI
     * visibility and does not need context. A null argument fails to unbox inside the try, so
     * nothing changes.
     */
    public void togglePlaying(Boolean playing){
        try {
            if (AppCompatActivity_Flip.preActivity instanceof Activity_BaseActivity) {
                MediaPlayer mediaPlayer = ((Activity_BaseActivity) AppCompatActivity_Flip.preActivity).mediaPlayer;
                if (mediaPlayer != null) {
                    if (playing == PLAY) {
                        stateButton.setText(stopIcon);
                        stateButton_Landscape.setText(stopIcon);
                        mediaPlayer.start();
                    } else {
                        stateButton.setText(playIcon);
                        stateButton_Landscape.setText(playIcon);
                        mediaPlayer.pause();
                    }
                }
            }
        } catch (Exception e) { }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            if (AppCompatActivity_Flip.preActivity instanceof Activity_BaseActivity) {
                MediaPlayer mediaPlayer = ((Activity_BaseActivity) AppCompatActivity_Flip.preActivity).mediaPlayer;
                if (mediaPlayer != null && context != null) {
                    if (context.isUIVisible()) {
                        context.delayAutoHide();
                        // Seeks only within the part already reached. With lastProgress 48000,
                        // dragging to 30000 seeks, while dragging to 60000 is ignored.
                        if (lastProgress >= progress) {
                            mediaPlayer.seekTo(progress);
                            if (!mediaPlayer.isPlaying()) {
                                // While paused, the visible bars are moved here, because otherwise
                                // they would stay at the old position after the seek.
                                setProgress(progress);
                            }
                        }
                    } else {
                        context.toggleUI();
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Required by the listener interface; nothing happens when a drag starts or ends.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
