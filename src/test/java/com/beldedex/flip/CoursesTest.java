/*
 * Drives the course-list and course screens end to end against the seeded test server, from login
 * through the list, the Sence attendance gate, the activities, files and forum tabs, the
 * pending-step chain, branding, time tracking, offline behaviour and the notification bell. Each
 * test logs in through Host, which starts screens and reports the intents they fire, and edits
 * `server.seed()` before or between steps so the app's next request sees the change. `open` and
 * `user` are the shared shortcuts: `open` taps a course row and returns the course screen it
 * started, and `user` hands back the live seed object that the server mutates, so assertions on it
 * see what the app sent.
 */
package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.activities.Activity_Certification_Feedback;
import com.beldedex.flip.activities.Activity_Certification_Recycle;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Profile_Pending;
import com.beldedex.flip.activities.Activity_Sence;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Support_DataSource;
import com.beldedex.flip.utils.Broadcast_Time_In_App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest extends AppTest {
    /**
     * Clicks the course button inside the row whose text matches `name` and casts the started
     * activity, so it fails with a ClassCastException if that course opens another screen, such as
     * the Sence gate.
     */
    private Activity_Course_Recycle open(Activity_Courses_Recycle courses, String name) throws Exception {
        Host.row(courses, R.id.coursesList, name).findViewById(R.id.courseButton).performClick();
        return (Activity_Course_Recycle) Host.follow();
    }

    /**
     * Returns the seed's own JSON object rather than a copy, so a `put` here changes what the
     * server answers next and the server's writes show up in later reads.
     */
    private JSONObject user(int index) throws Exception {
        return server.seed().getJSONArray("users").getJSONObject(index);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void theListGroupsRoutesFollowsDeadlinesAndReloadsOnAPull() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        String all = String.join("|", Host.texts(courses));
        // The single regex pins the order: the route header comes first, then its courses, then
        // the standalone course.
        assertTrue(all, all.matches(".*Ruta de inducción\\|.*Inducción a la empresa.*Seguridad en el trabajo.*Atención al cliente.*Excel intermedio.*"));
        View safety = Host.row(courses, R.id.coursesList, "Seguridad en el trabajo");
        assertEquals("Profesor: Jorge Díaz", Host.text(safety, R.id.courseTeachers));
        assertEquals(courses.getString(R.string.fa_commenting) + " 2 publicaciones sin leer", Host.text(safety, R.id.courseUnreadPosts));
        // (100 + 50 + 0 + 0) / 4 = 37.5 is shown as 37, so the percentage is truncated, not
        // rounded.
        assertEquals("37% completado", Host.text(safety, R.id.courseProgressBarText)); // the user's: video 100%, podcast 50% of 4
        // The expected date is formatted with the default time zone, as the app does, so the check
        // holds on any machine's zone.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date(2051222400000L)), Host.text(safety, R.id.courseDate));
        assertTrue(shadowOf((WebView) safety.findViewById(R.id.courseImageWebView)).getLastLoadData().data.contains(FAPI.API_URL + "images/course/12.png"));
        // Past the deadline only a finished course still opens.
        View done = Host.row(courses, R.id.coursesList, "Inducción a la empresa");
        assertTrue(Host.text(done, R.id.courseTitle).startsWith(courses.getString(R.string.certification_icon) + " "));
        assertTrue(done.findViewById(R.id.courseButton).isEnabled());
        View late = Host.row(courses, R.id.coursesList, "Atención al cliente");
        assertFalse(late.findViewById(R.id.courseButton).isEnabled());
        assertTrue(Host.text(late, R.id.courseButton).endsWith("Curso vencido"));
        assertEquals(View.GONE, late.findViewById(R.id.courseTeachers).getVisibility());

        // Marks post 0 as read by user 101 on the server only, so the unread count can drop from 2
        // to 1 only if the pull really reloads from the server.
        server.seed().getJSONArray("posts").getJSONObject(0).getJSONArray("read_by").put(101);
        RecyclerView list = courses.findViewById(R.id.coursesList);
        // The pull gesture is tested from the top of the list; scrolling there first keeps the
        // refresh from being skipped.
        list.scrollToPosition(0);
        Host.pull(courses, list);
        safety = Host.row(courses, R.id.coursesList, "Seguridad en el trabajo");
        assertEquals(courses.getString(R.string.fa_commenting) + " 1 publicación sin leer", Host.text(safety, R.id.courseUnreadPosts));
        server.stop(); // unreachable: the list of the last load, from the tables (newest course first)
        Host.pull(courses, list);
        // With the server down, the list is rebuilt from the local tables, whose order differs
        // from the server's (the route followed directly by its newest course).
        assertTrue(String.join("|", Host.texts(courses)).contains("Ruta de inducción|Seguridad en el trabajo|"));
        // Restarts the server and reassigns the field, because `stop()` left the old one
        // unreachable for the rest of the test class.
        server = Host.startServer();
    }

    /** As the browser in the form's WebView: posts the form as typed and reports the page it ends on. */
    private String submitSence(WebView web, String rut, String clave) throws Exception {
        // The WebView's data is base64, and the MIME decoder tolerates line breaks; the regex then
        // pulls the form's action URL (group 1) and its hidden token (group 2), so the post
        // carries the same token the server issued.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"token\" value=\"(\\w+)\"")
                .matcher(new String(Base64.getMimeDecoder().decode(shadowOf(web).getLastLoadData().data), UTF_8));
        assertTrue(form.find());
        HttpURLConnection c = (HttpURLConnection) new URL(form.group(1)).openConnection();
        // Redirects are not followed, so the `Location` header names the page the server sends the
        // browser to, which is what the WebView would end on.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("token=" + form.group(2) + "&rut=" + URLEncoder.encode(rut, UTF_8) + "&clave=" + clave).getBytes(UTF_8));
        }
        String page = c.getHeaderField("Location");
        // Hands that page to the app's WebViewClient as if it had finished loading; the activity
        // decides from its URL whether attendance was registered.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        Host.settle();
        return page;
    }

    @Test
    public void aSenceCourseOpensOnlyOnceTheAttendanceIsRegistered() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        Host.row(courses, R.id.coursesList, "Excel intermedio").findViewById(R.id.courseButton).performClick();
        Activity_Sence sence = (Activity_Sence) Host.follow();
        // A wrong password ends on a page the activity treats as a failure: it finishes and starts
        // an alert with the `sence_invalid` text.
        submitSence(sence.findViewById(R.id.webviewSence), "12.345.678-5", "otra");
        assertTrue(sence.isFinishing());
        assertEquals(sence.getString(R.string.sence_invalid), Host.nextStarted().getStringExtra("text"));

        // The list must still gate the course after a failure, so the second tap again goes
        // through Sence rather than opening the course.
        Host.row(courses, R.id.coursesList, "Excel intermedio").findViewById(R.id.courseButton).performClick();
        sence = (Activity_Sence) Host.follow();
        submitSence(sence.findViewById(R.id.webviewSence), "12.345.678-5", "asistencia14");
        assertTrue(sence.isFinishing());
        Activity_Course_Recycle course = (Activity_Course_Recycle) Host.follow();
        // The course screen is started with `cid` "14", the course behind "Excel intermedio".
        assertEquals("14", Host.followed.getStringExtra("cid"));
        assertTrue(Host.texts(course).contains("Fórmulas y referencias "));
    }

    @Test
    public void theActivitiesShowTheirStateLockWhatLacksAPrerequisiteAndFilter() throws Exception {
        Activity_Course_Recycle course = open(Host.logIn("ana.rojas", "flip123"), "Seguridad en el trabajo");
        assertEquals("Módulo 1: Identificación de riesgos ", Host.text(Host.row(course, R.id.activitiesList, "Módulo 1"), R.id.separatorTitle));
        View video = Host.row(course, R.id.activitiesList, "Introducción a la prevención");
        assertEquals("100%", Host.text(video, R.id.activityProgressBarText));
        assertEquals(course.getString(R.string.watch_video_again), Host.text(video, R.id.activityButtonMainText));
        View podcast = Host.row(course, R.id.activitiesList, "Entrevista");
        assertEquals(course.getString(R.string.play_podcast), Host.text(podcast, R.id.activityButtonMainText));
        assertTrue(podcast.findViewById(R.id.activityButton).isEnabled());
        assertEquals(course.getString(R.string.notdownloaded), Host.text(Host.row(course, R.id.activitiesList, "Guía de elementos"), R.id.fileProgressBarText));
        View quiz = Host.row(course, R.id.activitiesList, "Evaluación de riesgos");
        assertEquals(course.getString(R.string.pre_activities), Host.text(quiz, R.id.activityButtonMainText));
        // The click goes to the row's frame rather than its disabled button; the alert names the
        // prerequisite activity.
        quiz.findViewById(R.id.activity_frame_container).performClick();
        assertEquals("Para acceder a este cuestionario debes completar la actividad previa: Entrevista: un día con el prevencionista",
                Host.nextStarted().getStringExtra("text"));

        SearchView search = Host.find(course.getWindow().getDecorView(), SearchView.class);
        // The SearchView must be expanded before `setQuery` to mirror a user typing, and
        // `Host.settle()` lets the filter run on the main looper.
        search.setIconified(false);
        search.setQuery("EPP", false);
        Host.settle();
        RecyclerView list = course.findViewById(R.id.activitiesList);
        // Separators stay only when one of their activities matches, and tags count as matching
        // text.
        assertEquals(4, list.getAdapter().getItemCount()); // the two separators, the guide and the inspection (tags)
        search.setQuery("", false);
        Host.settle();
        // An empty query restores the full list of seven rows.
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void aFileOpensTheServersDownloadLinkForTheUser() throws Exception {
        Activity_Course_Recycle course = open(Host.logIn("ana.rojas", "flip123"), "Seguridad en el trabajo");
        Host.click(course, R.id.tab_files);
        View plan = Host.row(course, R.id.filesList, "Plan de emergencia");
        assertEquals("Etiquetas: emergencia, evacuación", Host.text(plan, R.id.fileTags));
        plan.findViewById(R.id.fileButton).performClick();
        Intent view = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link carries the user id and the session token as query parameters, so the download
        // is authorised by the URL alone and can be opened outside the app.
        assertEquals(FAPI.API_URL + "download_file/502?user_id=101&token=" + FAPI.getToken(), view.getDataString());
        // Opening the URL fetches the file from the test server, and the bytes must equal the
        // seeded content of course file 1.
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            assertEquals(server.seed().getJSONArray("course_files").getJSONObject(1).getString("content"), new String(in.readAllBytes(), UTF_8));
        }
    }

    @Test
    public void theForumListsThePostsAndLoadsTheNextPageAtTheBottom() throws Exception {
        Activity_Course_Recycle course = open(Host.logIn("ana.rojas", "flip123"), "Seguridad en el trabajo");
        assertEquals("Foro (2)", ((Button) course.findViewById(R.id.tab_forum)).getText().toString());
        Host.click(course, R.id.tab_forum);
        RecyclerView posts = course.findViewById(R.id.postsList);
        assertEquals("Simulacro de evacuación el viernes", Host.text(posts.getChildAt(0), R.id.postTitle));
        // The forum loads posts in pages of ten; scrolling to the last row (position 9) triggers
        // the next page, which here holds the single remaining post.
        assertEquals(10, posts.getAdapter().getItemCount());
        posts.scrollToPosition(9);
        Host.settle();
        assertEquals(11, posts.getAdapter().getItemCount());
        assertEquals("Bienvenidos al curso", Host.text(Host.row(course, R.id.postsList, "Bienvenidos"), R.id.postTitle));
    }

    @Test
    public void pendingStepsLeadToTheProfileThenTheSignaturesThenTheFeedback() throws Exception {
        // The three pending flags are set on the seed before login, so the login response carries
        // all of them and the list walks through them in order.
        JSONObject ana = user(0).put("perfil_pendiente", true).put("firmas_pendientes", true).put("feedback_certificacion_pendientes", true);
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        Intent profile = Host.nextStarted();
        assertEquals(Activity_Profile_Pending.class.getName(), profile.getComponent().getClassName());
        ana.put("perfil_pendiente", false); // the profile screen (another issue's) completes it and answers OK
        // Each step continues only when the list receives RESULT_OK for the screen it started, so
        // the next pending item appears only after this result.
        shadowOf(courses).receiveResult(profile, Activity.RESULT_OK, null);
        Host.settle();
        Activity alert = Host.follow();
        assertEquals(courses.getString(R.string.signs_description), Host.followed.getStringExtra("text"));
        Host.click(alert, R.id.alertOkButton);
        // Closing the alert with OK and returning its result to the list is what starts the
        // certifications screen.
        Host.returnResult(alert, Host.followed, courses);
        Intent certifications = Host.nextStarted();
        assertEquals(Activity_Certification_Recycle.class.getName(), certifications.getComponent().getClassName());
        // `search_signs` tells the certification list that it was opened to collect signatures.
        assertTrue(certifications.getBooleanExtra("search_signs", false));
        ana.put("firmas_pendientes", false); // signed there; the list re-checks with GET user/{uid}
        shadowOf(courses).receiveResult(certifications, Activity.RESULT_OK, null);
        Host.settle();
        assertEquals(Activity_Certification_Feedback.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theInstitutionsColoursAndLanguageApply() throws Exception {
        // Institution 1 is switched to English before login, so the locale applied at login must
        // come from the server.
        server.seed().getJSONArray("institutions").getJSONObject(1).put("language", "english");
        Activity_Courses_Recycle courses = Host.logIn("cmunoz.austral", "doble789");
        int background = Color.parseColor("#2E7D32"), foreground = Color.parseColor("#FFF8E1");
        assertEquals(background, courses.getWindow().getStatusBarColor());
        assertEquals(foreground, courses.getActionBarTitle().getCurrentTextColor());
        assertEquals("en", courses.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Activity_Course_Recycle course = open(courses, "Liderazgo de equipos");
        // The colours reach the course screen too, on the tab backgrounds and on the action bar
        // title.
        assertEquals(background, ((ColorDrawable) course.findViewById(R.id.tab_activities).getBackground()).getColor());
        assertEquals(foreground, course.getActionBarTitle().getCurrentTextColor());
    }

    /**
     * Advances the main looper's clock, which runs any timers the time service posted for that
     * span.
     */
    private static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void touch(Activity activity) {
        // An ACTION_DOWN at (5, 5) with zero times is enough for the activity's touch hook to mark
        // the user as active.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void timeIsCountedPerContextWhileTheUserIsActiveAndSentEvery30Seconds() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        ServiceController<Broadcast_Time_In_App> clock = Host.startService(Broadcast_Time_In_App.class);
        // These first 30 seconds are not counted, because no touch has been seen yet; the later
        // total of 30 proves idle time is dropped.
        tick(30); // nobody touched the screen yet
        touch(courses);
        tick(30);
        // Destroying the service flushes the counted time to the server, which is why `settle()`
        // follows before the seed is read.
        clock.destroy(); // the list pauses, which stops it, and the course screen starts it again
        Host.settle();
        assertEquals("{\"app\":30}", user(0).getJSONObject("time_in_app").toString());

        Activity_Course_Recycle course = open(courses, "Seguridad en el trabajo");
        clock = Host.startService(Broadcast_Time_In_App.class);
        touch(course);
        tick(30);
        clock.destroy();
        Host.settle();
        // Time on the course screen is stored under the course id "12" while the earlier list time
        // stays under "app", so each context has its own total.
        assertEquals("{\"app\":30,\"12\":30}", user(0).getJSONObject("time_in_app").toString());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void offlineTheListComesFromTheLastLoadTheAlertOpensOnceAndSyncRunsWhenBack() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        // The report is written straight into the local support table while offline, and sync must
        // send it once the network returns.
        DB_Support_DataSource support = new DB_Support_DataSource(courses); // a report written while offline
        support.open();
        support.create("Se cerró al abrir el video", "Pixel", "Android 15", "101", FAPI.getOfflineTokenDateFormat());
        support.close();
        // The course is renamed on the server only; the offline list must still show the old name
        // and the new one only after reconnecting.
        server.seed().getJSONArray("courses").getJSONObject(1).put("nombre", "Seguridad laboral");

        Host.network(false);
        // Losing the network starts one alert with the `no_network` text.
        assertEquals(courses.getString(R.string.no_network), Host.nextStarted().getStringExtra("text"));
        String all = String.join("|", Host.texts(courses));
        // Offline, the list comes from the tables with the old course title, and the finished
        // course keeps its certification icon.
        assertTrue(all, all.matches(".*Ruta de inducción\\|Seguridad en el trabajo\\|.*\\|" + courses.getString(R.string.certification_icon) + " Inducción a la empresa\\|.*"));

        Host.network(true);
        JSONArray reports = user(0).getJSONArray("error_reports");
        // Reconnecting runs the sync, which posts the stored report to the user's `error_reports`.
        assertEquals("Se cerró al abrir el video", reports.getJSONObject(0).getString("message"));
        assertTrue(Host.texts(courses).contains("Seguridad laboral"));
        Host.network(false);
        // A second loss of network in the same session starts no alert, so the alert is shown only
        // once.
        assertNull(Host.nextStarted());
    }

    @Test
    public void theNotificationIconShowsUnreadNotifications() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        Button bell = courses.getSupportActionBar().getCustomView().findViewById(R.id.custom_bar_right_button_notification);
        // The bell's first drawable is tinted with the unread colour through a SRC_ATOP filter
        // while any notification is unread.
        assertEquals(new PorterDuffColorFilter(courses.getColor(R.color.notificationIconUnread), PorterDuff.Mode.SRC_ATOP),
                bell.getCompoundDrawablesRelative()[0].getColorFilter());
        JSONArray notifications = server.seed().getJSONArray("notifications");
        // Marks every notification read on the server only, so the colour can change only if the
        // list re-fetches them.
        for (int i = 0; i < notifications.length(); i++) notifications.getJSONObject(i).put("read", true); // read elsewhere
        Activity_Course_Recycle course = open(courses, "Seguridad en el trabajo");
        course.onBackPressed();
        // Returning from the course screen makes the list reload notifications and tint the bell
        // white.
        Host.returnResult(course, Host.followed, courses);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), bell.getCompoundDrawablesRelative()[0].getColorFilter());
    }
}
