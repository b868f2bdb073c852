package com.beldedex.flip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beldedex.flip.activities.Activity_Action;
import com.beldedex.flip.activities.Activity_Activity;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Login;
import com.beldedex.flip.activities.Activity_Main;
import com.beldedex.flip.activities.Activity_Questionnaire;
import com.beldedex.flip.activities.Activity_Rating_Questionnaire;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.stubserver.StubServer;
import com.beldedex.flip.utils.questionnaire.PagerAdapter_Activity;
import com.beldedex.flip.utils.questionnaire.QuestionView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionnairesTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
        FAPI.setUID(""); // a new process: the app's static state as it starts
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
        Activity_Courses_Recycle courses = (Activity_Courses_Recycle) Host.follow();
        row(courses, R.id.coursesList, name).findViewById(R.id.courseButton).performClick();
        return (Activity_Course_Recycle) Host.follow();
    }

    /** The row of a list showing the text, scrolled into view. */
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

    private static Activity start(Activity course, String activity) throws Exception {
        row(course, R.id.activitiesList, activity).findViewById(R.id.activityButton).performClick();
        return Host.follow();
    }

    private static QuestionView page(Activity_Activity screen, int i) {
        return ((PagerAdapter_Activity) ((ViewPager) screen.findViewById(R.id.questionnaireViewpager)).getAdapter()).getQuestionsViews().get(i);
    }

    /** The first view of the class under root, with that text if one is given. */
    private static <T extends View> T find(View root, Class<T> cls, String text) {
        if (cls.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return cls.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View root, String text) {
        find(root, CompoundButton.class, text).performClick();
        Host.settle();
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.settle();
    }

    /**
     * As the browser in a fill-in question's WebView, whose page holds typed blanks: hands back what the template's
     * getEvaluation() and then getAnswers() give for them (no JavaScript engine runs under this host).
     */
    private static String browser(QuestionView fillIn, String evaluation, String answers) {
        ShadowWebView web = shadowOf(find(fillIn, WebView.class, null));
        String script = web.getLastEvaluatedJavascript();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(evaluation));
        assertEquals("getAnswers()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(answers));
        Host.settle();
        return script;
    }

    /** What the user did in activity id (key ccid or accid) of the seed's course cid. */
    private JSONObject state(int cid, String key, int id, String uid) throws Exception {
        JSONArray courses = server.seed().getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            JSONArray acts = courses.getJSONObject(i).optJSONArray("actividades");
            for (int j = 0; courses.getJSONObject(i).getInt("cid") == cid && j < acts.length(); j++)
                if (acts.getJSONObject(j).optInt(key) == id) {
                    JSONObject users = acts.getJSONObject(j).optJSONObject("users");
                    return users == null || !users.has(uid) ? new JSONObject() : users.getJSONObject(uid);
                }
        }
        throw new AssertionError("no activity " + id);
    }

    @Test
    public void aQuestionnaireIsAnsweredTypeByTypeAndEndsOnlyWithTheObligatoryOnes() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        Activity_Questionnaire quiz = (Activity_Questionnaire) start(course, "Evaluación de riesgos");
        Intent opened = Host.followed;
        assertEquals("1 de 7 \u25BC ", quiz.getActionBarTitle().getText().toString());
        assertEquals(7, ((ViewGroup) quiz.findViewById(R.id.pageIndicator)).getChildCount());
        quiz.getActionBarTitle().performClick(); // the index grid
        GridView index = quiz.findViewById(R.id.questionnaire_index_view);
        assertEquals(View.VISIBLE, index.getVisibility());
        index.performItemClick(null, 4, 0);
        assertEquals(4, ((ViewPager) quiz.findViewById(R.id.questionnaireViewpager)).getCurrentItem());

        click(page(quiz, 1), "Usar elementos de protección personal");
        for (String alt : new String[]{"Arnés de seguridad", "Casco con barbiquejo", "Línea de vida"}) click(page(quiz, 2), alt);
        EditText open = find(page(quiz, 4), EditText.class, null);
        type(open, ""); // empty: nothing is sent
        assertFalse(state(12, "ccid", 124, "103").getJSONObject("respuestas").has("1245"));
        type(open, "Andamio sin barandas en el piso 3");

        find(page(quiz, 5), android.widget.Button.class, quiz.getString(R.string.file_question_button)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // a file from the picker
        assertEquals(Intent.ACTION_GET_CONTENT, Host.pick(quiz, Host.document("vacia.pdf", "")).getAction());
        assertEquals(quiz.getString(R.string.file_question_max_size_error), Host.nextStarted().getStringExtra("text"));
        find(page(quiz, 5), android.widget.Button.class, null).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.pick(quiz, Host.document("charla.pdf", "Charla de seguridad: orden y aseo"));
        assertEquals(quiz.getString(R.string.file_question_button_uploaded), find(page(quiz, 5), android.widget.Button.class, null).getText().toString());
        type((EditText) find(page(quiz, 5), EditText.class, null), "Registro de la charla del lunes");

        quiz.getActionBarRightButton().performClick(); // finish, with the fill-in and the signature empty
        browser(page(quiz, 3), "0/2", "&_&_&");
        assertEquals(quiz.getString(R.string.questionnaire_obligatory_text), Host.nextStarted().getStringExtra("text"));
        assertFalse(state(12, "ccid", 124, "103").has("intentos"));

        EditText card = page(quiz, 6).findViewById(R.id.question_sign_id_card);
        card.setText("B098765432");
        page(quiz, 6).findViewById(R.id.question_sign_check).performClick();
        quiz.getActionBarRightButton().performClick();
        assertEquals("getEvaluation('barandas,firme')", browser(page(quiz, 3), "1/2", "barandas&_&_&blando "));
        Activity_Rating_Questionnaire rating = (Activity_Rating_Questionnaire) Host.follow();
        assertEquals("50%", ((TextView) rating.findViewById(R.id.percent_text_view)).getText().toString()); // (0 + 100 + 50) / 3

        JSONObject me = state(12, "ccid", 124, "103"), sent = me.getJSONArray("intentos").getJSONObject(0).getJSONObject("respuestas");
        assertEquals("{\"tipo\":\"1\",\"resp\":\"4102\"}", sent.getString("1242"));
        assertEquals("{\"4111\":\"1\",\"4112\":\"1\",\"4113\":\"0\",\"4114\":\"1\"}", sent.getJSONObject("1243").getString("resp"));
        assertEquals("{\"0\":\"barandas\",\"1\":\"blando\"}", sent.getJSONObject("1244").getString("resp"));
        assertEquals("Andamio sin barandas en el piso 3", sent.getJSONObject("1245").getString("resp"));
        assertEquals("Registro de la charla del lunes", sent.getJSONObject("1246").getString("resp"));
        assertEquals("{\"0\":\"1\"}", sent.getJSONObject("1247").getString("resp"));
        assertEquals("B098765432", sent.getJSONObject("1247").getString("serie_carnet"));
        JSONObject file = server.seed().getJSONArray("question_files").getJSONObject(1);
        assertEquals("charla.pdf", file.getString("name"));
        assertTrue(new JSONObject(sent.getJSONObject("1246").getString("filedata")).getString("location").endsWith("question_file/2"));
        assertEquals("0", me.getString("progress")); // failed under 70% with a retry left: a new attempt
        assertEquals(2, me.getInt("curr_retry"));

        ((EditText) rating.findViewById(R.id.suggestion_edit_text)).setText("Más ejemplos de andamios, por favor");
        Host.click(rating, R.id.rating_q_button);
        assertTrue(rating.isFinishing());
        assertEquals("Más ejemplos de andamios, por favor", me.getJSONArray("sugerencias").getJSONObject(0).getString("sugerencias"));
        Host.returnResult(rating, Host.followed, quiz);
        Host.returnResult(quiz, opened, course);
        assertEquals(course.getString(R.string.new_retry_generate), Host.nextStarted().getStringExtra("text"));
        assertEquals("0%", ((TextView) row(course, R.id.activitiesList, "Evaluación de riesgos").findViewById(R.id.activityProgressBarText)).getText().toString());
    }
}
