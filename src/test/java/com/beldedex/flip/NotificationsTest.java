/*
 * Drives the app through Host against the inherited stub server to check several screens: the
 * notification centre, the screen that routes one notification to its target, and device-token
 * registration from the messaging service. It also covers settings with profile editing, sign-out
 * and the support report. Most tests log in through the main and login screens, click, follow the
 * intents the app starts, and then check screen texts, intent extras and the server's seed. The
 * seed is read both to change what the server will answer and to see what the app sent or marked,
 * such as read flags, emails and support messages.
 */
package com.beldedex.flip;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_EditProfile;
import com.beldedex.flip.activities.Activity_Login;
import com.beldedex.flip.activities.Activity_Main;
import com.beldedex.flip.activities.Activity_Notification_Transition;
import com.beldedex.flip.activities.Activity_Notifications;
import com.beldedex.flip.activities.Activity_Podcast;
import com.beldedex.flip.activities.Activity_Questionnaire;
import com.beldedex.flip.activities.Activity_Settings;
import com.beldedex.flip.activities.Activity_Support;
import com.beldedex.flip.activities.Activity_Video;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.firebase.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {
    /**
     * Clears the device token before each test so none carries over from an earlier one; the token
     * test counts on its being unset until onNewToken.
     */
    @Before
    public void noDeviceTokenYet() {
        FAPI.setDeviceToken(null);
    }

    /**
     * Clicks a button that starts an activity and launches that activity as the system would,
     * giving null if nothing was started within Host's wait.
     */
    private Activity open(Activity from, int button) throws Exception {
        Host.click(from, button);
        return Host.follow();
    }

    /**
     * The first entry of the named seed array whose int field equals value, or null. The entry is
     * the live object, so tests both read what the app changed there and put values the server
     * will answer with.
     */
    private JSONObject seeded(String list, String key, int value) throws Exception {
        JSONArray all = server.seed().getJSONArray(list);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt(key) == value) return all.getJSONObject(i);
        return null;
    }

    /**
     * The bell's tint, read from its start compound drawable. The tests compare it with a filter
     * built from the expected color and mode.
     */
    private PorterDuffColorFilter bell(Activity courses) {
        Button bell = courses.findViewById(R.id.custom_bar_right_button_notification);
        return (PorterDuffColorFilter) bell.getCompoundDrawablesRelative()[0].getColorFilter();
    }

    @Test
    public void theCentreListsTheNotificationsAndOpensTheirCourse() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        // While any notification is unread, the bell carries the unread color.
        PorterDuffColorFilter unread = new PorterDuffColorFilter(courses.getColor(R.color.notificationIconUnread), PorterDuff.Mode.SRC_ATOP);
        assertEquals(unread, bell(courses));
        for (int pos : new int[]{1, 0}) { // the forum message, then the new course
            Activity centre = open(courses, R.id.custom_bar_right_button_notification);
            assertTrue(centre instanceof Activity_Notifications);
            assertTrue(Host.texts(centre).containsAll(java.util.List.of("Jorge Díaz publicó en el foro de Seguridad en el trabajo",
                    "2024-04-03 08:40:00", "Tienes un nuevo curso: Inducción a la empresa", "2024-03-01 09:05:00")));
            // Position 1 is nid 2, the forum message with the comment icon; position 0 is nid 1,
            // the new course with the book icon. Both lead to course 12.
            View row = ((RecyclerView) centre.findViewById(R.id.notificationsList)).findViewHolderForAdapterPosition(pos).itemView;
            assertEquals(centre.getString(pos == 1 ? R.string.fa_comment : R.string.fa_book),
                    ((TextView) row.findViewById(R.id.notification_icon)).getText().toString());
            // A tapped row closes the centre and starts the transition screen with its nid as an
            // int. The transition then starts the course screen and finishes itself.
            row.performClick();
            assertTrue(centre.isFinishing());
            Activity transition = Host.follow();
            assertEquals(pos + 1, Host.followed.getIntExtra("nid", 0));
            Intent course = Host.nextStarted();
            assertEquals(Activity_Course_Recycle.class.getName(), course.getComponent().getClassName());
            assertEquals("12", course.getStringExtra("cid"));
            assertEquals("Seguridad en el trabajo", course.getStringExtra("title"));
            assertEquals(2051222400, course.getIntExtra("plazo_limite", 0));
            // Only the forum notification sets foro on the course intent.
            assertEquals(pos == 1, course.getBooleanExtra("foro", false));
            assertTrue(transition.isFinishing());
            // Opening it marked it read on the server's side.
            assertTrue(seeded("notifications", "nid", pos + 1).getBoolean("read"));
        }
        // Back on the courses home, nothing is unread any more.
        courses = Host.launch(Activity_Courses_Recycle.class, new Intent());
        // A fresh courses home reads the unread state again; with both read, the bell is plain
        // white.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP), bell(courses));

        // An empty list from the server leaves the centre with no rows and shows its empty-state
        // text.
        server.seed().put("notifications", new JSONArray());
        Activity centre = open(courses, R.id.custom_bar_right_button_notification);
        assertEquals(0, ((RecyclerView) centre.findViewById(R.id.notificationsList)).getAdapter().getItemCount());
        assertTrue(Host.texts(centre).contains(centre.getString(R.string.layout_no_notifications)));
    }

    @Test
    public void eachTypeOpensItsTargetUnlessTheCourseIsPastItsDeadline() throws Exception {
        JSONObject pedro = server.seed().getJSONArray("users").getJSONObject(1); // no pending steps first
        for (String step : new String[]{"perfil_pendiente", "firmas_pendientes", "feedback_certificacion_pendientes"}) pedro.put(step, false);
        Host.logIn("pedro.soto", "clave456");
        server.seed().getJSONArray("notifications").put(new JSONObject() // its course was removed since: it comes without extra
                .put("nid", 9201).put("user", 102).put("ntid", 1).put("tid", 9201).put("date", "2024-04-08 09:00:00").put("message", "Curso retirado").put("read", false));
        // Rows with a null screen expect nothing started. Nids 9 and 10 are still marked read, 11
        // stays unread, 9201 lacks its course data, and 99 has no seeded entry, so its read flag
        // goes unchecked.
        Object[][] cases = { // nid, the screen it opens, its id extra
                {5, Activity_Questionnaire.class, "301"}, {6, Activity_Video.class, "302"}, {7, Activity_Podcast.class, "303"},
                {8, Activity_Course_Recycle.class, "14"}, {9, null, null}, {10, null, null}, {11, null, null}, {9201, null, null}, {99, null, null}};
        for (Object[] c : cases) {
            int nid = (Integer) c[0];
            // Launched directly with an int nid, as the centre starts it; it must finish in every
            // case.
            Activity transition = Host.launch(Activity_Notification_Transition.class, new Intent().putExtra("nid", nid));
            assertTrue(transition.isFinishing());
            // Peek checks at once, where nextStarted would settle for up to 20 s waiting for an
            // intent that should never come.
            if (c[1] == null) assertNull("nid " + nid, shadowOf(transition.getApplication()).peekNextStartedActivity());
            else {
                Intent started = Host.nextStarted();
                assertEquals(((Class<?>) c[1]).getName(), started.getComponent().getClassName());
                // Course targets carry their id as cid, the other screens as aid, both as Strings.
                assertEquals(c[2], started.getStringExtra(c[1] == Activity_Course_Recycle.class ? "cid" : "aid"));
            }
            // Read once it was looked at, past the deadline too; a type it cannot open, or one without its data, stays unread.
            if (nid != 99) assertEquals(nid != 11 && nid != 9201, seeded("notifications", "nid", nid).getBoolean("read"));
        }
    }

    @Test
    public void aNewTokenIsSentAndATappedPushOpensItsNotification() throws Exception {
        Host.boot();
        // The service is built directly rather than started by the app, so the test can call
        // onNewToken as the messaging library would.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("fcm-a"); // nobody logged in: kept until the login sends it
        Host.settle();
        assertEquals("fcm-a", FAPI.getDeviceToken());
        // The token is kept locally but not sent: user 101 has no device_token yet.
        assertFalse(seeded("users", "id", 101).has("device_token"));
        Host.logIn("ana.rojas", "flip123");
        // Logging in sends the kept token.
        assertEquals("fcm-a", seeded("users", "id", 101).getString("device_token"));
        service.onNewToken("fcm-b");
        Host.settle();
        // Once logged in, a new token goes straight to the server.
        assertEquals("fcm-b", seeded("users", "id", 101).getString("device_token"));

        // A tapped push starts the launcher with the notification's id as a String.
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN).putExtra("nid", "2"));
        // The launcher first opens the courses home, which then opens the transition screen. The
        // String "2" arrives there as the int extra 2.
        assertTrue(Host.follow() instanceof Activity_Courses_Recycle);
        assertTrue(Host.follow() instanceof Activity_Notification_Transition);
        assertEquals(2, Host.followed.getIntExtra("nid", 0));
        Intent course = Host.nextStarted();
        assertEquals(Activity_Course_Recycle.class.getName(), course.getComponent().getClassName());
        assertTrue(course.getBooleanExtra("foro", false));
        assertTrue(seeded("notifications", "nid", 2).getBoolean("read"));
    }

    @Test
    public void settingsOffersSupportOnlyWhenTheInstitutionHasIt() throws Exception {
        // Support is turned off in the seed before login, so the data the app receives carries it
        // as off.
        seeded("institutions", "id", 1).getJSONObject("features").put("support", false);
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        Activity settings = open(courses, R.id.custom_bar_right_button);
        assertTrue(settings instanceof Activity_Settings);
        assertTrue(Host.texts(settings).contains("Versión 0.0.26.20"));
        // isShown is false when the view or any ancestor is hidden, so this holds however the
        // layout hides it.
        assertFalse(settings.findViewById(R.id.supportButton).isShown());
        assertTrue(open(settings, R.id.editProfileButton) instanceof Activity_EditProfile);

        seeded("institutions", "id", 1).getJSONObject("features").put("support", true);
        courses = Host.launch(Activity_Courses_Recycle.class, new Intent()); // its course list brings the features again
        settings = open(courses, R.id.custom_bar_right_button);
        assertTrue(settings.findViewById(R.id.supportButton).isShown());
        assertTrue(open(settings, R.id.supportButton) instanceof Activity_Support);
    }

    @Test
    public void editProfileChangesTheEmailAndThePasswordAndReportsEach() throws Exception {
        Activity settings = open(Host.logIn("ana.rojas", "flip123"), R.id.custom_bar_right_button);
        Activity edit = open(settings, R.id.editProfileButton);
        EditText email = edit.findViewById(R.id.emailEditText), current = edit.findViewById(R.id.currentPasswordEditText),
                next = edit.findViewById(R.id.newPasswordEditText);
        View save = edit.findViewById(R.id.custom_bar_right_button);
        assertEquals("ana.rojas@cordillera.test", email.getText().toString());
        // Save is disabled on open and again after a save where every change succeeded.
        assertFalse(save.isEnabled());

        email.setText("ana.rojas@correo.test");
        Host.click(edit, R.id.custom_bar_right_button);
        // Each outcome is reported by an activity started with the message in its text extra.
        assertEquals("Correo actualizado.", Host.nextStarted().getStringExtra("text"));
        // The new email is kept both in the app's local user row and on the server.
        assertEquals("ana.rojas@correo.test", Host.storedUser(edit).getString("email"));
        assertEquals("ana.rojas@correo.test", seeded("users", "id", 101).getString("email"));
        assertFalse(save.isEnabled());

        current.setText("nope");
        next.setText("nueva789");
        Host.click(edit, R.id.custom_bar_right_button);
        // A wrong current password fails the change, and save stays enabled.
        assertEquals("No se pudo cambiar la contraseña.", Host.nextStarted().getStringExtra("text"));
        assertTrue(save.isEnabled()); // kept for another try

        current.setText("flip123");
        // Both changes go in one save: the email taken by another account fails while the password
        // succeeds. The message joins the two outcomes, and the email stays as before.
        email.setText("pedro.soto@cordillera.test"); // another account's
        Host.click(edit, R.id.custom_bar_right_button);
        assertEquals("No se pudo cambiar el correo. Contraseña actualizada.", Host.nextStarted().getStringExtra("text"));
        assertEquals("nueva789", seeded("users", "id", 101).getString("password"));
        assertEquals("ana.rojas@correo.test", seeded("users", "id", 101).getString("email"));
        // The current-password field is cleared after the password change.
        assertEquals("", current.getText().toString());
    }

    @Test
    public void signOutAsksFirstThenClearsTheSessionAndOpensLogin() throws Exception {
        Activity settings = open(Host.logIn("ana.rojas", "flip123"), R.id.custom_bar_right_button);
        // The first pass cancels the confirmation and nothing changes; the second confirms it,
        // after which the login screen is started.
        for (int button : new int[]{R.id.alertCancelButton, R.id.alertOkButton}) {
            Activity alert = open(settings, R.id.signOutButton);
            assertTrue(alert instanceof Activity_Alert);
            assertTrue(Host.texts(alert).contains(settings.getString(R.string.sign_out_text)));
            // The alert's request intent, needed to hand its result back to settings.
            Intent request = Host.followed;
            Host.click(alert, button);
            Host.returnResult(alert, request, settings);
            if (button == R.id.alertCancelButton) {
                assertNull(shadowOf(settings.getApplication()).peekNextStartedActivity());
                assertEquals("101", FAPI.getUID());
            }
        }
        Intent login = Host.nextStarted();
        assertEquals(Activity_Login.class.getName(), login.getComponent().getClassName());
        // The login screen replaces the whole task, so back cannot return into the signed-out
        // screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("", FAPI.getUID());
        assertEquals("", FAPI.getToken());
        assertNull(FAPI.getBackgroundColor());
        // The stored user row loses its uid.
        assertFalse(Host.storedUser(settings).has("uid"));
        // With no session left, a fresh start of the launcher goes to login.
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(Host.follow() instanceof Activity_Login);
    }

    @Test
    public void aProblemReportGoesOutWithTheChosenFiles() throws Exception {
        Activity settings = open(Host.logIn("ana.rojas", "flip123"), R.id.custom_bar_right_button);
        Activity support = open(settings, R.id.supportButton);
        assertEquals("Ana Rojas", ((EditText) support.findViewById(R.id.supportName)).getText().toString());
        assertEquals("ana.rojas@cordillera.test", ((EditText) support.findViewById(R.id.supportEmail)).getText().toString());
        EditText message = support.findViewById(R.id.supportText);
        message.setText("x");
        // Setting and then clearing the text makes a change to an empty message, so the buttons
        // show the empty state after an edit rather than only on open.
        message.setText(""); // an empty message cannot be sent
        assertFalse(support.findViewById(R.id.supportSendButton).isEnabled());
        assertFalse(support.findViewById(R.id.custom_bar_right_button).isEnabled());

        // The system's document picker answers: first one document, then two, which replace it.
        Host.click(support, R.id.supportFileBtn);
        Intent pick = Host.nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker's answer is handed back directly with one document as data. Host.document
        // serves its name and bytes through a content provider.
        shadowOf(support).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Host.document("error.txt", "uno")));
        assertTrue(Host.texts(support).contains("error.txt"));
        // A clip of two documents replaces the earlier one, and the screen shows them as a count.
        ClipData two = ClipData.newRawUri("", Host.document("captura.png", "dos"));
        two.addItem(new ClipData.Item(Host.document("registro.log", "tres")));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(support).receiveResult(pick, Activity.RESULT_OK, picked);
        assertTrue(Host.texts(support).contains("2 archivos seleccionados"));

        ((Spinner) support.findViewById(R.id.reportSubject)).setSelection(3);
        message.setText("No carga el video del módulo 2.");
        Host.click(support, R.id.supportSendButton);
        assertEquals("Reporte enviado. ¡Gracias!", Host.nextStarted().getStringExtra("text"));
        assertTrue(support.isFinishing());
        // The stub server records the report in the seed's support_messages.
        JSONObject sent = server.seed().getJSONArray("support_messages").getJSONObject(0);
        assertEquals("Ana Rojas", sent.getString("name"));
        assertEquals("Problema de acceso", sent.getString("asunto"));
        assertEquals("No carga el video del módulo 2.", sent.getString("message"));
        JSONArray files = sent.getJSONArray("archivos");
        assertEquals(2, files.length());
        assertEquals("captura.png", files.getJSONObject(0).getString("name"));
        // File contents go out Base64 encoded; the second file is registro.log, whose text was
        // tres.
        assertEquals("tres", new String(Base64.getDecoder().decode(files.getJSONObject(1).getString("data"))));
    }
}
