/*
 * Robolectric tests for questionnaires, actions, ratings and result screens, driven through their
 * views. Each test logs in, opens a course, starts an activity and works on its question pages,
 * which page() takes from the ViewPager's adapter whatever page is showing. Then it checks what
 * the server seed recorded through state(), which looks up an activity by ccid or accid. Fill-in
 * questions are graded inside a WebView, and because no JavaScript runs here, browser() answers
 * the page's pending callbacks by hand. After an interaction the test calls Host.settle() before
 * it checks the outcome.
 */
package com.beldedex.flip;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.beldedex.flip.activities.Activity_Action;
import com.beldedex.flip.activities.Activity_Action_Assignable;
import com.beldedex.flip.activities.Activity_Activity;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Questionnaire;
import com.beldedex.flip.activities.Activity_Rating_Questionnaire;
import com.beldedex.flip.adapters.RecyclerAdapter_Result;
import com.beldedex.flip.databases.DB_Rating_DataSource;
import com.beldedex.flip.items.Item_Result;
import com.beldedex.flip.utils.questionnaire.PagerAdapter_Activity;
import com.beldedex.flip.utils.questionnaire.QuestionView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionnairesTest extends AppTest {
    /**
     * Logs in and follows the activity started by the course button in the row with that name.
     */
    private Activity_Course_Recycle course(String username, String password, String name) throws Exception {
        Activity courses = Host.logIn(username, password);
        Host.row(courses, R.id.coursesList, name).findViewById(R.id.courseButton).performClick();
        return (Activity_Course_Recycle) Host.follow();
    }

    /**
     * The cast is unchecked, so a wrong T only fails where the caller uses it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Activity course, String activity) throws Exception {
        Host.row(course, R.id.activitiesList, activity).findViewById(R.id.activityButton).performClick();
        return (T) Host.follow();
    }

    /**
     * Opens the seeded questionnaire, whose question ids are 124 followed by the page index plus
     * one.
     */
    private Activity_Questionnaire quiz() throws Exception {
        return start(course("cmunoz", "doble789", "Seguridad en el trabajo"), "Evaluación de riesgos");
    }

    /**
     * Gives page i from the adapter's view list, which also works for pages that are not on
     * screen.
     */
    private static QuestionView page(Activity_Activity screen, int i) {
        return ((PagerAdapter_Activity) ((ViewPager) screen.findViewById(R.id.questionnaireViewpager)).getAdapter()).getQuestionsViews().get(i);
    }

    /** The first view of the class under root, with that text if one is given. */
    private static <T extends View> T find(View root, Class<T> cls, String text) {
        // A match with text requires the view to be a TextView, otherwise the cast throws. The
        // search is depth-first and gives null when nothing matches.
        if (cls.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return cls.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View root, String text) {
        // Throws NullPointerException when no compound button carries that text.
        find(root, CompoundButton.class, text).performClick();
        Host.settle();
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        // IME_ACTION_DONE runs the field's editor-action handling, which is what saves the answer.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.settle();
    }

    /** As the browser of a fill-in's WebView: what the template's getEvaluation() and getAnswers() give for the typed blanks. */
    private static String browser(QuestionView fillIn, String evaluation, String answers) {
        ShadowWebView web = shadowOf(find(fillIn, WebView.class, null));
        // The first script evaluated is the getEvaluation call, kept for the caller to check.
        String script = web.getLastEvaluatedJavascript();
        // Values come back quoted as JSON strings, as a browser returns a string result.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(evaluation));
        // The code must ask for the answers only after the evaluation has come back.
        assertEquals("getAnswers()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(answers));
        Host.settle();
        return script;
    }

    /** What the user did in the activity of that key (ccid, accid) and id: its users.<uid> in the seed. */
    private JSONObject state(String key, int id, String uid) throws Exception {
        JSONArray courses = server.seed().getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++)
            for (int j = 0; courses.getJSONObject(i).has("actividades") && j < courses.getJSONObject(i).getJSONArray("actividades").length(); j++) {
                JSONObject a = courses.getJSONObject(i).getJSONArray("actividades").getJSONObject(j);
                // An activity with no record for uid gives an empty object, while an unknown
                // activity fails the test.
                if (a.optInt(key) == id) return a.has("users") && a.getJSONObject("users").has(uid) ? a.getJSONObject("users").getJSONObject(uid) : new JSONObject();
            }
        throw new AssertionError("no activity " + id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Message screens carry their text in the "text" extra of the intent that starts them.
     */
    private static String alert() {
        return Host.nextStarted().getStringExtra("text");
    }

    @Test
    public void aQuestionnaireIsAnsweredTypeByTypeAndEndsOnlyWithTheObligatoryOnes() throws Exception {
        Activity_Course_Recycle course = course("cmunoz", "doble789", "Seguridad en el trabajo");
        Activity_Questionnaire quiz = start(course, "Evaluación de riesgos");
        Intent opened = Host.followed;
        // The title shows page 1 of 7 followed by a down arrow.
        assertEquals("1 de 7 \u25BC ", quiz.getActionBarTitle().getText().toString());
        // The indicator holds one dot per page.
        assertEquals(7, ((ViewGroup) quiz.findViewById(R.id.pageIndicator)).getChildCount());
        quiz.getActionBarTitle().performClick(); // the index grid
        GridView index = quiz.findViewById(R.id.questionnaire_index_view);
        assertEquals(View.VISIBLE, index.getVisibility());
        // Picking cell 4 in the index moves the pager to page 4.
        index.performItemClick(null, 4, 0);
        assertEquals(4, ((ViewPager) quiz.findViewById(R.id.questionnaireViewpager)).getCurrentItem());

        // Page 1 takes a single choice and page 2 several.
        click(page(quiz, 1), "Usar elementos de protección personal");
        for (String alt : new String[]{"Arnés de seguridad", "Casco con barbiquejo", "Línea de vida"}) click(page(quiz, 2), alt);
        EditText open = find(page(quiz, 4), EditText.class, null);
        type(open, ""); // empty: nothing is sent
        // Page 4 is question 1245, which gets no answer for the empty text.
        assertFalse(state("ccid", 124, "103").getJSONObject("respuestas").has("1245"));
        type(open, "Andamio sin barandas en el piso 3");

        find(page(quiz, 5), Button.class, quiz.getString(R.string.file_question_button)).performClick();
        // Item 2 of the picker dialog picks a file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // a file from the picker
        // The picker is opened with ACTION_GET_CONTENT, and an empty document is rejected with the
        // size error.
        assertEquals(Intent.ACTION_GET_CONTENT, Host.pick(quiz, Host.document("vacia.pdf", "")).getAction());
        assertEquals(quiz.getString(R.string.file_question_max_size_error), alert());
        // The button is found without its label, which may have changed.
        find(page(quiz, 5), Button.class, null).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.pick(quiz, Host.document("charla.pdf", "Charla de seguridad: orden y aseo"));
        assertEquals(quiz.getString(R.string.file_question_button_uploaded), find(page(quiz, 5), Button.class, null).getText().toString());
        type((EditText) find(page(quiz, 5), EditText.class, null), "Registro de la charla del lunes");

        quiz.getActionBarRightButton().performClick(); // finish, with the fill-in and the signature empty
        // The evaluation is 0 of 2 blanks, and the blanks come back joined by "&_&_&" and all
        // empty.
        browser(page(quiz, 3), "0/2", "&_&_&");
        assertEquals(quiz.getString(R.string.questionnaire_obligatory_text), alert());
        // No attempt is recorded while an obligatory question is unanswered.
        assertFalse(state("ccid", 124, "103").has("intentos"));

        ((EditText) page(quiz, 6).findViewById(R.id.question_sign_id_card)).setText("B098765432");
        page(quiz, 6).findViewById(R.id.question_sign_check).performClick();
        quiz.getActionBarRightButton().performClick();
        // The expected answers are passed comma-separated to getEvaluation; one of the two blanks
        // is right, and "blando " keeps its trailing space.
        assertEquals("getEvaluation('barandas,firme')", browser(page(quiz, 3), "1/2", "barandas&_&_&blando "));
        Activity_Rating_Questionnaire rating = (Activity_Rating_Questionnaire) Host.follow();
        assertEquals("50%", text(rating, R.id.percent_text_view)); // (0 + 100 + 50) / 3

        JSONObject me = state("ccid", 124, "103"), sent = me.getJSONArray("intentos").getJSONObject(0).getJSONObject("respuestas");
        // The expected resp of questions 1242 to 1247 in turn: one choice id, a map from each
        // choice to 1 or 0, blanks by index, two texts and the signature's tick.
        String[] each = {"4102", "{\"4111\":\"1\",\"4112\":\"1\",\"4113\":\"0\",\"4114\":\"1\"}", "{\"0\":\"barandas\",\"1\":\"blando\"}",
                "Andamio sin barandas en el piso 3", "Registro de la charla del lunes", "{\"0\":\"1\"}"}; // the answer form of each type
        for (int i = 0; i < each.length; i++) assertEquals(each[i], sent.getJSONObject("124" + (i + 2)).getString("resp"));
        assertEquals("B098765432", sent.getJSONObject("1247").getString("serie_carnet"));
        assertEquals("charla.pdf", server.seed().getJSONArray("question_files").getJSONObject(1).getString("name"));
        // The uploaded file's location is stored in the answer's filedata JSON.
        assertTrue(new JSONObject(sent.getJSONObject("1246").getString("filedata")).getString("location").endsWith("question_file/2"));
        assertEquals("0", me.getString("progress")); // failed under 70% with a retry left: a new attempt
        // The second attempt is now current.
        assertEquals(2, me.getInt("curr_retry"));

        ((EditText) rating.findViewById(R.id.suggestion_edit_text)).setText("Más ejemplos de andamios, por favor");
        Host.click(rating, R.id.rating_q_button);
        assertTrue(rating.isFinishing());
        // The suggestion reaches the server.
        assertEquals("Más ejemplos de andamios, por favor", me.getJSONArray("sugerencias").getJSONObject(0).getString("sugerencias"));
        // Unwinds rating, then questionnaire, back to the course so that the course reloads.
        Host.returnResult(rating, Host.followed, quiz);
        Host.returnResult(quiz, opened, course);
        assertEquals(course.getString(R.string.new_retry_generate), alert());
        assertEquals("0%", text(Host.row(course, R.id.activitiesList, "Evaluación de riesgos"), R.id.activityProgressBarText));
    }

    @Test
    public void aFileNamedWithASlashIsUploadedUnderItsLastPart() throws Exception {
        Activity_Questionnaire quiz = quiz();
        find(page(quiz, 5), Button.class, quiz.getString(R.string.file_question_button)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The encoded name stands for "Charla 1/2.pdf".
        Host.pick(quiz, Host.document(Uri.encode("Charla 1/2.pdf"), "Charla de seguridad: primera parte")); // a name as a cloud drive gives it
        assertEquals(quiz.getString(R.string.file_question_button_uploaded), find(page(quiz, 5), Button.class, null).getText().toString());
        // Only the part after the last slash, "2.pdf", is kept as the name.
        assertEquals("2.pdf", server.seed().getJSONArray("question_files").getJSONObject(1).getString("name"));
    }

    @Test
    public void aFillInWhoseAnswerHasAnApostropheIsEvaluatedWithIt() throws Exception {
        server.seed().getJSONArray("questionnaires").getJSONObject(0).getJSONArray("preguntas").getJSONObject(3)
                .put("resp", new JSONArray().put("barandas").put("O'Higgins"));
        Activity_Questionnaire quiz = quiz();
        quiz.getActionBarRightButton().performClick();
        // The apostrophe is escaped with a backslash inside the single-quoted argument of
        // getEvaluation.
        assertEquals("getEvaluation('barandas,O\\'Higgins')", browser(page(quiz, 3), "2/2", "barandas&_&_&O'Higgins"));
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void theIndexNumbersKeepTheirSizeOnADenseScreen() throws Exception {
        GridView index = quiz().findViewById(R.id.questionnaire_index_view);
        TextView cell = (TextView) index.getAdapter().getView(0, null, index);
        // At xhdpi both sizes double: 28sp is 56 px and 100dp is 200 px, so the ratio stays 0.28,
        // within 1 px.
        assertEquals(0.28f * cell.getLayoutParams().width, cell.getTextSize(), 1f); // 28sp in a 100dp cell
    }

    @Test
    public void aSuggestionThatCannotBeSentIsKeptAndTheSyncSendsIt() throws Exception {
        Activity_Questionnaire quiz = quiz();
        click(page(quiz, 1), "Eliminar el peligro");
        for (String alt : new String[]{"Arnés de seguridad", "Casco con barbiquejo", "Línea de vida"}) click(page(quiz, 2), alt);
        quiz.getActionBarRightButton().performClick();
        // Both blanks count as right even with "Barandas" capitalised, which gives 2/2.
        browser(page(quiz, 3), "2/2", "Barandas&_&_&firme");
        Activity_Rating_Questionnaire rating = (Activity_Rating_Questionnaire) Host.follow();
        TextView percent = rating.findViewById(R.id.percent_text_view);
        assertEquals("100%", percent.getText().toString());
        // A full score is shown in the correct-answer colour.
        assertEquals(rating.getColor(R.color.answerCorrect), percent.getCurrentTextColor());
        JSONObject me = state("ccid", 124, "103");
        assertEquals(100, me.getInt("evaluation"));

        Host.network(false);
        // Losing the network shows the no-network message at once.
        assertEquals(rating.getString(R.string.no_network), alert());
        ((EditText) rating.findViewById(R.id.suggestion_edit_text)).setText("Muy claro todo");
        Host.click(rating, R.id.rating_q_button);
        // The suggestion is not sent, and the screen still finishes after a failure to save.
        assertEquals(rating.getString(R.string.rating_fail_save), alert());
        assertTrue(rating.isFinishing());
        DB_Rating_DataSource kept = new DB_Rating_DataSource(rating);
        kept.open();
        // The kept entry is under activity "124" with second argument 0, where the video rating in
        // PlayersTest used 1.
        assertEquals("Muy claro todo", kept.ratingNeedToSend("124", 0).getJSONObject("124").getString("data"));
        Host.network(true);
        // Turning the network back on sends the kept suggestion.
        assertEquals("Muy claro todo", me.getJSONArray("sugerencias").getJSONObject(0).getString("sugerencias"));
        assertEquals(0, kept.ratingNeedToSend("124", 0).length());
        kept.close();
    }

    @Test
    public void aFormativeQuestionnaireShowsTheRightAnswerBeforeMovingOn() throws Exception {
        // Marks the questionnaire as formative, with the value "1" as a string.
        server.seed().getJSONArray("questionnaires").getJSONObject(0).put("formativa", "1");
        Activity_Questionnaire quiz = quiz();
        ViewPager pager = quiz.findViewById(R.id.questionnaireViewpager);
        Host.click(quiz, R.id.questionnaire_next_btn); // information: nothing to evaluate
        click(page(quiz, 1), "Señalizar el área");
        Host.click(quiz, R.id.questionnaire_next_btn); // evaluated with the server's correct[] instead of leaving
        // The pager stays on page 1 while the evaluation is shown.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(quiz.getColor(R.color.answerCorrect), find(page(quiz, 1), TextView.class, "Eliminar el peligro").getCurrentTextColor());
        assertEquals(quiz.getColor(R.color.answerIncorrect), find(page(quiz, 1), TextView.class, "Señalizar el área").getCurrentTextColor());
        // The question's feedback text becomes visible.
        assertTrue(find(page(quiz, 1), TextView.class, "Eliminar el peligro es siempre lo primero; los elementos de protección son la última barrera.").isShown());
        Host.click(quiz, R.id.questionnaire_next_btn);
        // A second next moves on to page 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void anActionIsDoneWithAPhotoAndEveryMatrixThenItsNextRepeatOpens() throws Exception {
        Activity_Course_Recycle course = course("luis.vera", "obra2024", "Seguridad en el trabajo");
        Activity_Action action = start(course, "Inspección de tu puesto");
        Intent opened = Host.followed;
        // Camera permission is granted so that the camera option can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        find(page(action, 0), Button.class, action.getString(R.string.file_question_button)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the camera
        // The captured bytes are returned through ACTION_IMAGE_CAPTURE.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Host.camera(action, new byte[]{1, 2, 3}).getAction());
        type(find(page(action, 0), EditText.class, null), "Cables sueltos bajo el escritorio");
        // The scale matrix has rows tagged "a" and "b"; row b takes the not-applicable option.
        click(page(action, 1).findViewWithTag("a"), "4");
        click(page(action, 1).findViewWithTag("b"), action.getString(R.string.not_aply));
        ((EditText) page(action, 2).findViewWithTag("a").findViewById(R.id.question_edit_string)).setText("Cables sueltos");
        ((EditText) page(action, 3).findViewWithTag("a").findViewById(R.id.question_edit_number)).setText("3");
        page(action, 4).findViewWithTag("a").findViewById(R.id.question_yes).performClick();
        page(action, 4).findViewWithTag("b").findViewById(R.id.question_no_apply).performClick();
        ((EditText) page(action, 5).findViewById(R.id.question_sign_id_card)).setText("C011223344");
        page(action, 5).findViewById(R.id.question_sign_check).performClick();
        // Lets the signature tick and the typed matrices settle before finishing.
        Host.settle();
        action.getActionBarRightButton().performClick();
        Activity_Rating_Questionnaire rating = (Activity_Rating_Questionnaire) Host.follow();
        assertEquals(View.GONE, rating.findViewById(R.id.rating_q_result_layout).getVisibility()); // open questions: no percentage
        ((EditText) rating.findViewById(R.id.suggestion_edit_text)).setText("Sirve revisar el puesto");
        Host.click(rating, R.id.rating_q_button);

        JSONObject me = state("accid", 125, "104"), done = me.getJSONArray("repeticiones").getJSONObject(0);
        JSONObject sent = done.getJSONObject("respuestas");
        // The first repeat is recorded with curr_retry 1.
        assertEquals(1, done.getInt("curr_retry"));
        // A camera capture is uploaded as cameraphoto.jpg.
        assertEquals("cameraphoto.jpg", server.seed().getJSONArray("question_files").getJSONObject(1).getString("name"));
        // Not applicable on the scale is sent as 0; on the yes/no matrix, yes is "0" and not
        // applicable is "2".
        String[] each = {"Cables sueltos bajo el escritorio", "{\"a\":4,\"b\":0}", "{\"a\":\"Cables sueltos\"}", "{\"a\":\"3\"}",
                "{\"a\":\"0\",\"b\":\"2\"}", "{\"0\":\"1\"}"}; // the evidence and the scale, text, number and yes/no matrices
        for (int i = 0; i < each.length; i++) assertEquals(each[i], sent.getJSONObject("125" + (i + 1)).getString("resp"));
        assertEquals("C011223344", sent.getJSONObject("1256").getString("serie_carnet"));
        assertEquals("Sirve revisar el puesto", me.getJSONArray("sugerencias").getJSONObject(0).getString("sugerencias"));

        Host.returnResult(rating, Host.followed, action);
        Host.returnResult(action, opened, course); // the course reloads: the second of two repeats is due
        View row = Host.row(course, R.id.activitiesList, "Inspección de tu puesto");
        // One of two repeats is done, which is 50%.
        assertEquals("50%", text(row, R.id.activityProgressBarText));
        // The row's button invites the next repeat.
        assertEquals(course.getString(R.string.answer_action), text(row, R.id.activityButtonMainText));
        row.findViewById(R.id.activityFeedback).performClick(); // the results of the repeats so far
        String all = String.join("|", Host.texts(Host.follow()));
        // The results list the answered repeat with its date and the pending ones.
        assertTrue(all, all.contains(course.getString(R.string.questionaire_answered_pending) + "|Respondido el ") && all.contains("|Pendiente|Ver archivo|Pendiente|"));
        // The evidence field is editable again in the new repeat.
        assertTrue(find(page((Activity_Action) start(course, "Inspección de tu puesto"), 0), EditText.class, null).isEnabled());
        // The new repeat is opened as number 2.
        assertEquals(2, Host.followed.getIntExtra("curr_repeat", 0));
    }

    @Test
    public void anActionWhoseQuestionsAreAllNotEvaluatedIsAPollAndShowsNoResult() throws Exception {
        Activity_Action action = start(course("cmunoz.austral", "doble789", "Liderazgo de equipos"), "Encuesta de clima");
        type(find(page(action, 0), EditText.class, null), "Reuniones más cortas");
        action.getActionBarRightButton().performClick();
        Activity_Rating_Questionnaire rating = (Activity_Rating_Questionnaire) Host.follow();
        // No question is evaluated, so the percentage layout is hidden.
        assertEquals(View.GONE, rating.findViewById(R.id.rating_q_result_layout).getVisibility());
    }

    @Test
    public void aSavedScaleWithoutNotApplicableShowsEachValueChecked() throws Exception {
        // Removes the not-applicable option from the scale question.
        server.seed().getJSONArray("actions").getJSONObject(0).getJSONArray("preguntas_accion").getJSONObject(1).put("has_noaplica", false);
        // Seeds a saved answer to question 1252 of type 7, with 5 for row a and 2 for row b.
        server.seed().getJSONArray("courses").getJSONObject(1).getJSONArray("actividades").getJSONObject(6)
                .put("users", new JSONObject("{\"104\": {\"respuestas\": {\"1252\": {\"tipo\": \"7\", \"resp\": {\"a\": 5, \"b\": 2}}}}}"));
        Activity_Action action = start(course("luis.vera", "obra2024", "Seguridad en el trabajo"), "Inspección de tu puesto");
        for (String[] row : new String[][]{{"a", "5"}, {"b", "2"}}) {
            RadioGroup scale = page(action, 1).findViewWithTag(row[0]).findViewById(R.id.question_rating);
            // The checked button is found by id and compared by its label, so each saved value
            // must check the button showing that number.
            assertEquals(row[1], ((RadioButton) scale.findViewById(scale.getCheckedRadioButtonId())).getText().toString());
        }
    }

    @Test
    public void anActionIsSelfAssignedWithItsDaysAndDateAndTheCourseShowsIt() throws Exception {
        Activity_Course_Recycle course = course("cmunoz.austral", "doble789", "Liderazgo de equipos");
        // The self-assignable action is listed under a title from resources, not its own name.
        Host.row(course, R.id.activitiesList, course.getString(R.string.action_assignable_action_title)).performClick();
        Activity_Action_Assignable assign = (Activity_Action_Assignable) Host.follow();
        Intent opened = Host.followed;
        assertEquals("Mi compromiso de liderazgo", text(assign, R.id.action_name));
        for (int day : new int[]{R.id.action_assignable_sunday, R.id.action_assignable_tuesday, R.id.action_assignable_thursday, R.id.action_assignable_saturday})
            assertFalse(assign.findViewById(day).isShown()); // Monday, Wednesday and Friday only
        Host.click(assign, R.id.action_assignable_button);
        // Submitting with empty fields shows the required-fields message.
        assertEquals(assign.getString(R.string.required_fields), alert());

        ((EditText) assign.findViewById(R.id.action_title)).setText("Reunión semanal de 15 minutos");
        ((EditText) assign.findViewById(R.id.action_description)).setText("Los lunes y viernes con todo el equipo");
        Host.click(assign, R.id.action_assignable_monday);
        Host.click(assign, R.id.action_assignable_friday);
        Host.click(assign, R.id.action_limit_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 5 is shown as 06.
        picker.updateDate(2051, 5, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The field shows the date as day/month/year.
        assertEquals("30/06/2051", text(assign, R.id.action_limit_date));
        Host.click(assign, R.id.action_assignable_button);
        assertEquals(assign.getString(R.string.action_assignable_senddata_success), alert());
        JSONObject mine = state("accid", 211, "201").getJSONObject("asignacion");
        // dias maps the numbers of the chosen days, 1 for Monday and 5 for Friday, to "1".
        assertEquals("{\"1\":\"1\",\"5\":\"1\"}", mine.getString("dias"));
        // The server receives the date as year-month-day.
        assertEquals("2051-06-30", mine.getString("fecha"));
        Host.returnResult(assign, opened, course);
        View row = Host.row(course, R.id.activitiesList, "Reunión semanal de 15 minutos");
        // The course then lists the action under the title the user gave it.
        assertEquals(course.getString(R.string.answer_action), text(row, R.id.activityButtonMainText));
    }

    @Test
    public void theResultsShowEachAttemptWithItsEvaluationsFeedbackAndDocument() throws Exception {
        // This user has answered already, so the results screen opens instead of the
        // questionnaire.
        Activity results = start(course("luis.vera", "obra2024", "Seguridad en el trabajo"), "Evaluación de riesgos");
        assertEquals("Evaluación de riesgos en la obra", text(results, R.id.questionnaire_title));
        ViewGroup attempts = results.findViewById(R.id.results_details_list);
        assertEquals(2, attempts.getChildCount());
        String all = String.join("|", Host.texts(results)); // fill-in: one blank of two is 50%; "Barandas " counts as barandas
        // Checks the first attempt's score, date, feedback and per-question rows in order, then
        // the second attempt at 100%.
        assertTrue(all, all.matches(".*Evaluación intento 1\\|50%\\|Respondido el 2024-04-10 09:12:00\\|Revisa las preguntas respondidas incorrectamente\\."
                + ".*\\|1\\|Incorrecta\\|Eliminar el peligro es siempre lo primero;.*\\|3\\|50%\\|Barandas, rodapiés.*\\|4\\|Sin evaluación\\|.*Evaluación intento 2\\|100%\\|.*"));
        // The first attempt's answer HTML is loaded into its WebView.
        assertTrue(shadowOf(find(attempts.getChildAt(0), WebView.class, null)).getLastLoadDataWithBaseURL().data.contains("Usar elementos de protección personal"));
        find(attempts.getChildAt(1), Button.class, "Ver archivo").performClick();
        Intent document = Host.nextStarted();
        // The document intent's URL is fetched from the server to check its content.
        try (java.io.InputStream in = new java.net.URL(document.getDataString()).openStream()) {
            assertEquals("Charla de 5 minutos: uso del arnés. Asistentes: 12.\n", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void aResultRowReusedForAGradedAnswerShowsItsNumberEvaluationAndFeedback() {
        Context app = RuntimeEnvironment.getApplication();
        // The first item is a survey answer and the second a graded answer with feedback.
        RecyclerAdapter_Result adapter = new RecyclerAdapter_Result(app, new ArrayList<>(Arrays.asList(
                new Item_Result(1, "<p>Sí</p>", 0, "-", true, false, null, Color.GRAY, null), // a survey's answer
                new Item_Result(2, "<p>Casco</p>", 3, "Bien hecho.", false, true, null, Color.GREEN, null))));
        RecyclerAdapter_Result.ViewHolder row = adapter.createViewHolder(new FrameLayout(app), 0);
        // Binding both items to the same holder makes sure that nothing set for the first item
        // stays when the second is bound.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.number_container.getVisibility());
        assertEquals(View.VISIBLE, row.evaluation_container.getVisibility());
        assertEquals(View.VISIBLE, row.feedback_container.getVisibility());
        assertEquals("Bien hecho.", row.feedback.getText().toString());
    }
}
