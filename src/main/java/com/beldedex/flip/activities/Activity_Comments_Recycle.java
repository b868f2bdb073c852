/*
 * Shows one forum post with its comments, lets the user react to the post and publish comments,
 * and keeps the screen in step with the server. A connectivity subscription set up in onCreate
 * updates the inherited connected flag and triggers updateList. That method fetches the post,
 * comments, attachments, timeline flags and preset replies in one request, then fills the rows
 * through refreshCommentsList and the header through updatePostContent. Reactions go through
 * reactOnClick, which flips the like state locally before the server settles it. Comments go
 * through publishComment, which clears the input and reloads on success; the processing and
 * publishing flags block a second request of each kind while one is pending.
 */
package com.beldedex.flip.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.beldedex.flip.R;
import com.beldedex.flip.adapters.RecyclerAdapter_Comment;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Comment;
import com.beldedex.flip.items.Item_Post;
import com.beldedex.flip.items.Item_Post_File;
import com.beldedex.flip.utils.Broadcast_Time_In_App;
import com.beldedex.flip.utils.CustomTypefaceSpan;
import com.beldedex.flip.utils.ImageAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited state not declared here: connected, currentActivity, networkDisposable,
 * primary_color and text_color, plus the action bar helpers and networkNotification. The post id
 * arrives as the "ptid" intent extra and stays fixed for the life of the activity.
 */
public class Activity_Comments_Recycle extends AppCompatActivity_Ext {

    /**
     * Duration in milliseconds applied to every add, remove, move and change animation of the
     * comment list.
     */
    private final int ITEM_ANIMATION_TIME = 500;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Rows backing the comment adapter; refreshCommentsList clears and refills this one list in
     * place, and each adapter it builds wraps this same instance.
     */
    private ArrayList<Item_Comment> items;
    private String post_id;
    /**
     * Null until the first successful load whose reply contains a "post" object;
     * updatePostContent, reactOnClick and updateLikesButton all read it.
     */
    private Item_Post post = null;
    private ImageView userAvatar;
    private TextView userAvatarLetter, title;
    private ViewPager viewPager;
    private LinearLayout filesContainer;
    private TextView filesList;
    private TextView date, likesButton, commentsButton;
    private WebView content;
    /**
     * Attachments from the latest load, kept apart from the post object. updatePostContent reads
     * their lengths, so both must be set before it runs; each is an empty array when the reply
     * lacks its key.
     */
    private Item_Post_File[] images, files;
    private Context context;
    private Typeface fontawesome;
    /**
     * The likes button's own text colors, captured in onCreate so an unliked post can return to
     * them after being shown in the liked color.
     */
    private ColorStateList unlikedColor;
    /**
     * Set from the timeline flags of the latest load; a reply without a timeline keeps the
     * previous values, which start as false.
     */
    private Boolean canComment = false, hasComments = false;
    private TextView noCommentsText;
    private EditText newCommentEditText;
    private Button newCommentButton;
    private LinearLayout newCommentEditTextContainer;
    private LinearLayout newCommentAutoContainer;
    /**
     * Shared by every preset reply button; the button's label is sent as the comment body exactly
     * as shown, with no trimming.
     */
    private View.OnClickListener autoCommentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof Button) {
                String text = ((Button) view).getText().toString();
                publishComment(text);
            }
        }
    };
    public LinearLayout reactsContainer;
    public RelativeLayout footerContainer;
    public Button thumpButton, clapButton, armButton, heartButton, lightButton;
    /**
     * A comment row whose reactions panel dispatchTouchEvent may close; it is public and stays
     * null until assigned from outside this class.
     */
    public RecyclerAdapter_Comment.ViewHolder commentViewHolder = null;
    /**
     * True from the moment a comment request is sent until its reply or failure arrives, so
     * further send taps are ignored meanwhile.
     */
    private Boolean publishing = false;

    /**
     * Builds a fresh array in a fixed order on each call, so it always reflects the current button
     * fields.
     */
    private Button[] getReactsButtons() {
        return new Button[]{thumpButton, clapButton, armButton, heartButton, lightButton};
    }

    //######################################################################################################################################################
    //######################################################################################################################################################
    //#################   C I C L O    D E    V I D A
    //######################################################################################################################################################
    //######################################################################################################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // Loaded once and reused for the icon glyph spans on the counters and for the send button.
        fontawesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        // Each connectivity change is delivered on the main thread. Because delivery is posted
        // there, it runs after onCreate has finished, by which time swipeRefresh and post_id are
        // assigned. onCreate itself never calls updateList, so the first load of the post and
        // comments comes from this callback.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        // Only while this activity is the current one do the flag, spinner and
                        // notification change; the reload below runs on every emission regardless.
                        if (currentActivity == Activity_Comments_Recycle.this) {
                            // States other than CONNECTED and DISCONNECTED leave the flag as it
                            // was, though the spinner and notification still update.
                            if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                                connected = false;
                            } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                connected = true;
                            }
                            swipeRefresh.setRefreshing(true);
                            networkNotification();
                        }
                        // refreshList() builds a new listener on each call; invoking it runs
                        // updateList, which offline only stops the spinner.
                        refreshList().onRefresh();
                    }
                });

        context = this;

        // Used to build every request path, e.g. "post_comments/" followed by this id.
        post_id = getIntent().getStringExtra("ptid");

        showSupportActionBar(R.layout.action_bar_custom_title);
        setActionBarTitle(R.string.comments_title);
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToForum();
            }
        });

        items = new ArrayList<>();

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.commentsSwipeRefresh);
        swipeRefresh.setOnRefreshListener(refreshList());

        recyclerView = (RecyclerView) findViewById(R.id.commentsList);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Rows fade in from above when inserted, which is why refreshCommentsList announces each
        // insertion one by one.
        recyclerView.setItemAnimator(new FadeInDownAnimator());
        recyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);

        userAvatar = (ImageView) findViewById(R.id.fullPostUserAvatar);
        title = (TextView) findViewById(R.id.fullPostTitle);
        viewPager = (ViewPager) findViewById(R.id.fullPostViewPager);
        filesContainer = (LinearLayout) findViewById(R.id.fullPostFilesContainer);
        filesList = (TextView) findViewById(R.id.fullPostFiles);
        date = (TextView) findViewById(R.id.fullPostDate);
        content = (WebView) findViewById(R.id.contentWebView);
        likesButton = (TextView) findViewById(R.id.fullPostLikes);
        commentsButton = (TextView) findViewById(R.id.fullPostComments);

        footerContainer = (RelativeLayout) findViewById(R.id.fullPostFooterContainer);
        reactsContainer = (LinearLayout) findViewById(R.id.reactsContainer);
        thumpButton = (Button) findViewById(R.id.buttonThump);
        clapButton = (Button) findViewById(R.id.buttonClap);
        armButton = (Button) findViewById(R.id.buttonArm);
        heartButton = (Button) findViewById(R.id.buttonHeart);
        lightButton = (Button) findViewById(R.id.buttonLight);
        // Read before any liked color is applied, so this holds the colors defined by the layout.
        unlikedColor = likesButton.getTextColors();

        // The panel starts hidden; the likes button opens it, and hideReacts or a touch outside it
        // closes it.
        reactsContainer.setVisibility(View.GONE);

        noCommentsText = (TextView) findViewById(R.id.noCommentsText);
        newCommentEditTextContainer = (LinearLayout) findViewById(R.id.newCommentEditTextContainer);
        newCommentEditText = (EditText) findViewById(R.id.newCommentEditText);
        newCommentButton = (Button) findViewById(R.id.newCommentButton);
        newCommentAutoContainer = (LinearLayout) findViewById(R.id.newCommentAutoContainer);

        // Opens the reactions screen for this post, passing the title as a string resource id (an
        // int) rather than as text.
        footerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, Activity_Reactions.class);
                intent.putExtra("ptid", post_id);
                intent.putExtra("title", R.string.reactions_title_post);
                context.startActivity(intent);
            }
        });

    }

    /**
     * Fills the header from post and from the images and files fields, then wires the reaction
     * listeners. It runs after every successful load, so listeners are replaced each time rather
     * than stacked.
     */
    private void updatePostContent() {
        userAvatarLetter = (TextView) findViewById(R.id.fullPostUserAvatarLetter);
        // With an avatar, its URI is shown. Otherwise a colored background and the first letter of
        // the author name stand in, e.g. the name "Xyz" shows "X".
        if (post.hasAvatar()) {
            userAvatar.setImageURI(Uri.parse(post.getAutorAvatar()));
        } else {
            // The author color and name default to "" when missing; an empty one is not applied.
            if (!post.getAutorColor().isEmpty()) userAvatar.setBackgroundColor(Color.parseColor(post.getAutorColor()));
            if (!post.getAutorFullName().isEmpty()) userAvatarLetter.setText(post.getAutorFullName().substring(0, 1));
        }

        title.setText(post.getSubject());

        // The author string resource takes the name and the creation date as its two format
        // arguments.
        date.setText(getString(R.string.author, post.getAutorFullName(), post.getCreated()));

        // The pager is hidden when there are no images and gets a new adapter only when there is
        // at least one.
        viewPager.setVisibility(images.length > 0 ? View.VISIBLE : View.GONE);
        if (images.length > 0) {
            ImageAdapter adapter = new ImageAdapter(this, images);
            viewPager.setAdapter(adapter);
        }

        filesContainer.setVisibility(files.length > 0 ? View.VISIBLE : View.GONE);
        if (files.length > 0) {
            // Builds an HTML list of links. Two files give "<li> <a href="u1">n1</a></li><li> <a
            // href="u2">n2</a></li>", shown through Html.fromHtml with LinkMovementMethod so taps
            // open the links.
            String list = "";
            for (Item_Post_File file : files) {
                list += "<li> <a href=\"" + file.getUrl() + "\">" + file.getName() + "</a>" + "</li>";
            }
            filesList.setText(Html.fromHtml(list));
            filesList.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The body goes base64-encoded, so '%' and '#' in it are shown as written.
        content.loadData(Base64.encodeToString(post.getBody().getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        // Transparent so the layout's background shows behind the post body.
        content.setBackgroundColor(Color.TRANSPARENT);

        // A tap on the likes counter only opens the panel with a grow animation; the choice itself
        // is made by the buttons below.
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reactsContainer.setVisibility(View.VISIBLE);
                Animation popup = AnimationUtils.loadAnimation(context, R.anim.grow_container_animation);
                reactsContainer.startAnimation(popup);
            }
        });

        // One listener serves all five buttons. Each button's tag is the reaction type sent to the
        // server and matched in updateLikesButton, and the panel closes once a choice is made.
        View.OnClickListener buttonOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = view.getTag().toString();

                reactOnClick(tag);
                hideReacts();
            }
        };
        thumpButton.setOnClickListener(buttonOnClick);
        clapButton.setOnClickListener(buttonOnClick);
        armButton.setOnClickListener(buttonOnClick);
        heartButton.setOnClickListener(buttonOnClick);
        lightButton.setOnClickListener(buttonOnClick);

        // Both counters redraw from the freshly loaded post.
        updateLikesButton();
        UpdateCommentsButton();
    }

    /**
     * The shrink animation only plays the panel out. The panel becomes GONE when the animation
     * ends, so it stays in layout until then.
     */
    private void hideReacts() {
        Animation popup = AnimationUtils.loadAnimation(context, R.anim.shrink_container_animation);
        reactsContainer.startAnimation(popup);
        popup.setAnimationListener(new Animation.AnimationListener() {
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

    /**
     * Guards reactOnClick: true while a reaction is being applied, so taps made while a request is
     * pending do nothing.
     */
    private boolean processing = false;

    /**
     * Example: a post unliked with 3 likes is tapped with type t. toggleLiked marks it liked and
     * the button redraws at once. A reply {valid:true, liked:true, count:4, liketype:t} then
     * leaves it liked, with 4 likes and the button tagged t highlighted.
     */
    private void reactOnClick(String type) {
        if (!processing) {
            processing = true;

            // The local toggle shows right away. A valid server response then overwrites liked,
            // count and type with the server's values; otherwise the toggle is taken back.
            post.toggleLiked();

            updateLikesButton();

            // Offline, the local toggle is undone at once and no request is made.
            if (connected) {
                try {
                    JSONObject params = new JSONObject()
                            .put("user_id", FAPI.getUID())
                            .put("token", FAPI.getToken())
                            .put("type", type);
                    // The reaction type travels as a request parameter along with the user id and
                    // token.
                    FAPI.get("toogle_like/" + post_id, params).getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A missing "valid" counts as false, which takes the local toggle
                                // back.
                                Boolean dataValid = (response.has("valid") ? response.getBoolean("valid") : false);

                                if (dataValid) {
                                    // Absent keys fall back to not liked, zero likes and no
                                    // reaction type.
                                    post.setLiked(response.has("liked") ? response.getBoolean("liked") : false);
                                    post.setLikes(response.has("count") ? response.getInt("count") : 0);
                                    post.setLikeType(response.has("liketype") ? response.getString("liketype") : null);

                                    updateLikesButton();
                                    processing = false;
                                    Log.i("DEBUG", "valid like");
                                } else {
                                    Log.i("DEBUG", "toggle like invalid");
                                    post.toggleLiked();
                                    updateLikesButton();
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
                            // A failed request undoes the local toggle, so the button returns to
                            // its state before the tap.
                            post.toggleLiked();
                            updateLikesButton();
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
                post.toggleLiked();
                updateLikesButton();
                processing = false;
            }
        }
    }

    /**
     * Color and count follow post. The icon from R.string.fa_thumbs_up gets the icon font through
     * a span over the first character only; 12 likes gives the glyph, a space and "12". Each
     * reaction button is highlighted only when its tag equals the post's like type, and a null
     * type matches none.
     */
    private void updateLikesButton() {
        if (post.isLiked()) {
            likesButton.setTextColor(getColor(R.color.postLiked));
        } else {
            likesButton.setTextColor(unlikedColor);
        }
        String text = String.format("%s %s", getString(R.string.fa_thumbs_up), post.getLikes());
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        likesButton.setText(ssb);

        for (Button reactButton : getReactsButtons()) {
            if (reactButton.getTag().toString().equals(post.getLikeType())) {
                reactButton.setBackground(context.getDrawable(R.drawable.react_button));
            } else {
                reactButton.setBackground(context.getDrawable(R.drawable.flip_button_transparent));
            }
        }
    }

    /**
     * Redraws the comment count in the same glyph-plus-number form, then shows or hides the count
     * and the comment input from hasComments and canComment.
     */
    private void UpdateCommentsButton() {
        SpannableStringBuilder ssb = new SpannableStringBuilder(String.format("%s %s", getString(R.string.fa_comment), post.getComments()));
        ssb.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        commentsButton.setText(ssb);

        commentsButton.setVisibility(hasComments ? View.VISIBLE : View.GONE);

        if(canComment) {
            newCommentEditTextContainer.setVisibility(View.VISIBLE);
            SpannableStringBuilder ssbSendButton = new SpannableStringBuilder(String.format("%s", getString(R.string.fa_paper_plane)));
            newCommentButton.setText(ssbSendButton);
            newCommentButton.setTypeface(fontawesome);
            // The send button's background and text take the inherited theme colors.
            newCommentButton.getBackground().setColorFilter(primary_color, PorterDuff.Mode.SRC_ATOP);
            newCommentButton.setTextColor(text_color);
            // The click listener is set anew on each call, replacing the previous one.
            newCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    publishComment();
                }
            });
        } else {
            newCommentEditTextContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sends whatever is typed in the input box.
     */
    private void publishComment(){
        publishComment(null);
    }

    /**
     * Offline, an error alert is shown and no request is made; a call made while publishing is
     * true does nothing.
     */
    private void publishComment(String autoComment) {
        if(!publishing){
            if (connected) {
                // A null autoComment means the typed text, trimmed: "  ok  " is sent as "ok".
                // Input of only spaces trims to length 0, so nothing is sent and no error appears.
                String body = autoComment==null ? newCommentEditText.getText().toString().trim() : autoComment;

                Boolean data_valid = body.length() > 0;

                if (data_valid){
                    // The input and send button stay disabled while the request runs.
                    publishing = true;
                    enableViews(false);
                    try {
                        JSONObject params = new JSONObject()
                                .put("user_id", FAPI.getUID())
                                .put("token", FAPI.getToken())
                                .put("body", body);

                        FAPI.post("publish_comment/" + post_id, params).getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Re-enabled and unflagged before parsing, so a malformed reply
                                // still frees the input.
                                enableViews(true);
                                publishing = false;
                                try {
                                    Boolean publicationSuccessful = (response.has("valid") ? response.getBoolean("valid") : false);

                                    // Only a true "valid" counts as published; the input then
                                    // clears and the list reloads.
                                    if (publicationSuccessful) {
                                        publishCommentEnd();
                                    } else {
                                        showError(getString(R.string.new_comment_invalid_error));
                                    }
                                } catch (JSONException e) {
                                    Log.i("DEBUG", "JSON ERROR: " + e.getLocalizedMessage());
                                    e.printStackTrace();
                                    showError(getString(R.string.new_comment_json_error));
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                publishing = false;
                                enableViews(true);
                                showError(getString(R.string.new_comment_request_error));
                                Log.i("DEBUG", "Request ERROR: " + anError.getLocalizedMessage());
                            }
                        });
                    } catch (JSONException e) {
                        Log.i("DEBUG", "Pre Request ERROR: " + e.getLocalizedMessage());
                        e.printStackTrace();
                        publishing = false;
                        enableViews(true);
                        showError(getString(R.string.new_comment_request_error));
                    }
                }
            } else {
                Log.i("DEBUG", "No Connection ");
                showError(getString(R.string.connection_error));
            }
        }
    }

    /**
     * Returns a new listener that runs updateList; both swipe-to-refresh and the connectivity
     * callback use it.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshList() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        };
    }

    /**
     * Makes one Item_Post_File per entry, keeping the length and order of the JSON array, with
     * missing keys set to "". An entry that is not an object throws, and the exception passes up
     * to updateList's catch.
     */
    private Item_Post_File[] addFilesToArray(JSONArray jsonArray) throws JSONException {
        Item_Post_File[] array = new Item_Post_File[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject imageJson = jsonArray.getJSONObject(i);
            String tpfid = imageJson.has("tpfid") ? imageJson.getString("tpfid") : "";
            String ptid = imageJson.has("ptid") ? imageJson.getString("ptid") : "";
            String name = imageJson.has("name") ? imageJson.getString("name") : "";
            String type = imageJson.has("type") ? imageJson.getString("type") : "";
            String size = imageJson.has("size") ? imageJson.getString("size") : "";
            String url = imageJson.has("url") ? imageJson.getString("url") : "";
            String category = imageJson.has("category") ? imageJson.getString("category") : "";

            array[i] = new Item_Post_File(tpfid, ptid, name, type, size, url, category);
        }

        return array;
    }

    /**
     * Clears the container first so a reload does not add duplicates, then adds one button per
     * string, labeled with it and sharing autoCommentOnClickListener. The margin and padding
     * values are in pixels.
     */
    private void addAutoCommentsButtons(JSONArray jsonArray) throws JSONException {
        newCommentAutoContainer.removeAllViews();
        for (int i = 0; i < jsonArray.length(); i++) {
            String text = jsonArray.getString(i);
            Button autoCompleteButton = new Button(context);
            autoCompleteButton.setText(text);
            autoCompleteButton.setTextColor(text_color);
            autoCompleteButton.setBackground(context.getDrawable(R.drawable.flip_button_orange));
            autoCompleteButton.getBackground().setColorFilter(primary_color, PorterDuff.Mode.SRC_ATOP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 4, 8, 4);
            autoCompleteButton.setLayoutParams(params);
            autoCompleteButton.setPadding(8,4,8,4);
            autoCompleteButton.setOnClickListener(autoCommentOnClickListener);
            newCommentAutoContainer.addView(autoCompleteButton);
        }
    }

    /**
     * One GET request brings back everything the screen shows. Offline, or when the request fails,
     * the spinner stops and the data on screen stays as it was.
     */
    private void updateList() {
        if (connected) {
            try {
                JSONObject params = new JSONObject()
                        .put("user_id", FAPI.getUID())
                        .put("token", FAPI.getToken());

                FAPI.get("post_comments/" + post_id, params).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner stops as soon as any reply arrives, before parsing.
                        swipeRefresh.setRefreshing(false);
                        try {
                            // A present post replaces the field. Missing string fields default to
                            // "" and unread defaults to false.
                            if (response.has("post") && !response.isNull("post")) {
                                JSONObject postJson = response.getJSONObject("post");
                                String id = postJson.has("ptid") ? postJson.getString("ptid") : "";
                                String tlid = postJson.has("tlid") ? postJson.getString("tlid") : "";
                                String subject = postJson.has("subject") ? postJson.getString("subject") : "";
                                String body = postJson.has("body") ? postJson.getString("body") : "";
                                String created = postJson.has("created") ? postJson.getString("created") : "";
                                String updated = postJson.has("updated") ? postJson.getString("updated") : "";
                                String parent = postJson.has("parent") ? postJson.getString("parent") : "";
                                String ip = postJson.has("ip") ? postJson.getString("ip") : "";
                                String eliminado = postJson.has("eliminado") ? postJson.getString("eliminado") : "";
                                String cid = postJson.has("cid") ? postJson.getString("cid") : "";
                                String curso = postJson.has("curso") ? postJson.getString("curso") : "";
                                Boolean unread = postJson.has("unread") && postJson.getBoolean("unread");

                                // The author values stay "" when the author object is absent or
                                // null; updatePostContent checks for that before using the name
                                // and color.
                                String autorFullName = "", autorAvatar = "", autorColor = "";
                                if (postJson.has("autor") && !postJson.isNull("autor")) {
                                    JSONObject autor = postJson.getJSONObject("autor");

                                    autorFullName = autor.has("full_name") ? autor.getString("full_name") : "";
                                    autorAvatar = autor.has("avatar") ? autor.getString("avatar") : "";
                                    autorColor = autor.has("color") ? autor.getString("color") : "";
                                }

                                Boolean liked = false;
                                String liketype = null;
                                int likes = 0;
                                if (postJson.has("likes") && !postJson.isNull("likes")) {
                                    JSONObject likes_data = postJson.getJSONObject("likes");

                                    liked = likes_data.has("liked") && likes_data.getBoolean("liked");
                                    likes = likes_data.has("count") ? likes_data.getInt("count") : 0;
                                    liketype = likes_data.has("liketype") ? likes_data.getString("liketype") : null;
                                }

                                // Starts at 0; the top-level "count" read below sets the real
                                // value.
                                int comments = 0;

                                // The post object gets empty attachment arrays; the attachments
                                // shown come from the top-level keys, read into the fields further
                                // down.
                                Item_Post_File[] images = new Item_Post_File[0];
                                Item_Post_File[] files = new Item_Post_File[0];
                                post = new Item_Post(id, tlid, autorFullName, autorAvatar, autorColor, subject, body, created, updated, parent, ip, eliminado, cid, curso,
                                        unread, liked, likes, liketype, comments, null, images, files);
                            }

                            // Comments are replaced only when the key is present and not null;
                            // otherwise the previous rows stay.
                            if (response.has("comments") && !response.isNull("comments")) {
                                refreshCommentsList(response.getJSONArray("comments"));
                            }

                            // The null check covers a reply that has a count but no post, when no
                            // earlier load has set one.
                            if (response.has("count") && !response.isNull("count") && post != null) {
                                post.setComments(response.getInt("count"));
                            }

                            // Images and files are read before updatePostContent runs, because it
                            // depends on both fields.
                            if (response.has("images") && !response.isNull("images")) {
                                images = addFilesToArray(response.getJSONArray("images"));
                            } else {
                                images = new Item_Post_File[0];
                            }

                            if (response.has("files") && !response.isNull("files")) {
                                files = addFilesToArray(response.getJSONArray("files"));
                            } else {
                                files = new Item_Post_File[0];
                            }

                            if (response.has("timeline") && !response.isNull("timeline")) {
                                JSONObject timeline = response.getJSONObject("timeline");
                                // The flags are 1 for true and any other number reads as false, so
                                // has_comments 0 hides the comment count.
                                hasComments = timeline.has("has_comments") && timeline.getInt("has_comments") == 1;
                                canComment = timeline.has("students_can_comment") && timeline.getInt("students_can_comment") == 1;
                            }

                            // Preset reply buttons are rebuilt only for a non-empty list; an empty
                            // or missing list leaves the old buttons in place.
                            if (response.has("auto_comments") && !response.isNull("auto_comments")) {
                                JSONArray autoComments = response.getJSONArray("auto_comments");
                                if (autoComments.length() > 0) {
                                    addAutoCommentsButtons(autoComments);
                                }
                            }

                            // Runs after every field it reads has been set from this reply.
                            updatePostContent();

                            // The placeholder is shown only when no comment rows exist after this
                            // reply.
                            noCommentsText.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
                        } catch (JSONException e) {
                            // A parse error stops the remaining steps for this reply, while
                            // whatever was already set stays.
                            Log.i("DEBUG", "JSON ERROR: " + e.getLocalizedMessage());
                            e.printStackTrace();

                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        swipeRefresh.setRefreshing(false);
                        Log.i("DEBUG", "Request ERROR: " + anError.getLocalizedMessage());

                    }
                });
            } catch (JSONException e) {
                Log.i("DEBUG", "Pre Request ERROR: " + e.getLocalizedMessage());
                e.printStackTrace();
                swipeRefresh.setRefreshing(false);
            }
        } else {
            Log.i("DEBUG", "No Connection ");
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Builds a new adapter over items, empties the list and appends one row per parsed entry,
     * announcing each insertion so the fade-in animation plays. It returns that same items list.
     */
    public ArrayList<Item_Comment> refreshCommentsList(JSONArray jsonList) {
        recyclerView.setAdapter(new RecyclerAdapter_Comment(this, this, items));

        // The removal is announced before clearing while items still holds the old size. Each
        // parsed entry is then announced at the end of the list.
        recyclerView.getAdapter().notifyItemRangeRemoved(0, items.size());
        items.clear();
        for (int i = 0; i < jsonList.length(); i++) {
            try {
                // A malformed entry is skipped by the catch below, and the remaining entries still
                // load.
                JSONObject entrada = jsonList.getJSONObject(i);
                String ptid = entrada.has("ptid") ? entrada.getString("ptid") : "";
                String tlid = entrada.has("tlid") ? entrada.getString("tlid") : "";
                String body = entrada.has("body") ? entrada.getString("body") : "";
                String created = entrada.has("created") ? entrada.getString("created") : "";
                String updated = entrada.has("updated") ? entrada.getString("updated") : "";
                String parent = entrada.has("parent") ? entrada.getString("parent") : "";
                String ip = entrada.has("ip") ? entrada.getString("ip") : "";
                String eliminado = entrada.has("eliminado") ? entrada.getString("eliminado") : "";

                String autorFullName = "", autorAvatar = "", autorColor = "";
                // Author values default to "" exactly as they do for the post.
                if (entrada.has("autor") && !entrada.isNull("autor")) {
                    JSONObject autor = entrada.getJSONObject("autor");

                    autorFullName = autor.has("full_name") ? autor.getString("full_name") : "";
                    autorAvatar = autor.has("avatar") ? autor.getString("avatar") : "";
                    autorColor = autor.has("color") ? autor.getString("color") : "";
                }

                Boolean liked = false;
                String liketype = null;
                int likes = 0;
                // Like data defaults to not liked, zero likes and a null type, matching the post's
                // parsing.
                if (entrada.has("likes") && !entrada.isNull("likes")) {
                    JSONObject likesData = entrada.getJSONObject("likes");

                    liked = likesData.has("liked") && likesData.getBoolean("liked");
                    likes = likesData.has("count") ? likesData.getInt("count") : 0;
                    liketype = likesData.has("liketype") ? likesData.getString("liketype") : null;
                }

                items.add(new Item_Comment(ptid, tlid, autorFullName, autorAvatar, autorColor, body, created, updated, parent, ip, eliminado, liked, likes, liketype));
                // The position is the new last index, so the third row added is announced at 2.
                recyclerView.getAdapter().notifyItemInserted(items.size() - 1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Closes this screen, returning to whatever screen started it.
     */
    public void backToForum() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The time service runs only while this screen is in the foreground: it is started on
        // resume and stopped on pause.
        startService(new Intent(Activity_Comments_Recycle.this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopService(new Intent(Activity_Comments_Recycle.this, Broadcast_Time_In_App.class));
    }

    //######################################################################################################################################################
    //#################   A U X I L I A R Y    M E T H O D S
    //######################################################################################################################################################

    private void enableViews(Boolean enable){
        // Only the text input and send button are toggled; the preset reply buttons stay active.
        newCommentEditText.setEnabled(enable);
        newCommentButton.setEnabled(enable);
    }

    /**
     * Errors appear in a separate Activity_Alert screen that gets the message as its "text" extra
     * and slides up into view.
     */
    private void showError(String errorMessage) {
        Intent intent = new Intent(currentActivity, Activity_Alert.class);
        intent.putExtra("text", errorMessage);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    /**
     * After a successful publish this clears the input, shows the spinner and reloads, so the new
     * comment appears as the server returns it.
     */
    private void publishCommentEnd() {
        newCommentEditText.setText("");
        swipeRefresh.setRefreshing(true);
        updateList();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside an open reactions panel closes it
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(reactsContainer.getVisibility() == View.VISIBLE) {
                Rect reactsRect = new Rect();
                reactsContainer.getGlobalVisibleRect(reactsRect);
                if (!reactsRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    hideReacts();
                }
            }

            // The same rule applies to a comment row's panel when commentViewHolder holds one.
            if(commentViewHolder!=null && commentViewHolder.reactsContainer.getVisibility() == View.VISIBLE) {
                Rect commentReactsRect = new Rect();
                commentViewHolder.reactsContainer.getGlobalVisibleRect(commentReactsRect);
                if (!commentReactsRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    commentViewHolder.hideReacts();
                }
            }
        }
        // The event always continues to normal dispatch, so the touch that closes a panel also
        // reaches the view under it.
        return super.dispatchTouchEvent(event);
    }
}
