/*
 * Shows the signed-in user's courses in a RecyclerView, grouped under route headers when the
 * server or local cache supplies routes. Data comes from the server when the inherited connected
 * flag is set, otherwise from the local course and route tables. Connectivity changes and swipe
 * gestures both run updateList, which rebuilds the shared items list that backs the adapter and
 * starts a per-course activity fetch for every course it adds. Screens started for a result report
 * back through onActivityResult, which updates progress, chains the profile, signature and
 * certification prompts, and downloads or deletes a course's resources. Two busy flags keep the
 * user-data and notification requests from overlapping.
 */
package com.beldedex.flip.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import com.beldedex.flip.adapters.RecyclerAdapter_Course;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_ActivityFile_Datasource;
import com.beldedex.flip.databases.DB_Activity_DataSource;
import com.beldedex.flip.databases.DB_Courses_DataSource;
import com.beldedex.flip.databases.DB_ElementActivity_DataSource;
import com.beldedex.flip.databases.DB_Podcasts_DataSource;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;
import com.beldedex.flip.databases.DB_Routes_Datasource;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.databases.DB_Videos_DataSource;
import com.beldedex.flip.items.Item_Course;
import com.beldedex.flip.items.Item_Course_Element;
import com.beldedex.flip.items.Item_Route;
import com.beldedex.flip.items.Item_Route_End;
import com.beldedex.flip.utils.Broadcast_Time_In_App;
import com.beldedex.flip.utils.CustomTypefaceSpan;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Courses_Recycle extends AppCompatActivity_Ext {
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private ArrayList<Item_Course_Element> items;
	private DB_Courses_DataSource datasource;
	private DB_Routes_Datasource routesDatasource;
	private SwipeRefreshLayout swipeRefresh;
	public DB_Videos_DataSource videoDataSource;
	public DB_Podcasts_DataSource podcastDataSource;
	public DB_Questionnaire_DataSource questionnaireDataSource;
	public DB_ActivityFile_Datasource activityFileDataSource;
	private DB_User_DataSource dataUserSource;
	private TextView certificationLink;
	private Button actionBarRightButtonNotification;
	private Typeface fontawesome;
	/**
	 * Set at the end of onCreate to the newest instance without keeping it alive; get() yields
	 * null once the activity has been collected.
	 */
	public static WeakReference<Activity_Courses_Recycle> weakActivity;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell apart
	 * which screen returned.
	 */
	public final static int COURSE_FINISH_REQUEST = 0;
	public final static int PERFIL_PENDIENTE_FINISH_REQUEST = 1;
	public final static int FIRMAS_PENDIENTES = 2;
	public final static int CERTIFICACIONES_FINISH_REQUEST = 3;
	public final static int DESCARGAR_CURSO = 4;
	public final static int BORRAR_CURSO = 5;
	
	/**
	 * Milliseconds applied to all four animation kinds of the list's item animator.
	 */
	private final int ITEM_ANIMATION_TIME = 500;
	
	/**
	 * Read from the launching intent and overwritten by RequestUserData; RevisarFirmasPendientes
	 * uses them to choose between the signature prompt and the feedback screen.
	 */
	private boolean firmas_pendientes = false;
	private boolean feedback_certificacion_pendientes = false;
	
	/**
	 * Busy flag for RequestUserData: set before the request and cleared on every exit path, so a
	 * second call made while one is pending does nothing.
	 */
	private boolean requesting = false;
	/**
	 * Same busy-flag rule as requesting, but for the unread-notification count request.
	 */
	private boolean revisando_notificaciones = false;
	/**
	 * Loaded from the cached user row's has_notifications column; while false the notification
	 * button stays hidden and RevisarNotificaciones returns at once.
	 */
	private boolean centro_notificaciones = false;
	
	public static Activity_Courses_Recycle getInstanceActivity() {
		return weakActivity.get();
	}
	
	@Override
	protected void onStart() {
		// Runs each time the list becomes visible, so returning from another screen always resets
		// FAPI's video flag and context to the list's values.
		super.onStart();
		FAPI.setWatchVideo(false);
		FAPI.setContext("app");
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courses_recycle);
		
		this.showSupportActionBar(R.layout.action_bar_custom_only_icons);
		this.setActionBarTitle(this.getString(R.string.courses));
		// Tapping the action bar title scrolls the course list back to the first row.
		this.getActionBarTitle().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recyclerView != null) {
					recyclerView.smoothScrollToPosition(0);
				}
			}
		});
		
		final Button remoteButtonCertification = (Button) this.getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_right_button_certification);
		final Button remoteButtonSupport = (Button) this.getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_right_button_support);
		actionBarRightButtonNotification = (Button) this.getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_right_button_notification);
		
		this.hideActionBarLeft();
		this.getActionBarRightButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Activity_Courses_Recycle.this, Activity_Settings.class);
				startActivity(intent);
			}
		});
		
		remoteButtonCertification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Activity_Courses_Recycle.this, Activity_Certification_Recycle.class);
				startActivity(intent);
			}
		});
		// Stays hidden until refreshCourseList finds a course with has_cert set.
		remoteButtonCertification.setVisibility(View.GONE);
		
		certificationLink = (TextView) findViewById(R.id.certificationsLink);
		this.certificationLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VerCertificaciones();
			}
		});
		
		this.fontawesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
		
		videoDataSource = new DB_Videos_DataSource(this);
		podcastDataSource = new DB_Podcasts_DataSource(this);
		questionnaireDataSource = new DB_Questionnaire_DataSource(this);
		activityFileDataSource = new DB_ActivityFile_Datasource(this);
		
		// The offsets below are fixed character positions, so they assume the icon string is one
		// character and the legend keeps its current length: 0..1 colors the icon, 35..50 colors
		// part of the legend.
		SpannableStringBuilder str = new SpannableStringBuilder(this.getResources().getString(R.string.certification_icon) + this.getResources().getString(R.string.certification_legend));
		str.setSpan(new ForegroundColorSpan(Color.rgb(224, 109, 37)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		str.setSpan(new ForegroundColorSpan(Color.rgb(52, 152, 219)), 35, 50, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// Only the first character gets the icon font, so just the icon renders as a glyph and the
		// legend keeps the normal typeface.
		str.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		this.certificationLink.setText(str);
		this.certificationLink.setVisibility(View.GONE);
		
		// Reads the cached user row once; updateList later rewrites has_support and
		// has_notifications from the server's features, so changes there only show on the next
		// onCreate.
		DB_User_DataSource user_datasource = new DB_User_DataSource(this);
		user_datasource.open();
		JSONObject user = user_datasource.userAsJSONObject();
		user_datasource.close();
		
		try {
			// If the key is missing, getInt throws and the catch leaves the support button as the
			// layout defines it.
			if (user.getInt("has_support") == 0) {
				remoteButtonSupport.setVisibility(View.GONE);
			} else {
				remoteButtonSupport.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(Activity_Courses_Recycle.this, Activity_Support.class);
						startActivity(intent);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			// A missing key leaves centro_notificaciones false, which hides the notification
			// button.
			centro_notificaciones = user.getInt("has_notifications") == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		actionBarRightButtonNotification.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Activity_Courses_Recycle.this, Activity_Notifications.class);
				startActivity(intent);
			}
		});
		actionBarRightButtonNotification.setVisibility(centro_notificaciones ? View.VISIBLE : View.GONE);
		
		// Must follow the assignment of centro_notificaciones, because RevisarNotificaciones
		// returns immediately while it is false.
		RevisarNotificaciones();
		
		// Observes connectivity on an IO thread and delivers on the main thread; because delivery
		// is posted to the main looper, accept cannot run before onCreate returns and swipeRefresh
		// is assigned further down.
		this.networkDisposable = ReactiveNetwork.observeNetworkConnectivity(this)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Connectivity>() {
					@Override
					public void accept(Connectivity connectivity) {
						// The shared connected flag and the network notice change only while this
						// activity is the current one, but a refresh runs on every emission.
						if (Activity_Courses_Recycle.currentActivity == Activity_Courses_Recycle.this) {
							if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
								Activity_Courses_Recycle.connected = false;
							} else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
								Activity_Courses_Recycle.connected = true;
							}
							networkNotification();
						}
						swipeRefresh.setRefreshing(true);
						// Starts the same reload a swipe gesture would, with the spinner shown
						// until updateList's callbacks or localData hide it.
						refreshCourseList().onRefresh();
					}
				});
		
		this.datasource = new DB_Courses_DataSource(this);
		this.routesDatasource = new DB_Routes_Datasource(this);
		this.dataUserSource = new DB_User_DataSource(this);
		this.items = new ArrayList<>();
		// The adapter holds this same list instance, so every change to items below is paired with
		// a notify call at the matching position.
		final RecyclerAdapter_Course adapter = new RecyclerAdapter_Course(this, items);
		this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.coursesSwipeRefresh);
		this.swipeRefresh.setOnRefreshListener(refreshCourseList());
		this.recyclerView = (RecyclerView) findViewById(R.id.coursesList);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		this.recyclerView.setAdapter(adapter);
		
		this.recyclerView.setItemAnimator(new FadeInDownAnimator());
		this.recyclerView.getItemAnimator().setAddDuration(ITEM_ANIMATION_TIME);
		this.recyclerView.getItemAnimator().setRemoveDuration(ITEM_ANIMATION_TIME);
		this.recyclerView.getItemAnimator().setMoveDuration(ITEM_ANIMATION_TIME);
		this.recyclerView.getItemAnimator().setChangeDuration(ITEM_ANIMATION_TIME);
		
		Intent intent = getIntent();
		boolean perfil_pendiente = intent.getBooleanExtra("perfil_pendiente", false);
		firmas_pendientes = intent.getBooleanExtra("firmas_pendientes", false);
		feedback_certificacion_pendientes = intent.getBooleanExtra("feedback_certificacion_pendientes", false);
		// -1 means no notification was passed; with a notification id the app opens it and skips
		// the profile and signature prompts.
		int nid = intent.getIntExtra("nid", -1);
		
		if (nid == -1) {
			this.RevisarFirmas(perfil_pendiente);
		} else {
			this.AbrirNotificacion(nid);
		}
		
		weakActivity = new WeakReference<>(this);
	}
	
	private void AbrirNotificacion(int nid) {
		Intent nuevo = new Intent(this, Activity_Notification_Transition.class);
		nuevo.putExtra("nid", nid);
		startActivity(nuevo);
	}
	
	/**
	 * Builds a new listener on each call; it is used both for the swipe gesture and, by calling
	 * onRefresh directly, for connectivity changes.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshCourseList() {
		return new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateList();
			}
		};
	}
	
	/**
	 * Online, it asks the server for the course list; a valid reply stores the feature flags in
	 * the user row and rebuilds the list with force so the local tables are replaced. An
	 * invalid_token or invalid_user error logs the user out, any other rejection leaves the list
	 * unchanged, and a request error or no connection rebuilds from the local tables.
	 */
	private void updateList() {
		if (connected) {
			try {
				FAPI.get("course", new JSONObject()
						.put("user_id", FAPI.getUID())
						.put("token", FAPI.getToken()))
						.getAsJSONObject(new JSONObjectRequestListener() {
							@Override
							public void onResponse(JSONObject response) {
								
								Activity_Courses_Recycle.this.swipeRefresh.setRefreshing(false);
								
								try {
									if (response.has("valid") && response.getBoolean("valid")) {
										
										Boolean support = false;
										Boolean notifications = false;
										
										if (response.has("features")) {
											JSONObject features = response.getJSONObject("features");
											support = features.optBoolean("support", false);
											notifications = features.optBoolean("notifications", false);
										}
										
										ContentValues values = new ContentValues();
										values.put("has_support", support ? 1 : 0);
										values.put("has_notifications", notifications ? 1 : 0);
										
										dataUserSource.open();
										dataUserSource.update(FAPI.getUID(), values);
										dataUserSource.close();
										
										// Routes stay null when absent or JSON null, which makes
										// refreshCourseList use the flat layout.
										JSONArray routes = null;
										if (response.has("routes") && !response.isNull("routes")) {
											routes = response.getJSONArray("routes");
										}
										// getJSONArray throws if courses is missing; the catch
										// below logs it and the current list stays as it was.
										refreshCourseList(response.getJSONArray("courses"), routes, true);
									} else {
										String error = "";
										if (response.has("error") && !response.isNull("error")) {
											error = response.getString("error");
										}
										if (error.equals("invalid_token") || error.equals("invalid_user")) {
											FAPI.logOut(Activity_Courses_Recycle.this);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onError(ANError anError) {
								Activity_Courses_Recycle.this.swipeRefresh.setRefreshing(false);
								localData();
							}
						});
			} catch (JSONException e) {
				e.printStackTrace();
				this.swipeRefresh.setRefreshing(false);
			}
		} else {
			this.swipeRefresh.setRefreshing(false);
			localData();
		}
	}
	
	/**
	 * Rebuilds from the cached tables with force false, so nothing is deleted or rewritten during
	 * the rebuild.
	 */
	private void localData() {
		this.datasource.open();
		JSONArray courses = this.datasource.getAll();
		this.datasource.close();
		this.routesDatasource.open();
		JSONArray routes = this.routesDatasource.getAll();
		this.routesDatasource.close();
		refreshCourseList(courses, routes, false);
		this.swipeRefresh.setRefreshing(false);
	}
	
	/**
	 * Builds one Item_Course from the JSON, appends it to items and announces the insert at
	 * position, which must equal the index it lands at because add always appends. When force is
	 * set it also stores the course in the courses table, which the caller keeps open. It then
	 * starts the course's activity refresh and returns has_cert, defaulting to false.
	 */
	private boolean checkCurso(JSONObject course, int rf, int position, boolean force) throws JSONException {
		String instancia_sence = (course.has("instancia_sence") && !course.isNull("instancia_sence")) ? course.getString("instancia_sence") : "";
		boolean cert_reprobada;
		// Accepts a boolean or an integer, where only 1 counts as failed; any other type, such as
		// the string "1", counts as not failed.
		if (course.has("cert_reprobada") && !course.isNull("cert_reprobada")) {
			if (course.get("cert_reprobada") instanceof Boolean) {
				cert_reprobada = course.getBoolean("cert_reprobada");
			} else if (course.get("cert_reprobada") instanceof Integer) {
				cert_reprobada = course.getInt("cert_reprobada") == 1;
			} else {
				cert_reprobada = false;
			}
		} else {
			cert_reprobada = false;
		}
		// cid, nombre, profesores, progress, total_activities and progress_activities are
		// required: if any is missing getString or getInt throws, and the caller logs and skips
		// that course. plazo_limite defaults to 0, unread_posts to 0 and imagen to null.
		Item_Course curso = new Item_Course(
				course.getString("cid"),
				course.getString("nombre"),
				course.getString("profesores"),
				course.getString("progress"),
				course.getInt("total_activities"),
				course.getInt("progress_activities"),
				course.optBoolean("has_cert", false) ? 1 : 0,
				instancia_sence,
				rf,
				course.optInt("plazo_limite"),
				course.has("plazo") ? course.getString("plazo") : null,
				course.has("unread_posts") && !course.isNull("unread_posts") ? course.getInt("unread_posts") : 0,
				course.has("imagen") && !course.isNull("imagen") ? course.getString("imagen") : null,
				cert_reprobada);
		this.items.add(curso);
		this.recyclerView.getAdapter().notifyItemInserted(position);
		if (force) {
			this.datasource.create(
					curso.getCid(), curso.getName(), curso.getTeachers(), curso.getProgress(), curso.getTotalactivities(), curso.getProgressActivities(),
					curso.getHasCert(), course.getString("fecha_creacion"), course.getString("ultima_actividad"),
					instancia_sence,
					rf, curso.getPlazoLimite(), curso.getPlazo(),
					curso.getImagen(), curso.hasCertReprobada());
		}
		ActualizarActividadesCurso(curso);
		return course.optBoolean("has_cert", false);
	}
	
	/**
	 * Opens both tables for the whole rebuild because checkCurso and the route loop write through
	 * them. With force the tables are emptied first, so afterwards they hold exactly what this
	 * response contained.
	 */
	private void refreshCourseList(JSONArray courses, JSONArray routes, boolean force) {
		this.datasource.open();
		this.routesDatasource.open();
		
		if (force) {
			this.datasource.deleteAll();
			this.routesDatasource.deleteAll();
		}
		// The old row count is read before clear; announcing after clear would report zero removed
		// rows.
		this.recyclerView.getAdapter().notifyItemRangeRemoved(0, this.items.size());
		this.items.clear();
		boolean certification = false;
		// With no routes, courses are listed flat in array order, each at the end of the list.
		if (routes == null || routes.length() == 0) {
			for (int i = 0; i < courses.length(); i++) {
				try {
					JSONObject course = courses.getJSONObject(i);
					// A missing or null ruta_formativa counts as 0, meaning no route.
					int rf = (course.has("ruta_formativa") && !course.isNull("ruta_formativa")) ? course.getInt("ruta_formativa") : 0;
					if (checkCurso(course, rf, this.items.size(), force)) {
						certification = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Tracks the next adapter index. Example: route A with two courses, route B with one,
			// then one course without a route gives A at 0, its courses at 1 and 2, A's end at 3,
			// B at 4, its course at 5, B's end at 6 and the last course at 7.
			int position = 0;
			for (int a = 0; a < routes.length(); a++) {
				try {
					JSONObject route = routes.getJSONObject(a);
					int rf = route.getInt("rfid");
					this.items.add(new Item_Route(rf, route.getString("nombre"), route.getInt("delta")));
					this.recyclerView.getAdapter().notifyItemInserted(position++);
					
					if (force) {
						this.routesDatasource.create(rf, route.getString("nombre"), route.getInt("delta"));
					}
					// Every route scans the full course array, so a course appears under each
					// route whose rfid matches its ruta_formativa; a nonzero ruta_formativa that
					// matches no route is never listed.
					for (int i = 0; i < courses.length(); i++) {
						try {
							JSONObject course = courses.getJSONObject(i);
							int c_rf = (course.has("ruta_formativa") && !course.isNull("ruta_formativa")) ? course.getInt("ruta_formativa") : 0;
							if (c_rf == rf) {
								if (checkCurso(course, rf, position, force)) {
									certification = true;
								}
								position++;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					this.items.add(new Item_Route_End());
					this.recyclerView.getAdapter().notifyItemInserted(position++);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Courses without a route come after all route groups, in array order.
			for (int i = 0; i < courses.length(); i++) {
				try {
					JSONObject course = courses.getJSONObject(i);
					int rf = (course.has("ruta_formativa") && !course.isNull("ruta_formativa")) ? course.getInt("ruta_formativa") : 0;
					if (rf == 0) {
						if (checkCurso(course, rf, position, force)) {
							certification = true;
						}
						position++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The link and button are only ever shown here, never hidden again, so they stay visible
		// for the rest of the activity once any course had a certificate.
		if (certification) {
			this.certificationLink.setVisibility(View.VISIBLE);
			
			Button remoteButtonCertification = (Button) this.getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_right_button_certification);
			remoteButtonCertification.setVisibility(View.VISIBLE);
		}
		
		this.datasource.close();
		this.routesDatasource.close();
	}
	
	/**
	 * Marks every downloadable activity with this type and aid as stored at route and no longer
	 * downloading, in all courses, and refreshes each course row that changed.
	 */
	public void completeDownload(String type, String aid, String route) {
		int index;
		for (Item_Course_Element ice : this.items) {
			if (ice instanceof Item_Course) {
				boolean changed = false;
				Item_Course i_course = (Item_Course) ice;
				for (ActivityElement activity : i_course.getActividades()) {
					if ((activity instanceof FlipActivity || activity instanceof FlipActivityFile) && activity.getType().equals(type) && aid.equals(activity.getAid())) {
						changed = true;
						activity.setLocal(route);
						activity.setDownloading(false);
					}
				}
				if (changed) {
					index = this.items.indexOf(ice);
					this.recyclerView.getAdapter().notifyItemChanged(index);
				}
			}
		}
	}
	
	/**
	 * The aid is read from the field that FAPI names for this type and compared as a string; if
	 * the field is missing, the JSONException is logged and nothing changes.
	 */
	public void deleteDownload(String type, JSONObject activity) {
		String key = FAPI.getActivityCourseId(type);
		try {
			String aid = String.valueOf(activity.getInt(key));
			
			int index;
			for (Item_Course_Element ice : this.items) {
				if (ice instanceof Item_Course) {
					boolean changed = false;
					Item_Course i_course = (Item_Course) ice;
					for (ActivityElement iActivity : i_course.getActividades()) {
						if ((iActivity instanceof FlipActivity || iActivity instanceof FlipActivityFile) && iActivity.getType().equals(type) && iActivity.getAid().equals(aid)) {
							changed = true;
							iActivity.setNotLocal();
						}
					}
					if (changed) {
						index = this.items.indexOf(ice);
						this.recyclerView.getAdapter().notifyItemChanged(index);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the Broadcast_Time_In_App service running only while the activity is in the
		// foreground; onPause and onDestroy stop it.
		this.startService(new Intent(this, Broadcast_Time_In_App.class));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.stopService(new Intent(this, Broadcast_Time_In_App.class));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.stopService(new Intent(this, Broadcast_Time_In_App.class));
	}
	
	/**
	 * Dispatches on the request code, and for every code, including unknown ones, it finishes by
	 * re-checking the unread notification count.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		int index = 0;
		if (requestCode == COURSE_FINISH_REQUEST) {
			if (resultCode == RESULT_OK) {
				String cid = data.getStringExtra("cid");
				int totalActivities = data.getIntExtra("totalActivities", 0);
				int progressActivities = data.getIntExtra("progressActivites", 0);
				boolean has_certification_signs = data.getBooleanExtra("certificationSigns", false);
				// Progress is an integer percentage capped at 100; for example 7 of 9 gives 700 /
				// 9 = 77. A total of 0 skips the update, which also avoids dividing by zero.
				if (totalActivities != 0) {
					int progress = progressActivities * 100;
					progress = progress / totalActivities;
					progress = Math.min(progress, 100);
					String p = String.valueOf(progress);
					// index counts every item, headers and end markers included, so it matches the
					// adapter position of the matched course.
					for (Item_Course_Element ice : this.items) {
						if (ice instanceof Item_Course) {
							Item_Course curso = (Item_Course) ice;
							if (curso.getCid().equals(cid)) {
								// The row's displayed progress only ever rises here, while the
								// counts and the stored values are always set.
								if (progress > Integer.valueOf(curso.getProgress())) {
									curso.setProgress(p);
								}
								
								curso.setTotalActivities(totalActivities);
								curso.setProgressActivities(progressActivities);
								
								ContentValues updateValues = new ContentValues();
								updateValues.put("progress", p);
								updateValues.put("total_activities", totalActivities);
								updateValues.put("progress_activities", progressActivities);
								
								this.datasource.open();
								this.datasource.update(curso.getCid(), updateValues);
								this.datasource.close();
								this.recyclerView.getAdapter().notifyItemChanged(index);
							}
						}
						index++;
					}
				}
				// A course that reported certification signatures triggers a user-data reload,
				// which may start the profile or signature prompts again.
				if (has_certification_signs) {
					this.RequestUserData();
				}
			}
		} else
			if (requestCode == PERFIL_PENDIENTE_FINISH_REQUEST) {
				if (resultCode == RESULT_OK) {
					this.RevisarFirmasPendientes();
				}
			} else
				if (requestCode == FIRMAS_PENDIENTES) {
					if (resultCode == RESULT_OK) {
						this.VerCertificaciones(true);
					}
				} else
					if (requestCode == CERTIFICACIONES_FINISH_REQUEST) {
						if (resultCode == RESULT_OK) {
							this.RequestUserData();
						}
					} else
						if (requestCode == DESCARGAR_CURSO) {
							if (resultCode == RESULT_OK) {
								// The confirmation screens return their choice in result and the
								// course id in extra.
								boolean descargar_recursos = data.getBooleanExtra("result", false);
								if (descargar_recursos) {
									this.DescargarCurso(data.getStringExtra("extra"));
								}
							}
						} else
							if (requestCode == BORRAR_CURSO) {
								if (resultCode == RESULT_OK) {
									boolean borrar_recursos = data.getBooleanExtra("result", false);
									if (borrar_recursos) {
										this.BorrarCurso(data.getStringExtra("extra"));
									}
								}
							}
		this.RevisarNotificaciones();
	}
	
	/**
	 * For the course with this cid, it starts a download for each activity not yet stored locally
	 * and not already downloading; regular activities must also be in the Updated state and
	 * downloadable. Setting the downloading flag first means a repeated call does not start the
	 * same download twice, and the row is refreshed so the new state shows.
	 */
	public void DescargarCurso(String cid) {
		for (int i = 0; i < this.items.size(); i++) {
			Item_Course_Element ice = this.items.get(i);
			if (ice instanceof Item_Course) {
				Item_Course curso = (Item_Course) ice;
				if (curso.getCid().equals(cid)) {
					for (ActivityElement activity_element : curso.getActividades()) {
						if (activity_element instanceof FlipActivity) {
							FlipActivity activity = (FlipActivity) activity_element;
							
							String type = activity.getType();
							// Any type other than video or podcast uses the questionnaire table.
							DB_Activity_DataSource datasource = type.equals("video") ?
									this.videoDataSource :
									type.equals("podcast") ?
											this.podcastDataSource :
											this.questionnaireDataSource;
							
							if (!activity.isLocal() && activity.getState() == FlipActivity.ActivityState.Updated && !activity.getDownloading() && activity.isDownloable()) {
								activity.setDownloading(true);
								FAPI.downloadActivity(activity, datasource);
							}
						} else
							if (activity_element instanceof FlipActivityFile) {
								FlipActivityFile activity = (FlipActivityFile) activity_element;
								
								if (!activity.isLocal() && !activity.getDownloading()) {
									activity.setDownloading(true);
									FAPI.downloadFileActivity(activity, this.activityFileDataSource);
								}
							}
					}
					this.recyclerView.getAdapter().notifyItemChanged(i);
				}
			}
		}
	}
	
	/**
	 * Deletes the local copy of every stored activity in the matching course; any type other than
	 * video, podcast or questionnaire uses the file table. The adapter is not notified here.
	 */
	public void BorrarCurso(String cid) {
		for (int i = 0; i < this.items.size(); i++) {
			Item_Course_Element ice = this.items.get(i);
			if (ice instanceof Item_Course) {
				Item_Course curso = (Item_Course) ice;
				if (curso.getCid().equals(cid)) {
					for (ActivityElement a : curso.getActividades()) {
						if (a instanceof FlipActivity || a instanceof FlipActivityFile) {
							String type = a.getType();
							DB_ElementActivity_DataSource datasource = type.equals("video") ?
									this.videoDataSource :
									type.equals("podcast") ?
											this.podcastDataSource :
											type.equals("questionnaire") ?
													this.questionnaireDataSource :
													this.activityFileDataSource;
							
							if (a.isLocal()) {
								FAPI.deleteDownload(type, datasource, a.getAid());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * search_signs tells the certification screen whether to look for pending signatures; its
	 * result returns under CERTIFICACIONES_FINISH_REQUEST.
	 */
	private void VerCertificaciones(boolean search_signs) {
		Intent nueva_actividad = new Intent(this, Activity_Certification_Recycle.class);
		nueva_actividad.putExtra("search_signs", search_signs);
		startActivityForResult(nueva_actividad, CERTIFICACIONES_FINISH_REQUEST);
	}
	
	private void VerCertificaciones() {
		this.VerCertificaciones(false);
	}
	
	/**
	 * Pending signatures come before certification feedback. The feedback screen starts without a
	 * request code, so it triggers no follow-up in onActivityResult.
	 */
	private void RevisarFirmasPendientes() {
		if (firmas_pendientes) {
			Intent nueva_actividad = new Intent(getApplicationContext(), Activity_Alert.class);
			nueva_actividad.putExtra("text", this.getString(R.string.signs_description));
			nueva_actividad.putExtra("ok", this.getString(R.string.signs_continue));
			startActivityForResult(nueva_actividad, FIRMAS_PENDIENTES);
			this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		} else {
			if (feedback_certificacion_pendientes) {
				Intent nueva_actividad = new Intent(getApplicationContext(), Activity_Certification_Feedback.class);
				startActivity(nueva_actividad);
			}
		}
	}
	
	/**
	 * Fetches the user record and, when user_data is present, replaces both pending flags and
	 * restarts the prompt chain through RevisarFirmas; a missing key counts as false.
	 */
	private void RequestUserData() {
		if (this.requesting) {
			return;
		} else {
			this.requesting = true;
		}
		
		try {
			JSONObject parameters = new JSONObject()
					.put("user_id", FAPI.getUID())
					.put("token", FAPI.getToken());
			FAPI
					.get("user/" + FAPI.getUID(), parameters)
					.getAsJSONObject(new JSONObjectRequestListener() {
						@Override
						public void onResponse(JSONObject response) {
							Activity_Courses_Recycle.this.requesting = false;
							try {
								Boolean valid_data = response.has("valid") && response.getBoolean("valid");
								if (valid_data) {
									if (response.has("user_data")) {
										JSONObject user_data = response.getJSONObject("user_data");
										boolean perfil_pendiente = user_data.has("perfil_pendiente") && user_data.getBoolean("perfil_pendiente");
										firmas_pendientes = user_data.has("firmas_pendientes") && user_data.getBoolean("firmas_pendientes");
										feedback_certificacion_pendientes = user_data.has("feedback_certificacion_pendientes") && user_data.getBoolean("feedback_certificacion_pendientes");
										RevisarFirmas(perfil_pendiente);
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
						public void onError(ANError error) {
							Activity_Courses_Recycle.this.requesting = false;
							Log.e("ERROR", "Request ERROR: " + error.getLocalizedMessage());
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
			this.requesting = false;
			Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Handles the profile first; when that screen returns RESULT_OK, onActivityResult continues
	 * with the signature check.
	 */
	private void RevisarFirmas(boolean perfil_pendiente) {
		if (perfil_pendiente) {
			startActivityForResult(new Intent(getApplicationContext(), Activity_Profile_Pending.class), PERFIL_PENDIENTE_FINISH_REQUEST);
		} else {
			this.RevisarFirmasPendientes();
		}
	}
	
	/**
	 * Uses the unread color whenever unread is above 0. With no unread items it uses the inherited
	 * text_color when FAPI has a foreground color, and the read color otherwise.
	 */
	private void ActualizarIconoNotificaciones(int unread) {
		final int color = this.getColor(unread > 0 ? R.color.notificationIconUnread : R.color.notificationIconRead);
		int end_color;
		if (FAPI.getForegroundColor() != null) {
			if (unread == 0) {
				end_color = text_color;
			} else {
				end_color = color;
			}
		} else {
			end_color = color;
		}
		// Tints every compound drawable set on the notification button, so the icon follows the
		// color whichever side it sits on.
		for (Drawable drawable : this.actionBarRightButtonNotification.getCompoundDrawablesRelative()) {
			if (drawable != null) {
				drawable.setColorFilter(end_color, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	
	/**
	 * Fetches the unread notification count and recolors the icon with it; a reply without unread
	 * only logs.
	 */
	private void RevisarNotificaciones() {
		if (!this.centro_notificaciones) {
			return;
		}
		if (revisando_notificaciones) {
			return;
		}
		revisando_notificaciones = true;
		try {
			JSONObject parameters = new JSONObject()
					.put("user_id", FAPI.getUID())
					.put("token", FAPI.getToken());
			FAPI
					.get("notificaciones/noleidas/", parameters)
					.getAsJSONObject(new JSONObjectRequestListener() {
						@Override
						public void onResponse(JSONObject response) {
							revisando_notificaciones = false;
							try {
								Boolean valid_data = response.has("valid") && response.getBoolean("valid");
								if (valid_data) {
									if (response.has("unread") && !response.isNull("unread")) {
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
						public void onError(ANError error) {
							revisando_notificaciones = false;
							Log.e("ERROR", "Request ERROR: " + error.getLocalizedMessage());
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
			revisando_notificaciones = false;
			Log.e("ERROR", "Pre Request ERROR: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * If indexOf finds no match, for example because the list was rebuilt while the course's
	 * request was in flight, no row is refreshed.
	 */
	public void RefreshCurso(Item_Course curso) {
		int index = this.items.indexOf(curso);
		if (index > -1) {
			this.recyclerView.getAdapter().notifyItemChanged(index);
		}
	}
	
	/**
	 * Builds the course's activities from the local tables with the same Activity_Course_Recycle
	 * builder the server path uses, but passing true instead of false.
	 */
	private ArrayList<ActivityElement> getLocalActivities(Item_Course curso) {
		return Activity_Course_Recycle.getActivityList(
				Activity_Course_Recycle.getLocalActivityList(curso, this.activityFileDataSource, this.videoDataSource, this.podcastDataSource, this.questionnaireDataSource, null),
				true,
				curso,
				this.activityFileDataSource, this.videoDataSource, this.podcastDataSource, this.questionnaireDataSource, null,
				null, null, null);
	}
	
	/**
	 * Marks the course as updating and then replaces its activities. A valid server reply with
	 * actividades builds the list from it; a missing list, a rejection or bad JSON marks the
	 * update as failed. A request error or no connection falls back to the local activities, and
	 * the offline branch sends no row refresh of its own.
	 */
	public void ActualizarActividadesCurso(final Item_Course curso) {
		curso.setActualizandoActividades();
		if (connected) {
			try {
				JSONObject parameters = new JSONObject()
						.put("user_id", FAPI.getUID())
						.put("token", FAPI.getToken())
						.put("pre_acts", true);
				FAPI
						.get("course/" + curso.getCid(), parameters)
						.getAsJSONObject(new JSONObjectRequestListener() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									if (response.has("valid") && response.getBoolean("valid")) {
										if (response.has("actividades") && !response.isNull("actividades")) {
											JSONArray jactividades = response.getJSONArray("actividades");
											ArrayList<ActivityElement> actividades = Activity_Course_Recycle.getActivityList(
													jactividades,
													false,
													curso,
													activityFileDataSource, videoDataSource, podcastDataSource, questionnaireDataSource, null,
													null, null, null);
											curso.setActividades(actividades);
										} else {
											curso.setFalloActualizacionActividades();
										}
									} else {
										curso.setFalloActualizacionActividades();
										
										Log.i("FLIPDEBUG", "Invalid data");
										if (response.has("error") && !response.isNull("error")) {
											response.getString("error");
										}
									}
									RefreshCurso(curso);
								} catch (JSONException e) {
									curso.setFalloActualizacionActividades();
									RefreshCurso(curso);
									Log.i("FLIPDEBUG", "JSON ERROR: " + e.getLocalizedMessage());
									e.printStackTrace();
								}
							}
							
							@Override
							public void onError(ANError error) {
								// A transport failure falls back to local data, unlike a server
								// rejection, which marks the update as failed.
								curso.setActividades(getLocalActivities(curso));
								RefreshCurso(curso);
								Log.i("FLIPDEBUG", "Request ERROR: " + error.getLocalizedMessage());
							}
						});
			} catch (JSONException e) {
				curso.setFalloActualizacionActividades();
				RefreshCurso(curso);
				Log.i("FLIPDEBUG", "Pre Request ERROR: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
		} else {
			Log.i("FLIPDEBUG", "No Connection");
			curso.setActividades(this.getLocalActivities(curso));
		}
	}
}
