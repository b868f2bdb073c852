/*
 * Shows the server's list of reactions for the item named by the "ptid" extra. onCreate builds the
 * list, adapter and pull-to-refresh, then triggers one load at once. Each refresh calls
 * updateList, which sends a GET to "reacciones/" plus ptid and passes the "reactions" array to the
 * rebuilding overload of refreshList. That overload replaces the contents of the shared items list
 * the adapter reads, notifying the removal and each insertion so the fade-in animations run. It
 * shows the empty message only when the array has no entries.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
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
import com.beldedex.flip.adapters.RecyclerAdapter_Reaction;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Reaction;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Reactions extends AppCompatActivity_Ext {

    /** ATTRIBUTES **/
    private Typeface fontawesome;

    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;
    private ArrayList<Item_Reaction> items;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    public String ptid;
    /**
     * Title string resource; the "title" int extra overrides it, and otherwise this default stays.
     */
    public int header_title = R.string.reactions_title;

    /**
     * Duration in milliseconds for every kind of item animation on the list.
     */
    private final int ITEM_ANIMATION_TIME = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reactions);
        /** INTENT **/
        Intent intent = getIntent();
        ptid = intent.getStringExtra("ptid");
        header_title = intent.getIntExtra("title", header_title);
        /** FONT AWESOME **/
        fontawesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        /** ACTION BAR **/
        showSupportActionBar(R.layout.action_bar_custom_title);
        // Título
        setActionBarTitle(header_title);
        // Botón izquierda
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /** LAYOUTS **/
        // Lista
        items = new ArrayList<>();
        // The adapter is built on this same list, so later changes go through items together with
        // explicit notify calls.
        RecyclerView.Adapter adapter = new RecyclerAdapter_Reaction(this, items);
        // Swipe-to-refresh
        swipeRefresh = findViewById(R.id.reactionsSwipeRefresh);
        swipeRefresh.setOnRefreshListener(refreshList());
        // Reclycler view
        recyclerView = findViewById(R.id.reactionsList);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new FadeInDownAnimator());
        recyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
        recyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);
        // Text view
        emptyText = findViewById(R.id.reactionsEmpty);
        // Makes the first load on entry without the pull gesture; the refresh spinner is not
        // switched on for it.
        refreshList().onRefresh();
    }

    /** METHODS **/
    private SwipeRefreshLayout.OnRefreshListener refreshList() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        };
    }

    private void updateList() {
        try {
            JSONObject params = new JSONObject();
            params.put("user_id", FAPI.getUID());
            params.put("token", FAPI.getToken());
            FAPI.get("reacciones/" + ptid, params).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // Stops the spinner on every reply, before the reply is parsed.
                    swipeRefresh.setRefreshing(false);
                    try {
                        // A reply without "reactions" is logged and leaves the current list as it
                        // is.
                        if (response.has("reactions")) {
                            refreshList(response.getJSONArray("reactions"));
                        } else {
                            Log.e("Reacciones", "Error obteniendo notificaciones");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ANError e) {
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Rebuilds the list from scratch; updateList ignores the returned list.
     */
    private ArrayList<Item_Reaction> refreshList(JSONArray arr) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int size = items.size();
        // Removal is announced with the old count before clearing, e.g. 5 old rows are animated
        // out and the new rows are then inserted one at a time.
        adapter.notifyItemRangeRemoved(0, size);
        items.clear();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject item = arr.getJSONObject(i);
                // Missing or null fields fall back to 0 for the numbers and "-" for the name, so a
                // sparse entry still shows a row; an entry that is not an object is skipped.
                int tplid = (item.has("tplid") && !item.isNull("tplid")) ? item.getInt("tplid") : 0;
                int liketype = (item.has("liketype") && !item.isNull("liketype")) ? item.getInt("liketype") : 0;
                String name = (item.has("name") && !item.isNull("name")) ? item.getString("name") : "-";
                items.add(new Item_Reaction(tplid, liketype, name));
                recyclerView.getAdapter().notifyItemInserted(items.size() - 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Based on the raw array length, so the message stays hidden even if every entry failed to
        // parse.
        emptyText.setVisibility(arr.length() == 0 ? View.VISIBLE : View.GONE);
        return items;
    }
}
