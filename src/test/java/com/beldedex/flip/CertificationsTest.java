package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Certification;
import com.beldedex.flip.activities.Activity_Certification_Recycle;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Login;
import com.beldedex.flip.activities.Activity_Main;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertificationsTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        FAPI.setUID(""); // a new process
        FAPI.setToken("");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity_Courses_Recycle logIn(String username, String password) throws Exception {
        Host.launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        Activity_Login login = (Activity_Login) Host.follow();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        Host.click(login, R.id.email_sign_in_button);
        return (Activity_Courses_Recycle) Host.follow();
    }

    private JSONObject cert(int crid) throws Exception {
        for (int i = 0; ; i++)
            if (server.seed().getJSONArray("certifications").getJSONObject(i).getInt("crid") == crid)
                return server.seed().getJSONArray("certifications").getJSONObject(i);
    }

    /** The list's row at the position, scrolled into view. */
    private static View row(Activity list, int position) {
        RecyclerView rows = list.findViewById(R.id.certificationsList);
        rows.scrollToPosition(position);
        Host.settle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsEachCertificationsStateAndOpensItsLinks() throws Exception {
        Activity_Courses_Recycle courses = logIn("ana.rojas", "flip123");
        Host.click(courses, R.id.certificationsLink);
        Activity list = Host.follow();
        assertTrue(list instanceof Activity_Certification_Recycle);
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.certificationsList)).getAdapter().getItemCount());

        View done = row(list, 0);
        assertEquals("Certificación en Inducción Corporativa", text(done, R.id.certificationTitle));
        assertEquals("100% " + list.getString(R.string.completed), text(done, R.id.certificationProgressBarText));
        assertTrue(text(done, R.id.certificationDate).endsWith(list.getString(R.string.deadline) + ": 31/03/2024"));
        assertEquals(list.getString(R.string.courses) + ": Inducción a la empresa", text(done, R.id.certificationCourses));
        // Enabled wins over the passed deadline: the certificate and its signed documents download.
        assertTrue(text(done, R.id.certificationButton).endsWith(list.getString(R.string.certification_download)));
        assertTrue(text(done, R.id.certificationSecondaryButton).endsWith(list.getString(R.string.certification_documents)));
        done.findViewById(R.id.certificationButton).performClick();
        assertEquals(FAPI.setting("api_url") + "archivos/certificado-1.pdf", Host.nextStarted().getDataString());
        done.findViewById(R.id.certificationSecondaryButton).performClick();
        assertEquals(FAPI.setting("api_url") + "archivos/documentos-1.pdf", Host.nextStarted().getDataString());

        View inCourse = row(list, 1);
        assertEquals("70% " + list.getString(R.string.completed), text(inCourse, R.id.certificationProgressBarText));
        assertEquals(list.getString(R.string.courses) + ": Inducción a la empresa, Seguridad en el trabajo", text(inCourse, R.id.certificationCourses));
        assertTrue(text(inCourse, R.id.certificationButton).endsWith(list.getString(R.string.certification_in_course)));
        View late = row(list, 2), failed = row(list, 3);
        assertTrue(text(late, R.id.certificationButton).endsWith(list.getString(R.string.certification_deadline_exceeded)));
        assertFalse(late.findViewById(R.id.certificationButton).isEnabled());
        assertEquals(list.getString(R.string.certification_failed), text(failed, R.id.certificationProgressBarText));
        assertTrue(text(failed, R.id.certificationButton).endsWith(list.getString(R.string.certification_fail_requisites)));
        assertEquals(View.GONE, failed.findViewById(R.id.certificationSecondaryButton).getVisibility());

        // With no app to open it, the link shows the error alert.
        done = row(list, 0);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        done.findViewById(R.id.certificationButton).performClick();
        Intent alert = Host.nextStarted();
        assertEquals(Activity_Alert.class.getName(), alert.getComponent().getClassName());
        assertEquals(list.getString(R.string.certification_download_error), alert.getStringExtra("text"));
    }

    @Test
    public void theCertificateShowsItsDocumentAndIsDownloadedAndShared() throws Exception {
        logIn("ana.rojas", "flip123");
        Activity view = Host.launch(Activity_Certification.class, new Intent().putExtra("crid", 1));
        String url = FAPI.setting("api_url") + "archivos/certificado-1.pdf";
        List<String> texts = Host.texts(view);
        assertTrue(texts.toString(), texts.containsAll(List.of("Certificación en Inducción Corporativa", "100%", "2024-03-31 23:59:59")));
        // The document is shown through the Drive viewer (an outside host: its page is not loaded here).
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + url,
                shadowOf((WebView) view.findViewById(R.id.certification_document)).getLastLoadedUrl());
        Host.click(view, R.id.certification_download);
        Intent download = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(url, download.getDataString());
        Host.click(view, R.id.certification_share);
        Intent share = Host.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(view.getString(R.string.certification_share, "Certificación en Inducción Corporativa", url), share.getStringExtra(Intent.EXTRA_TEXT));

        // One not yet granted has no link: download does nothing.
        view = Host.launch(Activity_Certification.class, new Intent().putExtra("crid", 2));
        Host.click(view, R.id.certification_download);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Another user's certification: the error alert, and the screen closes.
        view = Host.launch(Activity_Certification.class, new Intent().putExtra("crid", 5));
        assertEquals(view.getString(R.string.certification_invalid_error), Host.nextStarted().getStringExtra("text"));
        assertTrue(view.isFinishing());
    }
}
