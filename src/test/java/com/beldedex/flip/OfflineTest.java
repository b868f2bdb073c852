package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Login;
import com.beldedex.flip.activities.Activity_Main;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        FAPI.setUID("");
        FAPI.setToken("");
        FAPI.timeInContext = new JSONObject();
        AppCompatActivity_Ext.connected = true;
        Field shown = AppCompatActivity_Ext.class.getDeclaredField("notificationShowed");
        shown.setAccessible(true);
        shown.set(null, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity_Course_Recycle course(String username, String password, String name) throws Exception {
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        Activity_Login login = (Activity_Login) Host.follow();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        Host.click(login, R.id.email_sign_in_button);
        Activity courses = Host.follow();
        row(courses, R.id.coursesList, name).findViewById(R.id.courseButton).performClick();
        return (Activity_Course_Recycle) Host.follow();
    }

    private static View row(Activity activity, int list, String text) {
        RecyclerView rv = activity.findViewById(list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            Host.settle();
            ArrayList<View> found = new ArrayList<>();
            rv.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                View v = found.get(0);
                while (v.getParent() != rv) v = (View) v.getParent();
                return v;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static void press(Activity course, String row, int button) {
        row(course, R.id.activitiesList, row).findViewById(button).performClick();
        Host.settle();
    }

    @Test
    public void aQuestionnaireAndAFileAreDownloadedFromTheirRowsAndTheFileOpensThroughTheProvider() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton);
        assertEquals(course.getString(R.string.download_complete_questionnaire, "Evaluación de riesgos en la obra"), ShadowToast.getTextOfLatestToast());
        File[] stored = new File(course.getFilesDir(), "cuestionarios").listFiles();
        assertEquals(1, stored.length);
        assertTrue(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8).contains("\"pgid\":\"1247\"")); // with its questions

        press(course, "Guía de elementos", R.id.fileDownloadButton);
        assertEquals(course.getString(R.string.download_complete_file, "Guía de elementos de protección personal"), ShadowToast.getTextOfLatestToast());
        press(course, "Guía de elementos", R.id.fileViewButton);
        Intent view = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://com.beldedex.flip.provider/"));
        // the viewer reads it through the provider (left open: a provider's descriptors do not close under this JVM)
        InputStream in = course.getContentResolver().openInputStream(view.getData());
        assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Guía de EPP"));
    }

    @Test
    public void aDownloadIsDeletedAfterTheAlertWithItsFile() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton);
        File dir = new File(course.getFilesDir(), "cuestionarios");
        assertEquals(1, dir.listFiles().length);
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton); // downloaded: the button deletes
        Activity alert = Host.follow();
        Intent request = Host.followed;
        assertEquals(course.getString(R.string.delete_questionnaire), request.getStringExtra("text"));
        Host.click(alert, R.id.alertOkButton);
        Host.returnResult(alert, request, course);
        assertEquals(0, dir.listFiles().length);
        ShadowToast.reset();
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton); // the row is not local any more: it downloads again
        assertEquals(course.getString(R.string.download_complete_questionnaire, "Evaluación de riesgos en la obra"), ShadowToast.getTextOfLatestToast());
    }
}
