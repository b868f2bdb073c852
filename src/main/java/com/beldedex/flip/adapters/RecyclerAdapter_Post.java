/*
 * Binds forum posts to rows from row_posts for a course screen: an avatar or a colour-and-initial
 * badge, title, author line, image pager, linked file list, an HTML body in a WebView, like and
 * comment counts, and a bar of five reaction buttons. Tapping the like count opens that bar and
 * stores the holder in courseView.postViewHolder; picking a reaction calls reactOnClick, which
 * changes the item at once and reconciles it with the server, guarded by the shared processing
 * flag. Binding the last position calls the bottom-reached listener. Comment taps start the
 * comments screen for a result the host Activity receives.
 */
package com.beldedex.flip.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Comments_Recycle;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Reactions;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Post;
import com.beldedex.flip.items.Item_Post_File;
import com.beldedex.flip.utils.CustomTypefaceSpan;
import com.beldedex.flip.utils.ImageAdapter;
import com.beldedex.flip.utils.OnBottomReachedListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerAdapter_Post extends RecyclerView.Adapter<RecyclerAdapter_Post.ViewHolder> {

    /**
     * Shared by every row: while true, reaction taps on any post are ignored. Each exit path of
     * reactOnClick sets it back to false, and being public it can also be read or reset from
     * outside.
     */
    public boolean processing = false;
    private final Context context;
    private final Activity_Course_Recycle courseView;
    private final ArrayList<Item_Post> forumArrayList;
    private OnBottomReachedListener onBottomReachedListener;
    private Typeface fontawesome;
    /**
     * Assigned in every ViewHolder constructor from the freshly inflated likes view, so it holds
     * the layout's default text colours before any bind runs; updateLikeButton restores it for
     * unliked posts.
     */
    private ColorStateList unlikedColor;

    public RecyclerAdapter_Post(Context context, Activity_Course_Recycle courseView, ArrayList<Item_Post> arraylist, OnBottomReachedListener onBottomReachedListener) {
        this.context = context;
        this.courseView = courseView;
        this.forumArrayList = arraylist;
        this.onBottomReachedListener = onBottomReachedListener;
        fontawesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = mInflater.inflate(R.layout.row_posts, viewGroup, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        holder.item = forumArrayList.get(pos);
        // The unread flag is carried by the container's selected state rather than by a separate
        // view.
        holder.postContainer.setSelected(holder.item.getUnread());
        if (holder.item.hasAvatar()) {
            holder.userAvatar.setImageURI(Uri.parse(holder.item.getAutorAvatar()));
            // Holders are recycled, so a row that last showed a colour badge and letter would keep
            // them behind the photo unless both are cleared here.
            holder.userAvatar.setBackground(null);
            holder.userAvatarLetter.setText("");
        } else {
            // Clearing the image URI drops any photo left over from a recycled row.
            holder.userAvatar.setImageURI(null);
            // Without an avatar, the author colour (for example "#3F51B5") and the name's first letter
            // show; one left empty (the author is gone) shows none.
            holder.userAvatar.setBackgroundColor(holder.item.getAutorColor().isEmpty() ? Color.TRANSPARENT : Color.parseColor(holder.item.getAutorColor()));
            // The isEmpty check guards substring(0, 1) against an empty name; a name starting with
            // M gives the badge letter "M".
            holder.userAvatarLetter.setText(holder.item.getAutorFullName().isEmpty() ? "" : holder.item.getAutorFullName().substring(0, 1));
        }

        holder.title.setText(holder.item.getSubject());
        // The author string resource takes two format arguments: the full name, then the creation
        // date.
        holder.date.setText(context.getString(R.string.author, holder.item.getAutorFullName(), holder.item.getCreated()));

        // Visibility is set on every bind so a recycled pager is hidden for posts without images;
        // a new ImageAdapter is created on each bind that has images.
        holder.viewPager.setVisibility(holder.item.hasImages() ? ViewPager.VISIBLE : ViewPager.GONE);
        if (holder.item.hasImages()) {
            ImageAdapter adapter = new ImageAdapter(context, holder.item.getImages());
            holder.viewPager.setAdapter(adapter);
        }

        holder.filesContainer.setVisibility(holder.item.hasFiles() ? TextView.VISIBLE : TextView.GONE);
        if (holder.item.hasFiles()) {
            // Each file becomes one HTML list item holding a link, so two files give two
            // consecutive li elements with the URL in href and the name as link text.
            String files = "";
            Item_Post_File Files[] = holder.item.getFiles();
            for (Item_Post_File file : Files) {
                files += "<li> <a href=\"" + file.getUrl() + "\">" + file.getName() + "</a></li>";
            }
            holder.filesList.setText(Html.fromHtml(files));
            // Without LinkMovementMethod the link spans from fromHtml would show but not respond
            // to taps.
            holder.filesList.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // With a null base URL the body loads against about:blank, so images and links in it need
        // absolute URLs.
        holder.content.loadDataWithBaseURL(null, holder.item.getBody(), "text/html; charset=UTF-8", "UTF-8", null);
        // A transparent WebView background lets the row's own background show through.
        holder.content.setBackgroundColor(Color.TRANSPARENT);

        // Only shows and grows the reaction bar; it is hidden again by hideReacts after a reaction
        // is picked. The holder is stored on the host activity in courseView.postViewHolder.
        holder.likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.reactsContainer.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(context, R.anim.grow_container_animation);
                holder.reactsContainer.startAnimation(anim);

                courseView.postViewHolder = holder;
            }
        });


        // One listener serves all five reaction buttons; each button's tag string is the reaction
        // type sent to the server and later compared with getLikeType in updateLikeButton.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String type = v.getTag().toString();
                reactOnClick(holder, type);
                holder.hideReacts();
            }
        };
        holder.thumpButton.setOnClickListener(mOnClickListener);
        holder.clapButton.setOnClickListener(mOnClickListener);
        holder.armButton.setOnClickListener(mOnClickListener);
        holder.heartButton.setOnClickListener(mOnClickListener);
        holder.lightButton.setOnClickListener(mOnClickListener);
        // Redraws colour, count and highlighted reaction for the newly bound item, replacing
        // whatever a recycled holder last showed.
        updateLikeButton(holder);

        holder.postFooterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(context, Activity_Reactions.class);
                // ptid names the post whose reactions are listed; the title extra is a string
                // resource id, passed as an int rather than as text.
                intent.putExtra("ptid", holder.item.getPtid());
                intent.putExtra("title", R.string.reactions_title_post);
                context.startActivity(intent);
            }
        });

        // The glyph comes first, then a space and the comment count, for example glyph plus " 3"
        // for three comments; only the glyph character gets the icon font.
        SpannableStringBuilder mIcon = new SpannableStringBuilder(String.format("%s %s", context.getString(R.string.fa_comment), holder.item.getComments()));
        mIcon.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        holder.comments.setText(mIcon);
        holder.comments.setVisibility(holder.item.hasComments() ? TextView.VISIBLE : TextView.GONE);

        holder.comment.setTag(pos);
        // The button is shown only when the post has comments, whatever canComment says;
        // canComment only chooses its label.
        holder.comment.setText(context.getString(holder.item.canComment() ? R.string.post_comment : R.string.post_see_comments));
        holder.comment.setVisibility(holder.item.hasComments() ? TextView.VISIBLE : TextView.GONE);
        // Listeners are attached only when comments exist; a recycled holder keeps its previous
        // listener otherwise, but both views are hidden then.
        if (holder.item.hasComments()) {
            View.OnClickListener mComment = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentOnClick(holder.item);
                }
            };
            holder.comment.setOnClickListener(mComment);
            holder.comments.setOnClickListener(mComment);
        }

        // Fires each time the last row is bound, including rebinds of that same row, so the
        // listener must tolerate repeated calls for one position.
        if (pos == forumArrayList.size() - 1) {
            onBottomReachedListener.onBottomReached(pos);
        }
    }

    /**
     * The like state is toggled and redrawn at once, before the server answers. A valid response
     * then overwrites liked, count and type with the server's values; otherwise the toggle is
     * taken back. The answer goes to this post, whichever post the holder shows by then.
     */
    private void reactOnClick(final ViewHolder holder, String type) {
        // The flag is shared, so while one post's like request is pending, reaction taps on every
        // other post are dropped too.
        if (!processing) {
            processing = true;
            // The item is captured before the request; holder.item == item compares references,
            // telling whether the holder still shows this very object when the answer arrives.
            final Item_Post item = holder.item;
            holder.item.toggleLiked();
            updateLikeButton(holder);
            // When the static connected flag is false no request is made and the branch at the end
            // undoes the toggle straight away.
            if (AppCompatActivity_Ext.connected) {
                try {
                    // User id, token and the tapped reaction type go in the parameters; the post
                    // id goes in the request path.
                    JSONObject params = new JSONObject()
                            .put("user_id", FAPI.getUID())
                            .put("token", FAPI.getToken())
                            .put("type", type);
                    FAPI.get("toogle_like/" + holder.item.getPtid(), params).getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.has("valid") && response.getBoolean("valid")) {
                                    // Missing fields fall back to liked false, count 0 and type
                                    // null; a null type equals no button tag, so updateLikeButton
                                    // then highlights no reaction.
                                    item.setLiked(response.has("liked") && response.getBoolean("liked"));
                                    item.setLikes(response.has("count") ? response.getInt("count") : 0);
                                    item.setLikeType(response.has("liketype") ? response.getString("liketype") : null);
                                    if (holder.item == item) updateLikeButton(holder);
                                    processing = false;
                                    Log.i("DEBUG", "valid like");
                                } else {
                                    Log.i("DEBUG", "toggle like invalid");
                                    // An invalid answer undoes the optimistic toggle made before
                                    // the request.
                                    item.toggleLiked();
                                    if (holder.item == item) updateLikeButton(holder);
                                    processing = false;
                                }
                            } catch (JSONException e) {
                                Log.i("DEBUG", "JSON ERROR: " + e.getLocalizedMessage());
                                e.printStackTrace();
                                // processing is cleared here too, so a malformed answer does not
                                // block every later reaction tap.
                                processing = false;
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A failed request undoes the toggle the same way as an invalid
                            // answer.
                            item.toggleLiked();
                            if (holder.item == item) updateLikeButton(holder);
                            processing = false;
                            Log.i("DEBUG", "Request ERROR: " + anError.getLocalizedMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.i("DEBUG", "Pre Request ERROR: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    // Building the parameters failed before any request was sent; processing is
                    // cleared so later taps are not blocked.
                    processing = false;
                }
            } else {
                Log.i("DEBUG", "No Connection ");
                // Offline, the toggle and redraw made above are reversed at once, so the button
                // flips back immediately.
                holder.item.toggleLiked();
                updateLikeButton(holder);
                processing = false;
            }
        }
    }

    /**
     * Started for a result; the host Activity receives it under
     * Activity_Course_Recycle.COMMENTS_FINISH_REQUEST, and the cast needs context to be an
     * Activity.
     */
    private void commentOnClick(Item_Post item) {
        final Intent intent = new Intent(context, Activity_Comments_Recycle.class);
        intent.putExtra("ptid", item.getPtid());
        ((Activity) context).startActivityForResult(intent, Activity_Course_Recycle.COMMENTS_FINISH_REQUEST);
    }

    /**
     * Draws the like view from holder.item alone: the liked colour or the captured default, the
     * thumbs-up glyph followed by the count, and a react_button background on the button whose tag
     * equals the like type.
     */
    public void updateLikeButton(ViewHolder holder) {
        if (holder.item.isLiked()) {
            holder.likes.setTextColor(context.getColor(R.color.postLiked));
        } else {
            holder.likes.setTextColor(unlikedColor);
        }

        String thump = String.format("%s %s", context.getString(R.string.fa_thumbs_up), holder.item.getLikes());
        SpannableStringBuilder mIcon = new SpannableStringBuilder(thump);
        mIcon.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        holder.likes.setText(mIcon);

        // Every button gets a background on each call, so a button highlighted for an earlier type
        // or item is cleared.
        for (Button button : holder.getReactsButtons()) {
            if (button.getTag().toString().equals(holder.item.getLikeType())) {
                button.setBackground(context.getDrawable(R.drawable.react_button));
            } else {
                button.setBackground(context.getDrawable(R.drawable.flip_button_transparent));
            }
        }
    }

    @Override
    public int getItemCount() {
        return forumArrayList.size();
    }

    /**
     * Replaces the constructor's listener; the new one is called on the next bind of the last row.
     */
    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public Item_Post item;
        public RelativeLayout postContainer;
        public ImageView userAvatar;
        public TextView userAvatarLetter;
        public TextView title;
        public TextView date;
        public ViewPager viewPager;
        public LinearLayout filesContainer;
        public TextView filesList;
        public WebView content;
        public TextView likes;
        public TextView comments;
        public TextView comment;
        public RelativeLayout postFooterContainer;

        public LinearLayout reactsContainer;
        public Button thumpButton;
        public Button clapButton;
        public Button armButton;
        public Button heartButton;
        public Button lightButton;

        public ViewHolder(View itemView) {
            super(itemView);
            postContainer = itemView.findViewById(R.id.postContainer);
            userAvatar = itemView.findViewById(R.id.postUserAvatar);
            userAvatarLetter = itemView.findViewById(R.id.postUserAvatarLetter);
            title = itemView.findViewById(R.id.postTitle);
            date = itemView.findViewById(R.id.postDate);
            viewPager = itemView.findViewById(R.id.postViewPager);
            filesContainer = itemView.findViewById(R.id.postFilesContainer);
            filesList = itemView.findViewById(R.id.postFiles);
            content = itemView.findViewById(R.id.postContent);
            likes = itemView.findViewById(R.id.postLikes);
            comments = itemView.findViewById(R.id.postComments);
            comment = itemView.findViewById(R.id.postComment);
            postFooterContainer = itemView.findViewById(R.id.postFooterContainer);

            reactsContainer = itemView.findViewById(R.id.reactsContainer);
            thumpButton = itemView.findViewById(R.id.buttonThump);
            clapButton = itemView.findViewById(R.id.buttonClap);
            armButton = itemView.findViewById(R.id.buttonArm);
            heartButton = itemView.findViewById(R.id.buttonHeart);
            lightButton = itemView.findViewById(R.id.buttonLight);

            unlikedColor = likes.getTextColors();
            // The reaction bar starts hidden; only the likes click shows it.
            reactsContainer.setVisibility(View.GONE);
        }

        /**
         * Returns a fresh array of the five reaction buttons on each call, iterated by
         * updateLikeButton.
         */
        public Button[] getReactsButtons() {
            return new Button[]{thumpButton, clapButton, armButton, heartButton, lightButton};
        }

        /**
         * The bar becomes GONE only in onAnimationEnd, so the shrink animation plays out in full
         * before the bar disappears.
         */
        public void hideReacts() {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.shrink_container_animation);
            reactsContainer.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    reactsContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

}
