/*
 * Robolectric tests that drive the video and podcast players end to end. Each test logs in through
 * Host, opens a course, taps an activity row and follows the started player. It then advances the
 * clock with Host.play and checks the player, the server's seed JSON and the course row shown
 * after the result returns. The seed comes from the server field and is shared mutable state:
 * tests edit it before opening an activity and read it back through state(). Host.mediaPlayer()
 * runs before each test, and a test that needs another player behaviour calls its overload with an
 * error code.
 */
package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Login;
import com.beldedex.flip.activities.Activity_BaseActivity;
import com.beldedex.flip.activities.Activity_Podcast;
import com.beldedex.flip.activities.Activity_Podcast_Question;
import com.beldedex.flip.activities.Activity_Rating_Podcast;
import com.beldedex.flip.activities.Activity_Video;
import com.beldedex.flip.activities.Activity_Video_Question;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Rating_DataSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends AppTest {
    @Before
    public void mediaPlayer() {
        Host.mediaPlayer();
    }

    /**
     * Opens the course used by most tests in this class.
     */
    private Activity_Course_Recycle course(String username, String password) throws Exception {
        return course(username, password, "Seguridad en el trabajo");
    }

    /**
     * Logs in, taps the course button in the row with that name and follows the activity it
     * starts; the cast throws ClassCastException if any other activity was started.
     */
    private Activity_Course_Recycle course(String username, String password, String name) throws Exception {
        Activity_Courses_Recycle courses = Host.logIn(username, password);
        Host.row(courses, R.id.coursesList, name).findViewById(R.id.courseButton).performClick();
        return (Activity_Course_Recycle) Host.follow();
    }

    /**
     * T is inferred from the caller's assignment, so a wrong target type only fails when the
     * caller uses the result.
     */
    private <T extends Activity> ActivityController<T> play(Activity course, String title) throws Exception {
        Host.row(course, R.id.activitiesList, title).findViewById(R.id.activityButton).performClick();
        return Host.followPlaying();
    }

    /**
     * Reads users.<uid> of the activity at that index in the seed's second course. It gives an
     * empty object when the activity has no users, but optJSONObject gives null when users exists
     * without that uid.
     */
    private JSONObject state(int activity, String uid) throws Exception {
        JSONObject users = server.seed().getJSONArray("courses").getJSONObject(1).getJSONArray("actividades").getJSONObject(activity).optJSONObject("users");
        return users == null ? new JSONObject() : users.optJSONObject(uid);
    }

    @Test
    public void aVideoPlaysFromItsYoutubeIdAndItsProgressReachesTheCourse() throws Exception {
        server.seed().getJSONArray("courses").getJSONObject(1).getJSONArray("actividades").getJSONObject(1)
                .getJSONObject("users").remove("103"); // not yet watched
        Activity_Course_Recycle course = course("cmunoz", "doble789");
        ActivityController<Activity_Video> player = play(course, "Introducción a la prevención");
        ProgressBar bar = Host.find(player.get().findViewById(R.id.activityVideoControls), ProgressBar.class);
        // The bar's maximum is the media length in milliseconds, here 330 s.
        assertEquals(330000, bar.getMax());
        Host.play(10000); // whole percentages rise at 5 s (1%) and 10 s (3%)
        // After 10 s of playback the bar must already be past 10000 ms.
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() > 10000);
        // Progress is stored as a whole-percent string: 10 s of 330 s is 3.03%, which truncates to
        // 3, while 5 s is 1.5%, which gives 1.
        assertEquals("3", state(1, "103").getString("progress"));
        player.get().onBackPressed();
        // Delivers the player's result to the course with the request that opened it, so the
        // course list is refreshed.
        Host.returnResult(player.get(), Host.followed, course);
        assertEquals("3%", Host.text(Host.row(course, R.id.activitiesList, "Introducción a la prevención"), R.id.activityProgressBarText));

        FAPI.setToken("caducado"); // the session ended elsewhere: the player's request logs out
        play(course, "Introducción a la prevención");
        // The player's request fails on the expired token, and the next activity started must be
        // the login screen.
        assertEquals(Activity_Login.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    /** The player plays the media at source (a url: the stand-in that serves it), its length on the bar. */
    private static void assertPlays(ActivityController<Activity_Video> player, String source, int length) {
        assertTrue(player.get().mediaPlayer.isPlaying());
        // Compares with the data source the shadow recorded, so the exact URL the player was given
        // matters.
        assertEquals(DataSource.toDataSource(source), shadowOf(player.get().mediaPlayer).getDataSource());
        assertEquals(length, Host.find(player.get().findViewById(R.id.activityVideoControls), ProgressBar.class).getMax());
    }

    @Test
    public void aFlipVideoPlaysOverHttps() throws Exception {
        // 95000 ms is a 95 s file.
        assertPlays(play(course("ana.rojas", "flip123", "Videos de apoyo"), "Uso del extintor"), "https://localhost/api/v1/media/video-151.mp4", 95000);
    }

    @Test
    public void aVimeoVideoPlaysItsBestQualityAndOneWithNoKnownQualityFails() throws Exception {
        Activity_Course_Recycle course = course("ana.rojas", "flip123", "Videos de apoyo");
        ActivityController<Activity_Video> player = play(course, "Orden y aseo");
        // Of the available qualities the 720p file is chosen.
        assertPlays(player, "https://player.vimeo.com/progressive/76979871/720p.mp4", 140000);
        player.get().onBackPressed();
        Host.returnResult(player.get(), Host.followed, course);
        play(course, "Recorrido por la faena"); // 2160p only
        // The error screen receives its message in the "text" extra.
        assertEquals(course.getString(R.string.video_fail_url), Host.nextStarted().getStringExtra("text"));
    }

    @Test
    public void aDriveVideoPlaysItsFile() throws Exception {
        assertPlays(play(course("ana.rojas", "flip123", "Videos de apoyo"), "Levantamiento manual"),
                "https://drive.google.com/uc?export=download&id=1Zx9-carga-manual", 75000);
    }

    @Test
    public void aStreamRefusedToTheDevicePlaysThroughTheProxy() throws Exception {
        // The original watch URL appears URL-encoded as the proxy's url parameter.
        assertPlays(play(course("ana.rojas", "flip123", "Videos de apoyo"), "Primeros auxilios"),
                "https://media-host.example/tools/stream_youtube/?url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dprimeros-auxilios", 120000);
    }

    @Test
    public void aStreamRefusedWithAnIoErrorPlaysThroughTheProxyWithNoMessage() throws Exception {
        // The media player is set up to fail with MEDIA_ERROR_IO on this source.
        Host.mediaPlayer(MediaPlayer.MEDIA_ERROR_IO);
        ActivityController<Activity_Video> player = play(course("ana.rojas", "flip123", "Videos de apoyo"), "Primeros auxilios");
        // No activity was started, so no error message was shown before the fallback played.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertPlays(player, "https://media-host.example/tools/stream_youtube/?url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dprimeros-auxilios", 120000);
    }

    /** The player's messages queued on the main looper: those of its loops (the tick, the progress check), or all. */
    private static int queued(Activity_BaseActivity player, boolean loops) throws Exception {
        // Walks the main looper's pending messages through the framework's private fields
        // mMessages and next, so this depends on those field names.
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        // Holds the player's handler, its tick runnable and its progress runnable, read by
        // reflection in that order.
        Object[] mine = new Object[3];
        String[] names = {"mediaPlayerHandler", "mediaPlayerTime", "updateProgress"};
        for (int i = 0; i < 3; i++) {
            Field f = Activity_BaseActivity.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            mine[i] = f.get(player);
        }
        int n = 0;
        // Counts messages whose target is the player's handler; with loops true only those whose
        // callback is one of the two runnables.
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
            if (m.getTarget() == mine[0] && (!loops || m.getCallback() == mine[1] || m.getCallback() == mine[2])) n++;
        return n;
    }

    @Test
    public void thePlayersLoopsRunOnceAfterItWasCoveredAndEndWithIt() throws Exception {
        ActivityController<Activity_Video> player = play(course("ana.rojas", "flip123"), "Introducción a la prevención");
        // Runs the lifecycle of a covered and uncovered screen, which restarts the loops.
        player.pause().stop().restart().resume(); // covered by another app, then back
        Host.play(3000);
        assertTrue(player.get().mediaPlayer.isPlaying());
        // Exactly one tick and one progress check may be pending: a second post on resume would
        // make this 3 or 4.
        assertEquals(2, queued(player.get(), true));
        player.pause().stop();
        player.get().onBackPressed();
        player.destroy();
        // With loops false every message for the handler counts, so destroy must have removed them
        // all.
        assertEquals(0, queued(player.get(), false));
    }

    @Test
    public void aVideoTheServerNoLongerHasClosesWithAMessage() throws Exception {
        Activity_Course_Recycle course = course("ana.rojas", "flip123");
        // Points the activity at a video id the server no longer has.
        server.seed().getJSONArray("courses").getJSONObject(1).getJSONArray("actividades").getJSONObject(1).put("vcid", 9121); // taken away meanwhile
        ActivityController<Activity_Video> player = play(course, "Introducción a la prevención");
        assertEquals(course.getString(R.string.activity_fail_url, "video"), Host.nextStarted().getStringExtra("text"));
        // The player finishes itself after showing the failure message.
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        assertEquals(0, queued(player.get(), false)); // its wait for the questions ends with it
    }

    /** The user shows the controls if hidden and drags the seek bar to ms. */
    private static void seek(Activity_BaseActivity player, int ms) {
        // Clicks the video view only when the controls are hidden, so that the seek bar is shown.
        if (!player.isUIVisible()) player.findViewById(R.id.activityVideoView).performClick();
        Host.find(player.findViewById(R.id.activityVideoControls), SeekBar.class).setProgress(ms);
        // Lets 100 ms pass so the seek takes effect.
        Host.play(100);
    }

    @Test
    public void aQuestionPausesTheVideoIsEvaluatedAndBack30sReturnsToThePlayer() throws Exception {
        Activity_Course_Recycle course = course("ana.rojas", "flip123");
        ActivityController<Activity_Video> player = play(course, "Introducción a la prevención");
        // 55 s is allowed because this user watched the video before.
        seek(player.get(), 55000); // watched before: any point
        // Within 10 s the question point is reached, and the question activity is started.
        Host.play(10000);
        ActivityController<Activity_Video_Question> question = Host.followPlaying();
        player.pause().stop(); // covered, as on a device
        assertFalse(player.get().mediaPlayer != null && player.get().mediaPlayer.isPlaying());
        // The choice tagged "1" is the right one.
        RadioButton right = (RadioButton) Host.find(question.get().findViewById(R.id.linear_video_question), RadioGroup.class).findViewWithTag("1");
        assertEquals("La probabilidad de que un peligro cause daño", right.getText().toString());
        right.setChecked(true);
        Host.button(question.get(), question.get().getString(R.string.answer)).performClick();
        Host.play(200);
        // The answer to question 1211 is recorded on the server as correct.
        assertTrue(state(1, "101").getJSONObject("answers").getJSONObject("1211").getBoolean("correct"));
        assertEquals(question.get().getColor(R.color.answerCorrect), right.getCurrentTextColor()); // formative: the server's correct[]
        Host.button(question.get(), question.get().getString(R.string.back_to_video)).performClick();
        assertTrue(question.get().isFinishing());
        player.restart().resume();
        Host.play(3000);
        int at = player.get().mediaPlayer.getCurrentPosition();
        // Back at the point 30 s before the question, with 3 s played, the position must lie
        // between 30 s and 34 s.
        assertTrue(String.valueOf(at), at > 30000 && at < 34000);
    }

    /** The video "Introducción a la prevención" played with the allowed segments given (seconds). */
    private ActivityController<Activity_Video> playSegments(String segments) throws Exception {
        // Segments are a JSON string of [start, end] pairs in seconds, with the total allowed time
        // set to 310.
        server.seed().getJSONArray("courses").getJSONObject(1).getJSONArray("actividades").getJSONObject(1)
                .put("data_segmentos", segments).put("duracion_segmentos", 310);
        return play(course("cmunoz", "doble789"), "Introducción a la prevención");
    }

    @Test
    public void playbackKeepsToTheAllowedSegments() throws Exception {
        // Allowed spans are 0 to 20 s and 40 to 330 s, so 20 to 40 s must be skipped.
        ActivityController<Activity_Video> player = playSegments("[[0,20],[40,330]]");
        Host.play(18000);
        int at = player.get().mediaPlayer.getCurrentPosition();
        // 18 s in is still inside the first span.
        assertTrue(String.valueOf(at), at > 18000 && at < 20000);
        Host.play(3000); // second 20 is outside: on to the next segment's start
        at = player.get().mediaPlayer.getCurrentPosition();
        // 21 s in, the jump at 20 s lands at 40 s, plus about 1 s of play.
        assertTrue(String.valueOf(at), at > 40000 && at < 43000);
    }

    @Test
    public void segmentsWithAMalformedPairLeaveTheWholeVideoPlaying() throws Exception {
        // The second pair has only one number.
        ActivityController<Activity_Video> player = playSegments("[[0,20],[40]]");
        Host.play(21000);
        ProgressBar bar = Host.find(player.get().findViewById(R.id.activityVideoControls), ProgressBar.class);
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() > 22000); // on past second 20, the whole video allowed
    }

    @Test
    public void aPodcastSendsProgressOnlyPastTheFurthestPointSeeksNoFurtherAndAsksItsQuestion() throws Exception {
        Activity_Course_Recycle course = course("ana.rojas", "flip123"); // heard half of it before
        ActivityController<Activity_Podcast> player = play(course, "Entrevista");
        // A background track plays while the podcast plays.
        assertTrue(player.get().backgroundPlayer.isPlaying()); // raw/podcast_background behind the audio
        Host.play(6000);
        assertFalse(state(2, "101").has("time")); // 0% is no rise over 50%
        // 438000 ms is 60%, so the podcast is 730 s long and 50% is 365 s.
        seek(player.get(), 438000); // 60%: past the furthest point
        // The seek is refused and the position stays near the start.
        assertTrue(player.get().mediaPlayer.getCurrentPosition() < 10000);
        // 360 s is about 49.3%, just under the furthest point heard.
        seek(player.get(), 360000);
        Host.play(45000);
        int progress = Integer.parseInt(state(2, "101").getString("progress"));
        // The recorded progress lands just above the earlier 50%, between 51 and 54.
        assertTrue(String.valueOf(progress), progress > 50 && progress < 55);
        ActivityController<Activity_Podcast_Question> question = Host.followPlaying();
        player.pause().stop();
        // Finds the first checkbox and then its group, so that choices can be picked by tag.
        View choices = Host.find(question.get().findViewById(R.id.linear_video_question), CheckBox.class);
        ViewGroup group = (ViewGroup) choices.getParent();
        ((CheckBox) group.findViewWithTag("1")).setChecked(true);
        ((CheckBox) group.findViewWithTag("2")).setChecked(true);
        Host.button(question.get(), question.get().getString(R.string.answer)).performClick();
        Host.play(200);
        // Ticking both tags "1" and "2" is recorded as a correct answer to question 1221.
        assertTrue(state(2, "101").getJSONObject("answers").getJSONObject("1221").getBoolean("correct"));
        Host.button(question.get(), question.get().getString(R.string.continue_)).performClick(); // no correct[] shown: not formative
        assertTrue(question.get().isFinishing());
        player.restart().resume();
        Host.play(3000);
        assertTrue(player.get().mediaPlayer.isPlaying());
        // The predicted end is now plus the remaining milliseconds of the podcast.
        long end = SystemClock.uptimeMillis() + player.get().mediaPlayer.getDuration() - player.get().mediaPlayer.getCurrentPosition();
        Host.play(800000); // on to its end, which comes at its length: then its rating
        assertEquals(Activity_Rating_Podcast.class.getName(), Host.nextStarted().getComponent().getClassName());
        // The rating must start within 1 s of that prediction.
        assertTrue(String.valueOf(SystemClock.uptimeMillis() - end), Math.abs(SystemClock.uptimeMillis() - end) < 1000);
    }

    /** Ana, who answered the video's question, ends it from a seek near its end. */
    private ActivityController<Activity_Video> endVideo(Activity course, boolean right) throws Exception {
        // Stores an earlier answer to question 1211: choice "1" and correct when right, otherwise
        // choice "2" and not correct.
        state(1, "101").put("answers", new JSONObject().put("1211", new JSONObject().put("resp", right ? "1" : "2").put("correct", right)));
        ActivityController<Activity_Video> player = play(course, "Introducción a la prevención");
        // 325 s is 5 s before the end of the 330 s video, so the following 10 s play past its end.
        seek(player.get(), 325000);
        Host.play(10000);
        return player;
    }

    @Test
    public void aRatingGoesToTheServerOrIsKeptForTheSyncWhenItIsUnreachable() throws Exception {
        Activity_Course_Recycle course = course("ana.rojas", "flip123");
        state(1, "101").put("sent", 0); // not rated yet
        endVideo(course, true);
        Activity rating = Host.follow();
        ((RatingBar) rating.findViewById(R.id.rating_v_stars)).setRating(4);
        ((EditText) rating.findViewById(R.id.suggestion_edit_text)).setText("Más ejemplos en terreno");
        Host.click(rating, R.id.rating_v_button);
        assertTrue(rating.isFinishing());
        // The rating reaches the server with the keys star and sugerencias.
        assertEquals("{\"star\":4,\"sugerencias\":\"Más ejemplos en terreno\"}", state(1, "101").getJSONObject("rating").toString());
        // The sent flag becomes 1 once the server accepts the rating.
        assertEquals(1, state(1, "101").getInt("sent"));

        state(1, "101").put("sent", 0);
        endVideo(course, true);
        rating = Host.follow();
        ((RatingBar) rating.findViewById(R.id.rating_v_stars)).setRating(2);
        // With the server down, sending the rating fails.
        server.stop();
        Host.click(rating, R.id.rating_v_button);
        assertEquals(rating.getString(R.string.rating_fail), Host.nextStarted().getStringExtra("text"));
        DB_Rating_DataSource ratings = new DB_Rating_DataSource(rating);
        ratings.open();
        // The failed rating is kept in the local database under activity "121" with its 2 stars.
        assertEquals(2, ratings.ratingNeedToSend("121", 1).getJSONObject("121").getInt("stars"));
        ratings.close();
        // restart returns a new server object, which replaces the field.
        server = server.restart();
        Host.network(false);
        Host.network(true); // the sync sends it
        // Turning the network off and on again starts the sync that delivers the kept rating.
        assertEquals(2, state(1, "101").getJSONObject("rating").getInt("star"));
        ratings.open();
        // Nothing is left to send after the sync.
        assertEquals(0, ratings.ratingNeedToSend("121", 1).length());
        ratings.close();
    }

    @Test
    public void anEvaluationEndingBelowItsPercentGivesANewRetry() throws Exception {
        Activity_Course_Recycle course = course("ana.rojas", "flip123");
        // The answer is wrong, so the evaluation ends at 0%.
        ActivityController<Activity_Video> player = endVideo(course, false); // 0% of the 70% required
        Intent request = Host.followed;
        // The server has opened a second attempt.
        assertEquals("2", state(1, "101").get("curr_retry").toString());
        Host.returnResult(player.get(), request, course);
        // Returning to the course shows the new-retry message.
        assertEquals(course.getString(R.string.new_retry_generate), Host.nextStarted().getStringExtra("text"));
        assertEquals("0%", Host.text(Host.row(course, R.id.activitiesList, "Introducción a la prevención"), R.id.activityProgressBarText));
    }
}
