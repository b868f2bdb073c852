/*
 * Robolectric tests of signing in, resuming a stored session and the login screen's side paths,
 * each run against the stub server that AppTest starts. Screens are driven through Host: follow
 * returns the activity that the last launch or click started, Host.followed keeps that activity's
 * intent, and returnResult hands a finished screen's result back to the one that opened it.
 * Assertions read the app's state through FAPI and the server's seed, which changes as the app
 * posts to it.
 */
package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Forgot_Password;
import com.beldedex.flip.activities.Activity_Login;
import com.beldedex.flip.activities.Activity_Main;
import com.beldedex.flip.activities.Activity_Select_Account;
import com.beldedex.flip.activities.Activity_URLCapture;
import com.beldedex.flip.api.FAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    /**
     * With no stored session, the main screen leads straight to login, which is why the cast
     * holds.
     */
    private Activity_Login start() throws Exception {
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        return (Activity_Login) Host.follow();
    }

    /**
     * The activity returned is whatever login starts next: the courses, an alert or the account
     * picker.
     */
    private Activity logIn(Activity_Login login, String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        Host.click(login, R.id.email_sign_in_button);
        return Host.follow();
    }

    @Test
    public void logInStoresTheSessionAndListsTheCourses() throws Exception {
        Activity_Login login = start();
        // Set before logging in so that the login request can carry it; the last check below reads
        // it back from the seed's first user.
        FAPI.setDeviceToken("fcm-token-1"); // as Firebase hands it over
        Activity courses = logIn(login, "ana.rojas", "flip123");
        assertTrue(courses instanceof Activity_Courses_Recycle);
        assertEquals("101", FAPI.getUID());
        // The token held in memory must equal the one in the stored user row, because the resume
        // below starts from that row.
        assertEquals(FAPI.getToken(), Host.storedUser(courses).getString("token"));
        assertEquals("#1F4E79", FAPI.getBackgroundColor());
        assertTrue(Host.texts(courses).toString().contains("Inducción a la empresa"));
        assertEquals("fcm-token-1", server.seed().getJSONArray("users").getJSONObject(0).optString("device_token"));

        // The next start resumes the stored session; once the server no longer knows the token, it logs out.
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(Host.follow() instanceof Activity_Courses_Recycle);
        // A restarted server reloads its seed and so no longer knows the issued token. Reassigning
        // the field lets AppTest's @After stop the running server.
        server.stop();
        server = Host.startServer();
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(Host.follow() instanceof Activity_Login);
        // The forced logout leaves the UID as the empty string and removes uid from the stored
        // row.
        assertEquals("", FAPI.getUID());
        assertTrue(!Host.storedUser(courses).has("uid"));
    }

    @Test
    public void aSessionStoredByTheFirstVersionOfTheAppResumesOnceItsDatabaseIsUpgraded() throws Exception {
        // Logs in only to get a token that the server accepts; the database is then rebuilt around
        // it.
        Activity courses = Host.logIn("ana.rojas", "flip123");
        String token = FAPI.getToken();
        // flip.db as version 1 left it: the tables and columns that the upgrade steps do not add
        File file = courses.getDatabasePath("flip.db");
        // Deleting the file first leaves no table from the current schema, so the upgrade has to
        // add everything that is missing.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : new String[]{"user(uid integer primary key, email text, username text, first_name text, last_name text, token text)",
                "courses(cid integer primary key, name text, teachers text)",
                "video(vcid integer, cid text, data text, date text, downloading integer, filename text, image text, name text, percent text, " +
                        "pre_activities text, realSource text, sent integer, source text, update_ integer, url text, duration text, current_time_ text)",
                "answers(ansid integer primary key autoincrement, data text, pgid text, sent integer, vcid text)",
                "support(sid integer primary key autoincrement, data text, model text, system text)",
                "rating(rid integer primary key autoincrement, aid integer, data text, stars int, video int)"})
            db.execSQL("create table " + table);
        // Only uid, username and token are set; every other column stays null, as a minimal
        // session row.
        db.execSQL("insert into user(uid, username, token) values(?, ?, ?)", new Object[]{101, "ana.rojas", token});
        // Stamps the file as schema version 1, the version the upgrade starts from.
        db.setVersion(1);
        db.close();

        // A new process carries no session in memory, so the resume has to come from the upgraded
        // file.
        Host.newProcess();
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(Host.follow() instanceof Activity_Courses_Recycle);
    }

    @Test
    public void theScreensShowTheLanguageOfTheUsersInstitution() throws Exception {
        // Each row holds a username, a course row's title, and then the texts expected on the
        // courses list, the course screen, settings and the sign-out question, in that order.
        for (String[] u : new String[][]{
                {"emma.clark", "Workplace safety", "Go to course", "Not downloaded", "Settings", "Do you want to sign out?"},
                {"joao.silva", "Segurança no trabalho", "Ir para o curso", "Não baixado", "Configurações", "Deseja sair da sua conta?"},
                {"ana.rojas", "Seguridad en el trabajo", "Ir al curso", "Actividades", "Configuración", "¿Deseas cerrar sesión?"}}) {
            Activity courses = Host.logIn(u[0], "flip123");
            // Joining the texts lets contains match part of any text, not only a whole one.
            assertTrue(String.join("|", Host.texts(courses)).contains(u[2]));
            Host.row(courses, R.id.coursesList, u[1]).findViewById(R.id.courseButton).performClick();
            assertTrue(Host.texts(Host.follow()).contains(u[3]));
            Host.click(courses, R.id.custom_bar_right_button);
            Activity settings = Host.follow();
            assertTrue(Host.texts(settings).contains(u[4]));
            Host.click(settings, R.id.signOutButton);
            assertTrue(Host.texts(Host.follow()).contains(u[5]));
            // Logs out directly, without answering the question, so the next account starts with
            // no session.
            FAPI.logOut(settings);
        }
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndAnEmptyFieldSendsNothing() throws Exception {
        Activity_Login login = start();
        Activity alert = logIn(login, "ana.rojas", "nope");
        assertTrue(alert instanceof Activity_Alert);
        assertTrue(Host.texts(alert).contains("Usuario o contraseña incorrectos."));

        ((EditText) login.findViewById(R.id.password)).setText("");
        Host.click(login, R.id.email_sign_in_button);
        // An empty required field stops sign-in before any intent is queued, and the UID stays
        // empty.
        assertNull(shadowOf(login.getApplication()).peekNextStartedActivity());
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError());
        assertEquals("", FAPI.getUID());
    }

    @Test
    public void anAccountInTwoInstitutionsPicksOne() throws Exception {
        Activity_Login login = start();
        Activity select = logIn(login, "camila.munoz@correo.test", "doble789");
        assertTrue(select instanceof Activity_Select_Account);
        // Taken before clicking, because returnResult needs the intent that opened the picker.
        Intent request = Host.followed;
        LinearLayout buttons = select.findViewById(R.id.selectAccountLayout);
        assertEquals(3, buttons.getChildCount()); // the title and one button an institution
        // Child 0 is the title, so child 2 is the second institution's button.
        Button austral = (Button) buttons.getChildAt(2);
        assertEquals("Centro de Formación Austral", austral.getText().toString());
        austral.performClick();
        Host.returnResult(select, request, login);
        assertTrue(Host.follow() instanceof Activity_Courses_Recycle);
        // The UID is now that of the chosen institution's account.
        assertEquals("201", FAPI.getUID());
    }

    @Test
    public void anObsoleteVersionSendsToTheStore() throws Exception {
        // Raising the seed's minimum API version makes this build obsolete, so login shows an
        // alert instead of the courses.
        server.seed().put("min_api_version", 10);
        Activity_Login login = start();
        Activity alert = logIn(login, "ana.rojas", "flip123");
        Intent request = Host.followed;
        Host.click(alert, R.id.alertOkButton);
        Host.returnResult(alert, request, login);
        // Confirming the alert returns to login, which opens the store page for the app's package.
        Intent store = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.beldedex.flip", store.getDataString());
    }

    @Test
    public void forgotPasswordAcceptsOnlyAKnownUsername() throws Exception {
        Activity_Login login = start();
        ((EditText) login.findViewById(R.id.username)).setText("pedro.soto");
        // The username typed on login is carried over, so the restore request uses it without
        // retyping.
        Host.click(login, R.id.forgotPasswordButton);
        Activity forgot = Host.follow();
        assertTrue(forgot instanceof Activity_Forgot_Password);
        Host.click(forgot, R.id.restoreButton);
        // The outcome comes as a started alert whose "text" extra holds the success or failure
        // string.
        assertEquals(forgot.getString(R.string.restore_password_success), Host.nextStarted().getStringExtra("text"));

        ((EditText) forgot.findViewById(R.id.usernameForgot)).setText("nadie");
        Host.click(forgot, R.id.restoreButton);
        assertEquals(forgot.getString(R.string.restore_password_fail), Host.nextStarted().getStringExtra("text"));
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() throws Exception {
        Activity_Login login = start();
        Host.click(login, R.id.termsButton);
        // Each button starts a view intent whose data is its URL string resource.
        assertEquals(Uri.parse(login.getString(R.string.terms_url)), Host.nextStarted().getData());
        Host.click(login, R.id.policyButton);
        assertEquals(Uri.parse(login.getString(R.string.policy_url)), Host.nextStarted().getData());
    }

    @Test
    public void aLinkRestartsTheAppOnAClearedTask() throws Exception {
        Host.launch(Activity_URLCapture.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/curso/12")));
        Intent main = Host.nextStarted();
        assertNotNull(main);
        assertEquals(Activity_Main.class.getName(), main.getComponent().getClassName());
        // Comparing the whole flag word requires exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }
}
