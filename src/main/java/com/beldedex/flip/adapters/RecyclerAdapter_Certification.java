/*
 * Fills each certification row from an Item_Certification: a progress bar tinted by status or
 * percentage, an optional deadline, the title, the course list and up to two buttons.
 * onBindViewHolder chooses the buttons' look and action in a fixed order. Enabled rows get a
 * download button, plus a sign or documents button when the item has signable documents. Disabled
 * rows instead show deadline exceeded, failed requisites or in course. The sign button hands the
 * crid to Activity_Certification_Sign for a result on the owning activity, the other active
 * buttons open links through FAPI.OpenURL, and two helpers read deadlines written as yyyy-MM-dd
 * HH:mm:ss.
 */
package com.beldedex.flip.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Certification_Recycle;
import com.beldedex.flip.activities.Activity_Certification_Sign;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Certification;
import com.beldedex.flip.utils.CustomTypefaceSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecyclerAdapter_Certification extends RecyclerView.Adapter<RecyclerAdapter_Certification.ViewHolder> {

    /**
     * Caches the row's views once per inflated row; item is replaced on every bind, and the click
     * listeners read holder.item only when tapped, so they act on whatever the holder shows at
     * that moment.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public Item_Certification item;
        public FrameLayout frameLayout;
        public ProgressBar progressBar;
        public TextView progressBarText;
        public TextView  certificationDateLabel, certificationTitle, certificationCourses;
        public Button certificationButton, certificationSecondaryButton;

        public ViewHolder(View itemView)  {
            super(itemView);
            this.frameLayout = itemView.findViewById(R.id.certification_frame_container);
            this.progressBar = itemView.findViewById(R.id.certificationProgressBar);
            this.progressBarText = itemView.findViewById(R.id.certificationProgressBarText);
            this.certificationDateLabel = itemView.findViewById(R.id.certificationDate);
            this.certificationTitle = itemView.findViewById(R.id.certificationTitle);
            this.certificationCourses = itemView.findViewById(R.id.certificationCourses);
            this.certificationButton = itemView.findViewById(R.id.certificationButton);
            this.certificationSecondaryButton = itemView.findViewById(R.id.certificationSecondaryButton);
        }
    }

    private final ArrayList<Item_Certification> certificationArrayList;
    /**
     * Kept as the activity type rather than a plain Context so goToSign can call
     * startActivityForResult and the result comes back to this activity.
     */
    private final Activity_Certification_Recycle context;

    /**
     * Loaded once per adapter and shared by every row; each icon string below gets this face only
     * on index 0 to 1, so any further characters of an icon resource would show in the normal
     * font.
     */
    private Typeface fontawesome;

    /**
     * Stores the list reference itself; bind and count read it directly, so changes to the list
     * need the adapter's notify calls to appear.
     */
    public RecyclerAdapter_Certification(Activity_Certification_Recycle context, ArrayList<Item_Certification> certificationArrayList) {
        this.context = context;
        this.certificationArrayList = certificationArrayList;
        this.fontawesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.row_certification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.item = this.certificationArrayList.get(position);

        holder.progressBar.setProgress(holder.item.getProgress());
        // A failed certification gets the failed colour and label whatever its progress; any other
        // status is tinted by the progress value.
        if (holder.item.getStatus() == Item_Certification.CERTIFICACION_REPROBADA){
            holder.progressBar.getProgressDrawable().setColorFilter(this.context.getColor(R.color.certificacionReprobada), PorterDuff.Mode.SRC_IN);
            holder.progressBarText.setText(R.string.certification_failed);
        } else {
            holder.progressBar.getProgressDrawable().setColorFilter(FAPI.getProgressBarColor(this.context, holder.item.getProgress()), PorterDuff.Mode.SRC_IN);
            // The percentage is also shown as text, for example progress 75 gives "75% " followed
            // by the completed string.
            holder.progressBarText.setText(String.format("%d%% %s", holder.item.getProgress(), this.context.getString(R.string.completed)));
        }

        // The deadline label is blank only for an empty end date; getDate_end must not be null,
        // since equals is called on it.
        if (!holder.item.getDate_end().equals("")) {
            // Joins the icon, the deadline word and the date rewritten as dd/MM/yyyy with the time
            // dropped; an end date that fails to parse leaves the label ending in a colon and
            // space.
            SpannableStringBuilder formattedItem = new SpannableStringBuilder(String.format("%s %s: %s",
                this.context.getString(R.string.fa_calendar),
                this.context.getString(R.string.deadline),
                format_deadline_date(holder.item.getDate_end())
            ));
            formattedItem.setSpan(new CustomTypefaceSpan("", this.fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.certificationDateLabel.setText(formattedItem);
        } else
            holder.certificationDateLabel.setText("");

        holder.certificationTitle.setText(holder.item.getTitle());

        // Courses are joined with a comma and space, so courses A and B show as the courses word,
        // a colon, then "A, B".
        holder.certificationCourses.setText(String.format("%s: %s", this.context.getString(R.string.courses), TextUtils.join(", ", holder.item.getCourses())));

        // Holders are recycled. Listeners, visibility, enabled state and background left by an
        // earlier row are reset here before the branches below set them again; the disabled rows
        // keep the gray background.
        holder.certificationButton.setOnClickListener(null);
        holder.certificationButton.setBackgroundResource(R.drawable.flip_button_gray);
        holder.certificationSecondaryButton.setOnClickListener(null);
        holder.certificationSecondaryButton.setVisibility(View.GONE);
        holder.certificationSecondaryButton.setEnabled(false);
        holder.certificationButton.setVisibility(View.VISIBLE);

        // The branches are tried in order: enabled wins, then a passed or unreadable deadline,
        // then failure. So a failed certification whose deadline has passed shows deadline
        // exceeded, not failed requisites.
        if (holder.item.getEnabled()) {
            if (holder.item.hasSignableDocs()){
                holder.certificationSecondaryButton.setVisibility(View.VISIBLE);
                holder.certificationSecondaryButton.setEnabled(true);
                // A pending signature gives a red sign button that opens the signing screen for
                // this item's crid.
                if (holder.item.isPendingSign()){
                    holder.certificationSecondaryButton.setBackgroundResource(R.drawable.flip_button_red);
                    SpannableStringBuilder formattedItem = new SpannableStringBuilder(String.format("%s %s",
                        this.context.getString(R.string.fa_edit),
                        this.context.getString(R.string.certification_sign)
                    ));
                    formattedItem.setSpan(new CustomTypefaceSpan("", this.fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.certificationSecondaryButton.setText(formattedItem);
                    holder.certificationSecondaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToSign(holder.item.getCrid());
                        }
                    });
                    // The primary button stays GONE, even though the code after this block still
                    // sets its text and listener.
                    holder.certificationButton.setVisibility(View.GONE);
                } else {
                    // Once signed, the secondary button opens the documents link instead,
                    // reporting failures with the documents error message.
                    holder.certificationSecondaryButton.setBackgroundResource(R.drawable.flip_button);
                    SpannableStringBuilder formattedItem = new SpannableStringBuilder(String.format("%s %s",
                        this.context.getString(R.string.fa_download),
                        this.context.getString(R.string.certification_documents)
                    ));
                    holder.certificationSecondaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FAPI.OpenURL(context, holder.item.getLinkDocumentos(), R.string.certification_download_docs_error);
                        }
                    });
                    formattedItem.setSpan(new CustomTypefaceSpan("", this.fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.certificationSecondaryButton.setText(formattedItem);
                }
            }

            // Every enabled row gets the orange download button for the certification link, shown
            // unless a signature is pending.
            holder.certificationButton.setBackgroundResource(R.drawable.flip_button_orange);
            holder.certificationButton.setEnabled(true);
            SpannableStringBuilder formattedItem = new SpannableStringBuilder(String.format("%s %s",
                this.context.getString(R.string.fa_download),
                this.context.getString(R.string.certification_download)
            ));
            formattedItem.setSpan(new CustomTypefaceSpan("", this.fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.certificationButton.setText(formattedItem);
            holder.certificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FAPI.OpenURL(context, holder.item.getLink_certification(), R.string.certification_download_error);
                }
            });

        } else if (!holder.item.getDate_end().equals("") && !this.is_on_date(holder.item.getDate_end())){
            // Reached for a disabled row whose deadline has passed or could not be parsed, since
            // is_on_date returns false for both; the button keeps the gray background and the
            // empty listener from the reset.
            holder.certificationButton.setEnabled(false);
            SpannableStringBuilder formattedItem = new SpannableStringBuilder(String.format("%s %s",
                this.context.getString(R.string.fa_ban),
                this.context.getString(R.string.certification_deadline_exceeded)
            ));
            formattedItem.setSpan(new CustomTypefaceSpan("", this.fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.certificationButton.setText(formattedItem);

        } else if (holder.item.getStatus() == Item_Certification.CERTIFICACION_REPROBADA){
            // Disabled, with the deadline still open or absent, and failed: a disabled button
            // states the unmet requisites.
            holder.certificationButton.setEnabled(false);
            SpannableStringBuilder formattedItem = new SpannableStringBuilder(String.format("%s %s",
                this.context.getString(R.string.fa_ban),
                this.context.getString(R.string.certification_fail_requisites)
            ));
            formattedItem.setSpan(new CustomTypefaceSpan("", this.fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.certificationButton.setText(formattedItem);

        } else {
            // The remaining disabled rows are in course: the button is enabled with the normal
            // background but has no click listener, so a tap does nothing.
            holder.certificationButton.setBackgroundResource(R.drawable.flip_button);
            holder.certificationButton.setEnabled(true);
            SpannableStringBuilder formattedItem = new SpannableStringBuilder(String.format("%s %s",
                this.context.getString(R.string.certification_icon),
                this.context.getString(R.string.certification_in_course)
            ));
            formattedItem.setSpan(new CustomTypefaceSpan("", this.fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            holder.certificationButton.setText(formattedItem);
        }

    }

    @Override
    public int getItemCount() {
        return certificationArrayList.size();
    }

    /**
     * Sends the crid under the extra key crid; the request code lets the activity's result handler
     * recognise a finished signing.
     */
    private void goToSign(int crid){
        Intent i = new Intent(this.context, Activity_Certification_Sign.class);
        i.putExtra("crid", crid);
        this.context.startActivityForResult(i, Activity_Certification_Recycle.SIGN_DOCUMENT_FINISH_REQUEST);
    }

    /**
     * True only when the parsed date is strictly later than now, read in the device's default time
     * zone; an unparseable string logs the error and counts as not on date.
     */
    private boolean is_on_date(String date_str){
        SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = date_formatter.parse(date_str);
            Date currentDate = new Date();
            return date.after(currentDate);
        } catch (ParseException e) { e.printStackTrace(); }

        return false;
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss into dd/MM/yyyy, dropping the time, and returns the empty string
     * when parsing fails; new formatters are built on every call.
     */
    private String format_deadline_date(String date_str){
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = parser.parse(date_str);
            SimpleDateFormat date_formatter = new SimpleDateFormat("dd/MM/yyyy");
            return date_formatter.format(date);
        } catch (ParseException e) { e.printStackTrace(); }
        return "";
    }
}
