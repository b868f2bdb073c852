package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTest {
    @Before
    public void filesAnew() throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache"); // a new process: the provider reads the (new) files dir again
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    private Activity_Course_Recycle course(String username, String password, String name) throws Exception {
        Activity courses = Host.logIn(username, password);
        Host.row(courses, R.id.coursesList, name).findViewById(R.id.courseButton).performClick();
        return (Activity_Course_Recycle) Host.follow();
    }

    private static void press(Activity course, String row, int button) {
        Host.row(course, R.id.activitiesList, row).findViewById(button).performClick();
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

    @Test
    public void aDownloadedQuestionnaireIsAnsweredOfflineAndSyncedWhenTheNetworkReturns() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton);
        Host.network(false);
        server.stop();
        press(course, "Evaluación de riesgos", R.id.activityButton);
        Activity quiz = Host.follow();
        ArrayList<View> alt = new ArrayList<>();
        quiz.getWindow().getDecorView().findViewsWithText(alt, "Usar elementos de protección personal", View.FIND_VIEWS_WITH_TEXT);
        alt.get(0).performClick();
        Host.settle();
        DB_Questionnaire_DataSource local = new DB_Questionnaire_DataSource(quiz);
        local.open();
        JSONArray pending = local.answersNeedToBeUpdated();
        local.close();
        assertEquals(1, pending.length());
        JSONObject row = pending.getJSONObject(0);
        assertFalse(row.getString("data").contains("4102")); // stored encrypted
        assertTrue(FAPI.encryption.decryptOrNull(row.getString("data")).contains("4102"));

        server = Host.startServer();
        Host.network(true);
        JSONObject st = null; // what the server keeps for her in the questionnaire
        for (int i = 0; i < server.seed().getJSONArray("courses").length(); i++)
            for (int j = 0; server.seed().getJSONArray("courses").getJSONObject(i).has("actividades") && j < server.seed().getJSONArray("courses").getJSONObject(i).getJSONArray("actividades").length(); j++)
                if (server.seed().getJSONArray("courses").getJSONObject(i).getJSONArray("actividades").getJSONObject(j).optInt("ccid") == 124)
                    st = server.seed().getJSONArray("courses").getJSONObject(i).getJSONArray("actividades").getJSONObject(j).getJSONObject("users").getJSONObject("103");
        assertTrue(st.getJSONObject("respuestas").getJSONObject("1242").toString().contains("4102"));
        assertEquals(row.getString("date"), st.getString("offline_date"));
        local.open();
        assertEquals(0, local.answersNeedToBeUpdated().length());
        local.close();
    }
}
