/*
 * Robolectric tests of the certification screens: the list's rows and links for each state, the
 * certificate viewer, the mandatory profile form, document signing and feedback, and the chain
 * that the courses home opens for a user with everything pending. The seed's first user has four
 * certifications in different states. The second has a pending profile, unsigned documents and a
 * certification to rate. Helpers scroll to rows, confirm forms with their delayed close and run a
 * whole signing step. cert reads the server's seed, which the server updates as the app posts, so
 * tests check both the screens and what was stored.
 */
package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Certification;
import com.beldedex.flip.activities.Activity_Certification_Feedback;
import com.beldedex.flip.activities.Activity_Certification_Recycle;
import com.beldedex.flip.activities.Activity_Certification_Sign;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Profile_Pending;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_User_DataSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertificationsTest extends AppTest {
    /** The seed's certification (seeded in crid order). */
    private JSONObject cert(int crid) throws Exception {
        // crid 1 is at index 0, so cert(5) reads the fifth entry.
        return server.seed().getJSONArray("certifications").getJSONObject(crid - 1);
    }

    /** The list's row at the position, scrolled into view. */
    private static View row(Activity list, int position) {
        RecyclerView rows = list.findViewById(R.id.certificationsList);
        // Scrolling and settling bind the holder. findViewHolderForAdapterPosition gives null for
        // a position that is not laid out, and itemView would then throw.
        rows.scrollToPosition(position);
        Host.settle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theListShowsEachCertificationsStateAndOpensItsLinks() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("ana.rojas", "flip123");
        Host.click(courses, R.id.certificationsLink);
        Activity list = Host.follow();
        assertTrue(list instanceof Activity_Certification_Recycle);
        // Only the logged-in user's four certifications are listed, though the seed holds at least
        // five.
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.certificationsList)).getAdapter().getItemCount());

        View done = row(list, 0);
        assertEquals("Certificación en Inducción Corporativa", Host.text(done, R.id.certificationTitle));
        // The progress text is the percentage, a space and the localized word for completed.
        assertEquals("100% " + list.getString(R.string.completed), Host.text(done, R.id.certificationProgressBarText));
        // Only the end is checked; the list shows the deadline as day/month/year.
        assertTrue(Host.text(done, R.id.certificationDate).endsWith(list.getString(R.string.deadline) + ": 31/03/2024"));
        assertEquals(list.getString(R.string.courses) + ": Inducción a la empresa", Host.text(done, R.id.certificationCourses));
        // Enabled wins over the passed deadline: the certificate and its signed documents download.
        assertTrue(Host.text(done, R.id.certificationButton).endsWith(list.getString(R.string.certification_download)));
        assertTrue(Host.text(done, R.id.certificationSecondaryButton).endsWith(list.getString(R.string.certification_documents)));
        done.findViewById(R.id.certificationButton).performClick();
        // Each link is the api_url setting followed by the file's relative path, carried as the
        // data of the started intent.
        assertEquals(FAPI.setting("api_url") + "archivos/certificado-1.pdf", Host.nextStarted().getDataString());
        done.findViewById(R.id.certificationSecondaryButton).performClick();
        assertEquals(FAPI.setting("api_url") + "archivos/documentos-1.pdf", Host.nextStarted().getDataString());

        View inCourse = row(list, 1);
        assertEquals("68% " + list.getString(R.string.completed), Host.text(inCourse, R.id.certificationProgressBarText));
        assertEquals(list.getString(R.string.courses) + ": Inducción a la empresa, Seguridad en el trabajo", Host.text(inCourse, R.id.certificationCourses));
        assertTrue(Host.text(inCourse, R.id.certificationButton).endsWith(list.getString(R.string.certification_in_course)));
        // Row 2's deadline has passed and row 3 failed its requisites; each button's text ends
        // with that state's string.
        View late = row(list, 2), failed = row(list, 3);
        assertTrue(Host.text(late, R.id.certificationButton).endsWith(list.getString(R.string.certification_deadline_exceeded)));
        // A passed deadline without the enabled state leaves the button disabled.
        assertFalse(late.findViewById(R.id.certificationButton).isEnabled());
        // A failed row shows the failure text in place of a percentage and has no secondary
        // button.
        assertEquals(list.getString(R.string.certification_failed), Host.text(failed, R.id.certificationProgressBarText));
        assertTrue(Host.text(failed, R.id.certificationButton).endsWith(list.getString(R.string.certification_fail_requisites)));
        assertEquals(View.GONE, failed.findViewById(R.id.certificationSecondaryButton).getVisibility());

        // With no app to open it, the link shows the error alert.
        done = row(list, 0);
        // The row is fetched again because scrolling to row 3 may have recycled the earlier view.
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, the case that leads to the alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        done.findViewById(R.id.certificationButton).performClick();
        Intent alert = Host.nextStarted();
        assertEquals(Activity_Alert.class.getName(), alert.getComponent().getClassName());
        assertEquals(list.getString(R.string.certification_download_error), alert.getStringExtra("text"));
    }

    @Test
    public void theCertificateShowsItsDocumentAndIsDownloadedAndShared() throws Exception {
        Host.logIn("ana.rojas", "flip123");
        // Only the crid extra is passed; the login above supplies the session.
        Activity view = Host.launch(Activity_Certification.class, new Intent().putExtra("crid", 1));
        String url = FAPI.setting("api_url") + "archivos/certificado-1.pdf";
        List<String> texts = Host.texts(view);
        // Here the deadline appears in the server's raw form, unlike the list's day/month/year.
        assertTrue(texts.toString(), texts.containsAll(List.of("Certificación en Inducción Corporativa", "100%", "2024-03-31 23:59:59")));
        // The document is shown through the Drive viewer (an outside host: its page is not loaded here).
        WebView document = view.findViewById(R.id.certification_document);
        // The file URL is URL-encoded as UTF-8 into the viewer's url query parameter.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + URLEncoder.encode(url, UTF_8),
                shadowOf(document).getLastLoadedUrl());
        // A resource of the viewer's page that fails to load (a font, say) leaves the document shown.
        shadowOf(document).getWebViewClient().onReceivedError(document, request(false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertFalse(view.isFinishing());
        Host.click(view, R.id.certification_download);
        Intent download = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // Download opens the same file URL that the viewer shows.
        assertEquals(url, download.getDataString());
        Host.click(view, R.id.certification_share);
        Intent share = Host.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the string resource formatted with the title and the URL.
        assertEquals(view.getString(R.string.certification_share, "Certificación en Inducción Corporativa", url), share.getStringExtra(Intent.EXTRA_TEXT));

        // One not yet granted has no link: download does nothing.
        view = Host.launch(Activity_Certification.class, new Intent().putExtra("crid", 2));
        Host.click(view, R.id.certification_download);
        // A null next intent means nothing was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Another user's certification: the error alert, and the screen closes.
        view = Host.launch(Activity_Certification.class, new Intent().putExtra("crid", 5));
        // crid 5 belongs to the second user, so for this user the screen starts the invalid alert
        // and finishes.
        assertEquals(view.getString(R.string.certification_invalid_error), Host.nextStarted().getStringExtra("text"));
        assertTrue(view.isFinishing());
    }

    /** The WebView's request of a page (the main frame) or of one of its resources. */
    private static WebResourceRequest request(boolean page) {
        // A dynamic proxy implements the interface: isForMainFrame returns the flag and every
        // other method returns null. Only isForMainFrame and methods returning objects may be
        // called on it, since a primitive result would fail unboxing null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? page : null);
    }

    private static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Confirms the form; a valid one shows its success text and closes 5 s later. */
    private static void confirm(Activity form) {
        Host.click(form, R.id.confirmButton);
        // The success text shows first and the close waits 5 s. Idling the main looper that long
        // runs the close, and settle lets the result go through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.settle();
    }

    @Test
    public void theProfileFormChecksItsFieldsAndStoresThem() throws Exception {
        Host.logIn("pedro.soto", "clave456");
        Activity form = Host.follow(); // the pending profile opens on the courses home
        assertTrue(form instanceof Activity_Profile_Pending);
        // The labels appear together with the name and RUT prefilled from the server.
        assertTrue(Host.texts(form).containsAll(List.of("RUT", "Nombres", "Apellidos", "N° de serie de la cédula", "Teléfono móvil", "Pedro", "9.876.543-3")));
        assertFalse(field(form, R.id.profileEmail).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.cancelButton).getVisibility()); // mandatory: no way out but a valid form
        // The form stays open on back while the profile is mandatory.
        form.onBackPressed();
        assertFalse(form.isFinishing());

        // The RUT is formatted as it is typed, the cursor kept at its end.
        EditText rut = field(form, R.id.profileRUT);
        rut.setText("");
        // Each append reformats the whole text: the last digit goes after a dash and the rest is
        // grouped in threes with dots. For example, 1234 shows as 123-4 and 1234567 as 123.456-7.
        String[] shown = {"1", "1-2", "12-3", "123-4", "1.234-5", "12.345-6", "123.456-7", "1.234.567-8", "12.345.678-9"};
        for (int i = 0; i < shown.length; i++) {
            rut.getText().append((char) ('1' + i));
            assertEquals(shown[i], rut.getText().toString());
        }
        // After the last reformat, the cursor sits at the text's end, so typing goes on appending.
        assertEquals(rut.length(), rut.getSelectionStart());

        // The server's field errors are shown on their fields.
        rut.setText("9.876.543-3");
        // A valid RUT with a too-short phone and an empty serial number; the server rejects both.
        field(form, R.id.profilePhone).setText("12");
        confirm(form);
        // Each error is the server's message set on its own field, and the form stays open.
        assertEquals("El teléfono no es válido.", field(form, R.id.profilePhone).getError().toString());
        assertEquals("Este campo es obligatorio.", field(form, R.id.profileSerie).getError().toString());
        assertFalse(form.isFinishing());

        field(form, R.id.profileSerie).setText("B123456789");
        // Typed without a plus.
        field(form, R.id.profilePhone).setText("56955501234");
        confirm(form);
        assertTrue(Host.texts(form).contains(form.getString(R.string.profile_success)));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject pedro = server.seed().getJSONArray("users").getJSONObject(1);
        // Index 1 is this user; the seed stores the phone with a leading plus.
        assertEquals("+56955501234", pedro.getString("phone"));
        assertEquals("B123456789", pedro.getString("serie_carnet"));
        // Accepting the form clears the server's pending-profile flag.
        assertFalse(pedro.getBoolean("perfil_pendiente"));
        // The local user table holds the same phone as the server.
        DB_User_DataSource users = new DB_User_DataSource(form);
        users.open();
        assertEquals("+56955501234", users.userAsJSONObject().getString("phone"));
        users.close();
    }

    /** From the sign screen: confirms its document, signs it in the form that opens, and hands the result back. */
    private Activity signNext(Activity sign) throws Exception {
        Host.click(sign, R.id.confirmButton);
        Activity form = Host.follow();
        // Read right after follow, before confirming can start anything else.
        Intent request = Host.followed;
        assertTrue(form instanceof Activity_Profile_Pending);
        confirm(form);
        assertTrue(Host.texts(form).contains(form.getString(R.string.sign_success)));
        // Handing the result back lets the sign screen move on to its next document or report that
        // none is left.
        Host.returnResult(form, request, sign);
        return form;
    }

    @Test
    public void eachPendingDocumentIsSignedUntilNoneIsLeft() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("pedro.soto", "clave456");
        // Consumes the profile form's intent so that the next follow reaches the certifications
        // list.
        Host.nextStarted(); // the pending profile, left for later
        Host.click(courses, R.id.certificationsLink);
        Activity list = Host.follow();
        View row = row(list, 0);
        // While documents wait for a signature, the main button is hidden and the secondary one
        // asks to sign.
        assertEquals(View.GONE, row.findViewById(R.id.certificationButton).getVisibility());
        assertTrue(Host.text(row, R.id.certificationSecondaryButton).endsWith(list.getString(R.string.certification_sign)));
        row.findViewById(R.id.certificationSecondaryButton).performClick();
        Activity sign = Host.follow();
        // Kept to return the sign screen's result to the list at the end.
        Intent signRequest = Host.followed;
        WebView document = sign.findViewById(R.id.signsDocument);
        // The first document shown is documento-2, with its path encoded into the viewer URL.
        assertTrue(shadowOf(document).getLastLoadedUrl().endsWith("url=" + URLEncoder.encode(FAPI.setting("api_url") + "archivos/documento-2.pdf", UTF_8)));

        // The first document's form asks to confirm the data the server shows, here the card's serial number.
        Host.click(sign, R.id.confirmButton);
        Activity form = Host.follow();
        Intent request = Host.followed;
        assertTrue(Host.texts(form).containsAll(List.of(form.getString(R.string.signs_docs_sign_title), "RUT del firmante", "Confirma el N° de serie de tu cédula")));
        assertEquals(View.GONE, field(form, R.id.profileEmail).getVisibility());
        // The signer's RUT is shown but locked; only the requested data can be edited.
        assertFalse(field(form, R.id.profileRUT).isEnabled());
        field(form, R.id.profileSerie).setText("B123456789");
        confirm(form);
        Host.returnResult(form, request, sign);
        // After the first signature, the screen loads the other document.
        assertTrue(shadowOf(document).getLastLoadedUrl().endsWith("archivos%2Fdocumento-1.pdf"));

        // The next one asks no data again; after it none is left: the screen says so and closes.
        form = signNext(sign);
        // This form has no data to ask for, so its profile fields are hidden.
        assertEquals(View.GONE, form.findViewById(R.id.profileFormContainer).getVisibility());
        assertEquals(sign.getString(R.string.signs_docs_no_docs), Host.nextStarted().getStringExtra("text"));
        assertTrue(sign.isFinishing());
        for (int i = 0; i < 2; i++) {
            // Both documents of the second user's certification carry a signature with the
            // confirmed serial number.
            JSONObject firma = cert(5).getJSONArray("documentos").getJSONObject(i).getJSONObject("firma");
            assertEquals("B123456789", firma.getString("serie_carnet"));
        }
        // The server no longer has signatures pending for the user.
        assertFalse(server.seed().getJSONArray("users").getJSONObject(1).getBoolean("firmas_pendientes"));

        // The list, refreshed, offers the signed documents.
        Host.returnResult(sign, signRequest, list);
        row = row(list, 0);
        assertTrue(Host.text(row, R.id.certificationSecondaryButton).endsWith(list.getString(R.string.certification_documents)));
        // The main button shows again once nothing waits for a signature.
        assertEquals(View.VISIBLE, row.findViewById(R.id.certificationButton).getVisibility());
    }

    @Test
    public void feedbackIsSentOrLeftEmptyAndThenTheCertificateOpens() throws Exception {
        Host.logIn("pedro.soto", "clave456");
        Host.nextStarted(); // the pending profile
        // Launched with no extras: the screen finds the certification to rate itself and shows its
        // title and percentage.
        Activity_Certification_Feedback feedback = Host.launch(Activity_Certification_Feedback.class, new Intent());
        assertTrue(Host.texts(feedback).containsAll(List.of("Certificación en Inducción Corporativa", "88%")));
        // With no text, the button only starts an alert with the no-feedback message.
        Host.click(feedback, R.id.certification_feedback_button);
        assertEquals(feedback.getString(R.string.certification_sent_no_feedback), Host.nextStarted().getStringExtra("text"));

        field(feedback, R.id.certification_feedback).setText("Me sirvió mucho.");
        // Turns sharing on before sending.
        feedback.findViewById(R.id.certification_share).performClick();
        Host.click(feedback, R.id.certification_feedback_button);
        // The comparison is on the serialized JSON, so the key order and the exact text matter.
        assertEquals("{\"texto\":\"Me sirvió mucho.\",\"share\":true}", cert(5).getJSONObject("feedback").toString());
        // After sending, the screen closes and opens the certificate with crid 5.
        assertTrue(feedback.isFinishing());
        Intent certificate = Host.nextStarted();
        assertEquals(Activity_Certification.class.getName(), certificate.getComponent().getClassName());
        assertEquals(5, certificate.getIntExtra("crid", 0));

        // Leaving asks first, then sends empty feedback.
        cert(5).remove("feedback");
        // Clearing the stored feedback makes the certification rateable again.
        feedback = Host.launch(Activity_Certification_Feedback.class, new Intent());
        // The left action bar button asks before leaving.
        feedback.getActionBarLeftButton().performClick();
        Activity ask = Host.follow();
        Intent request = Host.followed;
        assertTrue(Host.texts(ask).contains(feedback.getString(R.string.certification_feedback_exit_question)));
        Host.click(ask, R.id.alertOkButton);
        Host.returnResult(ask, request, feedback);
        // Confirming the exit posts an empty text with sharing off, and the certificate then
        // opens.
        assertEquals("{\"texto\":\"\",\"share\":false}", cert(5).getJSONObject("feedback").toString());
        assertEquals(Activity_Certification.class.getName(), Host.nextStarted().getComponent().getClassName());

        // None left to rate: the screen says so and closes.
        feedback = Host.launch(Activity_Certification_Feedback.class, new Intent());
        // With feedback already stored, there is nothing to rate: the error text shows and the
        // screen finishes.
        assertEquals(feedback.getString(R.string.certification_feedback_no_certification_error), Host.nextStarted().getStringExtra("text"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void theCoursesHomeLeadsThroughProfileSignaturesAndFeedback() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("pedro.soto", "clave456");
        Activity form = Host.follow();
        Intent request = Host.followed;
        field(form, R.id.profileSerie).setText("B123456789");
        field(form, R.id.profilePhone).setText("+56955501234");
        confirm(form);
        // The completed form's result, back on the home, leads it on to the signatures question.
        Host.returnResult(form, request, courses);

        Activity ask = Host.follow();
        request = Host.followed;
        assertTrue(Host.texts(ask).contains(courses.getString(R.string.signs_description)));
        Host.click(ask, R.id.alertOkButton);
        Host.returnResult(ask, request, courses);
        Activity list = Host.follow(); // it opens the first certification waiting for a signature
        Intent listRequest = Host.followed;
        // The list starts the sign screen itself, so a second follow reaches it.
        Activity sign = Host.follow();
        request = Host.followed;
        assertTrue(sign instanceof Activity_Certification_Sign);
        // Two documents wait, so two signing steps are needed.
        signNext(sign);
        signNext(sign);
        assertEquals(sign.getString(R.string.signs_docs_no_docs), Host.nextStarted().getStringExtra("text"));
        Host.returnResult(sign, request, list);

        // Back on the home, GET user/{uid} tells what is still pending: the feedback.
        list.onBackPressed();
        // Returning the list's result to the home triggers the check that opens feedback.
        Host.returnResult(list, listRequest, courses);
        assertTrue(Host.follow() instanceof Activity_Certification_Feedback);
        // Feedback is the only step left: nothing else was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
