/*
 * Shows the user's certifications in a pull-to-refresh list that is loaded by posting to
 * "certificaciones" each time network connectivity is reported or the user swipes. The
 * connectivity callback and the swipe listener both go through updateList. That call's response is
 * parsed by refreshCertificationsList, which rebuilds the shared list in place and notifies the
 * adapter. A search query swaps the RecyclerView to a second adapter over a filtered copy of that
 * list. When launched with the "search_signs" extra, the first certification pending signature
 * opens the signing screen, and a successful return from that screen reloads the list. The options
 * menu shows a notifications icon only if the stored user record enables it, and that icon
 * reflects the unread count fetched from the server.
 */
package com.beldedex.flip.activities;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.beldedex.flip.R;
import com.beldedex.flip.adapters.RecyclerAdapter_Certification;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.items.Item_Certification;
import com.beldedex.flip.utils.Broadcast_Time_In_App;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Certification_Recycle extends AppCompatActivity_Ext implements SearchView.OnQueryTextListener {

    /**
     * Full list backing certificationsAdapter; both adapters keep references to their lists, so
     * these lists are only cleared and refilled, never reassigned.
     */
    private ArrayList<Item_Certification> certificationsItems;
    /**
     * Subset of certificationsItems whose title contains the current query, backing
     * certificationsAdapterFilter.
     */
    private ArrayList<Item_Certification> certificationsItemsFilter;
    private RecyclerAdapter_Certification certificationsAdapter;
    private RecyclerAdapter_Certification certificationsAdapterFilter;
    private RecyclerView certificationsRecyclerView;
    private RecyclerView.LayoutManager certificationsLayoutManager;
    private SwipeRefreshLayout certificationsSwipeRefresh;
    private final int ITEM_ANIMATION_TIME = 500;
    private SearchView searchView;
    /**
     * Last query typed; an empty string means the unfiltered adapter is shown. It is reapplied
     * after every reload.
     */
    private String filterText = "";

    /**
     * Keeps at most one unread-count request in flight; every outcome of RevisarNotificaciones
     * resets it.
     */
    private boolean revisando_notificaciones = false;
    /**
     * True only when the stored user record has has_notifications equal to 1; while false the icon
     * stays hidden and no unread count is requested.
     */
    private boolean centro_notificaciones = false;
    MenuItem menuNotificaciones;
    /**
     * Cleared as soon as one pending certification is opened, so later reloads do not open the
     * signing screen again.
     */
    private boolean search_signs =  false;

    /**
     * Request code matched in onActivityResult to detect a return from the signing screen.
     */
    public static final int SIGN_DOCUMENT_FINISH_REQUEST = 0;

    @Override
    protected void onStart() {
        super.onStart();
        FAPI.setWatchVideo(false);
        FAPI.setContext("app");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification_recycle);

        // Results are delivered through the main-thread scheduler, which posts them, so this
        // callback cannot run before onCreate has assigned certificationsSwipeRefresh and the
        // adapters below.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        // The shared connected flag and the banner are updated only while this
                        // activity is the current one; states other than CONNECTED or DISCONNECTED
                        // leave the flag unchanged.
                        if (AppCompatActivity_Ext.currentActivity == Activity_Certification_Recycle.this) {
                            if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                                connected = false;
                            } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                connected = true;
                            }
                            networkNotification();
                        }
                        // A reload is attempted on every connectivity event; when offline,
                        // updateList only stops the spinner again.
                        certificationsSwipeRefresh.setRefreshing(true);
                        refreshList().onRefresh();
                    }
                });

        showSupportActionBar(R.layout.action_bar_custom_title);
        setActionBarTitle(R.string.certifications);
        // Tapping the title scrolls the list back to the top.
        getActionBarTitle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                certificationsRecyclerView.smoothScrollToPosition(0);
            }
        });
        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An open search is closed first, and clearing the query makes onQueryTextChange
                // restore the full adapter. Only a second press leaves the screen.
                if (searchView != null && searchView.isIconified() == false) {
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                } else {
                    backToCourses();
                }
            }
        });

        certificationsItems = new ArrayList<Item_Certification>();
        certificationsItemsFilter = new ArrayList<Item_Certification>();
        // Two adapters let a search swap views without rebuilding the full list's adapter.
        certificationsAdapter = new RecyclerAdapter_Certification(this, certificationsItems);
        certificationsAdapterFilter = new RecyclerAdapter_Certification(this, certificationsItemsFilter);

        certificationsSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.certificationsSwipeRefresh);
        // refreshList builds a new listener on each call; here it serves the swipe gesture, and
        // elsewhere it is invoked directly.
        certificationsSwipeRefresh.setOnRefreshListener(refreshList());

        certificationsRecyclerView = (RecyclerView) findViewById(R.id.certificationsList);
        certificationsRecyclerView.setHasFixedSize(true);
        certificationsLayoutManager = new LinearLayoutManager(this);
        certificationsRecyclerView.setLayoutManager(certificationsLayoutManager);
        certificationsRecyclerView.setAdapter(certificationsAdapter);
        certificationsRecyclerView.setItemAnimator(new FadeInDownAnimator());
        certificationsRecyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
        certificationsRecyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
        certificationsRecyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
        certificationsRecyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);

        search_signs =  getIntent().getBooleanExtra("search_signs",false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.course_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        // Expanding the search hides every other menu item, and closing it shows them again.
        // Returning false lets SearchView collapse itself.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // Search icon is tinted with the base class's text_color only when a foreground color is
        // configured.
        if (FAPI.hasForegroundColor()) {
            ImageView icon = ((ImageView) searchView.findViewById(androidx.appcompat.R.id.search_button));
            icon.getDrawable().setTint(text_color);
        }
        //Mostrar u ocultar el icono de notificaciones
        DB_User_DataSource dataSourceUser = new DB_User_DataSource(this);
        dataSourceUser.open();
        JSONObject usuario = dataSourceUser.userAsJSONObject();
        dataSourceUser.close();
        menuNotificaciones = menu.findItem(R.id.action_notifications);
        // If the key is missing or not an int, the exception leaves centro_notificaciones at its
        // previous value, initially false.
        try {
            centro_notificaciones = (usuario.getInt("has_notifications") == 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        menuNotificaciones.setVisible(centro_notificaciones);
        // First unread check happens here because the icon it updates only exists once the menu is
        // inflated.
        RevisarNotificaciones();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides or shows every item except the given one; with search, notifications and settings
     * items, expanding search toggles only notifications and settings.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_notifications:
                startActivity(new Intent(this, Activity_Notifications.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, Activity_Settings.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list reloads only after a successful signing, but the unread count is rechecked
        // after any returning activity.
        if (requestCode == SIGN_DOCUMENT_FINISH_REQUEST && resultCode == RESULT_OK) {
            refreshList().onRefresh();
        }
        RevisarNotificaciones();
    }

    private SwipeRefreshLayout.OnRefreshListener refreshList() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        };
    }

    /**
     * Every branch ends by stopping the spinner: offline, response, request error, or a failure to
     * build the request body. Offline leaves the list untouched.
     */
    private void updateList() {
        if (connected) {
            try {
                FAPI.post("certificaciones", new JSONObject()
                        .put("user_id", FAPI.getUID())
                        .put("token", FAPI.getToken())
                ).getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(final JSONObject result) {
                        certificationsSwipeRefresh.setRefreshing(false);
                        try {
                            // A missing or null "certs" keeps the currently shown list.
                            if (result.has("certs") && !result.isNull("certs")) {
                                refreshCertificationsList(result.getJSONArray("certs"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        certificationsSwipeRefresh.setRefreshing(false);
                    }
                });
            } catch (JSONException je) {
                je.printStackTrace();
                certificationsSwipeRefresh.setRefreshing(false);
            }
        } else {
            certificationsSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Each field falls back to a default when absent: 0 for ints, false for booleans and "" for
     * strings. Fields that may be JSON null are checked with isNull.
     */
    private ArrayList<Item_Certification> refreshCertificationsList(JSONArray certs) {
        // Certification pending signature to open once the list is built
        Item_Certification item_Certification = null;
        // Removal is announced with the old size before clearing, so the animator removes every
        // current row.
        certificationsAdapter.notifyItemRangeRemoved(0, certificationsItems.size());
        certificationsItems.clear();
        for (int i = 0; i < certs.length(); i++) {
            try {
                JSONObject cert = certs.getJSONObject(i);
                int crid = 0;
                if (cert.has("crid")) {
                    crid = cert.getInt("crid");
                }
                int progreso = 0;
                if (cert.has("progreso")) {
                    progreso = cert.getInt("progreso");
                }
                Boolean habilitado = false;
                if (cert.has("habilitado")) {
                    habilitado = (cert.getInt("habilitado") == 1);
                }
                String titulo = "";
                if (cert.has("titulo")) {
                    titulo = cert.getString("titulo");
                }
                String fecha = "";
                if (cert.has("fecha") && !cert.isNull("fecha")) {
                    fecha = cert.getString("fecha");
                }
                String fecha_termino = "";
                if (cert.has("fecha_termino") && !cert.isNull("fecha_termino")) {
                    fecha_termino = cert.getString("fecha_termino");
                }
                int status = 0;
                if (cert.has("status")) {
                    status = cert.getInt("status");
                }
                String link_cert = "";
                if (cert.has("link_cert") && !cert.isNull("link_cert")) {
                    link_cert = cert.getString("link_cert");
                }
                String link_docs = "";
                if (cert.has("link_docs") && !cert.isNull("link_docs")) {
                    link_docs = cert.getString("link_docs");
                }
                // Only whether the array is non-empty is passed on, as the last-but-one
                // constructor argument.
                JSONArray signabledocs = new JSONArray();
                if (cert.has("signabledocs")) {
                    signabledocs = cert.getJSONArray("signabledocs");
                }
                Boolean pendingsign = false;
                if (cert.has("pendingsign")) {
                    pendingsign = cert.getBoolean("pendingsign");
                }
                List<String> cursos = new ArrayList<String>();
                JSONObject cursosObject = new JSONObject();
                // Courses are read only from an object keyed by course id. Any other type, such as
                // an array, yields no course names.
                if (cert.has("cursos")) {
                    if (cert.get("cursos") instanceof JSONObject) {
                        cursosObject = cert.getJSONObject("cursos");
                    }
                }
                // Entries that fail to parse are skipped silently; a course without "nombre"
                // contributes "". Example: {"7":{"curso":{"nombre":"A"}},"9":{}} gives ["A"],
                // because "9" has no "curso".
                Iterator<String> it = cursosObject.keys();
                while (it.hasNext()) {
                    String cursoId = it.next();
                    try {
                        JSONObject curso = cursosObject.getJSONObject(cursoId);
                        curso = curso.getJSONObject("curso");
                        String nombre = "";
                        if (curso.has("nombre")) {
                            nombre = curso.getString("nombre");
                        }
                        cursos.add(nombre);
                    } catch (JSONException je) {
                    }
                }
                String cursosArray[] = new String[cursos.size()];
                cursos.toArray(cursosArray);
                Item_Certification certification = new Item_Certification(
                        crid,
                        progreso,
                        habilitado,
                        titulo,
                        fecha,
                        fecha_termino,
                        status, cursosArray,
                        link_cert,
                        pendingsign,
                        signabledocs.length() > 0,
                        link_docs
                );
                certificationsItems.add(certification);
                // Insert position is the index in certs, so rows animate in response order.
                certificationsAdapter.notifyItemInserted(i);
                // Picks the first certification with pendingsign while search_signs is set; the
                // signing screen opens only after the loop so the list is complete.
                if (search_signs && pendingsign) {
                    search_signs = false;
                    item_Certification = certification;
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // With an active query, the filter is recomputed from the new list and the filter adapter,
        // which is the one on screen, is refreshed.
        if (!filterText.equals("")) {
            filterList(filterText);
            certificationsAdapterFilter.notifyDataSetChanged();
        }
        if(item_Certification != null){
            goToSign(item_Certification.getCrid());
        }
        return certificationsItems;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Time-in-app service runs only while this screen is in the foreground: started on resume,
        // stopped on pause.
        startService(new Intent(this, Broadcast_Time_In_App.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopService(new Intent(this, Broadcast_Time_In_App.class));
    }

    @Override
    public boolean onQueryTextSubmit(String q) {
        // Returning false leaves submit handling to SearchView's default; filtering happens per
        // keystroke below.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String filter) {
        filterText = filter;
        if (!filter.equals("")) {
            filterList(filter);
            certificationsRecyclerView.swapAdapter(certificationsAdapterFilter, false);
        } else {
            certificationsRecyclerView.swapAdapter(certificationsAdapter, false);
        }
        certificationsRecyclerView.getAdapter().notifyDataSetChanged();
        return true;
    }

    private void filterList(String filter) {
        // Query and titles are both lowercased with the default locale, making the match
        // case-insensitive.
        filter = filter.toLowerCase();
        certificationsItemsFilter.clear();
        if (!filter.equals("")) {
            for (Item_Certification i : certificationsItems) {
                if (i.getTitle().toLowerCase().contains(filter)) {
                    certificationsItemsFilter.add(i);
                }
            }
        }
    }

    /**
     * Shared by the back key and the action bar's left button; it always reports RESULT_OK to the
     * caller.
     */
    private void backToCourses() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        backToCourses();
    }

    private void ActualizarIconoNotificaciones(int no_leidos) {
        // Any count above zero selects the unread icon; zero or below shows the plain one.
        menuNotificaciones.setIcon(no_leidos > 0 ? R.drawable.ic_notification_unread : R.drawable.ic_notification);
    }

    /**
     * Skipped when the notification center is disabled or a check is already running.
     */
    private void RevisarNotificaciones() {
        if (!centro_notificaciones) {
            return;
        }
        if (revisando_notificaciones) {
            return;
        }
        revisando_notificaciones = true;
        try {
            FAPI.get("notificaciones/noleidas/", new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken())
            ).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(final JSONObject result) {
                    revisando_notificaciones = false;
                    try {
                        // The icon changes only when "valid" is true and "unread" is present;
                        // otherwise the cause is logged and the icon keeps its state.
                        if (result.has("valid") && result.getBoolean("valid")) {
                            if (result.has("unread") && !result.isNull("unread")) {
                                ActualizarIconoNotificaciones(result.getInt("unread"));
                            } else {
                                Log.e("ERROR", "No user data");
                            }
                        } else {
                            Log.e("ERROR", "No valid data");
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        Log.e("ERROR", "JSON ERROR: " + je.getLocalizedMessage());
                    }
                }

                @Override
                public void onError(ANError anError) {
                    revisando_notificaciones = false;
                    Log.e("ERROR", "Request ERROR: " + anError.getLocalizedMessage());
                }
            });
        } catch (JSONException je) {
            je.printStackTrace();
            revisando_notificaciones = false;
            Log.e("ERROR", "Pre Request ERROR: " + je.getLocalizedMessage());
        }
    }

    /**
     * Started for result so that onActivityResult sees SIGN_DOCUMENT_FINISH_REQUEST and can reload
     * after signing.
     */
    private void goToSign(int crid) {
        Intent intent = new Intent(this, Activity_Certification_Sign.class);
        intent.putExtra("crid", crid);
        startActivityForResult(intent, SIGN_DOCUMENT_FINISH_REQUEST);
    }
}
