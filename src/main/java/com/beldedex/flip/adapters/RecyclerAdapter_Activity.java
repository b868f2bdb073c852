/*
 * Binds a mixed list of course items to list rows: ordinary activities, file activities,
 * self-assignable actions and separator titles. getItemViewType picks a row type from the
 * element's class, onCreateViewHolder inflates the matching layout through the static rowLayout
 * map and builds the matching holder, and onBindViewHolder fills that holder and wires its click
 * listeners. Labels, icons and alert request codes come from static maps keyed by the activity
 * type string ("video", "podcast", "questionnaire", "action"). Clicks either start other screens
 * through intents or call into the course screen held in AppCompatActivity_Ext.currentActivity,
 * whose datasources and the FAPI download calls do the data work.
 */
package com.beldedex.flip.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.widget.ANImageView;
import com.beldedex.flip.ActivityElement;
import com.beldedex.flip.FlipActivity;
import com.beldedex.flip.FlipActivityFile;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Action;
import com.beldedex.flip.activities.Activity_Action_Assignable;
import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Podcast;
import com.beldedex.flip.activities.Activity_Questionnaire;
import com.beldedex.flip.activities.Activity_Results;
import com.beldedex.flip.activities.Activity_Video;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Activity_DataSource;
import com.beldedex.flip.utils.CustomTypefaceSpan;
import com.beldedex.flip.utils.FlipActivityUtilities;
import com.beldedex.flip.utils.downloads.DownloadsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holders are typed as the shared ViewHolder base, so onCreateViewHolder can return any of the
 * four row holders and onBindViewHolder tells them apart with instanceof checks.
 */
public class RecyclerAdapter_Activity extends RecyclerView.Adapter<RecyclerAdapter_Activity.ViewHolder> {
    /******************************************************************************************************************
     * Adapter info.
     *****************************************************************************************************************/
    private final Context context;

    /**
     * Course screen that owns this list; the adapter calls it only to report a row change after a
     * local file is opened.
     */
    private final Activity_Course_Recycle controller;
    /**
     * Kept as the caller's own list reference, not a copy, so positions seen here match the
     * caller's list; changes made to it by the caller appear here once the adapter is notified.
     */
    private final ArrayList<ActivityElement> activityArrayList;

    /**
     * Icon font applied through CustomTypefaceSpan to the first character of several labels, so
     * the icon glyph held in a string resource renders while the rest of the text keeps the normal
     * font.
     */
    private Typeface fontawesome;


    /**
     * context is used to inflate rows, read strings and start screens; the click handlers cast it
     * to Activity before startActivityForResult, so it must be an Activity.
     */
    public RecyclerAdapter_Activity(Context context, Activity_Course_Recycle controller, ArrayList<ActivityElement> activityArrayList) {
        this.context = context;
        this.controller = controller;
        this.activityArrayList = activityArrayList;

        // Loaded once here rather than on each bind, because createFromAsset reads the font from
        // the APK assets.
        fontawesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    /**
     * The returned value is the key passed back to onCreateViewHolder and looked up in rowLayout,
     * so it must always be one of the four ROW_TYPE_ constants.
     */
    @Override
    public int getItemViewType(int position) {
        // FlipActivity is checked before FlipActivityFile; a FlipActivity flagged as
        // self-assignable gets its own compact row instead of the full activity row.
        ActivityElement activity = this.activityArrayList.get(position);
        if (activity instanceof FlipActivity) {
            FlipActivity fa = (FlipActivity) activity;
            if (fa.isAutoasignable()) {
                return ROW_TYPE_ACTION_AUTOASSIGNABLE;
            } else {
                return ROW_TYPE_ACTIVITY;
            }
        }

        if (activity instanceof FlipActivityFile) {
            return ROW_TYPE_FILE;
        }

        // Any element that is neither a FlipActivity nor a FlipActivityFile is shown as a plain
        // separator with only its title.
        return ROW_TYPE_SEPARATOR;
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new view, which defines the UI of the list item
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // rowLayout is unboxed here, so a view type with no entry in that map would fail with a
        // NullPointerException; the map and getItemViewType have to stay in step.
        View view = inflater.inflate(rowLayout.get(viewType), parent, false);

        // Return a new holder instance
        ViewHolder viewHolder;
        // The holder class chosen here must match the layout chosen above, because each holder
        // constructor looks up the view ids of its own layout.
        if (viewType == ROW_TYPE_ACTIVITY) {
            viewHolder = new ActivityViewHolder(view);
        } else if (viewType == ROW_TYPE_FILE) {
            viewHolder = new ActivityFileViewHolder(view);
        } else if (viewType == ROW_TYPE_ACTION_AUTOASSIGNABLE) {
            viewHolder = new ActivityActionAssignableViewHolder(view);
        } else {
            viewHolder = new ActivitySeparatorViewHolder(view);
        }
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        // Recycled holders keep the views, listeners and enabled flags of the row they showed
        // before, so every branch below resets the state it depends on instead of assuming fresh
        // views.
        if (holder instanceof ActivityViewHolder) {
            final ActivityViewHolder activityHolder = (ActivityViewHolder)holder;

            // The cast is safe only because getItemViewType returned ROW_TYPE_ACTIVITY for this
            // position, which it does only for a FlipActivity.
            activityHolder.item = (FlipActivity)this.activityArrayList.get(position);

            // Progress bar
            activityHolder.progressBar.setProgress(Integer.parseInt(activityHolder.item.getPercent()));
            // getPercent() is a string and is parsed with Integer.parseInt, so it must hold a
            // plain integer; for "75" the bar shows 75, is tinted with FAPI's color for 75, and
            // the label reads "75%".
            activityHolder.progressBar
                    .getProgressDrawable()
                    .setColorFilter(
                            FAPI.getProgressBarColor(context, Integer.parseInt(activityHolder.item.getPercent())),
                            PorterDuff.Mode.SRC_IN);
            activityHolder.progressBarText.setText(activityHolder.item.getPercent() + "%");

            // Deadline
            if (!activityHolder.item.getType().equals("action") && activityHolder.item.getDate() != null && !activityHolder.item.getDate().equals("null")) {
                // The date is skipped for actions and when it is null or the literal text "null",
                // so a missing value from the data source is not shown as a date.
                String dateString = context.getString(R.string.fa_calendar) + " " + context.getString(R.string.deadline) + ": " + activityHolder.item.getDate();
                SpannableStringBuilder spannableDate = new SpannableStringBuilder(dateString);
                CustomTypefaceSpan typeface = new CustomTypefaceSpan("", fontawesome);
                // The span covers index 0 only, so the calendar icon resource has to be a single
                // character for the icon font to hit exactly that glyph.
                spannableDate.setSpan(typeface, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                activityHolder.activityDateLabel.setText(spannableDate);
            } else {
                activityHolder.activityDateLabel.setText("");
            }

            // Titulo
            String title = (activityHolder.item.hasCert() ? context.getResources().getString(R.string.certification_icon) + " " : "") + activityHolder.item.getFullTitle();
            // When the item has a certificate, the certificate icon plus a space is prefixed to
            // the title, and its first character gets a fixed RGB foreground color and the icon
            // font.
            SpannableStringBuilder spannableTitle = new SpannableStringBuilder(title);
            if (activityHolder.item.hasCert()) {
                spannableTitle.setSpan(new ForegroundColorSpan(Color.rgb(224, 109, 37)), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                CustomTypefaceSpan typeface = new CustomTypefaceSpan("", fontawesome);
                spannableTitle.setSpan(typeface, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            activityHolder.activityTitle.setText(spannableTitle);

            // Description
            activityHolder.activityDescription.setText(activityHolder.item.getDescription());

            // Imagen
            activityHolder.activityImageView.setDefaultImageResId(R.drawable.activity_placeholder);
            // Placeholder is set as both the default and error image so a row never keeps the
            // previous row's picture while the new URL loads or if it fails.
            activityHolder.activityImageView.setErrorImageResId(R.drawable.activity_placeholder);
            activityHolder.activityImageView.setImageUrl(activityHolder.item.getImage());

            // Tags (para los listener)
            activityHolder.frameLayout.setTag(position);
            // Tags store the bound position on each clickable view; the file row handler later
            // reads such a tag back with getTag to tell the controller which row changed.
            activityHolder.progressBar.setTag(position);
            activityHolder.activityButton.setTag(position);
            activityHolder.activityDownload.setTag(position);

            // Boton
            activityHolder.activityButton.setEnabled(true);

            // These four lookups unbox Integer values, so getType() must be one of "video",
            // "podcast", "questionnaire" or "action"; any other type string throws a
            // NullPointerException here.
            int type_ind_green = indicatorGreen.get(activityHolder.item.getType());
            int type_ind = indicatorNormal.get(activityHolder.item.getType());
            int watch_button = watchNormal.get(activityHolder.item.getType());
            int watch_button_again = watchAgain.get(activityHolder.item.getType());

            // Actions have no picture: the overlay gets a background chosen by modality
            // (self-assignable, tutor, or otherwise the learner version) and the image view is
            // hidden, while other types get the plain activity background and a visible image.
            if (activityHolder.item.getType().equals("action")) {
                activityHolder.activityOverlayView.setBackgroundResource(
                        activityHolder.item.getModalidad() == FlipActivity.MODALIDAD_AUTOASIGNABLE ? R.drawable.action_background_autoassign
                                : activityHolder.item.getModalidad() == FlipActivity.MODALIDAD_TUTOR ? R.drawable.action_background_tutor
                                : R.drawable.action_background_alumn);
                // GONE rather than INVISIBLE, so an action row does not reserve the image's space.
                activityHolder.activityImageView.setVisibility(View.GONE);
            } else {
                // Visibility is set back to VISIBLE because a recycled holder may have shown an
                // action before.
                activityHolder.activityOverlayView.setBackgroundColor(context.getColor(R.color.colorBackgroundActivity));
                activityHolder.activityImageView.setVisibility(View.VISIBLE);
            }

            // Duracion
            if (activityHolder.item.isPlayer()) {
                // Player items always show their duration; with a certificate and a non-zero
                // required percent the text becomes "duration | label: N%", for example "12:30 |
                // <min percent label>: 80%", where %% in the format prints a literal percent sign.
                activityHolder.activityDuration.setVisibility(View.VISIBLE);
                String durationText = activityHolder.item.getDuration();
                // getPorcReq() of 0 means no minimum is required, so the suffix is left off.
                if (activityHolder.item.hasCert() && activityHolder.item.getPorcReq() != 0) {
                    durationText = String.format("%s | %s: %s%%", activityHolder.item.getDuration(), context.getString(R.string.min_percent_required), activityHolder.item.getPorcReq());
                }
                activityHolder.activityDuration.setText(durationText);
            } else {
                // Si no es accion, solo se muestra el porcentaje requerido si tiene certificado
                if (!activityHolder.item.getType().equals("action") && activityHolder.item.hasCert() && activityHolder.item.getPorcReq() != 0) {
                    // Non-player items other than actions show only the required percent line, and
                    // only when they carry a certificate; in every other case the duration view is
                    // hidden.
                    String durationText = String.format("%s: %s%%", context.getString(R.string.min_percent_required), activityHolder.item.getPorcReq());
                    activityHolder.activityDuration.setVisibility(View.VISIBLE);
                    activityHolder.activityDuration.setText(durationText);
                } else {
                    activityHolder.activityDuration.setVisibility(View.GONE);
                }
            }

            // Actualizando / caducado / descargando
            if (activityHolder.item.getState() == FlipActivity.ActivityState.Updating) {
                // Actualizando -> boton en amarillo
                activityHolder.frameLayout.setEnabled(false);
                // Updating state disables the frame, progress bar and main button together, so
                // none of the three click targets sharing acceptClickListener can start the
                // activity mid-update.
                activityHolder.progressBar.setEnabled(false);
                activityHolder.activityButton.setEnabled(false);
                activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_yellow);
                activityHolder.activityButtonMainText.setText(R.string.updating);
                activityHolder.activityDownload.setBackgroundResource(R.drawable.download_gray);
                activityHolder.activityDownload.setAlpha(0.5f);
            } else if (activityHolder.item.getState() == FlipActivity.ActivityState.Outdated) {
                // Caducado -> boton en rojo
                activityHolder.frameLayout.setEnabled(true);
                // Outdated rows stay enabled on purpose: tapping them goes to the Outdated branch
                // of acceptClickListener, which asks the course screen to check for an update
                // again.
                activityHolder.progressBar.setEnabled(true);
                activityHolder.activityButton.setEnabled(true);
                activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_red);
                activityHolder.activityButtonMainText.setText(R.string.retry_updating);
                activityHolder.activityDownload.setBackgroundResource(R.drawable.download_gray);
                activityHolder.activityDownload.setAlpha(0.5f);
            } else if (activityHolder.item.getDownloading()) {
                // Descargando archivo -> boton en gris con alpha
                activityHolder.frameLayout.setEnabled(false);
                // While an item downloads, the three click targets are disabled and the download
                // icon is dimmed to half alpha; the download listener itself stays attached so a
                // tap can report the ongoing download.
                activityHolder.progressBar.setEnabled(false);
                activityHolder.activityButton.setEnabled(false);
                activityHolder.activityButtonMainText.setText(R.string.downloading);
                activityHolder.activityDownload.setBackgroundResource(R.drawable.download_gray);
                activityHolder.activityDownload.setAlpha(0.5f);
            } else {
                // In the remaining case the download icon is reset to gray at full alpha; it may
                // be changed to blue below if the item is stored locally.
                activityHolder.activityDownload.setBackgroundResource(R.drawable.download_gray);
                activityHolder.activityDownload.setAlpha(1f);
            }

            // Local / descargable
            if (activityHolder.item.isLocal()) {
                // Local      -> boton delete en azul
                activityHolder.activityDownload.setVisibility(View.VISIBLE);
                // This block runs after the state block, so for local items its enabled flags and
                // alpha override the ones set above. If DownloadsManager still lists the file, the
                // item is marked downloading again so the later checks of getDownloading() see it;
                // otherwise the blue icon marks the button as delete. Non-local items show the
                // button only when isDownloable() is true.
                if (DownloadsManager.Contains(activityHolder.item.getFilename())) {
                    activityHolder.item.setDownloading(true);
                    activityHolder.activityDownload.setBackgroundResource(R.drawable.download_gray);
                    activityHolder.activityDownload.setAlpha(0.5f);
                    activityHolder.frameLayout.setEnabled(false);
                    activityHolder.progressBar.setEnabled(false);
                    activityHolder.activityButton.setEnabled(false);
                    activityHolder.activityButtonMainText.setText(R.string.downloading);
                } else {
                    // Blue on a local item means the button deletes the offline copy, as handled
                    // by the local branch of the download listener.
                    activityHolder.activityDownload.setBackgroundResource(R.drawable.download_blue);
                    activityHolder.activityDownload.setAlpha(1f);
                    activityHolder.frameLayout.setEnabled(true);
                    activityHolder.progressBar.setEnabled(true);
                    activityHolder.activityButton.setEnabled(true);
                }
            } else {
                // No local    -> borrar boton si no puede descargar
                activityHolder.activityDownload.setVisibility(activityHolder.item.isDownloable() ? View.VISIBLE : View.GONE);
            }

            // Flecha,  y Boton de la interfaz
            if (activityHolder.item.getSent()) {
                // Sent items use the green version of their type indicator; both drawables come
                // from the type-keyed maps read above.
                activityHolder.activityIndicator.setImageResource(type_ind_green);
            } else {
                activityHolder.activityIndicator.setImageResource(type_ind);
            }

            // Button text and color below are chosen only in the Updated state; in Updating,
            // Outdated or downloading states the text set earlier stays on the button.
            if (activityHolder.item.getState() == FlipActivity.ActivityState.Updated) {
                // Questionnaire branches are tried in order: not sent, poll, awaiting grading of
                // open questions, then a reviewable result, and last an answered state with no
                // feedback.
                if (activityHolder.item.getType().equals("questionnaire")) {
                    // An unsent questionnaire shows the normal "answer" label from watchNormal.
                    if (!activityHolder.item.getSent()) {
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button);
                        activityHolder.activityButtonMainText.setText(watch_button);
                    } else if (activityHolder.item.getPoll()) {
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_green);
                        activityHolder.activityButtonMainText.setText(R.string.questionaire_answered_poll);
                    } else if (activityHolder.item.getEvaluation() == -1 && activityHolder.item.hasOpenQuestions() && activityHolder.item.getSent()) {
                        // Evaluation -1 together with open questions means the answers were sent
                        // but are not yet graded, so the pending label is shown.
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button);
                        activityHolder.activityButtonMainText.setText(R.string.questionaire_answered_pending);
                    } else if (activityHolder.item.getEvaluation() == -1 || activityHolder.item.hasPorcReq() || activityHolder.item.hasFeedBackCert() || activityHolder.item.getRealCurrRetry() <= 1) {
                        // Reached when still ungraded, when a required percent or certificate
                        // feedback exists, or when getRealCurrRetry() is 1 or less; green only if
                        // hasPorcReq() is true, red otherwise, with the "answered" label from
                        // watchAgain.
                        activityHolder.activityButton.setBackgroundResource(activityHolder.item.hasPorcReq() ? R.drawable.flip_button_green : R.drawable.flip_button_red);
                        activityHolder.activityButtonMainText.setText(watch_button_again);
                    } else {
                        // Remaining case: graded, no required percent or certificate feedback, and
                        // more than one real attempt used.
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_red);
                        activityHolder.activityButtonMainText.setText(R.string.questionnaire_answered_no_feedback);
                    }
                } else if (activityHolder.item.getType().equals("action")) {
                    // Action branches are tried in order: tutor evaluation, assignment date, not
                    // sent, feedback unseen, awaiting grading, no feedback or required percent,
                    // and reviewable result.
                    if (activityHolder.item.isTutorEvaluation()) {
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_gray);
                        // When an assignment date exists it is added as " (date)" into the
                        // tutor-evaluation text; otherwise an empty string fills the format slot.
                        String asignar_desde = (activityHolder.item.hasAsignarDesde() ? String.format(" (%s)", activityHolder.item.getAsignarDesde()) : "");
                        activityHolder.activityButtonMainText.setText(String.format(context.getString(R.string.action_pending_tutor_evaluation), asignar_desde));
                    } else if (activityHolder.item.hasAsignarDesde()) {
                        // An action with an assignment date but no tutor evaluation shows that
                        // date in a gray button; the click handler does nothing for this case.
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_gray);
                        activityHolder.activityButtonMainText.setText(String.format(context.getString(R.string.action_assign_date), activityHolder.item.getAsignarDesde()));
                    } else if (!activityHolder.item.getSent()) {
                        // An unsent action shows the normal "answer" label; tapping opens
                        // Activity_Action.
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button);
                        activityHolder.activityButtonMainText.setText(watch_button);
                    } else if (!activityHolder.item.feedbackVisto()) {
                        // Sent action whose feedback has not been seen yet; tapping opens
                        // Activity_Results.
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button);
                        activityHolder.activityButtonMainText.setText(R.string.action_pending_feedback);
                    } else if (activityHolder.item.getEvaluation() == -1 && activityHolder.item.hasOpenQuestions()) {
                        // Gray pending label while open questions still wait for grading.
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_gray);
                        activityHolder.activityButtonMainText.setText(R.string.questionaire_answered_pending);
                    } else if (!(activityHolder.item.hasFeedBackCert() || activityHolder.item.hasPorcReq())) {
                        // Red pending label when neither certificate feedback nor a required
                        // percent exists, even though the feedback has been seen.
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_red);
                        activityHolder.activityButtonMainText.setText(R.string.questionaire_answered_pending);
                    } else {
                        // Green with the "answered" label when hasPorcReq() is true, red
                        // otherwise, matching the questionnaire rule.
                        if (activityHolder.item.feedbackVisto()) {
                            activityHolder.activityButton.setBackgroundResource(activityHolder.item.hasPorcReq() ? R.drawable.flip_button_green : R.drawable.flip_button_red);
                            activityHolder.activityButtonMainText.setText(watch_button_again);
                        } else {
                            activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button);
                            activityHolder.activityButtonMainText.setText(R.string.action_pending_feedback);
                        }
                    }
                } else {
                    // Video and podcast rows turn green with the "again" label only at exactly 100
                    // percent and sent; for example 99 percent sent, or 100 percent unsent, keeps
                    // the normal label.
                    if (Integer.parseInt(activityHolder.item.getPercent()) == 100 && activityHolder.item.getSent()) {
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button_green);
                        activityHolder.activityButtonMainText.setText(watch_button_again);
                    } else {
                        activityHolder.activityButton.setBackgroundResource(R.drawable.flip_button);
                        activityHolder.activityButtonMainText.setText(watch_button);
                    }
                }
            }

            // The retries line appears only when attempts remain and the activity allows more than
            // one; the format slot receives getIntentosDisponibles().
            if (activityHolder.item.hasIntentosDisponibles() && activityHolder.item.getNumRetries() > 1) {
                activityHolder.activityButtonSubText.setVisibility(View.VISIBLE);
                activityHolder.activityButtonSubText.setText(String.format(context.getString(R.string.max_retries), activityHolder.item.getIntentosDisponibles()));
            } else {
                activityHolder.activityButtonSubText.setVisibility(View.GONE);
            }

            // Unfinished prerequisites override whatever label was chosen above and disable the
            // main button, but the frame and progress bar stay clickable so a tap reaches
            // acceptClickListener, which lists the missing prerequisites.
            if (!activityHolder.item.getDownloading() &&  activityHolder.item.getPreActivities().length() > 0) {
                activityHolder.activityButton.setEnabled(false);
                activityHolder.activityButtonMainText.setText(R.string.pre_activities);
            }

            // The listener is attached on each bind where feedback between attempts applies,
            // replacing the one left by a recycled row; in the other case the button is simply
            // hidden.
            if (activityHolder.item.feedbackEntreIntentos()) {
                activityHolder.activityFeedbackButton.setVisibility(View.VISIBLE);
                // Opens the results screen for the current attempt, passing the activity id as
                // "acid", the type and the current repeat number.
                activityHolder.activityFeedbackButton.setOnClickListener(new View.OnClickListener() {
                    // Button feedback
                    @Override
                    public void onClick(View v) {
                        // The item is read by the holder's adapter position at click time, not by
                        // the position captured during binding, so the click follows the row even
                        // after items shift.
                        int pos = holder.getAdapterPosition();
                        FlipActivity item = (FlipActivity)activityArrayList.get(pos);

                        Intent intent = new Intent(context, Activity_Results.class);
                        intent.putExtra("acid", item.getAid());
                        intent.putExtra("type", item.getType());
                        intent.putExtra("curr_repeat", item.getCurrRepeat());
                        context.startActivity(intent);
                    }
                });
            } else {
                activityHolder.activityFeedbackButton.setVisibility(View.GONE);
            }

            // One listener shared by the frame, the progress bar and the main button, so all three
            // targets behave the same; it reads activityHolder.item at click time, which is the
            // item of the latest bind of this holder.
            View.OnClickListener acceptClickListener = new View.OnClickListener() {
                // Frame
                @Override
                public void onClick(View v) {

                    // Outdated items start a new update check instead of opening anything.
                    if (activityHolder.item.getState() == FlipActivity.ActivityState.Outdated) {
                        // The current activity is cast to the course screen without an instanceof
                        // check, so this branch assumes the list is shown inside that screen.
                        Activity_Course_Recycle courseActivity = ((Activity_Course_Recycle)AppCompatActivity_Ext.currentActivity);
                        courseActivity.checkActivityUpdate(activityHolder.item.getType(), activityHolder.item.getAid(), activityHolder.item.getCurrRepeat());
                    } else if (activityHolder.item.getState() == FlipActivity.ActivityState.Updated && !activityHolder.item.getDownloading()) {
                        FlipActivity activityElement = activityHolder.item;
                        // Only Updated items that are not downloading get here; items in the
                        // Updating state, or still downloading, fall through with no action.
                        if (activityElement.getPreActivities().length() == 0) {
                            Intent intent;
                            // Types not listed in the switch, such as any other string, simply do
                            // nothing.
                            switch (activityElement.getType()) {
                            // Video and podcast screens are started for a result with their own
                            // request codes so the course screen can refresh the row when they
                            // finish; the cast assumes context is an Activity.
                            case "video":
                                intent = new Intent(context, Activity_Video.class);
                                intent.putExtra("type", "video");
                                intent.putExtra("aid", activityElement.getAid());
                                intent.putExtra("is_local", activityElement.isLocal());
                                ((Activity)context).startActivityForResult(intent, Activity_Course_Recycle.VIDEO_FINISH_REQUEST);
                                // The same "is_local" flag is passed to each player so it can pick
                                // the offline copy.
                                break;

                            // Same pattern as video, with the podcast screen and
                            // PODCAST_FINISH_REQUEST.
                            case "podcast":
                                intent = new Intent(context, Activity_Podcast.class);
                                intent.putExtra("type", "podcast");
                                intent.putExtra("aid", activityElement.getAid());
                                intent.putExtra("is_local", activityElement.isLocal());
                                ((Activity)context).startActivityForResult(intent, Activity_Course_Recycle.PODCAST_FINISH_REQUEST);
                                break;

                            case "questionnaire":
                                // A questionnaire that is complete and sent opens results only
                                // when there is certificate feedback or a required percent;
                                // otherwise the tap does nothing.
                                if (Integer.parseInt(activityElement.getPercent()) == 100 && activityElement.getSent()) {
                                    if (activityElement.hasFeedBackCert() || activityElement.hasPorcReq()) {
                                        intent = new Intent(context, Activity_Results.class);
                                        intent.putExtra("acid", activityElement.getAid());
                                        intent.putExtra("type", activityElement.getType());
                                        context.startActivity(intent);
                                    } else {
                                        // CASE DE TENER PORCENTAJE AL 100%, PERO SIN PORCENTAJE MINIMO O FEEDBACK DE CERTIFICACION (ES UN CUESTIONARIO RESPONDIDO)
                                    }
                                } else {
                                    // Any other questionnaire state opens the questionnaire for
                                    // answering, with a result code that lets the course screen
                                    // refresh.
                                    intent = new Intent(context, Activity_Questionnaire.class);
                                    intent.putExtra("aid", activityElement.getAid());
                                    intent.putExtra("is_local", activityElement.isLocal());
                                    ((Activity)context).startActivityForResult(intent, Activity_Course_Recycle.QUESTIONNAIRE_FINISH_REQUEST);
                                }
                                break;

                            case "action":
                                // Actions waiting for tutor evaluation or for their assignment
                                // date ignore the tap, matching their gray buttons.
                                if (activityElement.isTutorEvaluation() || activityElement.hasAsignarDesde()) {
                                    // No hacer nada
                                } else if (!activityElement.getSent()) {
                                    // Unsent action: open the answer screen for the current
                                    // repeat.
                                    intent = new Intent(context, Activity_Action.class);
                                    intent.putExtra("aid", activityElement.getAid());
                                    intent.putExtra("curr_repeat", activityElement.getCurrRepeat());
                                    ((Activity)context).startActivityForResult(intent, Activity_Course_Recycle.ACTION_FINISH_REQUEST);
                                } else if (!activityElement.feedbackVisto()) {
                                    // Sent action with unseen feedback opens the results screen
                                    // under the same ACTION_FINISH_REQUEST code, so the course
                                    // screen refreshes after viewing.
                                    intent = new Intent(context, Activity_Results.class);
                                    intent.putExtra("acid", activityElement.getAid());
                                    intent.putExtra("type", activityElement.getType());
                                    intent.putExtra("curr_repeat", activityElement.getCurrRepeat());
                                    ((Activity) context).startActivityForResult(intent, Activity_Course_Recycle.ACTION_FINISH_REQUEST);
                                } else if ((activityElement.getEvaluation() != -1 || !activityElement.hasOpenQuestions()) && (activityElement.hasFeedBackCert() || activityElement.hasPorcReq())) {
                                    // Results are reopened only once graded or without open
                                    // questions, and when certificate feedback or a required
                                    // percent exists; otherwise the tap does nothing.
                                    intent = new Intent(context, Activity_Results.class);
                                    intent.putExtra("acid", activityElement.getAid());
                                    intent.putExtra("type", activityElement.getType());
                                    intent.putExtra("curr_repeat", activityElement.getCurrRepeat());
                                    ((Activity) context).startActivityForResult(intent, Activity_Course_Recycle.ACTION_FINISH_REQUEST);
                                }
                                break;
                            }
                        } else {
                            // Mostrar una alerta
                            JSONObject pre_activities = activityElement.getPreActivities();
                            // Each prerequisite key is turned into a title through
                            // FlipActivityUtilities and joined with commas and no spaces, so
                            // titles "Intro" and "Quiz" give "Intro,Quiz".
                            Iterator<String> keys = pre_activities.keys();
                            // A key whose title cannot be read throws JSONException, is logged and
                            // skipped, so the message lists only readable titles.
                            String message = "";
                            while (keys.hasNext()) {
                                String key = keys.next();
                                try {
                                    String title = FlipActivityUtilities.getPreActivityTitle(pre_activities, key);
                                    // The comma goes before each title except the first, so the
                                    // result has no leading or trailing separator.
                                    if (!message.equals("")) {
                                        message += ",";
                                    }
                                    message += title;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The name slot uses the video or podcast string for those types and
                            // the questionnaire string for every other type, including actions.
                            String activity_name = context.getString(activityElement.getType().equals("video") ? R.string.video : activityElement.getType().equals("podcast") ? R.string.podcast : R.string.questionnaire);
                            // length() of the JSON object is its number of keys, so two or more
                            // prerequisites pick the plural wording.
                            String prereq_string = context.getString(activityElement.getPreActivities().length() > 1 ? R.string.pre_activiries_alert_plural : R.string.pre_activiries_alert_single);

                            // The alert is started from the current activity, and the slide-up
                            // transition is applied right after startActivity so it affects this
                            // launch.
                            Intent alertIntent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                            alertIntent.putExtra("text", context.getString(R.string.pre_activities_alert, activity_name, prereq_string,message));
                            AppCompatActivity_Ext.currentActivity.startActivity(alertIntent);
                            AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                        }
                    }
                }
            };
            // Listeners are set on each bind, replacing any from a recycled row.
            activityHolder.frameLayout.setOnClickListener(acceptClickListener);
            activityHolder.progressBar.setOnClickListener(acceptClickListener);
            activityHolder.activityButton.setOnClickListener(acceptClickListener);

            // The download button either deletes a local copy, reports a running download, or
            // starts one, depending on the item's state when tapped.
            activityHolder.activityDownload.setOnClickListener(new View.OnClickListener() {
                // Download / delete button
                @Override
                public void onClick(View v) {
                    // Reads the holder's current item at click time, as the main listener does.
                    FlipActivity activity_element = activityHolder.item;
                    String activity_type = activityHolder.item.getType();
                    // Human-readable type name for the "is downloading" message; "podcast" maps to
                    // "audio".
                    String activity_name = activityName.get(activity_type);

                    // Cast without instanceof, so this handler assumes the course screen is the
                    // current activity.
                    Activity_Course_Recycle currentActivity = (Activity_Course_Recycle)AppCompatActivity_Ext.currentActivity;

                    DB_Activity_DataSource datasource;
                    // Video and podcast have their own datasources; every other type, actions
                    // included, uses the questionnaire datasource.
                    if (activity_type.equals("video")) {
                        datasource = currentActivity.getVideoDataSource();
                    } else if (activity_type.equals("podcast")) {
                        datasource = currentActivity.getPodcastDataSource();
                    } else {
                        datasource = currentActivity.getQuestionnaireDataSource();
                    }

                    // These three lookups unbox map values that exist only for video, podcast and
                    // questionnaire, so a local item of any other type would fail here.
                    if (activity_element.isLocal()) {
                        // deleteOffline gives the base warning, deleteAnswersOffline the prefix
                        // used when answers are unsent, and alertDelete the request code that
                        // tells the course screen which kind of item to delete.
                        int delete_activity = deleteOffline.get(activity_type);
                        int delete_answers_activity = deleteAnswersOffline.get(activity_type);
                        int alert_delete = alertDelete.get(activity_type);

                        // Comprobamos si tiene respuestas que enviar
                        datasource.open();
                        // The datasource is opened just for this query and closed right after it.
                        JSONArray pendingAnswers = datasource.answersNeedToBeUpdated(activityHolder.item.getAid());
                        datasource.close();
                        // A null result is counted as having pending answers, so the user is
                        // warned whenever the check cannot confirm there are none.
                        Boolean has_answers = (pendingAnswers == null || (pendingAnswers != null && pendingAnswers.length() > 0));
                        String activity_alert = AppCompatActivity_Ext.currentActivity.getString(delete_activity);
                        if (has_answers) {
                            activity_alert = AppCompatActivity_Ext.currentActivity.getString(delete_answers_activity) + " " + activity_alert;
                        }

                        // Alerta para borrar los datos
                        Intent alertIntent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                        // With pending answers the warning becomes "answers warning + space +
                        // delete warning"; otherwise only the delete warning is shown.
                        alertIntent.putExtra("text", activity_alert);
                        alertIntent.putExtra("ok", AppCompatActivity_Ext.currentActivity.getString(R.string.yes));
                        alertIntent.putExtra("cancel", AppCompatActivity_Ext.currentActivity.getString(R.string.cancel));
                        // The activity id travels as "extra" so the course screen, on a positive
                        // result, knows which activity to delete.
                        alertIntent.putExtra("extra", activity_element.getAid());
                        // Started for a result with the type's alertDelete code; the deletion
                        // itself happens in the course screen's result handling.
                        AppCompatActivity_Ext.currentActivity.startActivityForResult(alertIntent, alert_delete);
                        AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                    } else if (activityHolder.item.getState() == FlipActivity.ActivityState.Updated) {
                        // Non-local items act only in the Updated state; items in any other state
                        // ignore the tap.
                        if (activity_element.getDownloading()) {
                            // A running download is recognised by the key "type_aid" in
                            // FAPI.active_downloads; for example a podcast with id 42 needs
                            // "podcast_42", and a missing key means no alert is shown.
                            if (FAPI.active_downloads.contains(activity_type + "_" + activity_element.getAid())) {
                                Intent alertIntent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                                alertIntent.putExtra("text", String.format(AppCompatActivity_Ext.currentActivity.getString(R.string.is_downloading), activity_name));
                                AppCompatActivity_Ext.currentActivity.startActivity(alertIntent);
                                AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                            }
                        } else if (AppCompatActivity_Ext.currentActivity instanceof Activity_Course_Recycle) {
                            // The row is switched to its downloading look at once, before the
                            // download starts, so a second tap sees getDownloading() true and
                            // shows the alert instead of starting another download.
                            activity_element.setDownloading(true);
                            activityHolder.activityDownload.setBackgroundResource(R.drawable.download_gray);
                            activityHolder.activityDownload.setAlpha(0.5f);
                            activityHolder.frameLayout.setEnabled(false);
                            activityHolder.progressBar.setEnabled(false);
                            activityHolder.activityButton.setEnabled(false);
                            activityHolder.activityButtonMainText.setText(R.string.downloading);
                            // The download is started with the type's datasource picked above.
                            FAPI.downloadActivity(activity_element, datasource);
                        }
                    }
                }
            });
        } else if (holder instanceof  ActivityFileViewHolder) {
            final ActivityFileViewHolder fileHolder = (ActivityFileViewHolder)holder;

            // The cast holds because getItemViewType returns ROW_TYPE_FILE only for a
            // FlipActivityFile.
            fileHolder.item = (FlipActivityFile)this.activityArrayList.get(position);

            // Progress bar
            int progress = fileHolder.item.isDownloaded() ? 100 : 0;
            // File rows have no partial progress: the bar is either 100 when downloaded or 0, and
            // FAPI picks the tint for that value.
            fileHolder.fileProgressBar.setProgress(progress);
            fileHolder.fileProgressBar
                    .getProgressDrawable()
                    .setColorFilter(
                            FAPI.getProgressBarColor(context, progress),
                            PorterDuff.Mode.SRC_IN);
            // The label says downloaded or not downloaded, never a percent; updateDownloading in
            // the holder shows percents during a download.
            fileHolder.fileProgressBarText.setText(fileHolder.item.isDownloaded() ? R.string.downloaded : R.string.notdownloaded);

            // While downloading, the frame, bar and view button are disabled and the download icon
            // dimmed; otherwise the icon is reset to gray at full alpha.
            if (fileHolder.item.getDownloading()) {
                fileHolder.frameContainer.setEnabled(false);
                fileHolder.fileProgressBar.setEnabled(false);
                fileHolder.fileViewButton.setEnabled(false);
                fileHolder.fileViewButton.setText(R.string.downloading);
                fileHolder.fileDownloadButton.setBackgroundResource(R.drawable.download_gray);
                fileHolder.fileDownloadButton.setAlpha(0.5f);
            } else {
                fileHolder.fileDownloadButton.setBackgroundResource(R.drawable.download_gray);
                fileHolder.fileDownloadButton.setAlpha(1f);
            }

            // As for activities, a local file whose name is still in DownloadsManager is marked
            // downloading again and disabled; otherwise the blue delete icon and enabled targets
            // are restored.
            if (fileHolder.item.isLocal()) {
                fileHolder.fileDownloadButton.setVisibility(View.VISIBLE);
                // The file name is the key shared with DownloadsManager.
                if (DownloadsManager.Contains(fileHolder.item.getFilename())) {
                    fileHolder.item.setDownloading(true);
                    fileHolder.fileDownloadButton.setBackgroundResource(R.drawable.download_gray);
                    fileHolder.fileDownloadButton.setAlpha(0.5f);
                    fileHolder.frameContainer.setEnabled(false);
                    fileHolder.fileProgressBar.setEnabled(false);
                    fileHolder.fileViewButton.setEnabled(false);
                    fileHolder.fileViewButton.setText(R.string.downloading);
                } else {
                    fileHolder.fileDownloadButton.setBackgroundResource(R.drawable.download_blue);
                    fileHolder.fileDownloadButton.setAlpha(1f);

                    fileHolder.frameContainer.setEnabled(true);
                    fileHolder.fileProgressBar.setEnabled(true);
                    fileHolder.fileViewButton.setEnabled(true);
                }
            } else {
                // Unlike activity rows, a non-local file always shows its download button.
                fileHolder.fileDownloadButton.setVisibility(View.VISIBLE);
            }

            // The file size text comes from getDescription().
            fileHolder.fileSize.setText(fileHolder.item.getDescription());
            fileHolder.fileTitle.setText(fileHolder.item.getFullTitle());

            // The frame's tag is read back as the row position when a local file is opened.
            fileHolder.frameContainer.setTag(position);
            fileHolder.fileProgressBar.setTag(position);
            fileHolder.fileViewButton.setTag(position);
            fileHolder.fileDownloadButton.setTag(position);

            // Set after the local block, so the view button's enabled flag always follows
            // getDownloading(), including when the local block set it to true.
            fileHolder.fileViewButton.setEnabled(!fileHolder.item.getDownloading());
            // Green marks a downloaded file; the normal button background otherwise.
            fileHolder.fileViewButton.setBackgroundResource(fileHolder.item.isDownloaded() ? R.drawable.flip_button_green : R.drawable.flip_button);
            // Label order: downloading first, then "open" for local files, then a download-icon
            // label saying downloaded or download.
            if (fileHolder.item.getDownloading()) {
                fileHolder.fileViewButton.setText(R.string.downloading);
            } else if (fileHolder.item.isLocal()) {
                fileHolder.fileViewButton.setText(R.string.file_activity_open);
            } else {
                // The icon glyph is the first character, so the span on 0..1 puts only that
                // character in the icon font.
                String fileviewbutton_text = context.getString(R.string.fa_download) + " " + context.getString(fileHolder.item.isDownloaded() ? R.string.file_activity_downloaded : R.string.file_activity_download);
                SpannableStringBuilder spannableString = new SpannableStringBuilder(fileviewbutton_text);
                CustomTypefaceSpan typeface = new CustomTypefaceSpan("", fontawesome);
                spannableString.setSpan(typeface, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                fileHolder.fileViewButton.setText(spannableString);
            }

            // Shared by frame, progress bar and view button; it does nothing while a download
            // runs.
            View.OnClickListener fileClickListener = new View.OnClickListener() {
                // Frame
                @Override
                public void onClick(View v) {
                    // A local file is opened with a viewer; a non-local one starts downloading
                    // when the course screen is current.
                    if (!fileHolder.item.getDownloading()) {
                        if (fileHolder.item.isLocal()) {
                            // The file path is built as files directory / folder for "file" / file
                            // name, and must match where FAPI stored the download.
                            String folder = FAPI.getDownloadDirectory("file");
                            String public_path = String.format("%s/%s/%s", AppCompatActivity_Ext.currentActivity.getFilesDir().getPath(), folder, fileHolder.item.getFilename());
                            File newFile = new File(public_path);

                            // The authority is the package name plus ".provider", which must match
                            // the FileProvider declared for the app, or getUriForFile throws.
                            String authority = context.getApplicationContext().getPackageName() + ".provider";
                            // A content URI is used instead of a file path, and
                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
                            Uri contentUri = FileProvider.getUriForFile(context, authority, newFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent);

                            // The position comes from the tag set at bind time, and the controller
                            // is told that row changed.
                            int position = (int)v.getTag();
                            controller.ActivityNotifyChanged(position);
                        } else if (AppCompatActivity_Ext.currentActivity instanceof Activity_Course_Recycle) {
                            // The row is switched to downloading before the request starts, so
                            // repeated taps are ignored by the getDownloading() check above.
                            fileHolder.item.setDownloading(true);
                            fileHolder.fileDownloadButton.setBackgroundResource(R.drawable.download_gray);
                            fileHolder.fileDownloadButton.setAlpha(0.5f);
                            fileHolder.frameContainer.setEnabled(false);
                            fileHolder.fileProgressBar.setEnabled(false);
                            fileHolder.fileViewButton.setEnabled(false);
                            fileHolder.fileViewButton.setText(R.string.downloading);

                            // Starts the download with the course screen's file datasource.
                            Activity_Course_Recycle activity = (Activity_Course_Recycle) AppCompatActivity_Ext.currentActivity;
                            FAPI.downloadFileActivity(fileHolder.item, activity.getActivityFileDataSource());
                        }
                    }
                }
            };
            // Same listener on all three targets so they behave the same.
            fileHolder.frameContainer.setOnClickListener(fileClickListener);
            fileHolder.fileProgressBar.setOnClickListener(fileClickListener);
            fileHolder.fileViewButton.setOnClickListener(fileClickListener);

            // Deletes a local file after confirmation, reports a running download, or starts one.
            fileHolder.fileDownloadButton.setOnClickListener(new View.OnClickListener() {
                // Download / delete button
                @Override
                public void onClick(View v) {
                    if (fileHolder.item.isLocal()) {
                        // Alerta para borrar los datos
                        String activity_alert = AppCompatActivity_Ext.currentActivity.getString(R.string.delete_activity_file);
                        // Confirmation alert whose "extra" is the file's id; the course screen
                        // deletes it on the ALERT_DELETE_ACTIVITY_FILE result.
                        Intent alertIntent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                        alertIntent.putExtra("text", activity_alert);
                        alertIntent.putExtra("ok", AppCompatActivity_Ext.currentActivity.getString(R.string.yes));
                        alertIntent.putExtra("cancel", AppCompatActivity_Ext.currentActivity.getString(R.string.cancel));
                        alertIntent.putExtra("extra", fileHolder.item.getAid());
                        AppCompatActivity_Ext.currentActivity.startActivityForResult(alertIntent, Activity_Course_Recycle.ALERT_DELETE_ACTIVITY_FILE);
                        AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                    } else if (fileHolder.item.getDownloading()) {
                        // A running download is matched by the key "type_aid" in
                        // FAPI.active_downloads, as for activities; without it no alert is shown.
                        if (FAPI.active_downloads.contains(fileHolder.item.getType() + "_" + fileHolder.item.getAid())) {
                            Intent alertIntent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                            // The type name in the message is the fixed word "archivo" instead of
                            // a lookup in activityName.
                            alertIntent.putExtra("text", String.format(AppCompatActivity_Ext.currentActivity.getString(R.string.is_downloading), "archivo"));
                            AppCompatActivity_Ext.currentActivity.startActivity(alertIntent);
                            AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                        }
                    } else if (AppCompatActivity_Ext.currentActivity instanceof Activity_Course_Recycle) {
                        // Same immediate downloading look as the view-button path, set before the
                        // download starts.
                        fileHolder.item.setDownloading(true);
                        fileHolder.fileDownloadButton.setBackgroundResource(R.drawable.download_gray);
                        fileHolder.fileDownloadButton.setAlpha(0.5f);
                        fileHolder.frameContainer.setEnabled(false);
                        fileHolder.fileProgressBar.setEnabled(false);
                        fileHolder.fileViewButton.setEnabled(false);
                        fileHolder.fileViewButton.setText(R.string.downloading);

                        Activity_Course_Recycle activity = (Activity_Course_Recycle)AppCompatActivity_Ext.currentActivity;
                        FAPI.downloadFileActivity(fileHolder.item, activity.getActivityFileDataSource());
                    }
                }
            });
        } else if (holder instanceof ActivitySeparatorViewHolder) {
            final ActivitySeparatorViewHolder separatorHolder = (ActivitySeparatorViewHolder)holder;
            separatorHolder.item = this.activityArrayList.get(position);
            // Separator rows only show their title.
            separatorHolder.separatorTitle.setText(separatorHolder.item.getFullTitle());
        } else if (holder instanceof ActivityActionAssignableViewHolder) {
            // The cast holds because this view type is returned only for self-assignable
            // FlipActivity items.
            final ActivityActionAssignableViewHolder assignableHolder = (ActivityActionAssignableViewHolder)holder;
            assignableHolder.item = (FlipActivity)this.activityArrayList.get(position);

            // Icono +
            String activityPlusString = String.format("%s", context.getString(R.string.fa_plus_circle));
            // The plus glyph is a one-character string resource, so the span on 0..1 covers it
            // entirely.
            SpannableStringBuilder spannablePlus = new SpannableStringBuilder(activityPlusString);
            CustomTypefaceSpan typeface = new CustomTypefaceSpan("", fontawesome);
            spannablePlus.setSpan(typeface, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            assignableHolder.action_assignable_plus.setText(spannablePlus);

            // The whole container is the click target; it opens the self-assignment screen for a
            // result so the course screen can refresh the list.
            assignableHolder.action_assignable_container.setOnClickListener(new View.OnClickListener() {
                // Open button
                @Override
                public void onClick(View v) {
                    // The activity id goes in as "acid", and the slide-up transition is applied to
                    // this launch.
                    Intent intent = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Action_Assignable.class);
                    intent.putExtra("acid", assignableHolder.item.getAid());
                    AppCompatActivity_Ext.currentActivity.startActivityForResult(intent, Activity_Course_Recycle.ACTION_AUTOASSIGNABLE_FINISH_REQUEST);
                    AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One row per element, separators included.
        return this.activityArrayList.size();
    }


    /******************************************************************************************************************
     * ViewHolders
     *****************************************************************************************************************/
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Empty base type so the adapter can be typed over all four row holders.
         */
        public ViewHolder(View v) {
            super(v);
        }
    }
    /**
     * Holder for a full activity row; the views are found once here so binding does not repeat
     * findViewById.
     */
    public static class ActivityViewHolder extends ViewHolder {
        /**
         * Item last bound to this holder; the click listeners read it at click time.
         */
        public FlipActivity item;

        // Contenedor de abajo a arriba. Wrapper de la ui.
        public FrameLayout frameLayout;

        // Progress bar.
        public ProgressBar progressBar;
        public TextView progressBarText;

        // Titulo, desc. y duracion
        public TextView activityDateLabel;
        public TextView activityTitle;
        public TextView activityDescription;
        public TextView activityDuration;

        /**
         * Network image view that takes the URL directly and shows the placeholder ids set during
         * binding.
         */
        public ANImageView activityImageView;
        public View activityOverlayView;
        public Button activityFeedbackButton;

        /**
         * The main button is a LinearLayout with two text views, so its main and sub labels are
         * set separately.
         */
        public LinearLayout activityButton;

        public TextView activityButtonMainText;
        public TextView activityButtonSubText;

        public ImageView activityIndicator;
        public Button activityDownload;

        /**
         * The view ids below must exist in the row_activity layout.
         */
        public ActivityViewHolder(View v) {
            super(v);

            // Casts assume each id points to a view of that class in the layout.
            this.frameLayout = (FrameLayout)v.findViewById(R.id.activity_frame_container);

            this.progressBar = (ProgressBar)v.findViewById(R.id.activityProgressBar);
            this.progressBarText = (TextView)v.findViewById(R.id.activityProgressBarText);

            this.activityDateLabel = (TextView)v.findViewById(R.id.activityDate);
            this.activityTitle = (TextView)v.findViewById(R.id.activityTitle);
            this.activityDescription = (TextView)v.findViewById(R.id.activityDescription);
            this.activityDuration = (TextView)v.findViewById(R.id.activityDuration);

            this.activityImageView = (ANImageView)v.findViewById(R.id.activityImageView);
            this.activityOverlayView = v.findViewById(R.id.activityOverlayView);

            this.activityFeedbackButton = (Button)v.findViewById(R.id.activityFeedback);

            this.activityButton = (LinearLayout)v.findViewById(R.id.activityButton);
            this.activityButtonMainText = (TextView)v.findViewById(R.id.activityButtonMainText);
            this.activityButtonSubText = (TextView)v.findViewById(R.id.activityButtonSubText);

            this.activityIndicator = (ImageView)v.findViewById(R.id.activityTypeIndicator);
            this.activityDownload = (Button)v.findViewById(R.id.activityDownloadButton);
        }

        /**
         * Shows download progress from a percent string that must be a plain integer; for "40" the
         * bar shows 40 and the label "40%".
         */
        public void updateDownloading(Context context, String percent) {
             // The tint is recomputed for the new value on every call.
             this.progressBar.setProgress(Integer.parseInt(percent));
             this.progressBar.getProgressDrawable().setColorFilter(FAPI.getProgressBarColor(context, Integer.parseInt(percent)), PorterDuff.Mode.SRC_IN);
             this.progressBarText.setText(String.format("%s%%", percent));

             // Only the main button is disabled here; the frame and progress bar keep the state
             // they had.
             this.activityButton.setEnabled(false);
             this.activityButtonMainText.setText(R.string.downloading);
        }
    }
    /**
     * Holder for separator rows; only the title view is used.
     */
    public static class ActivitySeparatorViewHolder extends ViewHolder {
        ActivityElement item;

        public TextView separatorTitle;

        public ActivitySeparatorViewHolder(View v) {
            super(v);

            this.separatorTitle = (TextView)v.findViewById(R.id.separatorTitle);
        }
    }
    /**
     * Holder for file rows, matching the row_activity_file layout ids; fileImageView is found but
     * not set during binding.
     */
    public static class ActivityFileViewHolder extends ViewHolder {
        public FlipActivityFile item;

        public FrameLayout frameContainer;

        public ProgressBar fileProgressBar;
        public TextView fileProgressBarText;

        public ImageView fileImageView;

        public TextView fileTitle;
        public TextView fileSize;
        public Button fileDownloadButton;
        public Button fileViewButton;

        /**
         * The view ids below must exist in the row_activity_file layout.
         */
        public ActivityFileViewHolder(View v) {
            super(v);

            this.frameContainer = (FrameLayout)v.findViewById(R.id.file_frame_container);

            this.fileImageView = (ImageView)v.findViewById(R.id.fileImageView);
            this.fileTitle = (TextView)v.findViewById(R.id.fileTitle);
            this.fileSize = (TextView)v.findViewById(R.id.fileSize);
            this.fileDownloadButton = (Button)v.findViewById(R.id.fileDownloadButton);
            this.fileProgressBar = (ProgressBar)v.findViewById(R.id.fileProgressBar);
            this.fileProgressBarText = (TextView)v.findViewById(R.id.fileProgressBarText);
            this.fileViewButton = (Button)v.findViewById(R.id.fileViewButton);
        }

        /**
         * Same progress update as the activity holder, but for file rows; for "40" the bar shows
         * 40 and the label "40%".
         */
        public void updateDownloading(Context context, String percent) {
            this.fileProgressBar.setProgress(Integer.parseInt(percent));
            this.fileProgressBar.getProgressDrawable().setColorFilter(FAPI.getProgressBarColor(context, Integer.parseInt(percent)), PorterDuff.Mode.SRC_IN);
            this.fileProgressBarText.setText(String.format("%s%%", percent));

            this.fileViewButton.setEnabled(false);
            this.fileViewButton.setText(R.string.downloading);
        }
    }


    /******************************************************************************************************************
     * Accion autoasignable
     *****************************************************************************************************************/
    public static class ActivityActionAssignableViewHolder extends ViewHolder {
        /**
         * Item last bound to this holder; the click listener reads its id when the container is
         * tapped.
         */
        FlipActivity item;

        public LinearLayout action_assignable_container;
        public TextView action_assignable_plus;

        public ActivityActionAssignableViewHolder(View v) {
            super(v);

            this.action_assignable_container = (LinearLayout)v.findViewById(R.id.action_assignable_container);
            this.action_assignable_plus = (TextView)v.findViewById(R.id.action_assignable_plus);
        }
    }
    /**
     * Row types used both as getItemViewType results and as rowLayout keys.
     */
    public static final int ROW_TYPE_SEPARATOR = 0;
    public static final int ROW_TYPE_ACTIVITY = 1;
    public static final int ROW_TYPE_FILE = 2;
    public static final int ROW_TYPE_ACTION_AUTOASSIGNABLE = 3;

    /**
     * View type to layout id; each ROW_TYPE_ constant needs an entry or onCreateViewHolder fails.
     */
    private static Map<Integer, Integer> rowLayout = new HashMap<Integer, Integer>() {{
        put(ROW_TYPE_SEPARATOR, R.layout.row_activity_separator);
        put(ROW_TYPE_ACTIVITY, R.layout.row_activity);
        put(ROW_TYPE_FILE, R.layout.row_activity_file);
        put(ROW_TYPE_ACTION_AUTOASSIGNABLE, R.layout.row_action_assignable);
    }};
    /**
     * Type string to indicator drawable, used once sent; the same four types as indicatorNormal.
     */
    private static Map<String, Integer> indicatorGreen = new HashMap<String, Integer>() {{
        put("video", R.drawable.video_ind_green);
        put("podcast", R.drawable.podcast_ind_green);
        put("questionnaire", R.drawable.questionnaire_ind_green);
        put("action", R.drawable.action_ind_green);
    }};
    private static Map<String, Integer> indicatorNormal = new HashMap<String, Integer>() {{
        put("video", R.drawable.video_ind);
        put("podcast", R.drawable.podcast_ind);
        put("questionnaire", R.drawable.questionnaire_ind);
        put("action", R.drawable.action_ind);
    }};
    /**
     * Type to the first-time button label; watchAgain gives the label once completed, and both
     * questionnaire and action use the same "answered" string there.
     */
    private static Map<String, Integer> watchNormal = new HashMap<String, Integer>() {{
        put("video", R.string.watch_video);
        put("podcast", R.string.play_podcast);
        put("questionnaire", R.string.answer_questionnaire);
        put("action", R.string.answer_action);
    }};
    /**
     * Shown after completion; questionnaire and action share the answered label.
     */
    private static Map<String, Integer> watchAgain = new HashMap<String, Integer>() {{
        put("video", R.string.watch_video_again);
        put("podcast", R.string.play_podcast_again);
        put("questionnaire", R.string.questionaire_answered);
        put("action", R.string.questionaire_answered);
    }};
    /**
     * Type to a display word used in the "is downloading" alert; "podcast" is shown as "audio".
     */
    private static Map<String, String> activityName = new HashMap<String, String>() {{
        put("video", "video");
        put("podcast", "audio");
        put("questionnaire", "cuestionario");
        put("action", "acción");
    }};
    /**
     * Only video, podcast and questionnaire have delete texts; the local delete path reads these
     * maps and unboxes the result.
     */
    private static Map<String, Integer> deleteOffline = new HashMap<String, Integer>() {{
        put("video", R.string.delete_video);
        put("podcast", R.string.delete_podcast);
        put("questionnaire", R.string.delete_questionnaire);
    }};
    /**
     * Prefix warning used when the item still has unsent answers.
     */
    private static Map<String, Integer> deleteAnswersOffline = new HashMap<String, Integer>() {{
        put("video", R.string.delete_video_with_answers);
        put("podcast", R.string.delete_podcast_with_answers);
        put("questionnaire", R.string.delete_questionnair_with_answerse);
    }};
    /**
     * Type to the request code for the delete alert, so the course screen knows which datasource
     * to delete from.
     */
    private static Map<String, Integer> alertDelete = new HashMap<String, Integer>() {{
        put("video", Activity_Course_Recycle.ALERT_DELETE_VIDEO);
        put("podcast", Activity_Course_Recycle.ALERT_DELETE_PODCAST);
        put("questionnaire", Activity_Course_Recycle.ALERT_DELETE_QUESTIONNAIRE);
    }};
}
