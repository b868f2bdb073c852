/*
 * Shows one course as three tabbed lists (activities, files, forum posts) and keeps the activity
 * list in step with the server and with the per-type local databases. onCreate builds the course
 * item from the launching Intent, wires adapters and views, and subscribes to connectivity
 * changes; each emission calls doRefresh, which runs updateList. updateList loads the course
 * endpoint and fills all three lists, and falls back to localData, which rebuilds only the
 * activities list from stored rows, when the request fails or the device is offline. Results from
 * child screens arrive in onActivityResult; processActivityUpdate patches in-memory items and
 * database rows, then updateActivity refetches the item and the activities that depend on it.
 * Searching swaps every RecyclerView to a second adapter backed by a filtered copy of its list,
 * and paging of forum posts is tracked in postsOffset and gettingNewPosts.
 */
package com.beldedex.flip.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.beldedex.flip.ActivityElement;
import com.beldedex.flip.FlipActivity;
import com.beldedex.flip.FlipActivityFile;
import com.beldedex.flip.R;
import com.beldedex.flip.adapters.RecyclerAdapter_Activity;
import com.beldedex.flip.adapters.RecyclerAdapter_File;
import com.beldedex.flip.adapters.RecyclerAdapter_Post;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_ActivityFile_Datasource;
import com.beldedex.flip.databases.DB_ActivitySeparator_Datasource;
import com.beldedex.flip.databases.DB_Activity_DataSource;
import com.beldedex.flip.databases.DB_PlayerActivity_DataSource;
import com.beldedex.flip.databases.DB_Podcasts_DataSource;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.databases.DB_Videos_DataSource;
import com.beldedex.flip.items.Item_Course;
import com.beldedex.flip.items.Item_File;
import com.beldedex.flip.items.Item_Post;
import com.beldedex.flip.items.Item_Post_File;
import com.beldedex.flip.utils.AnimationLib;
import com.beldedex.flip.utils.Broadcast_Time_In_App;
import com.beldedex.flip.utils.FlipActivityUtilities;
import com.beldedex.flip.utils.OnBottomReachedListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnQueryTextListener itself, so the SearchView created in onCreateOptionsMenu reports
 * every query change straight to onQueryTextChange. Fields such as connected, currentActivity,
 * networkDisposable and the colour values are used here but never declared in this class, so they
 * come from AppCompatActivity_Ext.
 */
public class Activity_Course_Recycle extends AppCompatActivity_Ext implements SearchView.OnQueryTextListener {

    /**
     * Request codes passed to startActivityForResult, either here or by the adapters that receive
     * this activity. onActivityResult matches them in a single if-else chain, so each value must
     * stay distinct. The ALERT_DELETE_* results are read as a boolean "result" extra plus the
     * activity id in "extra".
     */
    public static final int VIDEO_FINISH_REQUEST = 0;
    public static final int QUESTIONNAIRE_FINISH_REQUEST = 1;
    public static final int ALERT_DELETE_VIDEO = 2;
    public static final int PUBLISH_POST_FINISH_REQUEST = 3;
    public static final int COMMENTS_FINISH_REQUEST = 4;
    public static final int PODCAST_FINISH_REQUEST = 5;
    public static final int ALERT_DELETE_PODCAST = 6;
    public static final int ALERT_DELETE_QUESTIONNAIRE = 7;
    public static final int RETRY_ALERT_FINISH_REQUEST = 8;
    public static final int ALERT_DELETE_ACTIVITY_FILE = 9;
    public static final int ACTION_FINISH_REQUEST = 10;
    public static final int ACTION_AUTOASSIGNABLE_FINISH_REQUEST = 11;
    /**
     * Used for the add, remove, move and change durations of all three item animators;
     * RecyclerView.ItemAnimator takes these durations in milliseconds.
     */
    private final int ITEM_ANIMATION_TIME = 500;
    /**
     * Built in onCreate from the launching Intent. Its cid scopes every request and local query,
     * and its progress counter is raised by processActivityUpdate and handed back by
     * backToCourses.
     */
    private Item_Course courseItem;
    /**
     * The four typed datasources are shared with getLocalActivityList, getActivityList and
     * checkLocalActivityData, which receive them as arguments. Every use in this class opens a
     * datasource just before the work and closes it right after.
     */
    private DB_Videos_DataSource videoDataSource;
    private DB_Podcasts_DataSource podcastDataSource;
    private DB_Questionnaire_DataSource questionnaireDataSource;
    private DB_ActivityFile_Datasource activityFileDataSource;
    /**
     * Unlike the other datasources, this one is not cleared in onCreate. The static helpers accept
     * it as null and then skip separators entirely.
     */
    private DB_ActivitySeparator_Datasource separatorDataSource;

    private RecyclerView activitiesRecyclerView;
    private RecyclerView.LayoutManager activitiesLayoutManager;
    /**
     * Each list has two adapters. The plain one wraps the full list and the Filter one wraps the
     * list that filterList refills; onQueryTextChange decides which adapter is attached.
     */
    private RecyclerAdapter_Activity activitiesAdapter;
    private RecyclerAdapter_Activity activitiesAdapterFilter;
    /**
     * Owned by activitiesAdapter and rebuilt in place by getActivityList. Every insert and removal
     * is paired with an adapter notification, so the list object must not be replaced by a new
     * one.
     */
    private ArrayList<ActivityElement> activitiesItems;
    private ArrayList<ActivityElement> activitiesItemsFilter;

    private RecyclerView filesRecyclerView;
    private RecyclerView.LayoutManager filesLayoutManager;
    private RecyclerAdapter_File filesAdapter;
    private RecyclerAdapter_File filesAdapterFilter;
    private ArrayList<Item_File> filesItems;
    private ArrayList<Item_File> filesItemsFilter;

    private RecyclerView forumRecyclerView;
    private RecyclerView.LayoutManager forumLayoutManager;
    private RecyclerAdapter_Post forumAdapter;
    private RecyclerAdapter_Post forumAdapterFilter;
    private ArrayList<Item_Post> postsItems;
    private ArrayList<Item_Post> postsItemsFilter;
    private SwipeRefreshLayout activitiesSwipeRefresh;
    private SwipeRefreshLayout filesSwipeRefresh;
    private SwipeRefreshLayout forumSwipeRefresh;
    public LinearLayout course_tabs_layout;
    public LinearLayout course_tab_layout;
    public Button tabActivities;
    public Button tabFiles;
    public Button tabForum;
    public TextView tabActivitiesText;
    public TextView tabFilesText;
    public TextView tabForumText;
    /**
     * Starts at TAB_ACTIVITIES to match the tab that is highlighted in onCreate. changeTab ignores
     * a request for the tab that is already active, so this value must always name the tab that is
     * actually shown.
     */
    public int tabActive = 0;
    MenuItem menuNotificaciones;
    /**
     * Holds the last search query. An empty string means no filter; refreshActivityList reapplies
     * a non-empty one whenever the activities list is rebuilt.
     */
    private String filterText = "";
    private static final int TAB_ACTIVITIES = 0;
    private static final int TAB_FILES = 1;
    private static final int TAB_FORUM = 2;
    /**
     * Bottom margin of the tab strip while it is shown. showTabs passes it to setMargins, which
     * takes raw pixels, and uses 0 while the strip is hidden.
     */
    private static final int TAB_BOTTOM_MARGIN = 8;
    private SearchView searchView;
    private Typeface fontawesome;
    private Button newPostButton;
    /**
     * Forum permissions and unread count. Each Item_Post is built with this same instance, and
     * both response handlers overwrite its fields in place rather than assigning a new object.
     */
    private Timeline timeline = new Timeline();
    /**
     * Paging cursor for getNewPosts, sent as "offset". updateList resets it to 1, and it grows by
     * one after each non-empty page. So after a refresh the first bottom-reached request sends
     * offset 1, and if that returns posts the next one sends 2.
     */
    private int postsOffset = 1;
    /**
     * Prevents overlapping page requests. Every exit path of the bottom-reached handler sets it
     * back to false, including request errors, JSON errors and being offline.
     */
    private Boolean gettingNewPosts = false;
    /**
     * Same in-flight guard for RevisarNotificaciones; both the response and the error callbacks
     * clear it.
     */
    private boolean revisando_notificaciones = false;
    /**
     * Set from the stored user's has_notifications value in onCreateOptionsMenu. While it is
     * false, RevisarNotificaciones returns at once, so menuNotificaciones is never touched before
     * it has been assigned.
     */
    private boolean centro_notificaciones = false;

    /**
     * Runs again each time the screen returns to the foreground. It sets FAPI's video flag to
     * false and points FAPI's context back at this course's cid, which another screen may have
     * changed meanwhile.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FAPI.setWatchVideo(false);
        if (courseItem != null)
            FAPI.setContext(courseItem.getCid());
    }

    /**
     * Setup runs in a fixed order: typed datasources are cleared, the connectivity subscription is
     * registered, the course is built from extras, then the action bar, tabs, adapters and
     * RecyclerViews are set up. Data is not loaded here directly; the first load comes from the
     * connectivity callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_recycle);

        // The font supplies the icon glyph that R.string.fa_plus puts on the new-post button.
        fontawesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        // Each typed datasource is opened, cleared and closed before any list is built from it.
        // getLocalActivityList repeats the same open/clear pair before it reads.
        videoDataSource = new DB_Videos_DataSource(this);
        videoDataSource.open();
        videoDataSource.clear();
        videoDataSource.close();

        podcastDataSource = new DB_Podcasts_DataSource(this);
        podcastDataSource.open();
        podcastDataSource.clear();
        podcastDataSource.close();

        questionnaireDataSource = new DB_Questionnaire_DataSource(this);
        questionnaireDataSource.open();
        questionnaireDataSource.clear();
        questionnaireDataSource.close();

        activityFileDataSource = new DB_ActivityFile_Datasource(this);
        activityFileDataSource.open();
        activityFileDataSource.clear();
        activityFileDataSource.close();

        separatorDataSource = new DB_ActivitySeparator_Datasource(this);

        // Emissions are delivered on the main thread because the handler changes views.
        // AndroidSchedulers.mainThread posts to the main looper, so the first callback cannot run
        // until onCreate has returned and the swipe layouts used by doRefresh have been assigned.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        // connected and the network notice are only updated while this screen is
                        // the current activity. doRefresh still runs on every emission, so a
                        // connectivity change also reloads the lists of a course screen that is in
                        // the background.
                        if (currentActivity == Activity_Course_Recycle.this) {
                            if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                                connected = false;
                            } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                connected = true;
                            }
                            networkNotification();
                        }
                        doRefresh();
                    }
                });

        // Missing string extras come back as null and missing int extras as 0. Only "title" and
        // "cid" are used directly by this screen; the description argument is always "".
        Intent data = getIntent();

        courseItem = new Item_Course(
                data.getStringExtra("cid"),
                data.getStringExtra("title"), "",
                data.getStringExtra("progress"),
                data.getIntExtra("total_activities", 0),
                data.getIntExtra("progress_activities", 0),
                data.getIntExtra("has_cert", 0),
                data.getStringExtra("instancia_sence"),
                data.getIntExtra("ruta_formativa", 0), data.getIntExtra("plazo_limite", 0),
                data.getStringExtra("plazo"),
                data.getStringExtra("imagen"),
                data.getBooleanExtra("cert_reprobada", false)
        );
        // When true, the forum tab is selected at the end of onCreate, before any posts have been
        // loaded.
        boolean openForum = data.getBooleanExtra("foro", false);
        // Sets the same context that onStart resets later, so it is already in place before the
        // first request goes out.
        FAPI.setContext(courseItem.getCid());

        /* SETUP ACTION BAR **********************************************************************/

        showSupportActionBar(R.layout.action_bar_custom_title);
        setActionBarTitle(courseItem.getName());

        // Tapping the title scrolls the active list back to the top. The chain has no forum
        // branch, so the tap does nothing while the forum tab is shown.
        getActionBarTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabActive == TAB_ACTIVITIES && activitiesRecyclerView != null) {
                    activitiesRecyclerView.smoothScrollToPosition(0);
                } else if (tabActive == TAB_FILES && filesRecyclerView != null) {
                    filesRecyclerView.smoothScrollToPosition(0);
                }
            }
        });

        // The back arrow first closes an expanded search: it empties the query and iconifies the
        // view. Only when search is already closed does it leave the screen through backToCourses,
        // which returns the course progress to the caller.
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchView != null && !searchView.isIconified()) {
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                } else {
                    backToCourses();
                }
            }
        });

        /* TABS ***********************************************************************************/

        course_tabs_layout = findViewById(R.id.course_tabs);
        course_tab_layout = findViewById(R.id.course_tab_layout);

        tabActivities = findViewById(R.id.tab_activities);
        tabFiles = findViewById(R.id.tab_files);
        tabForum = findViewById(R.id.tab_forum);

        tabActivitiesText = findViewById(R.id.tab_activities_text);
        tabFilesText = findViewById(R.id.tab_files_text);
        tabForumText = findViewById(R.id.tab_foro_text);

        // Highlights the activities tab to match the initial tabActive value; changeTab recolours
        // the tabs only on later switches.
        tabActivities.setBackgroundColor(primary_color);

        /* LIST OF ACTIVITIES *********************************************************************/

        activitiesItems = new ArrayList<>();
        activitiesItemsFilter = new ArrayList<>();
        activitiesAdapter = new RecyclerAdapter_Activity(this, this, activitiesItems);
        activitiesAdapterFilter = new RecyclerAdapter_Activity(this, this, activitiesItemsFilter);

        filesItems = new ArrayList<>();
        filesItemsFilter = new ArrayList<>();
        filesAdapter = new RecyclerAdapter_File(this, filesItems);
        filesAdapterFilter = new RecyclerAdapter_File(this, filesItemsFilter);

        postsItems = new ArrayList<>();
        postsItemsFilter = new ArrayList<>();

        // Both forum adapters share the same paging state through the listener returned by
        // getNewPosts. Each call builds a new listener, but all of them read and write
        // gettingNewPosts and postsOffset.
        forumAdapter = new RecyclerAdapter_Post(this, this, postsItems, getNewPosts());
        forumAdapterFilter = new RecyclerAdapter_Post(this, this, postsItemsFilter, getNewPosts());

        activitiesSwipeRefresh = findViewById(R.id.activitiesSwipeRefresh);
        // All three swipe layouts get the same behaviour: a pull on any tab reloads the whole
        // course through updateList, and updateList stops all three spinners when it finishes.
        activitiesSwipeRefresh.setOnRefreshListener(refreshCourseList());
        filesSwipeRefresh = findViewById(R.id.filesSwipeRefresh);
        filesSwipeRefresh.setOnRefreshListener(refreshCourseList());
        forumSwipeRefresh = findViewById(R.id.forumSwipeRefresh);
        forumSwipeRefresh.setOnRefreshListener(refreshCourseList());

        activitiesRecyclerView = findViewById(R.id.activitiesList);
        // Lets RecyclerView skip re-measuring itself when item content changes; the list still
        // takes its size from the layout.
        activitiesRecyclerView.setHasFixedSize(true);

        activitiesLayoutManager = new LinearLayoutManager(this);
        activitiesRecyclerView.setLayoutManager(activitiesLayoutManager);
        activitiesRecyclerView.setAdapter(activitiesAdapter);

        filesRecyclerView = findViewById(R.id.filesList);
        filesRecyclerView.setHasFixedSize(true);

        filesLayoutManager = new LinearLayoutManager(this);
        filesRecyclerView.setLayoutManager(filesLayoutManager);
        filesRecyclerView.setAdapter(filesAdapter);

        forumRecyclerView = findViewById(R.id.postsList);
        forumRecyclerView.setHasFixedSize(true);

        forumLayoutManager = new LinearLayoutManager(this);
        forumRecyclerView.setLayoutManager(forumLayoutManager);
        forumRecyclerView.setAdapter(forumAdapter);

        // Each list gets its own animator instance, with all four durations set to
        // ITEM_ANIMATION_TIME, so inserts from getActivityList fade in downward.
        activitiesRecyclerView.setItemAnimator(new FadeInDownAnimator());
        activitiesRecyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
        activitiesRecyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
        activitiesRecyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
        activitiesRecyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);

        filesRecyclerView.setItemAnimator(new FadeInDownAnimator());
        filesRecyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
        filesRecyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
        filesRecyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
        filesRecyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);

        forumRecyclerView.setItemAnimator(new FadeInDownAnimator());
        forumRecyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
        forumRecyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
        forumRecyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
        forumRecyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);

        // The local tabActive shadows the field. A view that matches none of the three buttons
        // leaves -1, which changeTab ignores because no branch accepts it.
        View.OnClickListener tabsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tabActive = -1;
                if (view == tabActivities) {
                    tabActive = TAB_ACTIVITIES;
                } else if (view == tabFiles) {
                    tabActive = TAB_FILES;
                } else if (view == tabForum) {
                    tabActive = TAB_FORUM;
                }
                changeTab(tabActive);
            }
        };

        tabActivities.setOnClickListener(tabsOnClickListener);
        tabFiles.setOnClickListener(tabsOnClickListener);
        tabForum.setOnClickListener(tabsOnClickListener);

        // The button starts GONE and only becomes visible after a posts or course response reports
        // students_can_post.
        newPostButton = findViewById(R.id.newPostButton);

        // The "%s" format only copies the string resource; the glyph renders as an icon because of
        // the fontawesome typeface set on the button.
        SpannableStringBuilder spb = new SpannableStringBuilder(String.format("%s", getString(R.string.fa_plus)));
        newPostButton.setText(spb);
        newPostButton.setTypeface(fontawesome);
        newPostButton.setVisibility(View.GONE);

        newPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPost();
            }
        });

        // SRC_ATOP keeps the background's shape and paints primary_color over it, so the button
        // follows the same colours as the selected tab.
        newPostButton.getBackground().setColorFilter(primary_color, PorterDuff.Mode.SRC_ATOP);
        newPostButton.setTextColor(text_color);

        // changeTab switches the visible swipe layout at once. The forum list stays empty until
        // the first updateList response fills it.
        if (openForum) {
            changeTab(TAB_FORUM);
        }
    }

    /**
     * Shows the spinner only on the activities layout, then runs the same listener code a pull
     * gesture would. updateList clears the refreshing state of all three layouts on every path.
     */
    private void doRefresh() {
        activitiesSwipeRefresh.setRefreshing(true);
        refreshCourseList().onRefresh();
    }

    /**
     * The result comes back as PUBLISH_POST_FINISH_REQUEST; on RESULT_OK onActivityResult
     * refreshes the forum empty message and reloads the course.
     */
    public void newPost() {
        Intent intent = new Intent(this, Activity_New_Post.class);
        intent.putExtra("cid", courseItem.getCid());
        startActivityForResult(intent, PUBLISH_POST_FINISH_REQUEST);
    }

    /**
     * Notifies whichever adapter is currently attached to the activities RecyclerView. Callers
     * always pass a position in activitiesItems, the unfiltered list.
     */
    public void ActivityNotifyChanged(int index) {
        activitiesRecyclerView.getAdapter().notifyItemChanged(index);
    }

    /**
     * Besides inflating the menu, this reads the stored user to decide whether the support and
     * notifications items are shown, and then starts the first unread-notifications check once
     * menuNotificaciones has been assigned.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.course_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);

        // While the search field is expanded every other menu item is hidden; the close listener
        // shows them again. Returning false from onClose keeps SearchView's own behaviour of
        // clearing and collapsing the field.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemsVisibility(menu, searchItem, false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setItemsVisibility(menu, searchItem, true);
                return false;
            }
        });

        // Only tints the magnifier icon when FAPI reports a foreground colour; otherwise the
        // theme's icon colour stays.
        if (FAPI.hasForegroundColor()) {
            ImageView searchButton = searchView.findViewById(R.id.search_button);
            searchButton.getDrawable().setTint(text_color);
        }

        MenuItem soporteItem = menu.findItem(R.id.action_support);
        // The user record is read synchronously from the local database on the main thread each
        // time the menu is created.
        DB_User_DataSource db_user_ds = new DB_User_DataSource(this);
        db_user_ds.open();
        JSONObject user = db_user_ds.userAsJSONObject();
        db_user_ds.close();

        try {
            // Only an explicit 0 hides support. A missing key throws JSONException, which is only
            // printed, so the item stays visible.
            if (user.getInt("has_support") == 0) {
                soporteItem.setVisible(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        menuNotificaciones = menu.findItem(R.id.action_notifications);

        try {
            // A missing key leaves centro_notificaciones at its previous value, false on first
            // creation, which keeps the notifications item hidden and disables
            // RevisarNotificaciones.
            centro_notificaciones = user.getInt("has_notifications") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        menuNotificaciones.setVisible(centro_notificaciones);
        // Has to come after menuNotificaciones is assigned, because the response handler calls
        // ActualizarIconoNotificaciones, which sets that item's icon.
        RevisarNotificaciones();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Toggles every item except the one passed in, so the search item itself stays visible while
     * search is open.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != exception) item.setVisible(visible);
        }
    }

    /**
     * Filtering already happens on each keystroke in onQueryTextChange. Returning false leaves
     * submit handling to SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Settings, support and notifications open plain activities without expecting a result; any
     * other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, Activity_Settings.class));
                return true;
            case R.id.action_support:
                startActivity(new Intent(this, Activity_Support.class));
                return true;
            case R.id.action_notifications:
                startActivity(new Intent(this, Activity_Notifications.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Listener for the forum adapters' bottom-reached event. It loads the next page of posts and
     * appends it. Only one request is in flight at a time, and nothing is requested while
     * connected is false.
     */
    private OnBottomReachedListener getNewPosts() {
        return new OnBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                Log.i("DEBUG", "bottom reached");

                if (!gettingNewPosts) {
                    Log.i("DEBUG", "gettingNewPosts");
                    gettingNewPosts = true;

                    if (connected) {
                        try {
                            Log.i("DEBUG", "connected");
                            JSONObject pre_data = new JSONObject()
                                    .put("user_id", FAPI.getUID())
                                    .put("token", FAPI.getToken())
                                    .put("offset", postsOffset);

                            // Requests "posts/<cid>" with the current postsOffset. The callbacks
                            // run later, so postsOffset may already have been reset by updateList
                            // by the time the page arrives.
                            FAPI.get("posts/" + courseItem.getCid(), pre_data).getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    gettingNewPosts = false;

                                    try {
                                        // has_forum is read only for the log line; forum tab
                                        // visibility is decided in updateList.
                                        boolean has_forum = ( response.has("has_forum") && response.getBoolean("has_forum") );

                                        Log.i("DEBUG", "hasForum: " + has_forum);

                                        if ( response.has("posts") && !response.isNull("posts") ) {
                                            Log.i("DEBUG", "has posts");

                                            JSONArray  posts = response.getJSONArray("posts");

                                            // Appends without clearing, so a page is added after
                                            // the posts already shown. An empty page appends
                                            // nothing but still refreshes the forum empty message.
                                            refreshPostsLists(posts, true);

                                            // The offset only advances on a non-empty page. After
                                            // an empty page the next bottom-reached event asks for
                                            // the same offset again.
                                            if ( posts.length() > 0 ) {
                                                postsOffset++;

                                                Log.i("DEBUG", "new posts: " + posts.length());

                                            } else {
                                                Log.i("DEBUG", "no new posts.");
                                            }
                                        }
                                        // Same timeline parsing as in updateList: 1 means true,
                                        // anything else false, and a missing or null "unread"
                                        // gives 0.
                                        if ( response.has("timeline") && !response.isNull("timeline") ) {
                                            JSONObject  timeline = response.getJSONObject("timeline");
                                            Activity_Course_Recycle.this.timeline.has_comments = ( timeline.has("has_comments") && timeline.getInt("has_comments") == 1 );
                                            Activity_Course_Recycle.this.timeline.students_can_comment = ( timeline.has("students_can_comment") && timeline.getInt("students_can_comment") == 1 );
                                            Activity_Course_Recycle.this.timeline.students_can_post = ( timeline.has("students_can_post") && timeline.getInt("students_can_post") == 1 );
                                            Activity_Course_Recycle.this.timeline.unread_posts = ( timeline.has("unread") && !timeline.isNull("unread") ) ? timeline.getInt("unread") : 0;
                                        }

                                        // This timeline is the activity's field, because the local
                                        // variable of the same name is scoped to the if block
                                        // above. When the response has no timeline the button
                                        // keeps following the previous flags.
                                        newPostButton.setVisibility( (timeline.students_can_post) ? View.VISIBLE : View.GONE );

                                    } catch (JSONException e) {
                                        Log.i("DEBUG", "JSON ERROR: " + e.getLocalizedMessage());
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // A failed page request falls back to localData. That switches
                                    // to the activities tab, hides the tab strip, and rebuilds the
                                    // activities list from stored rows.
                                    gettingNewPosts = false;
                                    localData();
                                    Log.i("DEBUG", "Request ERROR: " +anError.getLocalizedMessage());
                                }
                            });

                        } catch (JSONException e) {
                            Log.i("DEBUG", "Pre Request ERROR: " + e.getLocalizedMessage());
                            e.printStackTrace();
                            gettingNewPosts = false;
                        }

                    } else {
                        Log.i("DEBUG", "No Connection ");
                        gettingNewPosts = false;
                    }
                }


            }
        };
    }

    /**
     * Builds a fresh listener on each call. Both the swipe layouts and doRefresh use it, so every
     * reload goes through updateList.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshCourseList()
    {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        };
    }

    /**
     * Full reload of activities, files, posts and forum flags. Outcomes: a valid response updates
     * the lists, an invalid token or user logs out, a request error or no connection falls back to
     * local activities, and a bad request body or parse error writes an error message into the
     * activities tab.
     */
    private void updateList() {
        // Paging restarts because a successful response replaces the whole posts list.
        postsOffset = 1;

        if (connected) {
            try {
                // pre_acts is sent as true on every course request made here.
                JSONObject pre_data = new JSONObject().put("user_id", FAPI.getUID()).put("token", FAPI.getToken()).put("pre_acts", true);

                FAPI.get("course/" + courseItem.getCid(), pre_data).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Spinners are stopped before the body is parsed, so they stop even when
                        // parsing later throws.
                        activitiesSwipeRefresh.setRefreshing(false);
                        filesSwipeRefresh.setRefreshing(false);
                        forumSwipeRefresh.setRefreshing(false);
                        try {
                            if (response.has("valid") && response.getBoolean("valid")) {
                                if ( response.has("actividades") && !response.isNull("actividades") ) {
                                    // Passes local = false, so getActivityList wipes the stored
                                    // separators and re-stores the ones in this response.
                                    refreshActivityList(response.getJSONArray("actividades"), false);
                                }

                                // The strip shows when at least one of files or forum exists; a
                                // missing flag counts as false. Example: has_files false and
                                // has_forum true shows the strip with only the activities and
                                // forum buttons, because the files button is set GONE.
                                boolean hasFiles = ( response.has("has_files") && response.getBoolean("has_files") );
                                boolean hasForum = ( response.has("has_forum") && response.getBoolean("has_forum") );
                                showTabs( (hasFiles || hasForum)?View.VISIBLE:View.GONE );

                                if ( !hasFiles ) {
                                    tabFiles.setVisibility( View.GONE );
                                }
                                if ( !hasForum ) {
                                    tabForum.setVisibility( View.GONE );
                                }

                                // Files and posts are replaced, not appended; a missing or null
                                // key leaves that list exactly as it was.
                                if ( response.has("files") && !response.isNull("files") ) {
                                  refreshFilesList(response.getJSONArray("files"));
                                }

                                if ( response.has("posts") && !response.isNull("posts") ) {
                                  refreshPostsLists(response.getJSONArray("posts"));
                                }

                                if ( response.has("timeline") && !response.isNull("timeline") ) {
                                    JSONObject  timeline = response.getJSONObject("timeline");
                                    Activity_Course_Recycle.this.timeline.has_comments = ( timeline.has("has_comments") && timeline.getInt("has_comments") == 1 );
                                    Activity_Course_Recycle.this.timeline.students_can_comment = ( timeline.has("students_can_comment") && timeline.getInt("students_can_comment") == 1 );
                                    Activity_Course_Recycle.this.timeline.students_can_post = ( timeline.has("students_can_post") && timeline.getInt("students_can_post") == 1 );
                                    Activity_Course_Recycle.this.timeline.unread_posts = ( timeline.has("unread") && !timeline.isNull("unread") ) ? timeline.getInt("unread") : 0;
                                }

                                // Example: unread_posts 3 gives the forum label followed by "
                                // (3)", while 0 gives the plain label. timeline here is the field,
                                // updated just above when the response carried one.
                                tabForum.setText(getString(R.string.forum) + ( (timeline.unread_posts > 0) ? " (" + timeline.unread_posts + ")" : "" ) );
                                newPostButton.setVisibility( (timeline.students_can_post) ? View.VISIBLE : View.GONE );

                            } else {
                                Log.i("DEBUG","Invalid data");
                                // A missing or null error becomes "", which matches neither case,
                                // so an invalid response without an error only logs and leaves the
                                // lists untouched.
                                String error = (response.has("error") && !response.isNull("error")) ? response.getString("error") : "";
                                if ( error.equals("invalid_token") || error.equals("invalid_user") ) {
                                    FAPI.logOut(Activity_Course_Recycle.this);
                                }
                            }
                        } catch (JSONException e) {
                            // Writes the error text into the activities empty-message view.
                            // showTabsMessage decides later whether that view is visible, based on
                            // whether the activities list is empty.
                            tabActivitiesText.setText(R.string.loading_activities_error);
                            Log.i("DEBUG", "JSON ERROR: " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        activitiesSwipeRefresh.setRefreshing(false);
                        filesSwipeRefresh.setRefreshing(false);
                        forumSwipeRefresh.setRefreshing(false);
                        localData();
                        Log.i("DEBUG", "Request ERROR: " + anError.getLocalizedMessage());
                    }
                });

            } catch (JSONException e) {
                // Building the request body failed, so no request was sent; the spinners are
                // stopped and the error text is set directly.
                Log.i("DEBUG", "Pre Request ERROR: " + e.getLocalizedMessage());
                e.printStackTrace();
                activitiesSwipeRefresh.setRefreshing(false);
                filesSwipeRefresh.setRefreshing(false);
                forumSwipeRefresh.setRefreshing(false);
                tabActivitiesText.setText(R.string.loading_activities_error);
            }

        } else {
            Log.i("DEBUG", "No Connection ");
            activitiesSwipeRefresh.setRefreshing(false);
            filesSwipeRefresh.setRefreshing(false);
            forumSwipeRefresh.setRefreshing(false);
            localData();
        }
    }

    /**
     * Fades the tab strip in or out. Nothing happens when course_tab_layout already has the
     * requested visibility. VISIBLE is applied when the animation starts so the fade-in can be
     * seen, and GONE only when it ends so the fade-out can play. Example: showTabs(View.GONE) on a
     * visible strip fades it from 1 to 0, then sets it GONE and its bottom margin to 0.
     */
    private void showTabs(final int status) {
        if ( status == course_tab_layout.getVisibility() ) return;

        final boolean visible = status == View.VISIBLE;

        float fadeFrom = visible ? 0f : 1f;
        float fadeTo = visible ? 1f : 0f;

        Animation animation = new AnimationLib().fade(fadeFrom, fadeTo, 400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if ( visible ) {
                    course_tab_layout.setVisibility( View.VISIBLE );
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if ( !visible ) {
                    course_tab_layout.setVisibility( View.GONE );
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) course_tabs_layout.getLayoutParams();
                // The margin follows the final state: 0 when hidden, TAB_BOTTOM_MARGIN when shown,
                // so no gap is left under a hidden strip.
                params.setMargins(0, 0, 0, !visible ? 0 : TAB_BOTTOM_MARGIN);
                course_tabs_layout.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The animation runs on the inner layout, while the margin is changed on the outer
        // course_tabs_layout.
        course_tab_layout.startAnimation(animation);
    }

    /**
     * Each branch runs only when the target differs from the active tab. It highlights the chosen
     * button, greys the other two, shows only that tab's swipe layout, and lets showTabsMessage
     * decide on the empty message. Any other value, such as -1, changes nothing.
     */
    private void changeTab(int tabToChange) {
        if (tabToChange == TAB_ACTIVITIES && tabActive != TAB_ACTIVITIES) {
            tabActivities.setBackgroundColor(primary_color);
            tabFiles.setBackgroundColor(disable_color);
            this.tabForum.setBackgroundColor(disable_color);
            tabActive = TAB_ACTIVITIES;
            activitiesSwipeRefresh.setVisibility( View.VISIBLE );
            filesSwipeRefresh.setVisibility( View.GONE );
            forumSwipeRefresh.setVisibility( View.GONE );
            showTabsMessage(TAB_ACTIVITIES);
        } else if (tabToChange == TAB_FILES && tabActive != TAB_FILES) {
            tabFiles.setBackgroundColor(primary_color);
            tabActivities.setBackgroundColor(disable_color);
            this.tabForum.setBackgroundColor(disable_color);
            tabActive = TAB_FILES;
            filesSwipeRefresh.setVisibility( View.VISIBLE );
            activitiesSwipeRefresh.setVisibility( View.GONE );
            forumSwipeRefresh.setVisibility( View.GONE );
            showTabsMessage(TAB_FILES);
        } else if (tabToChange == TAB_FORUM && tabActive != TAB_FORUM) {
            this.tabForum.setBackgroundColor(primary_color);
            tabActivities.setBackgroundColor(disable_color);
            tabFiles.setBackgroundColor(disable_color);
            tabActive = TAB_FORUM;
            forumSwipeRefresh.setVisibility( View.VISIBLE );
            activitiesSwipeRefresh.setVisibility( View.GONE );
            filesSwipeRefresh.setVisibility( View.GONE );
            showTabsMessage(TAB_FORUM);
        }
    }

    /**
     * Offline view of the course: only activities have a local source here, so the activities tab
     * is selected through its own click path and the tab strip is hidden before the list is
     * rebuilt.
     */
    private void localData() {

        JSONArray activities = getLocalActivityList(courseItem, activityFileDataSource, videoDataSource, podcastDataSource, questionnaireDataSource, separatorDataSource);

        // performClick goes through tabsOnClickListener and then changeTab, which is a no-op when
        // activities is already the active tab.
        tabActivities.performClick();
        showTabs(View.GONE);

        // Passes local = true, so stored separators are kept and an empty result shows the
        // no-local-activities message.
        refreshActivityList(activities, true);
    }

    /**
     * Static so other code can build the same list without this screen. It reads every typed
     * datasource and the optional separator datasource for the course, concatenates the rows, and
     * sorts them by "order". Rows without an order count as 0 in the sort.
     */
    public static JSONArray getLocalActivityList(Item_Course courseItem, DB_ActivityFile_Datasource activityFileDataSource, DB_Videos_DataSource videoDataSource, DB_Podcasts_DataSource podcastDataSource, DB_Questionnaire_DataSource questionnaireDataSource, DB_ActivitySeparator_Datasource separatorDataSource) {
        // Each datasource is cleared right after opening and before it is read, the same pairing
        // onCreate uses.
        videoDataSource.open();
        videoDataSource.clear();
        JSONArray videosActivities = videoDataSource.getAllFromCourse(courseItem.getCid());
        videoDataSource.close();

        podcastDataSource.open();
        podcastDataSource.clear();
        JSONArray podcastsActivities = podcastDataSource.getAllFromCourse(courseItem.getCid());
        podcastDataSource.close();

        questionnaireDataSource.open();
        questionnaireDataSource.clear();
        JSONArray questionnairesActivities = questionnaireDataSource.getAllFromCourse(courseItem.getCid());
        questionnaireDataSource.close();

        activityFileDataSource.open();
        activityFileDataSource.clear();
        JSONArray filesActivities = activityFileDataSource.getAllFromCourse(courseItem.getCid());
        activityFileDataSource.close();

        // Separators default to an empty array, so a null separator datasource simply contributes
        // nothing.
        JSONArray separatorsActivities = new JSONArray();
        if(separatorDataSource != null){
            separatorDataSource.open();
            separatorsActivities = separatorDataSource.getAllFromCourse(courseItem.getCid());
            separatorDataSource.close();
        }

        JSONArray activities = new JSONArray();

        // Separators are left out of this count. If no typed rows exist the method returns an
        // empty array, even when separators are stored.
        int activitiesCount = videosActivities.length()
                            + podcastsActivities.length()
                            + questionnairesActivities.length()
                            + filesActivities.length();
        if ( activitiesCount > 0 ) {
            // Podcasts, questionnaires, files and then separators are appended to the videos array
            // in that sequence. A row that fails to read is printed and skipped.
            for ( int o = 0; o < podcastsActivities.length(); o++ ) {
                try {
                    videosActivities.put(podcastsActivities.getJSONObject(o));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for ( int q = 0; q < questionnairesActivities.length(); q++ ) {
                try {
                    videosActivities.put(questionnairesActivities.getJSONObject(q));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for ( int f = 0; f < filesActivities.length(); f++ ) {
                try {
                    videosActivities.put(filesActivities.getJSONObject(f));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for ( int s = 0; s < separatorsActivities.length(); s++ ) {
                try {
                    videosActivities.put(separatorsActivities.getJSONObject(s));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            List<JSONObject> jsonValues = new ArrayList<>();
            for (int i = 0; i < videosActivities.length(); i++) {
                try {
                    jsonValues.add(videosActivities.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // List.sort is stable, so rows with equal order keep the concatenation sequence.
            // Example: a video and a separator both with order 2 come out video first. Orders 3,
            // missing and 1 sort as missing (0), 1, 3.
            jsonValues.sort(new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    return Integer.compare(lhs.optInt("order", 0), rhs.optInt("order", 0));
                }
            });

            activities = new JSONArray(jsonValues);
        }

        return activities;
    }

    /**
     * Syncs a stored activity row with fresh server values and returns its "filename", or null
     * when the row is empty. An empty row means nothing is stored, and then the datasource is
     * never used, so callers may pass a null datasource together with an empty row. Both percent
     * strings must parse as integers.
     */
    public static String checkLocalActivityData(JSONObject row, DB_Activity_DataSource activityDataSource, int hasCert, int currRetry, String acid, String source, String url, String percent, String title, String postTitle, String description, Boolean sent, String fechaFin, String thumbnail, JSONObject preActivities, String tags, int numRetries, int porcReq, Boolean encuesta, Boolean formativa, Boolean hasFeedback, Boolean hasOpenQuestions, int evaluation, Boolean hasFeedbackAlumno, String duration, Integer durationSegments, String segmentsData, int order) throws JSONException {
        String localPath = null;
        if (row.length() > 0) {

            localPath = row.getString("filename");

            // Para saber si del siguiente reintento se tiene que borrar las respuestas que se encuentran localmente
            int localCurrRetry = row.getInt("curr_retry");

            // Answers are only deleted for certification activities (hasCert 1) whose stored retry
            // differs from the server's. Example: stored retry 1 and server retry 2 with hasCert 1
            // removes the local answers for acid.
            if (hasCert == 1 && currRetry != localCurrRetry) {
                activityDataSource.open();
                activityDataSource.deleteAnswers(acid);
                activityDataSource.close();
            }

            // Example: local "80" and server "50", both on retry 2, keeps and writes back "80".
            // With local retry 1 and server retry 2, "50" is written instead.
            if (Integer.parseInt(row.getString("percent")) > Integer.parseInt(percent) && localCurrRetry == currRetry) {
                // Porque en caso de que el porcentaje de datos locales sea mayor al de online, se dara prioridad al local
                percent = row.getString("percent");
            }

            activityDataSource.open();
            // Every server field is written back in one call, with booleans stored as 1 or 0 and
            // preActivities serialised to a string.
            activityDataSource.updateActivity(acid, fechaFin, thumbnail, title, postTitle, description, percent, preActivities.toString(), sent ? 1 : 0, tags, hasCert, numRetries, currRetry, porcReq, encuesta ? 1 : 0, formativa ? 1 : 0, order, hasFeedback ? 1 : 0, hasOpenQuestions ? 1 : 0, evaluation, hasFeedbackAlumno ? 1 : 0);
            // Player datasources also store duration, segment data, source and URL, which the base
            // updateActivity does not take.
            if (activityDataSource instanceof DB_PlayerActivity_DataSource) {
                ((DB_PlayerActivity_DataSource) activityDataSource).updatePlayerActivity(acid, duration, durationSegments, segmentsData, source, url);
            }
            activityDataSource.close();
        }

        return localPath;
    }

    /**
     * Rebuilds activitiesItems through the static builder, refreshes the empty message, and
     * refills the filtered list when a query is active so search results include the new items.
     */
    private void refreshActivityList(JSONArray localActivities, boolean local)
    {
        getActivityList(localActivities, local, courseItem, activityFileDataSource, videoDataSource, podcastDataSource, questionnaireDataSource, activitiesRecyclerView, activitiesItems, separatorDataSource, tabActivitiesText);

        showTabsMessage(TAB_ACTIVITIES);

        if (!filterText.equals("")) filterList(filterText);
    }

    /**
     * Rebuilds activitiesItems in place, notifying the adapter of each change when a RecyclerView
     * is given. Each entry is a separator (is_title), a file activity (has fs3id) or a typed
     * activity; entries with no recognised type or id are skipped. A JSONException drops only the
     * current entry. The RecyclerView and message TextView may be null.
     */
    public static ArrayList<ActivityElement> getActivityList(JSONArray localActivities, boolean local, Item_Course courseItem, DB_ActivityFile_Datasource activityFileDataSource, DB_Videos_DataSource videoDataSource, DB_Podcasts_DataSource podcastDataSource, DB_Questionnaire_DataSource questionnaireDataSource, RecyclerView activitiesRecyclerView, ArrayList<ActivityElement> activitiesItems, DB_ActivitySeparator_Datasource separatorDataSource, TextView tabActivitiesText) {
        if (activitiesRecyclerView != null) {
            // Removal is announced before the list is cleared, because the count passed is the
            // current size.
            activitiesRecyclerView.getAdapter().notifyItemRangeRemoved(0, activitiesItems.size());
        }
        // When the caller passes no list, a fresh one is created and returned. Otherwise the
        // caller's list is cleared and reused, which keeps the adapter pointing at the same
        // object.
        ArrayList<ActivityElement> activities = activitiesItems == null ? new ArrayList<>() : activitiesItems;
        activities.clear();

        // Online data is treated as the full set of separators: every stored one is deleted here
        // and each one in the response is re-created below.
        if(!local && separatorDataSource != null){
            separatorDataSource.open();
            separatorDataSource.delete();
            separatorDataSource.close();
        }

        for (int i = 0; i < localActivities.length(); i++) {
            try {
                JSONObject jactivity = localActivities.getJSONObject(i);
                JSONObject localActivity = new JSONObject();

                String thumbnail = jactivity.has("thumbnail") ? jactivity.getString("thumbnail") : "";
                String tags = jactivity.has("tags") ? jactivity.getString("tags") : "";
                // The default order here is 999, while the local sort comparator uses 0 for a
                // missing order.
                int order = jactivity.optInt("order", 999);
                String title = jactivity.has("titulo") ? jactivity.getString("titulo") : "";
                String postTitle = jactivity.has("post_titulo") ? jactivity.getString("post_titulo") : "";
                String description = jactivity.has("descripcion") ? jactivity.getString("descripcion") : "";
                boolean isTitle = jactivity.has("is_title") && jactivity.getBoolean("is_title");
                // Separators are stored with an empty activity id, and the element is built with
                // the course id and order. The continue skips all activity parsing for them.
                if(isTitle){
                    // Separators loaded online are stored so they can be shown offline
                    if(!local && separatorDataSource != null) {
                        separatorDataSource.open();
                        separatorDataSource.create("", courseItem.getCid(), thumbnail, title, postTitle, description, tags, FAPI.getUID(), order);
                        separatorDataSource.close();
                    }
                    ActivityElement activityElement = new ActivityElement(
                            "",
                            title,
                            postTitle,
                            description,
                            thumbnail,
                            false,
                            tags,
                            true,
                            courseItem.getCid(),
                            order
                    );
                    activities.add(activityElement);
                    if (activitiesRecyclerView != null) {
                        activitiesRecyclerView.getAdapter().notifyItemInserted(activities.size() - 1);
                    }
                    continue;
                }
                // Files are recognised by fs3id before any type lookup. The size string must be
                // numeric, because Long.parseLong throws NumberFormatException on anything else. A
                // missing or null size becomes "0", and a missing download count becomes 0.
                if (jactivity.has("fs3id")) {
                    String fileAID = jactivity.getString("fs3id");
                    String fileACID = jactivity.getString("fs3cid");
                    String fileURL = jactivity.has("url") && !jactivity.isNull("url") ? jactivity.getString("url") : "";
                    String fileSize = jactivity.has("size") && !jactivity.isNull("size") ? jactivity.getString("size") : "0";
                    Integer fileDownloads = (jactivity.has("downloads_user") && !jactivity.isNull("downloads_user")) ? jactivity.getInt("downloads_user") : 0;
                    long size = Long.parseLong(fileSize);

                    activityFileDataSource.open();
                    // The stored row is looked up by fs3cid; an empty row means nothing is stored,
                    // and filename stays null.
                    JSONObject activityFile = activityFileDataSource.activityAsJSONObject(fileACID);
                    activityFileDataSource.close();

                    String filename = activityFile.length() > 0 ? activityFile.getString("filename") : null;

                    activities.add(
                            new FlipActivityFile(
                                fileAID,
                                fileACID,
                                courseItem.getCid(),
                                title,
                                postTitle,
                                description,
                                size,
                                thumbnail,
                                fileDownloads,
                                fileURL,
                                tags,
                                filename,
                                order
                            )
                     );

                    if (activitiesRecyclerView != null) {
                        activitiesRecyclerView.getAdapter().notifyItemInserted(activities.size() - 1);
                    }

                    continue;
                }

                // getActivityType returns null for entries it does not recognise, and those
                // entries are dropped without an adapter notification.
                String actType = FlipActivityUtilities.getActivityType(jactivity);
                if (actType == null) {
                    continue;
                }

                String aid = FlipActivityUtilities.getActivityCourseID(jactivity);
                if (aid == null) {
                    continue;
                }

                String urlKey = "url";
                DB_Activity_DataSource activityDataSource = null;

                // Only these three types have a local datasource and their own URL key. Any other
                // type, such as "action", keeps "url" and a null datasource, so no local row is
                // read and checkLocalActivityData just returns null.
                switch (actType) {
                    case "video":
                        activityDataSource = videoDataSource;
                        urlKey = "url_video";
                        break;

                    case "podcast":
                        activityDataSource = podcastDataSource;
                        urlKey = "url_podcast";
                        break;
                    case "questionnaire":
                        activityDataSource = questionnaireDataSource;
                        urlKey = "url_questionnaire";
                        break;
                }

                if (activityDataSource != null) {
                    activityDataSource.open();
                    localActivity = activityDataSource.activityAsJSONObject(aid);
                    activityDataSource.close();
                }

                // The download key is type plus "_" plus id. Example: video id "42" is looked up
                // as "video_42" in FAPI.active_downloads to mark an item that is still
                // downloading.
                String prefixAIDType = actType + "_";
                String progress = jactivity.has("progress") ? jactivity.getString("progress") : "0";
                String fechaFin = jactivity.has("fecha_fin") ? jactivity.getString("fecha_fin") : null;
                String url = jactivity.has(urlKey) ? jactivity.getString(urlKey) : "";
                // A missing source defaults to "questionnaire", whatever the activity type is.
                String source = jactivity.has("source") ? jactivity.getString("source") : "questionnaire";
                Boolean sent = jactivity.has("sent") && jactivity.getInt("sent") == 1 ? true : false;
                JSONObject preActivities = FlipActivityUtilities.getActivityPreActivities(jactivity);
                String duration = jactivity.has("duracion") ? jactivity.getString("duracion") : "";
                Integer durationSegments = jactivity.has("duracion_segmentos") ? jactivity.getInt("duracion_segmentos") : 0;
                String segmentsData = jactivity.has("data_segmentos") ? jactivity.getString("data_segmentos") : "";
                Boolean is_loading = FAPI.active_downloads.contains(prefixAIDType + aid);
                // Accepts either a JSON boolean or the integer 1. true or "true" gives 1 through
                // the optBoolean branch. The number 1 fails optBoolean and gives 1 through the
                // optInt branch. false, 0 or any other value leaves 0.
                int hasCert = 0;
                if (jactivity.has("has_cert")) {
                    if ( jactivity.optBoolean("has_cert") ) {
                        hasCert = jactivity.getBoolean("has_cert") ? 1 : 0;
                    } else if ( jactivity.optInt("has_cert") == 1 ) {
                        hasCert = jactivity.getInt("has_cert");
                    }
                }
                boolean hasFeedbackC = jactivity.has("feedback_cert") && !jactivity.isNull("feedback_cert") && jactivity.optInt("feedback_cert") == 1;
                // Missing retry counters default to 1 of 1, and a missing required percentage to
                // 0.
                int numRetries = jactivity.has("num_retries") ? jactivity.getInt("num_retries") : 1;
                int currRetry = jactivity.has("curr_retry") ? jactivity.getInt("curr_retry") : 1;
                int porcReq = jactivity.has("porc_req") ? jactivity.getInt("porc_req") : 0;
                int evaluation = jactivity.has("evaluation") && !jactivity.isNull("evaluation") ? jactivity.getInt("evaluation") : 0;
                Boolean encuesta = jactivity.has("encuesta") && jactivity.getInt("encuesta") == 1 ? true : false;
                Boolean formativa = jactivity.has("formativa") && !jactivity.isNull("formativa") && jactivity.getInt("formativa") == 1 ? true : false;
                // The key is "downloable" as spelled, and getBoolean throws JSONException if that
                // value is not a boolean, which drops the whole entry.
                Boolean downloadable = jactivity.has("downloable") && jactivity.getBoolean("downloable") ? true : false;
                Boolean hasFeedback = jactivity.has("has_feedback") && !jactivity.isNull("has_feedback") && jactivity.getInt("has_feedback") == 1 ? true : false;
                Boolean hasOpenQuestions = jactivity.has("has_open_questions") && !jactivity.isNull("has_open_questions") && jactivity.getBoolean("has_open_questions") ? true : false;
                Boolean hasFeedbackAlumno = jactivity.has("has_feedback_alumno") && !jactivity.isNull("has_feedback_alumno") && jactivity.getInt("has_feedback_alumno") == 1 ? true : false;

                // Runs before the element is built so the element carries the stored path, and so
                // the stored row holds the latest server values with the higher same-retry percent
                // kept.
                String localPath = checkLocalActivityData(localActivity, activityDataSource, hasCert, currRetry, aid, source, url, progress, title, postTitle, description, sent, fechaFin, thumbnail, preActivities, tags, numRetries, porcReq, encuesta, formativa, hasFeedback, hasOpenQuestions, evaluation, hasFeedbackAlumno, duration, durationSegments, segmentsData, order);

                FlipActivity activityElement = new FlipActivity(
                        aid,
                        title,
                        postTitle,
                        description,
                        actType,
                        progress,
                        fechaFin,
                        thumbnail,
                        url,
                        source,
                        sent,
                        preActivities,
                        is_loading,
                        tags,
                        duration,
                        hasCert,
                        numRetries,
                        currRetry,
                        porcReq,
                        evaluation,
                        hasFeedbackAlumno,
                        encuesta,
                        formativa,
                        durationSegments,
                        segmentsData,
                        downloadable,
                        hasFeedbackC,
                        hasFeedback,
                        hasOpenQuestions,
                        localPath,
                        courseItem.getCid(),
                        order
                );

                // Action activities carry extra assignment data. Repeats are set only when
                // curr_repeat is present, and then num_repeat defaults to 0 here.
                if (actType.equals("action")) {
                    int modalidadAsignacion = (jactivity.has("modalidad_asignacion") && !jactivity.isNull("modalidad_asignacion"))
                            ? jactivity.getInt("modalidad_asignacion")
                            : 0;

                    String asignarDesde = (jactivity.has("asignar_desde") && !jactivity.isNull("asignar_desde"))
                            ? jactivity.getString("asignar_desde")
                            : "";

                    boolean feedbackVisto = (jactivity.has("feedback_visto") && !jactivity.isNull("feedback_visto") && jactivity.getBoolean("feedback_visto"));

                    boolean evaluacionTutor = (jactivity.has("tutor_evaluation") && !jactivity.isNull("tutor_evaluation") && jactivity.getBoolean("tutor_evaluation"));

                    boolean autoasignable = (jactivity.has("autoasignable") && !jactivity.isNull("autoasignable") && jactivity.getBoolean("autoasignable"));

                    int numOpts = (jactivity.has("num_opts") && !jactivity.isNull("num_opts"))
                            ? jactivity.getInt("num_opts")
                            : 0;

                    int modalidad = (jactivity.has("modalidad") && !jactivity.isNull("modalidad"))
                            ? jactivity.getInt("modalidad")
                            : 0;

                    activityElement.setActionData(modalidadAsignacion, asignarDesde, feedbackVisto, evaluacionTutor, autoasignable, numOpts, modalidad);

                    if (jactivity.has("curr_repeat") && !jactivity.isNull("curr_repeat")) {
                        int numRepeat = (jactivity.has("num_repeat") && !jactivity.isNull("num_repeat"))
                                ? jactivity.getInt("num_repeat")
                                : 0;

                        activityElement.setRepeats(numRepeat, jactivity.getInt("curr_repeat"));
                    }
                }

                activities.add(activityElement);

                if (activitiesRecyclerView != null) {
                    activitiesRecyclerView.getAdapter().notifyItemInserted(activities.size() - 1);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The message depends on the input array being empty, not on the result. Example: two
        // entries that are both skipped leave activitiesItems empty without changing the text.
        if (localActivities.length() == 0 && tabActivitiesText != null) {
            tabActivitiesText.setText(local ? R.string.no_local_activities : R.string.no_activities);
        }

        return activities;
    }

    /**
     * Rebuilds filesItems and notifies the files adapter of each change. The download URL is
     * always built as API_URL + "download_file/" + fs3id, and no URL in the JSON is used.
     */
    private ArrayList<Item_File> refreshFilesList(JSONArray files) {
        filesRecyclerView.getAdapter().notifyItemRangeRemoved(0, filesItems.size());
        filesItems.clear();

        for (int i = 0; i < files.length(); i++) {
            try {
                JSONObject jfile = files.getJSONObject(i);
                String fileID = jfile.has("fs3id") ? jfile.getString("fs3id") : "";
                String title = jfile.has("titulo") ? jfile.getString("titulo") : "";
                String description = jfile.has("descripcion") ? jfile.getString("descripcion") : "";
                String size = jfile.has("size") ? jfile.getString("size") : "";
                String url = String.format("%s%s/%s", FAPI.API_URL, "download_file", fileID);
                String tags = jfile.has("tags") ? jfile.getString("tags") : "";
                // Normalises the comma separators. Example: "a,b" becomes "a, b", while "a, b"
                // becomes "a,  b" because split keeps the leading space of " b".
                tags = TextUtils.join(", ", tags.split(","));

                filesItems.add(new Item_File(fileID, title, description, size, url, tags));
                filesRecyclerView.getAdapter().notifyItemInserted(filesItems.size() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        showTabsMessage(TAB_FILES);

        return filesItems;
    }

    /**
     * Default mode replaces the forum list, as updateList needs.
     */
    private ArrayList<Item_Post> refreshPostsLists(JSONArray posts) {
        return refreshPostsLists(posts, false);
    }

    /**
     * Appends when append is true, as paging does, and otherwise clears the list with a matching
     * removal notification first. Every field falls back to "" (likeType to null, counts to 0),
     * and a JSONException drops only that post.
     */
    private ArrayList<Item_Post> refreshPostsLists(JSONArray posts, Boolean append) {
        if (!append) {
            forumRecyclerView.getAdapter().notifyItemRangeRemoved(0, postsItems.size());
            postsItems.clear();
        }

        for (int i = 0; i < posts.length(); i++) {
            try {
                JSONObject jpost = posts.getJSONObject(i);
                String ptid = jpost.has("ptid") ? jpost.getString("ptid") : "";
                String tlid = jpost.has("tlid") ? jpost.getString("tlid") : "";
                String subject = jpost.has("subject") ? jpost.getString("subject") : "";
                String body = jpost.has("body") ? jpost.getString("body") : "";
                String created = jpost.has("created") ? jpost.getString("created") : "";
                String updated = jpost.has("updated") ? jpost.getString("updated") : "";
                String parent = jpost.has("parent") ? jpost.getString("parent") : "";
                String ip = jpost.has("ip") ? jpost.getString("ip") : "";
                String eliminado = jpost.has("eliminado") ? jpost.getString("eliminado") : "";
                String cid = jpost.has("cid") ? jpost.getString("cid") : "";
                String curso = jpost.has("curso") ? jpost.getString("curso") : "";
                // getBoolean throws on a non-boolean "unread" value, which drops the post.
                Boolean unread = jpost.has("unread") && jpost.getBoolean("unread");

                String autorFullName = "";
                String autorAvatar = "";
                String autorColor = "";
                if (jpost.has("autor") && !jpost.isNull("autor")) {
                    JSONObject autor = jpost.getJSONObject("autor");
                    autorFullName = autor.has("full_name") ? autor.getString("full_name") : "";
                    autorAvatar = autor.has("avatar") ? autor.getString("avatar") : "";
                    autorColor = autor.has("color") ? autor.getString("color") : "";
                }

                Boolean liked = false;
                int likesCount = 0;
                String likeType = null;
                if (jpost.has("likes") && !jpost.isNull("likes")) {
                    JSONObject likes = jpost.getJSONObject("likes");
                    liked = likes.has("liked") && likes.getBoolean("liked");
                    likesCount = likes.has("count") ? likes.getInt("count") : 0;
                    if (likes.has("liketype")) {
                        likeType = likes.getString("liketype");
                    }
                }

                int comments = jpost.has("comments") ? jpost.getInt("comments") : 0;

                // Missing or null image and file arrays become empty arrays, so Item_Post always
                // receives non-null arrays.
                Item_Post_File[] images = jpost.has("images") && !jpost.isNull("images")
                        ? addFilesToArray(jpost.getJSONArray("images")) : new Item_Post_File[0];
                Item_Post_File[] files = jpost.has("files") && !jpost.isNull("files")
                        ? addFilesToArray(jpost.getJSONArray("files")) : new Item_Post_File[0];

                postsItems.add(new Item_Post(ptid, tlid, autorFullName, autorAvatar, autorColor, subject, body, created, updated, parent, ip, eliminado, cid, curso, unread, liked, likesCount, likeType, comments, timeline, files, images));
                // Appended pages are inserted after the posts already shown
                forumRecyclerView.getAdapter().notifyItemInserted(postsItems.size() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        showTabsMessage(TAB_FORUM);

        return postsItems;
    }

    /**
     * Builds an array of the same length as the input. A JSONException from any entry goes up to
     * refreshPostsLists and drops the whole post.
     */
    private Item_Post_File[] addFilesToArray(JSONArray jfiles) throws JSONException {
        Item_Post_File[] files = new Item_Post_File[jfiles.length()];

        for (int i = 0; i < jfiles.length(); i++) {
            JSONObject jfile = jfiles.getJSONObject(i);
            String tpfid = jfile.has("tpfid") ? jfile.getString("tpfid") : "";
            String ptid = jfile.has("ptid") ? jfile.getString("ptid") : "";
            String name = jfile.has("name") ? jfile.getString("name") : "";
            String type = jfile.has("type") ? jfile.getString("type") : "";
            String size = jfile.has("size") ? jfile.getString("size") : "";
            String url = jfile.has("url") ? jfile.getString("url") : "";
            String category = jfile.has("category") ? jfile.getString("category") : "";

            files[i] = new Item_Post_File(tpfid, ptid, name, type, size, url, category);
        }

        return files;
    }

    /**
     * Dispatches on the request code. Player and questionnaire results are merged through
     * processActivityUpdate with the matching datasource. Plain actions trigger a full reload, and
     * self-assignable actions use processActivityUpdate without a datasource. The notification
     * badge is rechecked after every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VIDEO_FINISH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // processActivityUpdate reads the result Intent, so it only runs on RESULT_OK,
                // when the child screen supplied one.
                processActivityUpdate("video", data, videoDataSource);
            }

            showTabsMessage(TAB_ACTIVITIES);
        } else if (requestCode == PODCAST_FINISH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                processActivityUpdate("podcast", data, podcastDataSource);
            }

            showTabsMessage(TAB_ACTIVITIES);
        } else if (requestCode == QUESTIONNAIRE_FINISH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                processActivityUpdate("questionnaire", data, questionnaireDataSource);
            }

            showTabsMessage(TAB_ACTIVITIES);
        } else if (requestCode == ACTION_FINISH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Plain actions are not merged item by item; the whole course is reloaded.
                doRefresh();
            }

            showTabsMessage(TAB_ACTIVITIES);
        } else if (requestCode == ACTION_AUTOASSIGNABLE_FINISH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // A null datasource means no database writes; only the in-memory items and the
                // server refresh are updated.
                processActivityUpdate("action", data, null);
            }

            showTabsMessage(TAB_ACTIVITIES);
        } else if (requestCode == ALERT_DELETE_VIDEO) {
            // && short-circuits, so the Intent is only read on RESULT_OK; a cancelled alert may
            // return no Intent at all. The id of the download to delete comes in "extra".
            if (resultCode == Activity.RESULT_OK && Boolean.valueOf(data.getBooleanExtra("result", false))) {
                String aid = data.getStringExtra("extra");
                FAPI.deleteDownload("video", videoDataSource, aid);
            }

            showTabsMessage(TAB_ACTIVITIES);
        } else if (requestCode == ALERT_DELETE_PODCAST) {
            if (resultCode == Activity.RESULT_OK && Boolean.valueOf(data.getBooleanExtra("result", false))) {
                String aid = data.getStringExtra("extra");
                FAPI.deleteDownload("podcast", podcastDataSource, aid);
            }

            showTabsMessage(TAB_ACTIVITIES);
        } else if (requestCode == ALERT_DELETE_QUESTIONNAIRE) {
            if (resultCode == Activity.RESULT_OK && Boolean.valueOf(data.getBooleanExtra("result", false))) {
                String aid = data.getStringExtra("extra");
                FAPI.deleteDownload("questionnaire", questionnaireDataSource, aid);
            }

            showTabsMessage(TAB_ACTIVITIES);
        } else if (requestCode == PUBLISH_POST_FINISH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                showTabsMessage(TAB_FORUM);
                // The posts list only reloads when a post was actually published.
                updateList();
            }
        } else if (requestCode == COMMENTS_FINISH_REQUEST) {
            // Unlike publishing, returning from comments reloads whatever the result code, so
            // counts changed there are picked up.
            showTabsMessage(TAB_FORUM);
            updateList();
        } else if (requestCode == RETRY_ALERT_FINISH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Reached after the new-retry alert opened by processActivityUpdate is confirmed,
                // which runs the certification check that was deferred there.
                checkCertifications();
            }
        } else if (requestCode == ALERT_DELETE_ACTIVITY_FILE) {
            if (resultCode == Activity.RESULT_OK && Boolean.valueOf(data.getBooleanExtra("result", false))) {
                String aid = data.getStringExtra("extra");
                FAPI.deleteDownload("file", activityFileDataSource, aid);
            }

            showTabsMessage(TAB_ACTIVITIES);
        }

        RevisarNotificaciones();
    }

    /**
     * Asks the server for the user's pending certification work. Pending signatures take priority
     * and end this screen with the certificationSigns flag; pending feedback opens the feedback
     * screen instead. Every failure is only logged, and the user stays on this screen.
     */
    private void checkCertifications() {
        try {
            JSONObject pre_data = new JSONObject()
                .put("user_id", FAPI.getUID())
                .put("token", FAPI.getToken());

            FAPI.get("user/" + FAPI.getUID(), pre_data).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.has("valid") && response.getBoolean("valid")) {
                            if ( response.has("user_data") ) {
                                JSONObject user_data = response.getJSONObject("user_data");
                                boolean has_certifications_signes = user_data.has("firmas_pendientes") && user_data.getBoolean("firmas_pendientes");
                                boolean has_certifications_feedback = user_data.has("feedback_certificacion_pendientes") && user_data.getBoolean("feedback_certificacion_pendientes");
                                if ( has_certifications_signes ) {
                                    backToCourses(true);
                                } else if ( has_certifications_feedback ) {
                                    Intent feedbackIntent = new Intent(getApplicationContext(), Activity_Certification_Feedback.class);
                                    startActivity(feedbackIntent);
                                }
                            } else {
                                Log.e("ERROR", "No user data");
                            }
                        } else {
                            Log.e("ERROR", "No valid data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(ANError anError) {
                    Log.e("ERROR", "Request ERROR: " +anError.getLocalizedMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
        }
    }

    /**
     * Applies one activity's fresh server JSON to the stored row and to the matching in-memory
     * items. The JSON must name a known type and the same id as aid; otherwise it is logged and
     * ignored. Fields are parsed as in getActivityList, but missing curr_repeat gives 0 and
     * missing num_repeat gives 1 here.
     */
    private void updateActivityItems(String aid, JSONObject json) throws JSONException {
        String actType = FlipActivityUtilities.getActivityType(json);
        if (actType == null) {
            Log.i("FLIPDEBUG", "json no contiene un tipo valido de actividad: " + json.toString(2));
            return;
        }

        String acid = FlipActivityUtilities.getActivityCourseID(json);
        if (acid == null) {
            Log.i("FLIPDEBUG", "json no contiene un ID valido de actividad: " + json.toString(2));
            return;
        }

        // Guards against a response for a different activity, so a reply cannot overwrite another
        // item.
        if (!acid.equals(aid)) {
            Log.i("FLIPDEBUG", "no coinciden los acids: " + acid + " != " + aid);
            return;
        }

        int order = json.optInt("order", 999);

        String title = json.has("titulo") ? json.getString("titulo") : "";
        String postTitle = json.has("post_titulo") ? json.getString("post_titulo") : "";
        String description = json.has("descripcion") ? json.getString("descripcion") : "";
        String tags = json.has("tags") ? json.getString("tags") : "";
        String urlKey = "url";
        DB_Activity_DataSource activityDataSource = null;
        String thumbnail = json.has("thumbnail") ? json.getString("thumbnail") : "";

        switch (actType) {
            case "video":
                activityDataSource = videoDataSource;
                urlKey = "url_video";
                break;
            case "podcast":
                activityDataSource = podcastDataSource;
                urlKey = "url_podcast";
                break;
            case "questionnaire":
                activityDataSource = questionnaireDataSource;
                urlKey = "url_questionnaire";
                break;
        }

        JSONObject localActivity = new JSONObject();
        if (activityDataSource != null) {
            activityDataSource.open();
            localActivity = activityDataSource.activityAsJSONObject(aid);
            activityDataSource.close();
        }

        String percent = json.has("progress") ? json.getString("progress") : "0";
        String fechaFin = json.has("fecha_fin") ? json.getString("fecha_fin") : null;
        String url = json.has(urlKey) ? json.getString(urlKey) : "";
        String source = json.has("source") ? json.getString("source") : "questionnaire";
        Boolean sent = json.has("sent") && json.getInt("sent") == 1 ? true : false;
        JSONObject preActivities = FlipActivityUtilities.getActivityPreActivities(json);
        String duration = json.has("duracion") ? json.getString("duracion") : "";
        // optInt and optString return the defaults for wrong-typed values, where getActivityList
        // uses getInt and getString, which throw.
        Integer durationSegments = json.optInt("duracion_segmentos", 0);
        String segmentsData = json.optString("data_segmentos", "");
        int hasCert = 0;
        if (json.has("has_cert")) {
            if ( json.optBoolean("has_cert") ) {
                hasCert = json.getBoolean("has_cert") ? 1 : 0;
            } else if ( json.optInt("has_cert") == 1 ) {
                hasCert = json.getInt("has_cert");
            }
        }
        boolean hasFeedbackC = (json.has("feedback_cert") && !json.isNull("feedback_cert") && json.optInt("feedback_cert") == 1);
        int numRetries = json.has("num_retries") ? json.getInt("num_retries") : 1;
        int currRetry = json.has("curr_retry") ? json.getInt("curr_retry") : 1;
        int porcReq = json.has("porc_req") ? json.getInt("porc_req") : 0;
        int evaluation = json.has("evaluation") && !json.isNull("evaluation") ? json.getInt("evaluation") : 0;
        Boolean encuesta = json.has("encuesta") && json.getInt("encuesta") == 1;
        Boolean formativa = json.has("formativa") && !json.isNull("formativa") && json.getInt("formativa") == 1;
        Boolean downloadable = json.has("downloable") && json.getBoolean("downloable");
        Boolean hasFeedback = json.has("has_feedback") && !json.isNull("has_feedback") && json.getInt("has_feedback") == 1;
        Boolean hasOpenQuestions = json.has("has_open_questions") && !json.isNull("has_open_questions") && json.getBoolean("has_open_questions");
        Boolean hasFeedbackAlumno = json.has("has_feedback_alumno") && !json.isNull("has_feedback_alumno") && json.getInt("has_feedback_alumno") == 1;

        int modalidadAsignacion = (json.has("modalidad_asignacion") && !json.isNull("modalidad_asignacion"))
                ? json.getInt("modalidad_asignacion")
                : 0;

        String asignarDesde = (json.has("asignar_desde") && !json.isNull("asignar_desde"))
                ? json.getString("asignar_desde")
                : "";

        boolean feedbackVisto = (json.has("feedback_visto") && !json.isNull("feedback_visto") && json.getBoolean("feedback_visto"));

        boolean evaluacionTutor = (json.has("tutor_evaluation") && !json.isNull("tutor_evaluation") && json.getBoolean("tutor_evaluation"));

        boolean autoasignable = (json.has("autoasignable") && !json.isNull("autoasignable") && json.getBoolean("autoasignable"));

        int numOpts = (json.has("num_opts") && !json.isNull("num_opts"))
            ? json.getInt("num_opts")
            : 0;

        int modalidad = (json.has("modalidad") && !json.isNull("modalidad"))
            ? json.getInt("modalidad")
            : 0;

        int currRepeat = (json.has("curr_repeat") && !json.isNull("curr_repeat"))
            ? json.getInt("curr_repeat")
            : 0;

        int numRepeat = (json.has("num_repeat") && !json.isNull("num_repeat"))
            ? json.getInt("num_repeat")
            : 1;

        // Stores the fresh values, keeping a higher local percent on the same retry, and returns
        // the stored path handed to activity.update.
        String localPath = checkLocalActivityData(localActivity, activityDataSource, hasCert, currRetry, aid, source, url, percent, title, postTitle, description, sent, fechaFin, thumbnail, preActivities, tags, numRetries, porcReq, encuesta, formativa, hasFeedback, hasOpenQuestions, evaluation, hasFeedbackAlumno, duration, durationSegments, segmentsData, order);

        // Every matching element is updated, not just the first, since the same id can appear more
        // than once for actions with repeats.
        for (ActivityElement activityElement : activitiesItems) {
            if (activityElement instanceof FlipActivity) {
                FlipActivity activity = (FlipActivity) activityElement;
                if (activity.getType().equals(actType) && activity.getAid().equals(aid)) {
                    // Example: action 7 listed at repeat 1 and at repeat 2, with a response for
                    // repeat 2, leaves the repeat-1 row unchanged and updates only the other.
                    if (activity.getType().equals("action") && activity.getCurrRepeat() != currRepeat) {
                        continue;
                    }

                    activity.update(title, postTitle, description, percent, fechaFin, thumbnail, url, source, sent, preActivities, tags, duration, hasCert, numRetries, currRetry, porcReq, evaluation, hasFeedbackAlumno, encuesta, formativa, durationSegments, segmentsData, downloadable, hasFeedbackC, hasFeedback, hasOpenQuestions, localPath);

                    if (activity.getType().equals("action")) {
                        activity.setActionData(modalidadAsignacion, asignarDesde, feedbackVisto, evaluacionTutor, autoasignable, numOpts, modalidad);
                        activity.setRepeats(numRepeat, currRepeat);
                    }

                    // indexOf uses the element's equals; the position is in activitiesItems, as
                    // ActivityNotifyChanged expects.
                    ActivityNotifyChanged(activitiesItems.indexOf(activity));
                }
            }
        }
    }

    /**
     * Sets the state of every FlipActivity that matches type, id and current repeat, and redraws
     * it. For non-action types the repeat comes from curr_repeat in the result Intent, so it must
     * match what the item holds.
     */
    private void changeActivityState(FlipActivity.ActivityState state, String type, String aid, int repeat) {
        for (ActivityElement activityElement : activitiesItems) {
            if (activityElement instanceof FlipActivity) {
                FlipActivity activity = (FlipActivity) activityElement;
                if (activity.getType().equals(type) && activity.getAid().equals(aid) && activity.getCurrRepeat() == repeat) {
                    activity.changeState(state);
                    ActivityNotifyChanged(activitiesItems.indexOf(activity));
                }
            }
        }
    }

    /**
     * Marks the item as Updating while its refresh request is in flight.
     */
    private void startUpdating(String type, String aid, int repeat) {
        changeActivityState(FlipActivity.ActivityState.Updating, type, aid, repeat);
    }

    /**
     * Marks the item Outdated; every failure path of updateActivity ends here.
     */
    private void errorUpdating(String type, String aid, int repeat) {
        changeActivityState(FlipActivity.ActivityState.Outdated, type, aid, repeat);
    }

    /**
     * Refetches one activity and applies it through updateActivityItems. When updateRelated is
     * true, each activity whose pre-activities contain this one is refetched too, with
     * updateRelated false, so the cascade goes only one level deep. Any invalid response, parse
     * error, request error or body error marks the item Outdated.
     */
    private void updateActivity(String actType, String acid, int repeat, boolean updateRelated) {
        String preID = FlipActivityUtilities.getPreActivityID(actType, acid);
        String getEndpoint = FlipActivityUtilities.getActivityUpdateEndpoint(actType, acid, String.valueOf(repeat));
        String workingKey = FlipActivityUtilities.getActivityDataName(actType);

        try {
            startUpdating(actType, acid, repeat);

            // omit_view is sent as true with every activity refresh.
            JSONObject preData = new JSONObject()
                                    .put("user_id", FAPI.getUID())
                                    .put("token", FAPI.getToken())
                                    .put("omit_view", true);

            FAPI.get(getEndpoint, preData).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.has("valid") && response.getBoolean("valid")) {
                            // The activity object sits under a type-specific key from
                            // getActivityDataName; if it is missing, getJSONObject throws and the
                            // item is marked Outdated.
                            JSONObject data = response.getJSONObject(workingKey);
                            updateActivityItems(acid, data);
                            if (updateRelated) {
                                for (ActivityElement activityElement : activitiesItems) {
                                    if (activityElement instanceof FlipActivity) {
                                        FlipActivity activity = (FlipActivity) activityElement;
                                        // preID is built the same way processActivityUpdate builds
                                        // it, so the dependency key matches what is stored in each
                                        // activity's pre-activities object.
                                        if (activity.getPreActivities().has(preID)) {
                                            updateActivity(activity.getType(), activity.getAid(), activity.getCurrRepeat(), false);
                                        }
                                    }
                                }
                            }
                        } else {
                            errorUpdating(actType, acid, repeat);
                            Log.e("FLIPDEBUG", "updateActivity error " + actType + ": no valid data");
                        }

                    } catch (JSONException e) {
                        errorUpdating(actType, acid, repeat);
                        Log.e("FLIPDEBUG", "Error al intentar convertir el json de datos del "+actType+": " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ANError anError) {
                    errorUpdating(actType, acid, repeat);
                    Log.e("FLIPDEBUG", "updateActivity error " + actType + ": connection error: " + anError.getMessage());
                }
            });

        } catch (JSONException e) {
            errorUpdating(actType, acid, repeat);
            Log.e("FLIPDEBUG", "updateActivity error " + actType + ": pre request json error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Offline this does nothing, and the item keeps whatever state and values
     * processActivityUpdate gave it.
     */
    public void checkActivityUpdate(String actType, String acid, int repeat) {
        if (connected) {
            updateActivity(actType, acid, repeat, true);
        }
    }

    /**
     * Returns null for any type without its own table, such as "action" and file activities, so
     * callers must check before opening it.
     */
    private DB_Activity_DataSource getDataSourceOfType(String type) {
        if (type.equals("video")) {
            return videoDataSource;
        } else if (type.equals("podcast")) {
            return podcastDataSource;
        } else if (type.equals("questionnaire")) {
            return questionnaireDataSource;
        } else {
            return null;
        }
    }

    /**
     * Merges a finished player, questionnaire or action result into every item whose isLocal() is
     * true. The matching item gets its evaluation, retry reset, percent, sent flag and database
     * row updated, and dependents are unlocked when their condition is met. A server refresh
     * follows, and then either a new-retry alert or the certification check.
     */
    public void processActivityUpdate(String type, Intent data, DB_Activity_DataSource ds) {
        // The extra holding the id depends on the type; FAPI.getActivityCourseId gives the same
        // key that deleteDownload reads from activity JSON.
        String aid = data.getStringExtra(FAPI.getActivityCourseId(type));
        String percent = data.getStringExtra("progress");
        Boolean sent = data.getBooleanExtra("sent", false);
        Boolean resetData = data.getBooleanExtra("retry", false);
        int evaluation = data.getIntExtra("local_evaluation", 0);
        int currRepeat = data.getIntExtra("curr_repeat", 0);
        boolean updateDB;
        boolean hasPorcReq = false;
        Iterator<ActivityElement> it = activitiesItems.iterator();
        String preActivityID = FlipActivityUtilities.getPreActivityID(type, aid);

        while (it.hasNext()) {
            ActivityElement activityElement = it.next();
            if (activityElement instanceof FlipActivity) {
                FlipActivity activity = (FlipActivity) activityElement;
                // Items where isLocal() is false are skipped entirely, including for the
                // pre-activity unlock below.
                if (activity.isLocal()) {
                    updateDB = false;
                    int index = activitiesItems.indexOf(activity);
                    if (activity.getType().equals(type) && activity.getAid().equals(aid) && activity.getCurrRepeat() == currRepeat) {
                        activity.setEvaluation(evaluation);
                        // hasPorcReq is set only once the loop reaches the finished item, so the
                        // unlock check for a dependent that comes earlier in the list sees false.
                        hasPorcReq = activity.hasPorcReq();
                        // Example: numRetries 3 and currRetry 2 rises to 3, which equals 3, so
                        // resetData turns false: no answers are deleted and checkCertifications
                        // runs instead of the alert. From retry 1 it rises to 2, resetData stays
                        // true, the stored answers are deleted and the new-retry alert is shown.
                        if (resetData) {
                            activity.setPercent("0");
                            activity.plusCurrRetry(1);
                            if (activity.getCurrRetry() == activity.getNumRetries()) {
                                resetData = false;
                            }
                            percent = "0";
                        }
                        if (ds != null) {
                            ds.open();
                            // The stored percent only rises. After a reset both values are "0", so
                            // nothing is written for it.
                            if (Integer.parseInt(activity.getPercent()) < Integer.parseInt(percent)) {
                                ds.changePercent(aid, percent);
                                updateDB = true;
                                if (ds instanceof DB_PlayerActivity_DataSource) {
                                    DB_PlayerActivity_DataSource dsu = (DB_PlayerActivity_DataSource) ds;
                                    dsu.updateTimeDuration(aid, data.getStringExtra("duration"), data.getStringExtra("current_time"));
                                }
                            }
                            if (sent) {
                                ds.changeSent(aid, 1);
                                updateDB = true;
                            }
                            if (updateDB) {
                                // The update status is written only when something changed: 0
                                // while connected, 1 while offline.
                                ds.changeUpdateStatus(aid, connected ? 0 : 1);
                            }
                            ds.close();
                            if (resetData) {
                                ds.open();
                                ds.deleteAnswers(aid);
                                ds.close();
                            }
                        }
                        // Course progress grows by the percent gained. Example: an item at "40"
                        // returning "70" adds 30 to progress_activities and sets the item to "70".
                        if (Integer.parseInt(activity.getPercent()) < Integer.parseInt(percent)) {
                            int differentPercent = Integer.parseInt(percent) - Integer.parseInt(activity.getPercent());
                            courseItem.setProgressActivities(courseItem.getProgressActivities() + differentPercent);
                            activity.setPercent(percent);
                        }
                        activity.setSent(sent);
                        ActivityNotifyChanged(index);
                    }

                    if (activity.getPreActivities().has(preActivityID)) {
                        boolean pre_activity_req_act = false;
                        try {
                            // Only questionnaire dependents read the approval rule. For any other
                            // type, and when that lookup throws, pre_activity_req_act stays false.
                            if (activity.getType().equals("questionnaire")) {
                                pre_activity_req_act = FlipActivityUtilities.getPreActivityRequiereAprobacion(activity.getPreActivities(), preActivityID);
                            }
                        } catch (JSONException e) {
                            // Treated as not requiring approval
                        }

                        // Unlock rules: when approval is required, the finished activity must have
                        // a required percentage; otherwise its reported progress must be exactly
                        // "100". This reads the original "progress" extra, not percent, which a
                        // retry reset may already have set to "0".
                        if ( 
                            (pre_activity_req_act && hasPorcReq) ||
                            (!pre_activity_req_act && data.getStringExtra("progress").equals("100"))
                        ) {
                            JSONObject preActivities = activity.getPreActivities();
                            // The dependency is removed in memory and, for types with a
                            // datasource, in storage too, so the unlock holds after the list is
                            // rebuilt from local rows.
                            preActivities.remove(preActivityID);
                            activity.setPreActivities(preActivities);
                            DB_Activity_DataSource activityDataSource = getDataSourceOfType(activity.getType());
                            if (activityDataSource != null) {
                                activityDataSource.open();
                                activityDataSource.updatePreActivities(activity.getAid(), preActivities);
                                activityDataSource.close();
                            }
                            ActivityNotifyChanged(index);
                        }
                    }
                }
            }
        }

        // Refreshes the finished activity and its dependents from the server when connected.
        checkActivityUpdate(type, aid, currRepeat);

        // On a pending retry the alert opens first, and confirming it brings
        // RETRY_ALERT_FINISH_REQUEST back here, which runs checkCertifications. Otherwise the
        // check runs at once.
        if (resetData) {
            String message = getString(R.string.new_retry_generate);
            Intent resetInfo = new Intent(currentActivity, Activity_Alert.class);
            resetInfo.putExtra("text", message);
            currentActivity.startActivityForResult(resetInfo, Activity_Course_Recycle.RETRY_ALERT_FINISH_REQUEST);
            currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        } else {
            checkCertifications();
        }

    }

    /**
     * A non-empty query refills the filtered lists and attaches the filter adapters; an empty
     * query puts back the full ones. swapAdapter with false keeps the current item views instead
     * of recycling them, and notifyDataSetChanged then rebinds whichever adapter is now attached.
     * Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        this.filterText = query;
        if (!query.equals("")) {
            filterList(query);
            activitiesRecyclerView.swapAdapter(activitiesAdapterFilter, false);
            filesRecyclerView.swapAdapter(filesAdapterFilter, false);
            forumRecyclerView.swapAdapter(forumAdapterFilter, false);
        } else {
            activitiesRecyclerView.swapAdapter(activitiesAdapter, false);
            filesRecyclerView.swapAdapter(filesAdapter, false);
            forumRecyclerView.swapAdapter(forumAdapter, false);
        }
        activitiesRecyclerView.getAdapter().notifyDataSetChanged();
        filesRecyclerView.getAdapter().notifyDataSetChanged();
        forumRecyclerView.getAdapter().notifyDataSetChanged();
        return true;
    }

    /**
     * Case-insensitive substring match. Activities match on title or tags, files on title or tags,
     * and posts on author, subject or body. Separators are always kept, so section headers stay in
     * the results. Example: "Intro" becomes "intro" and matches a title "Introduction". An empty
     * query leaves all three filtered lists empty.
     */
    private void filterList(String query) {
        query = query.toLowerCase();

        activitiesItemsFilter.clear();
        filesItemsFilter.clear();
        postsItemsFilter.clear();

        if (!query.equals("")) {
            for (ActivityElement activity : activitiesItems) {
                String title = activity.getTitle().toLowerCase();
                String tags = activity.getTags().toLowerCase();
                boolean isTitle = activity.isTitle();
                if (title.contains(query) || tags.contains(query) || isTitle) {
                    activitiesItemsFilter.add(activity);
                }
            }

            for (Item_File file : filesItems) {
                String title = file.getTitle().toLowerCase();
                String tags = file.getTags().toLowerCase();
                if (title.contains(query) || tags.contains(query)) {
                    filesItemsFilter.add(file);
                }
            }

            for (Item_Post post : postsItems) {
                String fullName = post.getAutorFullName().toLowerCase();
                String subject = post.getSubject().toLowerCase();
                String body = post.getBody().toLowerCase();

                if ( fullName.contains(query) || subject.contains(query) || body.contains(query) ) {
                    postsItemsFilter.add(post);
                }
            }
        }
    }

    /**
     * Inner class holding the forum flags parsed from each "timeline" object; each flag is true
     * only when the JSON value is 1.
     */
    public class Timeline {
        public boolean has_comments = false;
        public boolean students_can_comment = false;
        public boolean students_can_post = false;
        public int unread_posts = 0;

        /**
         * Returns all four fields on one line.
         */
        public String debug() {
            return "has_comments: " + has_comments + ", "
                 + "students_can_comment: " + students_can_comment + ", "
                 + "students_can_post: " + students_can_post + ", "
                 + "unread_posts: " + unread_posts;
        }
    }

    /**
     * Works only for the active tab: it hides the other two message views and shows this tab's
     * message only when its list is empty. The array index relies on TAB_ACTIVITIES, TAB_FILES and
     * TAB_FORUM being 0, 1 and 2. Example: with the forum active and postsItems empty, only
     * tabForumText is visible.
     */
    private void showTabsMessage(int tabToChange) {
        if (tabToChange != tabActive) {
            return;
        }

        TextView[] tabs = {tabActivitiesText, tabFilesText, tabForumText};
        TextView yo = tabs[tabToChange];

        for(int i = 0; i < 3; i++) {
            if (tabs[i] == yo) continue;

            tabs[i].setVisibility(View.GONE);
        }

        ArrayList<?> listToCheck = tabToChange == TAB_ACTIVITIES ? this.activitiesItems : ( tabToChange == TAB_FILES ? this.filesItems : this.postsItems );

        yo.setVisibility( listToCheck.isEmpty() ? View.VISIBLE : View.GONE );
    }

    /**
     * Always finishes with RESULT_OK and returns the cid and both activity counters, so the caller
     * can update the course in its list. The keys are read as they stand on the receiving side,
     * including "progressActivites". certificationSigns is added only when requested.
     */
    private void backToCourses(boolean certSigns) {
        Intent return_data = new Intent();
        return_data.putExtra("cid", courseItem.getCid());
        return_data.putExtra("totalActivities", courseItem.getTotalactivities());
        return_data.putExtra("progressActivites", courseItem.getProgressActivities());
        if ( certSigns ) {
            return_data.putExtra("certificationSigns", true);
        }
        setResult(Activity.RESULT_OK, return_data);
        finish();
    }

    private void backToCourses() {
        this.backToCourses( false );
    }

    /**
     * Routing Back through backToCourses means leaving the screen always returns the course
     * progress.
     */
    @Override
    public void onBackPressed() {
        backToCourses();
    }

    /**
     * Updates download progress in place: for each matching element, only the visible rows are
     * scanned, and the view holder bound to that exact object updates its progress directly.
     * Off-screen items are not notified or changed, so the adapter does not rebind on every
     * progress tick.
     */
    public void updateDownload(String type, String[] aids, String progress) {
        ActivityElement activity;
        Iterator<ActivityElement> it = activitiesItems.iterator();

        while (it.hasNext()) {
            activity = it.next();
            if (activity instanceof FlipActivity || activity instanceof FlipActivityFile) {
                if (activity.getType().equals(type) && Arrays.asList(aids).contains(activity.getAid())) {
                    LinearLayoutManager llm = (LinearLayoutManager) activitiesLayoutManager;
                    int firstVisible = llm.findFirstVisibleItemPosition();
                    int lastVisible = llm.findLastVisibleItemPosition();
                    for (int i = firstVisible; i <= lastVisible; i++) {
                        View view = activitiesRecyclerView.getLayoutManager().findViewByPosition(i);
                        Object holder = activitiesRecyclerView.getChildViewHolder(view);
                        if (holder instanceof RecyclerAdapter_Activity.ActivityViewHolder) {
                            RecyclerAdapter_Activity.ActivityViewHolder item = (RecyclerAdapter_Activity.ActivityViewHolder) activitiesRecyclerView.getChildViewHolder(view);
                            // The match is by object identity, so a holder bound to an equal but
                            // different element is skipped.
                            if (activity == item.item) {
                                item.updateDownloading(this, progress);
                                break;
                            }
                        } else if (holder instanceof RecyclerAdapter_Activity.ActivityFileViewHolder) {
                            RecyclerAdapter_Activity.ActivityFileViewHolder item = (RecyclerAdapter_Activity.ActivityFileViewHolder) activitiesRecyclerView.getChildViewHolder(view);
                            if (activity == item.item) {
                                item.updateDownloading(this, progress);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks each item matching type and id as stored at localPath, stops its downloading state,
     * redraws it, and shows one toast per match. Any type other than video, podcast or
     * questionnaire uses the file message.
     */
    public void completeDownload(String type, String aid, String localPath) {
        ActivityElement activity;
        Iterator<ActivityElement> it = activitiesItems.iterator();
        Integer messageResource = R.string.download_complete;
        switch (type) {
            case "video":
                messageResource = R.string.download_complete;
                break;
            case "podcast":
                messageResource = R.string.download_complete_podcast;
                break;
            case "questionnaire":
                messageResource = R.string.download_complete_questionnaire;
                break;
            default:
                messageResource = R.string.download_complete_file;
                break;
        }
        while (it.hasNext()) {
            activity = it.next();
            if (activity instanceof FlipActivity || activity instanceof FlipActivityFile) {
                if (activity.getType().equals(type) && aid.equals(activity.getAid())) {
                    int index = activitiesItems.indexOf(activity);
                    activity.setLocal(localPath);
                    activity.setDownloading(false);
                    ActivityNotifyChanged(index);
                    // The message resource is a format string, and the activity's title is
                    // inserted into it.
                    Toast.makeText(currentActivity, String.format(getString(messageResource), activity.getTitle()), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Wraps a single id so both cases share one alert path.
     */
    public void errorDownload(String type, String aid) {
        errorDownload(type, new String[]{aid});
    }

    /**
     * Stops the downloading state of every matching item and shows one alert listing their titles.
     * The plural message depends on how many ids were passed, not on how many matched.
     * titles.toString() gives the bracketed form, for example "[Intro, Quiz]". An empty array
     * returns before any alert is shown.
     */
    public void errorDownload(String type, String[] aids) {
        if (aids.length == 0) {
            return;
        }

        ActivityElement activity;
        Iterator<ActivityElement> it = activitiesItems.iterator();
        ArrayList<String> titles = new ArrayList<>();

        while (it.hasNext()) {
            activity = it.next();
            if (activity instanceof FlipActivity || activity instanceof FlipActivityFile) {
                if (activity.getType().equals(type) && Arrays.asList(aids).contains(activity.getAid())) {
                    int index = activitiesItems.indexOf(activity);
                    activity.setDownloading(false);
                    titles.add(activity.getTitle());
                    ActivityNotifyChanged(index);
                }
            }
        }
        String message = getString(aids.length > 1 ? R.string.error_download_multiple : R.string.error_download_single, titles.toString());
        Intent errorInfo = new Intent(currentActivity, Activity_Alert.class);
        errorInfo.putExtra("text", message);
        currentActivity.startActivity(errorInfo);
        currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    /**
     * The four getters return the same datasource instances this screen opens and closes.
     */
    public DB_Videos_DataSource getVideoDataSource() {
        return videoDataSource;
    }

    public DB_Podcasts_DataSource getPodcastDataSource() {
        return podcastDataSource;
    }

    public DB_Questionnaire_DataSource getQuestionnaireDataSource() {
        return questionnaireDataSource;
    }

    public DB_ActivityFile_Datasource getActivityFileDataSource() {
        return activityFileDataSource;
    }

    /**
     * Reads the activity id from the JSON under the type-specific key as an int and compares it as
     * a string. Online, the first matching item is marked not stored and redrawn. Offline, the
     * whole activities list is rebuilt from local rows instead.
     */
    public void deleteDownload(String type, JSONObject activity) {
        String ACID = FAPI.getActivityCourseId(type);
        try {
            String aid = String.valueOf(activity.getInt(ACID));
            if (connected) {
                ActivityElement ae;
                Iterator<ActivityElement> it = activitiesItems.iterator();
                while (it.hasNext()) {
                    ae = it.next();
                    if (ae instanceof FlipActivity || ae instanceof FlipActivityFile) {
                        if (ae.getType().equals(type) && ae.getAid().equals(aid)) {
                            int index = activitiesItems.indexOf(ae);
                            ae.setNotLocal();
                            ActivityNotifyChanged(index);
                            break;
                        }
                    }
                }
            } else {
                localData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The time-in-app service runs only while this screen is in the foreground: it starts in
     * onResume and stops in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startService(new Intent(this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopService(new Intent(this, Broadcast_Time_In_App.class));
    }

    /**
     * Any count above 0 switches to the unread icon; 0 or negative shows the plain one.
     */
    private void ActualizarIconoNotificaciones(int unread) {
        menuNotificaciones.setIcon(unread > 0 ? R.drawable.ic_notification_unread : R.drawable.ic_notification);
    }

    /**
     * Fetches the unread-notification count and updates the menu icon. It returns early when the
     * notification centre is off or a check is already running, and every callback path clears the
     * running flag.
     */
    private void RevisarNotificaciones() {
        if ( !this.centro_notificaciones ) return;
        if ( this.revisando_notificaciones ) return;

        this.revisando_notificaciones = true;

        try {
            JSONObject pre_data = new JSONObject().put("user_id", FAPI.getUID()).put("token", FAPI.getToken());
            FAPI.get("notificaciones/noleidas/", pre_data).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    revisando_notificaciones = false;
                    try {
                        if (response.has("valid") && response.getBoolean("valid")) {
                            // A missing or null unread count leaves the icon unchanged and only
                            // logs.
                            if ( response.has("unread") && !response.isNull("unread") ) {
                                ActualizarIconoNotificaciones(response.getInt("unread"));
                            } else {
                                Log.e("ERROR", "No user data");
                            }
                        } else {
                            Log.e("ERROR", "No valid data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERROR", "JSON ERROR: " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(ANError anError) {
                    revisando_notificaciones = false;
                    Log.e("ERROR", "Request ERROR: " +anError.getLocalizedMessage());
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            this.revisando_notificaciones = false;
            Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
        }
    }

    /**
     * Set by the post adapter to the post whose reactions panel may be open. dispatchTouchEvent
     * uses it to close that panel on an outside tap.
     */
    public RecyclerAdapter_Post.ViewHolder postViewHolder = null;

    /**
     * On ACTION_DOWN, a touch outside the visible reactions panel hides it. The event is still
     * passed on, so the same tap also reaches whatever view it landed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if ( postViewHolder != null ) {
                if (postViewHolder.reactsContainer.getVisibility() == View.VISIBLE) {
                    Rect outRect = new Rect();
                    postViewHolder.reactsContainer.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        postViewHolder.hideReacts();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
