/*
 * Binds comments to rows and runs their like reactions. Each row shows an avatar or a coloured
 * initial, the author, date and body, and a like count. Tapping the count opens a reaction picker
 * and records the holder on the comments activity, and each picker button passes its tag as the
 * reaction type to reactOnClick. reactOnClick flips the like locally, calls the toogle_like
 * endpoint and then applies or reverts the reply, while the shared processing flag allows one
 * request at a time across all rows. updateLikeButton redraws count, colour and highlighted
 * reaction from the item, and the footer opens Activity_Reactions for the comment.
 */
package com.beldedex.flip.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Comments_Recycle;
import com.beldedex.flip.activities.Activity_Reactions;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Comment;
import com.beldedex.flip.utils.CustomTypefaceSpan;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerAdapter_Comment extends RecyclerView.Adapter<RecyclerAdapter_Comment.ViewHolder> {

    /**
     * Adapter-wide, not per row: while one like request is pending, reaction taps on every row are
     * ignored; it is public, so outside code can read or set it.
     */
    public boolean processing = false;
    private final Context context;
    private final Activity_Comments_Recycle commentsView;
    private final ArrayList<Item_Comment> commentArrayList;
    /**
     * Taken from each new holder's freshly inflated like view, so it holds the layout's default
     * text colour and restores a row that is no longer liked.
     */
    private ColorStateList unlikedColor;
    private Typeface fontawesome;

    public RecyclerAdapter_Comment(Context context, Activity_Comments_Recycle commentsView, ArrayList<Item_Comment> commentArrayList) {
        this.context = context;
        this.commentsView = commentsView;
        this.commentArrayList = commentArrayList;
        this.fontawesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.row_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.item = this.commentArrayList.get(position);

        // Without an avatar, the row shows a colored background and the author's first letter.
        // An author colour or name left empty (the author is gone) shows none.
        if (holder.item.hasAvatar()) {
            holder.userAvatar.setImageURI(Uri.parse(holder.item.getAutorAvatar()));
            holder.userAvatar.setBackground(null);
            holder.userAvatarLetter.setText("");
        } else {
            holder.userAvatar.setImageURI(null);
            // Color.parseColor throws on a string it cannot read, so a non-empty author colour
            // must be in a form it accepts, such as #RRGGBB.
            holder.userAvatar.setBackgroundColor(holder.item.getAutorColor().isEmpty() ? Color.TRANSPARENT : Color.parseColor(holder.item.getAutorColor()));
            // Takes the first character of the full name, so a name starting with M shows M.
            holder.userAvatarLetter.setText(holder.item.getAutorFullName().isEmpty() ? "" : holder.item.getAutorFullName().substring(0,1));
        }
        
        holder.autor.setText(holder.item.getAutorFullName());
        holder.date.setText(" - " + holder.item.getCreated());
        holder.content.setText(holder.item.getBody());
        // Opening the picker also stores this holder in the activity's commentViewHolder field,
        // replacing whichever holder was stored before.
        holder.likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.reactsContainer.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.grow_container_animation);
                holder.reactsContainer.startAnimation(animation);
                commentsView.commentViewHolder = holder;
            }
        });

        // One listener serves all five buttons; each button's tag is the reaction type sent to the
        // server, so every button needs a tag or getTag().toString() throws.
        View.OnClickListener reactListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String type = view.getTag().toString();
                reactOnClick(holder, type);
                holder.hideReacts();
            }
        };

        holder.thumpButton.setOnClickListener(reactListener);
        holder.clapButton.setOnClickListener(reactListener);
        holder.armButton.setOnClickListener(reactListener);
        holder.heartButton.setOnClickListener(reactListener);
        holder.lightButton.setOnClickListener(reactListener);

        // Redrawn on every bind because a recycled holder still shows the previous comment's like
        // state.
        this.updateLikeButton(holder);

        // Passes the comment's ptid and a string resource id, not resolved text, as the title
        // extra.
        holder.footerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, Activity_Reactions.class);
                intent.putExtra("ptid", holder.item.getPtid());
                intent.putExtra("title", R.string.reactions_title_comment);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Does nothing while processing is set, so a second tap before the reply arrives is dropped
     * rather than queued.
     */
    private void reactOnClick(final ViewHolder holder, final String type) {
        if(!processing) {

            processing = true;

            // The like is flipped locally first so the button responds at once. A valid server
            // reply then overwrites liked, count and like type; otherwise the flip is taken back.
            // The reply goes to this comment, whichever comment the holder shows by then.
            final Item_Comment item = holder.item;
            holder.item.toggleLiked();
            updateLikeButton(holder);

            // Without a connection no request is made, and the local toggle is taken back.
            if (AppCompatActivity_Ext.connected) {
                try {
                    // Sends the user id, token and reaction type, with the comment's ptid appended
                    // to the endpoint name.
                    JSONObject data = new JSONObject().put("user_id", FAPI.getUID()).put("token", FAPI.getToken())
                            .put("type", type);
                    FAPI.get("toogle_like/" + holder.item.getPtid(), data).getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.has("valid") && response.getBoolean("valid")) {
                                    item.setLiked(response.has("liked") && response.getBoolean("liked"));
                                    // A missing count becomes 0 and a missing liketype becomes
                                    // null, which leaves no reaction button highlighted.
                                    item.setLikes(response.has("count") ? response.getInt("count") : 0);
                                    item.setLikeType(response.has("liketype") ? response.getString("liketype") : null);
                                    // Compared by reference: if the holder was rebound to another
                                    // comment meanwhile, only the stored item changes and its next
                                    // bind shows the result.
                                    if (holder.item == item) updateLikeButton(holder);
                                    processing = false;
                                    Log.i("DEBUG", "valid like");
                                } else {
                                    Log.i("DEBUG", "toggle like invalid");
                                    // An invalid reply undoes the local flip, restoring the liked
                                    // state from before the tap.
                                    item.toggleLiked();
                                    if (holder.item == item) updateLikeButton(holder);
                                    processing = false;
                                }

                            } catch (JSONException e) {
                                Log.i("DEBUG", "JSON ERROR: " + e.getLocalizedMessage());
                                e.printStackTrace();
                                processing = false;
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A failed request also undoes the local flip before clearing
                            // processing.
                            item.toggleLiked();
                            if (holder.item == item) updateLikeButton(holder);
                            processing = false;
                            Log.i("DEBUG", "Request ERROR: " + anError.getLocalizedMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.i("DEBUG", "Pre Request ERROR: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    processing = false;
                }


            } else {
                Log.i("DEBUG", "No Connection ");
                holder.item.toggleLiked();
                updateLikeButton(holder);
                processing = false;
            }
        }
    }

    /**
     * Reads only the holder's item, so it can follow any change to liked, likes or like type; 12
     * likes shows the thumbs icon in the icon font, a space and 12.
     */
    public void updateLikeButton(ViewHolder holder) {
        if (holder.item.isLiked())
            holder.likes.setTextColor(this.context.getColor(R.color.postLiked));
        else
            holder.likes.setTextColor(unlikedColor);

        String myLikes = String.format("%s %s", this.context.getString(R.string.fa_thumbs_up), holder.item.getLikes());
        SpannableStringBuilder sb = new SpannableStringBuilder(myLikes);
        sb.setSpan(new CustomTypefaceSpan("", this.fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        holder.likes.setText(sb);

        // Highlights the button whose tag equals the like type and clears the rest; a null like
        // type matches none.
        for(Button button : holder.getReactsButtons()){
            if (button.getTag().toString().equals(holder.item.getLikeType()))
                button.setBackground(context.getDrawable(R.drawable.react_button));
            else
                button.setBackground(context.getDrawable(R.drawable.flip_button_transparent));
        }
    }

    @Override
    public int getItemCount() {
        return commentArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public Item_Comment item;
        public TextView autor, date, content, likes, userAvatarLetter;
        public ImageView userAvatar;
        public LinearLayout footerContainer;
        public LinearLayout reactsContainer;
        public Button thumpButton, clapButton, armButton, heartButton, lightButton;

        /**
         * Builds a new array on every call, in the order the buttons are declared.
         */
        public Button[] getReactsButtons() {
            return new Button[]{thumpButton, clapButton, armButton, heartButton,lightButton};
        }

        public ViewHolder(View itemView)  {
            super(itemView);
            this.autor = itemView.findViewById(R.id.commentAutor);
            this.userAvatar = itemView.findViewById(R.id.commentUserAvatar);
            this.userAvatarLetter = itemView.findViewById(R.id.commentUserAvatarLetter);
            this.date = itemView.findViewById(R.id.commentDate);
            this.content = itemView.findViewById(R.id.commentContent);
            this.likes = itemView.findViewById(R.id.commentLikes);
            this.footerContainer = itemView.findViewById(R.id.commentFooter);
            this.reactsContainer = itemView.findViewById(R.id.reactsContainer);
            this.thumpButton = itemView.findViewById(R.id.buttonThump);
            this.clapButton = itemView.findViewById(R.id.buttonClap);
            this.armButton = itemView.findViewById(R.id.buttonArm);
            this.heartButton = itemView.findViewById(R.id.buttonHeart);
            this.lightButton = itemView.findViewById(R.id.buttonLight);

            unlikedColor = likes.getTextColors();
            // The picker starts hidden; a tap on the like count shows it and hideReacts hides it
            // again.
            reactsContainer.setVisibility(View.GONE);
        }

        /**
         * Plays the shrink animation and sets GONE only when it ends, so the picker stays visible
         * while shrinking.
         */
        public void hideReacts() {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.shrink_container_animation);
            reactsContainer.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    reactsContainer.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
    }
}
