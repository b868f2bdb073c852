/*
 * Lists the user's notifications in a RecyclerView with pull to refresh. onCreate links the
 * adapter to the items list, then runs the same refresh listener the swipe gesture uses, so the
 * first load and every later pull go through updateList. updateList fetches "notificaciones" and
 * hands the array to refreshList(JSONArray). That method rebuilds items in place and notifies the
 * adapter of each removal and insertion, so the fade animator plays. The empty-state text shows
 * when the server returns no entries.
 */
package com.beldedex.flip.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.adapters.RecyclerAdapter_Notification;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Notification;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Notifications extends AppCompatActivity_Ext {
    /**
     * Milliseconds applied to all four item animator durations: add, remove, move and change.
     */
    private final int ITEM_ANIMATION_TIME = 500;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager layoutManager;

    private Typeface fontawesome;

    /**
     * The adapter holds this same list, and it is only cleared and refilled, never reassigned, so
     * the adapter sees every change.
     */
    private ArrayList<Item_Notification> items;

    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        fontawesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        showSupportActionBar(R.layout.action_bar_custom_title);
        setActionBarTitle(R.string.notifications_title);
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        items = new ArrayList<>();
        RecyclerAdapter_Notification adapter = new RecyclerAdapter_Notification(this, items);

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.notificationsSwipeRefresh);
        swipeRefresh.setOnRefreshListener(refreshList());

        recyclerView = (RecyclerView)findViewById(R.id.notificationsList);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new FadeInDownAnimator());
        recyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);

        emptyText = (TextView)findViewById(R.id.notificationsEmpty);
        // Calls the listener directly, so the first load runs without the swipe spinner showing.
        refreshList().onRefresh();
    }

    /**
     * Two methods share this name: this one returns the listener, and the one taking a JSONArray
     * rebuilds the list.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshList(){
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        };
    }

    private void updateList(){
        try {
            JSONObject data = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken());

            FAPI.get("notificaciones", data).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // Stops the spinner before parsing, so it stops even when the response has no
                    // "notifications" or fails to parse; the error paths below stop it too.
                    swipeRefresh.setRefreshing(false);

                    try {
                        if(response.has("notifications")){
                            JSONArray notifications = response.getJSONArray("notifications");
                            refreshList(notifications);
                        }
                        else
                            Log.e("Notificaciones", "Error obteniendo notificaciones");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ANError anError) {
                    anError.printStackTrace();

                    swipeRefresh.setRefreshing(false);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
        }
    }

    private ArrayList<Item_Notification> refreshList(JSONArray notifications){
        // Reports the removal before clearing, while items still holds the old size; with 3 old
        // items this reports positions 0 to 2.
        recyclerView.getAdapter().notifyItemRangeRemoved(0, items.size());
        items.clear();

        for(int i=0; i<notifications.length(); i++){
            try {
                JSONObject notification = notifications.getJSONObject(i);

                // Missing or null fields fall back to 0, "-" or false, so an incomplete entry
                // still shows.
                int nid = notification.has("nid") && !notification.isNull("nid")?notification.getInt("nid"):0;
                int ntid = notification.has("ntid") && !notification.isNull("ntid")?notification.getInt("ntid"):0;
                int tid = notification.has("tid") && !notification.isNull("tid")?notification.getInt("tid"):0;
                String date = notification.has("date") && !notification.isNull("date")?notification.getString("date"):"-";
                String message = notification.has("message") && !notification.isNull("message")?notification.getString("message"):"-";
                Boolean read = notification.has("read") && !notification.isNull("read") && notification.getBoolean("read");

                items.add(new Item_Notification(nid, ntid, tid, date, message, read));
                // Notifies each insert at its new last index, so the rows animate in one by one as
                // they are added.
                recyclerView.getAdapter().notifyItemInserted(items.size() - 1);
            } catch (JSONException e) {
                // A malformed entry is skipped, and the loop goes on with the next index.
                e.printStackTrace();
            }

        }

        // Depends on the array length sent by the server, not on how many items were added.
        emptyText.setVisibility(notifications.length()==0?View.VISIBLE:View.GONE);

        return items;
    }
}
