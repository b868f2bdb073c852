/*
 * Exercises the app's offline features under Robolectric: downloading questionnaires, files,
 * videos and whole courses, using them with the network off, and sending locally stored answers
 * and progress once the network returns. Each test logs in through Host, taps buttons inside list
 * rows, and follows the screens those taps start. The inherited test server is stopped, then
 * restarted, around the offline part. Results are checked in three places: toasts and alert texts,
 * files under the app's files directory together with rows read through the local data sources,
 * and the server's seed JSON, which kept() searches for each user's record in an activity.
 */
package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Video;
import com.beldedex.flip.activities.Activity_Video_Question;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;
import com.beldedex.flip.databases.DB_Videos_DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTest {
    /**
     * Runs before every test, because several tests start Activity_Video and read its mediaPlayer.
     */
    @Before
    public void mediaPlayer() {
        Host.mediaPlayer();
    }

    /**
     * Logs in, taps the course button in the courses-list row that matches name, and returns the
     * screen that tap started. The cast fails if that screen is not Activity_Course_Recycle.
     */
    private Activity_Course_Recycle course(String username, String password, String name) throws Exception {
        Activity courses = Host.logIn(username, password);
        Host.row(courses, R.id.coursesList, name).findViewById(R.id.courseButton).performClick();
        return (Activity_Course_Recycle) Host.follow();
    }

    /** The network drops and the server stops (the network alert opens); the course opened again, offline. */
    private Activity_Course_Recycle reopenedOffline(Activity_Course_Recycle course) throws Exception {
        Host.network(false);
        server.stop();
        assertEquals(course.getString(R.string.no_network), Host.nextStarted().getStringExtra("text"));
        // The course is launched again with its original intent so that its list is rebuilt while
        // offline. Callers then expect only downloaded rows to be listed.
        return Host.launch(Activity_Course_Recycle.class, course.getIntent());
    }

    /**
     * Taps a button inside the activities-list row that matches row, then lets pending work settle
     * so that downloads and toasts started by the tap are done before the caller asserts.
     */
    private static void press(Activity course, String row, int button) {
        Host.row(course, R.id.activitiesList, row).findViewById(button).performClick();
        Host.settle();
    }

    @Test
    public void aQuestionnaireAndAFileAreDownloadedFromTheirRowsAndTheFileOpensThroughTheProvider() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton);
        assertEquals(course.getString(R.string.download_complete_questionnaire, "Evaluación de riesgos en la obra"), ShadowToast.getTextOfLatestToast());
        // A single download must leave exactly one file in cuestionarios. Its JSON holds the entry
        // with pgid 1247, so the questions are stored along with the questionnaire.
        File[] stored = new File(course.getFilesDir(), "cuestionarios").listFiles();
        assertEquals(1, stored.length);
        assertTrue(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8).contains("\"pgid\":\"1247\"")); // with its questions

        press(course, "Guía de elementos", R.id.fileDownloadButton);
        assertEquals(course.getString(R.string.download_complete_file, "Guía de elementos de protección personal"), ShadowToast.getTextOfLatestToast());
        press(course, "Guía de elementos", R.id.fileViewButton);
        // Viewing a downloaded file starts an ACTION_VIEW intent. Its data is a content URI under
        // the app's provider authority, not a file path.
        Intent view = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://com.beldedex.flip.provider/"));
        // the viewer reads it through the provider (left open: a provider's descriptors do not close under this JVM)
        InputStream in = course.getContentResolver().openInputStream(view.getData());
        // The text read back starts with the downloaded file's content, which shows that the URI
        // resolves to that file.
        assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Guía de EPP"));
    }

    @Test
    public void aDownloadIsDeletedAfterTheAlertWithItsFile() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton);
        File dir = new File(course.getFilesDir(), "cuestionarios");
        assertEquals(1, dir.listFiles().length);
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton); // downloaded: the button deletes
        // The second tap opens a confirmation alert. Host.followed keeps the intent that started
        // it, which is needed below to hand the alert's result back.
        Activity alert = Host.follow();
        Intent request = Host.followed;
        assertEquals(course.getString(R.string.delete_questionnaire), request.getStringExtra("text"));
        Host.click(alert, R.id.alertOkButton);
        // Pressing OK is not enough on its own: the file is gone only after the alert's result
        // reaches the course screen.
        Host.returnResult(alert, request, course);
        assertEquals(0, dir.listFiles().length);
        // The toast is reset because the earlier download left the same text behind. The assertion
        // below must see a toast from the new download.
        ShadowToast.reset();
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton); // the row is not local any more: it downloads again
        assertEquals(course.getString(R.string.download_complete_questionnaire, "Evaluación de riesgos en la obra"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedQuestionnaireIsAnsweredOfflineAndSyncedWhenTheNetworkReturns() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton);
        // From here the network is off and the server stopped, so the tapped answer can only go to
        // local storage.
        Host.network(false);
        server.stop();
        press(course, "Evaluación de riesgos", R.id.activityButton);
        Activity quiz = Host.follow();
        ArrayList<View> alt = new ArrayList<>();
        // The option is found by its visible text and clicked, like a user's tap.
        quiz.getWindow().getDecorView().findViewsWithText(alt, "Usar elementos de protección personal", View.FIND_VIEWS_WITH_TEXT);
        alt.get(0).performClick();
        Host.settle();
        DB_Questionnaire_DataSource local = new DB_Questionnaire_DataSource(quiz);
        local.open();
        // Exactly one pending row is expected for the one tapped option.
        JSONArray pending = local.answersNeedToBeUpdated();
        local.close();
        assertEquals(1, pending.length());
        JSONObject row = pending.getJSONObject(0);
        assertFalse(row.getString("data").contains("4102")); // stored encrypted
        assertTrue(FAPI.encryption.decryptOrNull(row.getString("data")).contains("4102"));
        press(course, "Evaluación de riesgos", R.id.activityButton); // opened again: the stored answer shows
        alt.clear();
        Host.follow().getWindow().getDecorView().findViewsWithText(alt, "Usar elementos de protección personal", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(((CompoundButton) alt.get(0)).isChecked());

        // Restarting the server and turning the network back on starts the upload. kept() then
        // reads what the server holds for user 103 in activity 124.
        server = server.restart();
        Host.network(true);
        JSONObject st = kept("ccid", 124, "103");
        assertTrue(st.getJSONObject("respuestas").getJSONObject("1242").toString().contains("4102"));
        // The server keeps the date stored with the local answer as offline_date, so the time of
        // the offline answer survives the sync.
        assertEquals(row.getString("date"), st.getString("offline_date"));
        local.open();
        // After the sync the pending list is empty, so the same answer is not sent a second time.
        assertEquals(0, local.answersNeedToBeUpdated().length());
        local.close();
    }

    /** What the server keeps for the user in the activity whose key (ccid, vcid) is id. */
    private JSONObject kept(String key, int id, String uid) throws Exception {
        // Walks every course's actividades array and returns the users entry for uid in the first
        // activity whose key field equals id. A course with no actividades is skipped by the loop
        // condition. An activity that lacks the key reads as 0 through optInt. The result is null
        // when no activity matches or the user has no entry. Example: kept("ccid", 124, "103")
        // returns the "103" object under users of the activity with ccid 124.
        JSONArray courses = server.seed().getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++)
            for (int j = 0; courses.getJSONObject(i).has("actividades") && j < courses.getJSONObject(i).getJSONArray("actividades").length(); j++)
                if (courses.getJSONObject(i).getJSONArray("actividades").getJSONObject(j).optInt(key) == id)
                    return courses.getJSONObject(i).getJSONArray("actividades").getJSONObject(j).getJSONObject("users").optJSONObject(uid);
        return null;
    }

    @Test
    public void eachActivitysPendingAnswersAreSyncedToItselfAndItsUser() throws Exception {
        Activity courses = Host.logIn("cmunoz", "doble789");
        Host.network(false);
        DB_Questionnaire_DataSource local = new DB_Questionnaire_DataSource(courses); // given offline to two questionnaires by two users
        local.open();
        // Four answers are stored offline: keys 1241 and 1242 in activity 124 for user 101, and
        // key 1421 in activity 142 for user 103 and again for user 101. Each is stored encrypted,
        // with the offline date.
        for (String[] a : new String[][]{{"124", "1241", "101"}, {"124", "1242", "101"}, {"142", "1421", "103"}, {"142", "1421", "101"}})
            local.setAnswer(a[0], a[1], FAPI.encryption.encryptOrNull("{\"" + a[1] + "\":{\"resp\":[\"1\"]}}"), a[2], FAPI.getOfflineTokenDateFormat());
        local.close();
        Host.network(true);
        // The expected key sets show that answers are grouped by both activity and user. User
        // 101's two answers arrive together in 124, and the two 1421 answers in 142 land
        // separately under 103 and under 101.
        assertEquals(Set.of("1241", "1242"), kept("ccid", 124, "101").getJSONObject("respuestas").keySet());
        assertEquals(Set.of("1421"), kept("ccid", 142, "103").getJSONObject("respuestas").keySet());
        assertEquals(Set.of("1421"), kept("ccid", 142, "101").getJSONObject("respuestas").keySet());
    }

    @Test
    public void aWholeCourseIsDownloadedAfterItsAlertAndDeletedAfterTheOther() throws Exception {
        Activity_Courses_Recycle courses = Host.logIn("cmunoz", "doble789");
        // On a course that is not yet downloaded this button asks to confirm the download. Later
        // in this test the same button asks to confirm deletion.
        Host.row(courses, R.id.coursesList, "Seguridad en el trabajo").findViewById(R.id.courseDownloadButton).performClick();
        Activity alert = Host.follow();
        Intent request = Host.followed;
        assertEquals(courses.getString(R.string.confirm_download_course), request.getStringExtra("text"));
        Host.click(alert, R.id.alertOkButton);
        Host.returnResult(alert, request, courses);
        for (String dir : new String[]{"videos", "podcasts", "cuestionarios", "file_activities"}) // the video, the podcast, the questionnaire, the file
            assertTrue(dir, new File(courses.getFilesDir(), dir).listFiles()[0].length() > 0);
        DB_Videos_DataSource videos = new DB_Videos_DataSource(courses);
        videos.open();
        // The size recorded in the local videos table must equal the file's length on disk.
        assertEquals(new File(courses.getFilesDir(), "videos/121_prevencion-intro").length(), videos.getFile("121_prevencion-intro").getLong("size"));
        videos.close();

        Host.row(courses, R.id.coursesList, "Seguridad en el trabajo").findViewById(R.id.courseDownloadButton).performClick();
        alert = Host.follow();
        request = Host.followed;
        assertEquals(courses.getString(R.string.confirm_delete_course_activities), request.getStringExtra("text"));
        Host.click(alert, R.id.alertOkButton);
        Host.returnResult(alert, request, courses);
        for (String dir : new String[]{"videos", "podcasts", "cuestionarios", "file_activities"})
            assertEquals(dir, 0, new File(courses.getFilesDir(), dir).listFiles().length);
    }

    @Test
    public void aDownloadedVideoPlaysOfflineAndItsProgressAndViewAreSyncedOnce() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Introducción a la prevención", R.id.activityDownloadButton);
        assertEquals(course.getString(R.string.download_complete, "Introducción a la prevención de riesgos"), ShadowToast.getTextOfLatestToast());
        course = reopenedOffline(course); // what is downloaded
        String shown = String.join("|", Host.texts(course));
        // Offline, the downloaded video is still listed while the interview row, which was not
        // downloaded, is not.
        assertTrue(shown, shown.contains("Introducción a la prevención") && !shown.contains("Entrevista"));
        Host.row(course, R.id.activitiesList, "Introducción a la prevención").findViewById(R.id.activityButton).performClick();
        ActivityController<Activity_Video> player = Host.followPlaying();
        assertTrue(player.get().mediaPlayer.isPlaying());
        // Ten seconds of playback are simulated before backing out of the player.
        Host.play(10000);
        player.get().onBackPressed();
        // The player's result is handed back to the course screen, and the row's progress text
        // then reads 3%.
        Host.returnResult(player.get(), Host.followed, course);
        assertEquals("3%", Host.text(Host.row(course, R.id.activitiesList, "Introducción a la prevención"), R.id.activityProgressBarText));

        server = server.restart();
        // The server's progress is removed and its view count read first, so the assertions below
        // can pass only through a fresh upload.
        kept("vcid", 121, "103").remove("progress");
        int views = kept("vcid", 121, "103").optInt("views");
        Host.network(true);
        assertEquals("3", kept("vcid", 121, "103").getString("progress"));
        assertEquals(views + 1, kept("vcid", 121, "103").getInt("views"));
        // Switching the network off and on again must not resend. The views count stays one above
        // the count read before the sync.
        Host.network(false);
        Host.network(true); // nothing left to send
        assertEquals(views + 1, kept("vcid", 121, "103").getInt("views"));
    }

    /** The current user's time in the downloaded video 121, kept on the device for the sync. */
    private static void watched(Activity activity, String time) {
        DB_Videos_DataSource videos = new DB_Videos_DataSource(activity);
        videos.open();
        videos.updateTimeDuration("121", "100", time);
        videos.changeUpdateStatus("121", 1);
        videos.close();
    }

    @Test
    public void eachUsersProgressInADownloadIsSyncedOnlyWhileThatUserIsIn() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Introducción a la prevención", R.id.activityDownloadButton);
        FAPI.logOut(course);
        Activity courses = Host.logIn("ana.rojas", "flip123"); // her copy of the download, after his
        // The second user stores 40 for the same downloaded video, then logs out.
        watched(courses, "40");
        FAPI.logOut(courses);
        courses = Host.logIn("cmunoz", "doble789");
        Host.network(false);
        watched(courses, "3");
        // The server's progress for the logged-in user 103 is cleared, so the value 3 must come
        // from this sync and not from the other user's 40.
        kept("vcid", 121, "103").remove("progress");
        Host.network(true);
        assertEquals("3", kept("vcid", 121, "103").getString("progress"));
    }

    @Test
    public void aDownloadedVideosRightAnswerGivesAFullLocalEvaluation() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Introducción a la prevención", R.id.activityDownloadButton);
        Host.row(course, R.id.activitiesList, "Introducción a la prevención").findViewById(R.id.activityButton).performClick();
        ActivityController<Activity_Video> player = Host.followPlaying();
        Host.play(60000); // on to its question
        ActivityController<Activity_Video_Question> question = Host.followPlaying();
        // The player is paused and stopped while the question screen is in front.
        player.pause().stop();
        ((RadioButton) Host.find(question.get().findViewById(R.id.linear_video_question), RadioGroup.class).findViewWithTag("1")).setChecked(true);
        Host.button(question.get(), question.get().getString(R.string.answer)).performClick();
        Host.play(200);
        Host.button(question.get(), question.get().getString(R.string.continue_)).performClick();
        assertTrue(question.get().isFinishing());
        // The player is brought back after the question screen finishes. Backing out then returns
        // local_evaluation in the result intent; 100 is expected, and -1 would mean the extra was
        // never set.
        player.restart().resume();
        player.get().onBackPressed();
        assertEquals(100, shadowOf(player.get()).getResultIntent().getIntExtra("local_evaluation", -1));
    }

    @Test
    public void aDownloadWhoseQuestionsCannotBeReadClosesWithAMessage() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Introducción a la prevención", R.id.activityDownloadButton);
        DB_Videos_DataSource videos = new DB_Videos_DataSource(course);
        videos.open();
        videos.saveUserAnswers("121", new JSONArray("[{\"pgid\": \"1211\", \"type\": \"1\"}]")); // stored without its text and time
        videos.close();
        Host.row(course, R.id.activitiesList, "Introducción a la prevención").findViewById(R.id.activityButton).performClick();
        ActivityController<Activity_Video> player = Host.followPlaying();
        // The stored question cannot be read, so the video failure alert is started and the player
        // finishes instead of playing.
        assertEquals(course.getString(R.string.activity_fail_url, "video"), Host.nextStarted().getStringExtra("text"));
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void vimeoAndDriveVideosDownloadAndPlayOffline() throws Exception {
        Activity_Course_Recycle course = course("ana.rojas", "flip123", "Videos de apoyo");
        press(course, "Orden y aseo", R.id.activityDownloadButton);
        press(course, "Levantamiento manual", R.id.activityDownloadButton);
        course = reopenedOffline(course);
        // Each entry gives the row text, the expected file name under videos and the expected
        // duration in milliseconds. The player must take its data source from that local file.
        for (Object[] v : new Object[][]{{"Orden y aseo", "152_76979871", 140000}, {"Levantamiento manual", "153_1Zx9-carga-manual", 75000}}) {
            Host.row(course, R.id.activitiesList, (String) v[0]).findViewById(R.id.activityButton).performClick();
            ActivityController<Activity_Video> player = Host.followPlaying();
            assertTrue(player.get().mediaPlayer.isPlaying());
            assertEquals(DataSource.toDataSource(new File(course.getFilesDir(), "videos/" + v[1]).getPath()), shadowOf(player.get().mediaPlayer).getDataSource());
            assertEquals(v[2], player.get().mediaPlayer.getDuration());
            player.get().onBackPressed();
            Host.returnResult(player.get(), Host.followed, course);
        }
    }

    @Test
    public void aCorruptDownloadIsDeletedWhenOpened() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Introducción a la prevención", R.id.activityDownloadButton);
        File file = new File(course.getFilesDir(), "videos/121_prevencion-intro");
        Files.write(file.toPath(), new byte[10]); // cut short
        Host.row(course, R.id.activitiesList, "Introducción a la prevención").findViewById(R.id.activityButton).performClick();
        Host.followPlaying();
        // The cut-short file raises the corrupt-file alert. The file is then deleted and its
        // recorded size is cleared from the local table.
        assertEquals(course.getString(R.string.file_corrupt), Host.nextStarted().getStringExtra("text"));
        assertFalse(file.exists());
        DB_Videos_DataSource videos = new DB_Videos_DataSource(course);
        videos.open();
        assertFalse(videos.getFile("121_prevencion-intro").has("size"));
        videos.close();
    }

    @Test
    public void aFailedDownloadIsReportedAndLeavesNoRow() throws Exception {
        server.seed().getJSONObject("youtube").remove("prevencion-intro"); // the server cannot resolve its media
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Introducción a la prevención", R.id.activityDownloadButton);
        // The failure alert lists the failed title in brackets. No file remains under videos, and
        // the local row for activity 121 is empty.
        assertEquals(course.getString(R.string.error_download_single, "[Introducción a la prevención de riesgos]"), Host.nextStarted().getStringExtra("text"));
        assertEquals(0, new File(course.getFilesDir(), "videos").listFiles().length);
        DB_Videos_DataSource videos = new DB_Videos_DataSource(course);
        videos.open();
        assertEquals(0, videos.activityAsJSONObject("121").length());
        videos.close();
    }

    @Test
    public void aDownloadCarriesOverToTheNextUserOfTheDevice() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton);
        // The app's database is opened directly to blank post_name and description on the stored
        // questionnaire rows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(course.getDatabasePath("flip.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("update cuestionario set post_name = null, description = null"); // as stored before version 36 added them
        db.close();
        FAPI.logOut(course);
        course = course("ana.rojas", "flip123", "Seguridad en el trabajo");
        // After one user logs out and another logs in, the row still counts as downloaded. The
        // second user's tap therefore opens the delete alert instead of downloading again.
        press(course, "Evaluación de riesgos", R.id.activityDownloadButton); // hers too: the button deletes
        assertEquals(course.getString(R.string.delete_questionnaire), Host.nextStarted().getStringExtra("text"));
    }
}
