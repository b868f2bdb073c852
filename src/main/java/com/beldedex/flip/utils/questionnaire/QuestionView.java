/*
 * Renders one questionnaire question inside a scroll view: it builds the answer widgets for the
 * question's type code, reads them back into a JSON answer, and sends that answer to the server or
 * stores it locally. init must run first, because it creates the vertical layout and puts the
 * description WebView at child index 0. setQuestion then rebuilds the widgets from index 1 onward
 * and wires listeners that call evaluateAnswer. evaluateAnswer finds each widget by its child
 * position, builds the payload with generateAnswer and passes it to sendAnswer. sendAnswer posts
 * it, falls back to saveAnswerLocal when local saving is on, and reports to the parent activity.
 * Several methods share isSync, fileData and the submit and external send buttons, and the
 * buttons' tags decide whether a click answers or moves on.
 */
package com.beldedex.flip.utils.questionnaire;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Activity;
import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_BaseActivity_Question;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Activity_DataSource;
import com.beldedex.flip.utils.CustomTypefaceSpan;
import com.beldedex.flip.utils.FileUtil;
import com.beldedex.flip.utils.FlipActivityUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QuestionView presents any question type.
 */
public class QuestionView extends ScrollView
        implements View.OnClickListener {
    // Etiquetas de los botones de navegación del jugador
    private static final String BOTON_CONTINUAR = "go";
    /**
     * The tag stored on the submit and external send buttons selects what a click does.
     * BOTON_FINALIZAR evaluates the current answer and BOTON_CONTINUAR moves to the next question.
     * After a successful send in player mode, the tag is switched from the first to the second.
     */
    private static final String BOTON_FINALIZAR = "ready";

    /**
     * Upper bound in bytes for a file picked for upload: 16 * 1024 * 1024 = 16,777,216 bytes.
     * selectFile skips this bound when its directUri flag is true, but it still rejects empty
     * files.
     */
    private static final long FILE_SIZE_LIMIT = 16 * 1024 * 1024;

    // Tamaño de las vistas en dp.
    private static final int DP400 = (int) FAPI.convertDpToPixel(400);
    /**
     * These pixel sizes are computed once, when the class is loaded, from dp values through
     * FAPI.convertDpToPixel. DP108 is the minimum height of the multiline text fields.
     */
    private static final int DP108 = (int) FAPI.convertDpToPixel(108);

    private static final int DP48 = (int) FAPI.convertDpToPixel(48);
    // Tamaño de relleno en dp.
    private static final int DP16 = (int) FAPI.convertDpToPixel(16);
    /**
     * DP8 pads text fields and message labels. DP4 separates the radio and check buttons from
     * their label text.
     */
    private static final int DP8 = (int) FAPI.convertDpToPixel(8);
    private static final int DP4 = (int) FAPI.convertDpToPixel(4);
    // Vistas hijas que contiene el QuestionView.
    private LinearLayout linear;
    /**
     * The WebView is always child 0 of linear: setQuestion removes every other child but keeps
     * this one. The completion question type reads and writes its answers through scripts running
     * in this page.
     */
    private WebView webView;
    // Botones de responder y enviar en la vista.
    private Button submitButton;
    /**
     * sendButton is an optional button supplied by the host through addSendButton, while
     * submitButton is recreated on every setQuestion. Both are enabled, disabled, relabelled and
     * retagged together.
     */
    private Button sendButton;
    // Fuentes.
    private Typeface fontawesome;
    // Información de la actividad contenedora.
    private String aid, type;
    // Flags para saber el estado de la actividad/pregunta.
    private Boolean local, formativa, poll, has_feedback;
    /**
     * lastQuestion stays null until init runs, and together with is_player it decides whether the
     * submit button is shown. isSync is true when the displayed answer was restored from saved
     * data or the last send succeeded. It is cleared as soon as a new send starts, and
     * evaluateAnswer uses it to report to the parent without sending again.
     */
    private Boolean lastQuestion, isSync = false;
    // Referencias a la base de datos y la actividad padre.
    private DB_Activity_DataSource datasource;
    /**
     * Host activity. clearFocus reads its current focus, so init must run before setQuestion or
     * any focus handling. Casts to Activity_Activity and Activity_BaseActivity_Question decide
     * which callbacks are made to it.
     */
    private Activity parent;
    // Pregunta que se está mostrando.
    private ObjectQuestion question;

    // used for file upload question type
    private File selectedFile;
    /**
     * Server description of the uploaded file. uploadFile sets it on a valid response, or
     * setQuestion restores it from a saved answer. evaluateAnswer builds a file answer only while
     * it is non-null.
     */
    private JSONObject fileData = null;
    private String fileComment = "";
    /**
     * Text color of the upload button, captured when the button is created, so a later click can
     * undo the red failure color set by uploadFileError. It holds -1 until that button exists.
     */
    private int defaultUploadTextColor = -1;
    private final Context context;

    /**
     * MIME types handed to the host's file picker when the user chooses to select a document for a
     * file-upload question.
     */
    private final String[] mimeTypes = {
            "application/pdf",                                                         // .pdf
            "application/msword",                                                      // .doc
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
            "application/vnd.ms-excel",                                                // .xls
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",       // .xlsx
            "application/vnd.ms-powerpoint",                                           // .ppt
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "image/jpeg",                       // .jpg, .jpeg
            "image/png",                        // .png
            "image/gif",                        // .gif
            "image/vnd.adobe.photoshop",        // .psd
            "application/postscript",           // .eps, .ps
            "image/svg+xml",                    // .svg
            "audio/mpeg",              // .mp3
            "audio/mp4",                  // .m4a
            "audio/ogg"                   // .oga
    };

    /**
     * When do_scroll is false, onTouchEvent stops touch scrolling. setQuestion resets it to true,
     * and only the signature type clears it.
     */
    private boolean do_scroll = true;
    /**
     * Player mode, derived from the activity type in init. It changes many paths: answers are sent
     * on a button press instead of on each edit, most previously answered widgets stay editable, a
     * back button is added, and empty answers raise an alert.
     */
    private boolean is_player = false;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public QuestionView(Context context) {
        // Only stores the context; the view has no children until init is called.
        super(context);
        this.context = context;
    }

    /**
     * Initialize the object.
     *
     * @param padding    The horizontal padding to apply.
     * @param datasource The datasource where answers are stored.
     * @param gid        The gid of the activity.
     * @param type       The type of activity.
     * @param local      Whether answers are also saved locally.
     * @param parent     The parent activity.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void init(final int padding, final DB_Activity_DataSource datasource,
                     final String gid, final String type, final Boolean local,
                     final Activity parent, final Boolean formativa, final Boolean has_feedback,
                     final Boolean lastQuestion) {
        // The icon font loaded here is used only for the glyph at the start of the player back
        // button.
        fontawesome = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
        this.datasource = datasource;
        this.aid = gid;
        this.type = type;
        // is_player must be set before the WebView below is prepared and before any question is
        // shown, because setQuestion and every listener read it.
        this.is_player = FlipActivityUtilities.activityIsPlayer(type);
        this.local = local;
        this.parent = parent;
        this.formativa = formativa;
        this.has_feedback = has_feedback;
        this.lastQuestion = lastQuestion;

        // Configurar la vista.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The view fills its parent's width and wraps its height. setQuestion replaces these
        // parameters with a match-parent height for the signature type.
        params.setMargins(0, 0, 0, 0);
        this.setLayoutParams(params);

        this.setVerticalScrollBarEnabled(false);

        // linear is the single child of this ScrollView. Every question widget is added to it,
        // inside the horizontal padding passed to init.
        this.linear = new LinearLayout(this.getContext());
        this.linear.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        this.linear.setLayoutParams(linearParams);
        this.linear.setPadding(padding, 0, padding, 0);
        this.addView(this.linear);

        // The description WebView is created once and reused for every question. Only its content
        // changes, plus its client and focus listener for the completion type.
        this.webView = new WebView(this.getContext());
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        this.webView.setLayoutParams(webViewParams);
        WebSettings settings = this.webView.getSettings();
        // JavaScript is needed because the completion template exposes loadAnswers, getAnswers,
        // setAnswers and setEditable, which this class calls through evaluateJavascript.
        settings.setJavaScriptEnabled(true);
        if (this.is_player) {
            // In player mode the WebView starts with an empty page until a question sets its
            // content.
            this.webView.loadData("", "text/html; charset=UTF-8", null);
        }
        // Added first so it sits at index 0. evaluateAnswer, showCorrectAnswer and setEnabledViews
        // rely on this to find the answer widgets at indexes 1 and 2.
        this.linear.addView(this.webView);
    }

    /**
     * Add the send button to the question view.
     *
     * @param button The external send button.
     */
    public void addSendButton(Button button) {
        // The external button follows the same tag protocol as the submit button. setQuestion
        // labels and tags it only when it is already set, so addSendButton has to run before
        // setQuestion for the first question's label to appear.
        sendButton = button;
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The evaluated answer is sent without reporting back to the parent, because
                // retorno is false.
                if (view.getTag().equals(BOTON_FINALIZAR)) evaluateAnswer(false);
                else if (view.getTag().equals(BOTON_CONTINUAR)) postQuestion();
            }
        });
    }

    /**
     * Set the question to the view.
     *
     * @param c_question The question information.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public void setQuestion(final ObjectQuestion c_question) {
        // Rebuilds the whole view for a question. It resets the scroll state, rewrites the WebView
        // page, adds the type-specific widgets after it and restores any saved answer. It then
        // adds the answered notice and buttons, plus a back button in player mode. The saved
        // answer is an object keyed by the question's pgid, whose 'resp' entry holds the value.
        this.question = c_question;
        // Scrolling and viewport filling are reset here because a previous signature question
        // disables them.
        do_scroll = true;
        this.setFillViewport(false);
        this.poll = c_question.getPoll();

        final JSONObject answer = c_question.getAnswer();

        // Borrar los hijos de la vista, quedándonos solamente con la web view.
        for (int i = linear.getChildCount() - 1; i > 0; i--) {
            // Iterates from the last child down to index 1 so each removal doesn't shift the
            // positions still to visit. Index 0, the WebView, is kept.
            if (this.linear.getChildAt(i) != null) this.linear.removeViewAt(i);
        }

        // Titulo de la pregunta para mostrar sobre la descripción.
        String title = !c_question.getTitle().equals("") ?
                String.format("<h2>%s</h2>", c_question.getTitle()) : "";

        // Cargar la descripción en la web view.
        String page = "<html><body>{{TITLEDESCRIPTION}}</body></html>";     // por defecto
        String completion;
        // The completion template is read from a raw resource on every call, though only type 3
        // uses it. If reading fails, the plain default page is used instead, so the completion
        // scripts are then missing.
        InputStream inputStream = getResources().openRawResource(R.raw.questionnaire_completion_question);
        try {
            completion = FileUtil.convertStreamToString(inputStream);
        } catch (Exception e) {
            completion = page;
            e.printStackTrace();
        }
        // Type 3 is the completion question, whose page carries the scripts for filling in and
        // checking gaps.
        if (c_question.getType().equals("3")) {
            page = completion;
        }
        // reemplazamos el template {{TITLEDESCRIPTION}} para incluir el titulo y la descripción
        page = page.replace("{{TITLEDESCRIPTION}}", title + c_question.getDescription());
        // Loading the string directly replaces whatever page the previous question left in the
        // WebView.
        this.webView.loadDataWithBaseURL(null,
                page, "text/html", "UTF-8", null);

        // si hay una respuesta previa, al terminar de cargar la página se restaura y
        // la variable de sincronización queda en TRUE

        if (c_question.getType().equals("3") && !this.is_player) {
            // Saved answers can only be pushed into the page after it has loaded and loadAnswers
            // exists, so restoring them waits for onPageFinished. This client is set only outside
            // player mode.
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (answer != null && answer.has(c_question.getPgid())) {
                        // hay una respuesta dada, debemos llenar roguilla con las opciones
                        JSONArray respuestas;
                        try {
                            Object savedResp = c_question.getAnswer().getJSONObject(c_question.getPgid()).get("resp");
                            // A saved 'resp' may be an array or an object keyed by position. An
                            // object is flattened to its values, and any other shape becomes an
                            // empty array.
                            if (savedResp instanceof JSONArray) {
                                respuestas = (JSONArray) savedResp;
                            } else if (savedResp instanceof JSONObject) {
                                respuestas = JSONObjectToJSONArray((JSONObject) savedResp);
                            } else {
                                respuestas = new JSONArray();
                            }
                            // join writes string elements in double quotes. For values a and b it
                            // gives "a","b", and removing the quotes leaves a,b, which is what
                            // loadAnswers receives.
                            String valores = respuestas.join(",");
                            valores = valores.replaceAll("\"", "");
                            // JSONObject.quote turns the text into a quoted, escaped string
                            // literal that is valid as a JavaScript argument.
                            webView.evaluateJavascript(String.format("loadAnswers(%s)", JSONObject.quote(valores)), null);
                            // Marks the page as matching stored data, so a later
                            // evaluateAnswer(true) only reports to the host instead of sending
                            // again.
                            isSync = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // roguilla
            this.webView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    // Losing focus on the completion page counts as finishing an edit, so the
                    // filled gaps are evaluated and sent immediately.
                    if (!focused && !is_player) {
                        evaluateAnswer(false);
                    }
                }
            });
        }

        // Agregar las vistas correspondientes al tipo de pregunta.
        boolean isAnswered = answer != null && answer.has(c_question.getPgid());
        // Contenedor donde se agregan el aviso de respondida y el botón de responder.
        LinearLayout container = this.linear;
        // isAnswered starts from whether a saved answer exists for the pgid, but the file and
        // matrix cases recompute it. container receives the answered notice and the submit button.
        // It is linear for every type except the signature, where it becomes the expandable
        // section.
        switch (c_question.getType()) {

            case "0":   // Abierta (EditText).
                // Crear el EditText al tamaño correcto y agregarlo a la vista.
                EditText editText = new EditText(this.getContext());
                // Type 0, open text: a single multiline field at child index 1, which is where
                // evaluateAnswer and setEnabledViews look for it.
                editText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                editText.setMinimumHeight(DP108);
                editText.setBackgroundResource(R.drawable.edit_text_border);
                editText.setHint(R.string.open_question_hint);
                editText.setEms(10);
                editText.setGravity(Gravity.TOP | Gravity.START);
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setSingleLine(false);
                editText.setPadding(DP8, DP8, DP8, DP8);
                editText.setTextColor(Color.BLACK);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // The send buttons track whether the field has any text. In player mode they start
                // disabled, so typing is what enables them.
                editText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        enabledSendButtons(!s.toString().isEmpty());
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                // Si hay una respuesta establecida, mostrarla y desactivar el campo de texto.
                if (answer != null && answer.has(c_question.getPgid())) {
                    // This question was answered before, show answer.
                    try {
                        // Restores the saved text. Outside player mode the field is then locked
                        // and grayed, so an answered question can't be edited here.
                        editText.setText(c_question.getAnswer().getJSONObject(
                                c_question.getPgid()).getString("resp"));
                        if (!this.is_player) {
                            editText.setEnabled(false);
                            editText.setTextColor(Color.GRAY);
                        }
                        isSync = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!this.is_player) {
                    // Outside player mode, pressing Done hides the keyboard and sends the text at
                    // once. Any other editor action returns false and falls through to the default
                    // handling.
                    editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                clearFocus();
                                if (!is_player) evaluateAnswer(false);
                                return true;
                            }
                            return false;
                        }
                    });
                }
                this.linear.addView(editText);
                break;

            case "1":   // Alternativa simple (RadioGroup).
                // Type 1, single choice. With no alternatives nothing is added, so evaluateAnswer
                // finds no RadioGroup at index 1.
                if (!c_question.getAlts().isEmpty()) {
                    RadioGroup radioGroup = new RadioGroup(getContext());
                    RelativeLayout.LayoutParams paramsRB = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    paramsRB.setMargins(0, 0, 0, DP8);
                    radioGroup.setLayoutParams(paramsRB);
                    // Any selection enables the send buttons, and outside player mode it is also
                    // sent immediately.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            enabledSendButtons(true);
                            if (!is_player) evaluateAnswer(false);
                        }
                    });
                    // -1 means there is nothing to restore; otherwise it holds the saved
                    // alternative key.
                    String check_id = "-1";
                    if (answer != null && answer.has(c_question.getPgid())) {
                        try {
                            check_id = c_question.getAnswer().getJSONObject(c_question.getPgid()).getString("resp");
                            isSync = true;
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    for (final String tag : c_question.getAlts().keySet()) {
                        final String text = c_question.getAlts().get(tag);
                        final RadioButton radioButton = new RadioButton(getContext());
                        radioButton.setLayoutParams(paramsRB);
                        // The alternative key doubles as the view ID, so every key must parse as
                        // an integer. For example, key 3 gives ID 3, which radioGroup.check later
                        // uses to restore the saved choice.
                        radioButton.setId(Integer.valueOf(tag));
                        radioButton.setTag(tag);
                        radioButton.setText(text);
                        // A label's line count is only known after layout, so the gravity is
                        // chosen in a posted task. Multi-line labels align to the top of the
                        // button, and single lines are centred.
                        radioButton.post(new Runnable() {
                            @Override
                            public void run() {
                                radioButton.setGravity(
                                        radioButton.getLineCount() > 1 ? Gravity.TOP : Gravity.CENTER_VERTICAL);
                            }
                        });
                        radioButton.setButtonDrawable(R.drawable.btn_radio);
                        radioButton.setTypeface(radioButton.getTypeface(), Typeface.BOLD);

                        radioButton.setPadding(DP4, 0, 0, 0);

                        // Set disabled if the question was answered before.
                        if (isAnswered && !this.is_player) radioButton.setEnabled(false);

                        radioGroup.addView(radioButton);
                    }
                    // Set checked the previous answer if exists.
                    if (!check_id.equals("-1")) {
                        // Checking by ID relies on the IDs assigned from the keys above, so the
                        // saved 'resp' string must be one of those integer keys.
                        radioGroup.check(Integer.valueOf(check_id));
                        if (!this.is_player) radioGroup.setEnabled(false);
                    }
                    this.linear.addView(radioGroup);
                }
                break;

            case "2":   // Alternativa múltiple (CheckBox).
                if (!c_question.getAlts().isEmpty()) {
                    // Type 2, multiple choice: a vertical group of check boxes at child index 1,
                    // one per alternative, each tagged with its key.
                    final LinearLayout checkGroup = new LinearLayout(getContext());
                    RelativeLayout.LayoutParams paramsCB = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    paramsCB.setMargins(0, 0, 0, DP8);
                    checkGroup.setLayoutParams(paramsCB);
                    checkGroup.setOrientation(LinearLayout.VERTICAL);

                    Set<String> tags = c_question.getAlts().keySet();
                    // The saved 'resp' is read as a list of '1' or '0' flags by position, not by
                    // key. An object is flattened to its values in key order.
                    JSONArray respuesta = new JSONArray();
                    if (answer != null && answer.has(c_question.getPgid())) {
                        try {
                            Object savedResp = c_question.getAnswer().getJSONObject(c_question.getPgid()).get("resp");
                            if (savedResp instanceof JSONArray) {
                                respuesta = (JSONArray) savedResp;
                            } else if (savedResp instanceof JSONObject) {
                                respuesta = JSONObjectToJSONArray((JSONObject) savedResp);
                            }
                            isSync = true;
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // index pairs each check box with the flag at the same position, so restoring
                    // depends on alternatives being iterated in the order they were saved. For
                    // example, alternatives a, b and c with saved flags 0, 1, 0 check only b.
                    int index = 0;
                    for (final String tag : tags) {
                        final String text = c_question.getAlts().get(tag);
                        final CheckBox chk = new CheckBox(getContext());
                        chk.setLayoutParams(paramsCB);
                        chk.setTag(tag);
                        chk.setText(text);
                        chk.setButtonDrawable(R.drawable.btn_check);
                        chk.post(new Runnable() {
                            @Override
                            public void run() {
                                chk.setGravity(
                                        chk.getLineCount() > 1 ? Gravity.TOP : Gravity.CENTER_VERTICAL);
                            }
                        });
                        chk.setTypeface(chk.getTypeface(), Typeface.BOLD);

                        chk.setPadding(DP4, 0, 0, 0);

                        // Every change rescans the whole group. If at least one box is checked,
                        // the send buttons are enabled and, outside player mode, the answer is
                        // sent at once. Unchecking the last box only disables the buttons.
                        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                boolean has_checked = false;
                                for (int i = 0; i < checkGroup.getChildCount(); ++i) {
                                    View view = checkGroup.getChildAt(i);
                                    if (view instanceof CheckBox && ((CheckBox) view).isChecked()) {
                                        has_checked = true;
                                        break;
                                    }
                                }
                                if (has_checked && !is_player) evaluateAnswer(false);
                                enabledSendButtons(has_checked);
                            }
                        });

                        try {
                            // Positions beyond the saved flags are skipped, so having fewer flags
                            // than alternatives leaves the remaining boxes unchecked.
                            if (respuesta.length() > index && respuesta.getString(index).equals("1")) {
                                chk.setChecked(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Set disabled if the question was answered before.
                        if (isAnswered && !this.is_player) chk.setEnabled(false);
                        checkGroup.addView(chk);
                        index++;
                    }
                    this.linear.addView(checkGroup);
                }
                break;

            case "3":   // Completar pregunta (Roguilla).
                // WebView already contains the complete question. Nothing to add here.
                break;

            // Type 5, file upload. Child 1 is either an upload button or, once a stored file
            // exists, a download link. Child 2 is always the description field.
            case "5":   // Subida de archivos.
                // check if file was uploaded, fileId is not null
                String resp = null;
                String fileId = null;
                try {
                    if (answer != null && answer.has(c_question.getPgid())) {
                        JSONObject jResponse = c_question.getAnswer().getJSONObject(c_question.getPgid());
                        resp = jResponse.getString("resp");
                        // filedata is stored as a JSON string inside the saved answer and is
                        // parsed back into an object. A missing or null entry counts as no file.
                        JSONObject jFileData = jResponse.has("filedata") && !jResponse.isNull("filedata") ?
                                new JSONObject(jResponse.getString("filedata")) :
                                new JSONObject();
                        // Only a non-null 'location' marks the file as uploaded. It becomes the
                        // download link, and fileData is restored so that a resend includes it.
                        if (jFileData.has("location") && !jFileData.isNull("location")) {
                            fileId = jFileData.getString("location");
                            isSync = true;
                            fileData = jFileData;
                            fileComment = resp;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With no stored file, the upload button is offered and the question is treated as
                // unanswered, whatever the earlier pgid check said.
                if (fileId == null) {

                    // if file is not uploaded show upload button
                    Button button = new Button(getContext());
                    button.setText(R.string.file_question_button);
                    button.setPadding(DP8, DP8, DP8, DP8);
                    // Captured before any failure recolours the button.
                    defaultUploadTextColor = button.getTextColors().getDefaultColor();
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // show image picker dialog on click
                            // first update file upload button status
                            if (view instanceof Button) {
                                // A click first clears any earlier failure state, so the button
                                // shows its normal label and color again before the picker opens.
                                Button b = (Button) view;
                                b.setTextColor(defaultUploadTextColor);
                                b.setText(R.string.file_question_button);
                            }
                            // The picker is offered only when the host is an Activity_Activity;
                            // any other host gets no dialog.
                            if (parent instanceof Activity_Activity) {
                                Activity_Activity activity_parent = (Activity_Activity) parent;
                                // Item positions matter: 0 takes a photo, 1 picks from the
                                // gallery, 2 picks a document limited to mimeTypes, and 3 cancels.
                                CharSequence[] items = new CharSequence[]{
                                        context.getString(R.string.photo_shoot),
                                        context.getString(R.string.photo_from_galery),
                                        context.getString(R.string.photo_select_file),
                                        context.getString(R.string.cancel)};

                                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                                builder.setTitle(R.string.photo_select);
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        // Each choice passes this view to the host activity. Any
                                        // other position, including cancel, just dismisses the
                                        // dialog.
                                        if (item == 0) {
                                            activity_parent.takePhoto(QuestionView.this);
                                        } else if (item == 1) {
                                            activity_parent.selectPhoto(QuestionView.this);
                                        } else if (item == 2) {
                                            activity_parent.selectFile(QuestionView.this, mimeTypes);
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }
                                });

                                builder.show();
                            }
                        }
                    });
                    this.linear.addView(button);
                    isAnswered = false;
                } else {
                    // If file was uploaded shows uploaded message & link to see uploaded file.
                    String uploadedText = "<strong>Archivo subido:</strong> ";
                    // The stored location is used as the link target exactly as it is.
                    // LinkMovementMethod below makes the link respond to taps.
                    uploadedText += "<a href=\"" + fileId + "\">Descargar</a>";
                    TextView tv = new TextView(getContext());
                    tv.setText(Html.fromHtml(uploadedText, Html.FROM_HTML_MODE_LEGACY));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setPadding(DP8, DP8, DP8, DP8);
                    // If this activity type requires a description and the stored one is empty,
                    // the question stays unanswered, so the field remains editable and the
                    // description can still be added. For example, a required text with an empty
                    // resp gives isAnswered false.
                    this.linear.addView(tv);
                    // If file uploaded but comment is compulsory and empty
                    // answered status must not be set here, to later allow user to save a comment and set answered status.
                    isAnswered = !(c_question.isTextRequired(this.type) && resp.isEmpty());
                }
                // add text area to upload file's name or description
                editText = new EditText(getContext());
                // The description field is built in both states and always lands at child index 2,
                // after the button or link.
                editText.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                editText.setMinimumHeight(DP108);
                editText.setBackgroundResource(R.drawable.edit_text_border);
                // The hint tells the user whether a description is required for this activity
                // type.
                editText.setHint(c_question.isTextRequired(this.type) ?
                        R.string.file_question_hint_required :
                        R.string.file_question_hint);
                editText.setEms(10);
                editText.setGravity(Gravity.TOP | Gravity.START);
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setSingleLine(false);
                editText.setPadding(DP8, DP8, DP8, DP8);
                editText.setTextColor(Color.BLACK);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                // Si hay una respuesta establecida, mostrarla.
                if (resp != null) {
                    // Restores the saved description when an answer existed.
                    editText.setText(resp);
                }
                // An answered question locks the field. Otherwise, outside player mode, pressing
                // Done sends the file answer.
                if (isAnswered) {
                    // This question was answered before, disable the text field.
                    editText.setEnabled(false);
                    editText.setTextColor(Color.GRAY);
                } else {
                    editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                clearFocus();
                                if (!is_player) evaluateAnswer(false);
                                return true;
                            }
                            return false;
                        }
                    });
                }
                this.linear.addView(editText);
                break;

            // Type 6, signature: an inflated layout with a document viewer, an acceptance check
            // box and an ID card field, placed at child index 1.
            case "6":   // Firma digital.
                // Se crea el layout a partir de un xml.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with linear as the parent but without attaching gives the root the
                // right layout parameters. It is attached at the end of this case.
                View signQuestion = inflater.inflate(
                        R.layout.layout_answer_sign, linear, false);

                // Se busca el documento a firmar y se le prepara para mostrar el pdf.
                WebView pdf = signQuestion.findViewById(R.id.question_sign_document);
                // The PDF URL is appended as a query parameter to a hosted viewer address.
                // onDisplayQuestion reloads the same address whenever the question is shown.
                pdf.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + c_question.getPDFURL());
                pdf.getSettings().setJavaScriptEnabled(true);

                // yes is true only when the first saved flag equals 1, whether 'resp' is stored as
                // an array or as an object keyed by '0'.
                boolean yes = false;
                if (answer != null && answer.has(c_question.getPgid())) {
                    // This question was answered before, show answer.
                    try {
                        JSONObject respuesta = c_question.getAnswer().getJSONObject(c_question.getPgid());
                        Object savedResp = respuesta.get("resp");
                        if (savedResp instanceof JSONArray) {
                            JSONArray r = (JSONArray) savedResp;
                            yes = r.length() > 0 && r.getInt(0) == 1;
                        } else if (savedResp instanceof JSONObject) {
                            JSONObject r = (JSONObject) savedResp;
                            yes = r.length() > 0 && r.getInt("0") == 1;
                        }

                        // Establecer el valor del id de carnet si existe.
                        if (respuesta.has("serie_carnet") && !respuesta.isNull("serie_carnet")) {
                            // Restores the saved ID card number when it is present and not null.
                            EditText carnet = signQuestion.findViewById(R.id.question_sign_id_card);
                            carnet.setText(respuesta.getString("serie_carnet"));
                        }
                        isSync = true;
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Se configura el checkbox.
                CheckBox checkBox = signQuestion.findViewById(R.id.question_sign_check);
                // Outside player mode, checking the box sends at once; unchecking sends nothing.
                checkBox.setChecked(yes);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked && !is_player) {
                            evaluateAnswer(false);
                        }
                    }
                });

                // Se ajusta la vista para ocupar todo el espacio disponible, sin desplazamiento.
                RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                pp.setMargins(0, 0, 0, 0);
                // This question fills the whole screen. The view takes a match-parent height, its
                // content is stretched to the viewport, and touch scrolling is turned off through
                // do_scroll.
                this.setLayoutParams(pp);
                this.setFillViewport(true);
                this.do_scroll = false;

                // logica para expandido y ocultado del pdf
                LinearLayout expandable = signQuestion.findViewById(R.id.sign_expandable);
                // The answered notice and the submit button go inside the expandable section
                // instead of after the signature view.
                container = expandable;
                ImageView expandable_button = signQuestion.findViewById(R.id.sign_expandable_button);
                // Toggles the expandable section with an animated transition.
                expandable_button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collapsing hides the section, swaps the arrow icon and pins the button
                        // to the bottom of its parent. Expanding reverses all three steps.
                        if (expandable.getVisibility() == View.VISIBLE) {
                            TransitionManager.beginDelayedTransition(expandable, new AutoTransition());
                            expandable.setVisibility(View.GONE);
                            expandable_button.setImageResource(R.drawable.baseline_expand_less_24);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                    expandable_button.getLayoutParams();
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            expandable_button.setLayoutParams(params);
                        } else {
                            TransitionManager.beginDelayedTransition(expandable, new AutoTransition());
                            expandable.setVisibility(View.VISIBLE);
                            expandable_button.setImageResource(R.drawable.baseline_expand_more_24);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                    expandable_button.getLayoutParams();

                            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            expandable_button.setLayoutParams(params);
                        }
                    }
                });

                // Set disabled if the question was answered before.
                if (isAnswered && !this.is_player) checkBox.setEnabled(false);

                // Agregar la vista de firma.
                this.linear.addView(signQuestion);
                break;

            // Type 7, matrix: one inflated row per alternative, tagged with its key. Each row
            // shows the input that matches getTipoMatriz().
            case "7":   // Matrices.
                if (!c_question.getAlts().isEmpty()) {
                    final LinearLayout matrixGroup = new LinearLayout(getContext());
                    matrixGroup.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams paramsGroup = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    paramsGroup.setMargins(0, 0, 0, DP8);
                    matrixGroup.setLayoutParams(paramsGroup);

                    // Saved matrix answers are normalised into an object keyed by row. An array is
                    // converted with positions as keys, so element 0 becomes key '0'.
                    JSONObject respuesta = new JSONObject();
                    if (answer != null && answer.has(c_question.getPgid())) {
                        try {
                            Object savedResp = c_question.getAnswer().getJSONObject(c_question.getPgid()).get("resp");
                            if (savedResp instanceof JSONArray) {
                                JSONArray array = (JSONArray) savedResp;
                                for (int i = 0; i < array.length(); i++) {
                                    respuesta.put(String.valueOf(i), array.getString(i));
                                }
                            } else if (savedResp instanceof JSONObject) {
                                respuesta = (JSONObject) savedResp;
                            }
                            isSync = true;
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // The matrix counts as answered only when every row has a saved value. For
                    // example, 4 rows with 3 saved values gives false, which leaves all inputs
                    // editable.
                    isAnswered = c_question.getAlts().size() == respuesta.length();

                    Set<String> alternativas = c_question.getAlts().keySet();
                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    for (final String key : alternativas) {
                        String question = c_question.getAlts().get(key);
                        // Every row uses the same layout, and only the input for the current
                        // matrix type is made visible below.
                        View questionRow = layoutInflater.inflate(R.layout.row_matriz_uno_a_cinco,
                                matrixGroup, false);
                        // The tag is the row's key; evaluateAnswer reads it back to key the answer
                        // object.
                        questionRow.setTag(key);
                        TextView question_text = questionRow.findViewById(R.id.question_text);
                        RadioButton answer_button;
                        switch (c_question.getTipoMatriz()) {
                            case De1a5:
                                RadioGroup calificacion = questionRow.findViewById(R.id.question_rating);
                                calificacion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                                        enabledSendButtons(true);
                                        if (!is_player) evaluateAnswer(false);
                                    }
                                });
                                calificacion.setVisibility(View.VISIBLE);
                                // Builds the rating buttons from 0 to getNumOpts() inclusive,
                                // where 0 is the not-applicable choice. For example, 5 options
                                // without not-applicable give buttons 1 to 5, and with it give 0
                                // to 5.
                                for (int i = 0; i <= c_question.getNumOpts(); i++) {
                                    if (i == 0 && !c_question.hasNoAplica()) continue;
                                    RadioButton opt = new RadioButton(context);
                                    opt.setLayoutParams(new RadioGroup.LayoutParams(
                                            RadioGroup.LayoutParams.WRAP_CONTENT,
                                            RadioGroup.LayoutParams.WRAP_CONTENT));
                                    // The default radio circle is removed and drawn below the
                                    // label instead, so each option shows its number above its
                                    // circle.
                                    opt.setButtonDrawable(android.R.color.transparent);
                                    opt.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                                            context.getDrawable(android.R.drawable.btn_radio));
                                    if (i == 0) opt.setText(context.getString(R.string.not_aply));
                                    else opt.setText(i + "");
                                    opt.setGravity(Gravity.CENTER);
                                    // The tag is the rating as text. Restoring finds the button by
                                    // this tag, and evaluateAnswer parses it back into an int.
                                    opt.setTag("" + i);
                                    calificacion.addView(opt);
                                }
                                // The saved rating is matched to a button through its tag, so it
                                // must be one of the values created above.
                                if (respuesta.has(key) && !respuesta.isNull(key)) {
                                    try {
                                        RadioButton opt = calificacion.findViewWithTag(respuesta.getString(key));
                                        opt.setChecked(true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Both the group and each of its buttons are disabled, because
                                // disabling a RadioGroup does not disable its children.
                                if (isAnswered) {
                                    calificacion.setEnabled(false);
                                    for (int i = 0; i < calificacion.getChildCount(); ++i) {
                                        View v = calificacion.getChildAt(i);
                                        v.setEnabled(false);
                                    }
                                }
                                break;
                            case AbiertaTexto:
                                View editableString = questionRow.findViewById(R.id.question_edit_string_container);
                                EditText texto = questionRow.findViewById(R.id.question_edit_string);
                                // Each edit turns the send buttons off and then on again, so they
                                // end up enabled. Outside player mode, a non-empty field is sent
                                // after every edit.
                                texto.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        enabledSendButtons(false);
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        enabledSendButtons(true);
                                        if (!is_player && !s.toString().isEmpty()) evaluateAnswer(false);
                                    }
                                });
                                editableString.setVisibility(View.VISIBLE);
                                if (respuesta.has(key) && !respuesta.isNull(key)) {
                                    try {
                                        texto.setText(respuesta.getString(key));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isAnswered) {
                                    texto.setEnabled(false);
                                }
                                break;
                            case AbiertaNumerica:
                                View editableNumber = questionRow.findViewById(R.id.question_edit_number_container);
                                EditText numero = questionRow.findViewById(R.id.question_edit_number);
                                // Behaves like the text variant, applied to the numeric field.
                                numero.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        enabledSendButtons(false);
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        enabledSendButtons(true);
                                        if (!is_player && !s.toString().isEmpty()) evaluateAnswer(false);
                                    }
                                });
                                editableNumber.setVisibility(View.VISIBLE);
                                if (respuesta.has(key) && !respuesta.isNull(key)) {
                                    try {
                                        numero.setText(respuesta.getString(key));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isAnswered) {
                                    numero.setEnabled(false);
                                }
                                break;
                            case SiNo:
                                RadioGroup binary = questionRow.findViewById(R.id.question_yes_no);
                                binary.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                                        enabledSendButtons(true);
                                        if (!is_player) evaluateAnswer(false);
                                    }
                                });
                                binary.setVisibility(View.VISIBLE);
                                // The not-applicable radio button is hidden unless the question
                                // allows it.
                                if (!c_question.hasNoAplica()) {
                                    questionRow.findViewById(R.id.question_no_apply).setVisibility(View.GONE);
                                }
                                // A saved yes/no answer is a position in this array: 0 is yes, 1
                                // is no and 2 is not applicable. evaluateAnswer writes the same
                                // position back.
                                final int[] rb_id = {R.id.question_yes, R.id.question_no, R.id.question_no_apply};
                                if (respuesta.has(key) && !respuesta.isNull(key)) {
                                    try {
                                        // For example, a saved value of 1 checks the no button.
                                        answer_button = questionRow.findViewById(rb_id[respuesta.getInt(key)]);
                                        answer_button.setChecked(true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Set disabled if the question was answered before.
                                if (isAnswered) {
                                    for (int i = 0; i < rb_id.length; ++i) {
                                        answer_button = questionRow.findViewById(rb_id[i]);
                                        answer_button.setEnabled(false);
                                    }
                                }
                                break;
                        }
                        // The row label is set after its input, for every matrix type.
                        question_text.setText(question);
                        matrixGroup.addView(questionRow);
                    }
                    linear.addView(matrixGroup);
                }
                break;
        }

        // Si la pregunta ha sido respondida se muestra un mensaje.
        if (isAnswered && !this.is_player) {
            // Outside player mode, an answered question shows a notice in the answer color, placed
            // inside container.
            TextView tv = new TextView(getContext());
            tv.setText(R.string.questionnaire_is_answered);
            tv.setTextColor(getResources().getColor(R.color.answerIncorrect));
            tv.setPadding(DP8, DP8, DP8, DP8);
            container.addView(tv);
        }

        // Se crea el botón para responder la pregunta.
        this.submitButton = new Button(getContext());
        // The submit button is 54 dp high, with a 16 dp margin above and below.
        RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) FAPI.convertDpToPixel(54));
        paramsButton.setMargins(0, DP16, 0, DP16);
        this.submitButton.setLayoutParams(paramsButton);
        this.submitButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.flip_button));
        this.submitButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        this.submitButton.setTypeface(this.submitButton.getTypeface(), Typeface.BOLD);
        this.submitButton.setAllCaps(false);
        // Default behaviour for player.
        if (is_player) {
            // Type 4 has no answer widgets, so in player mode its button only moves on to the next
            // question.
            if (c_question.getType().equals("4")) {
                this.submitButton.setText(R.string.continue_);
                this.submitButton.setTag(BOTON_CONTINUAR);
                if (sendButton != null) {
                    sendButton.setText(R.string.continue_);
                    sendButton.setTag(BOTON_CONTINUAR);
                }
            } else {
                this.submitButton.setText(R.string.answer);
                this.submitButton.setTag(BOTON_FINALIZAR);
                if (sendButton != null) {
                    sendButton.setText(R.string.answer);
                    sendButton.setTag(BOTON_FINALIZAR);
                }
                // In player mode, all other types start with disabled buttons until input enables
                // them. The completion type has no such enabling listener here, so it starts
                // enabled.
                if (!c_question.getType().equals("3")) {
                    this.submitButton.setEnabled(false);
                    if (sendButton != null) {
                        sendButton.setEnabled(false);
                        sendButton.setAlpha(0.5f);
                    }
                }
            }
        } else {
            // Outside player mode the button reads finish and its tag always leads to evaluation.
            this.submitButton.setText(R.string.finish);
            this.submitButton.setTag(BOTON_FINALIZAR);
            if (sendButton != null) {
                sendButton.setText(R.string.finish);
                sendButton.setTag(BOTON_FINALIZAR);
            }
        }
        this.submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Player mode acts on the current tag, which sendAnswer switches from answer to
                // continue after a successful send.
                if (is_player) {
                    if (view.getTag().equals(BOTON_FINALIZAR)) evaluateAnswer(false);
                    else if (view.getTag().equals(BOTON_CONTINUAR)) postQuestion();
                } else if (parent instanceof Activity_Activity) {
                    final Activity_Activity activity = (Activity_Activity) parent;
                    // In a formative activity, an evaluable, non-poll question that isn't yet
                    // answered is sent as formative, so its correct answers are shown. Otherwise
                    // the host evaluates all the answers.
                    if (activity.isFormativa() && c_question.isEvaluable() && !c_question.getPoll() && !c_question.isAnswered())
                        evaluateAnswer(false, true);
                    else activity.evaluateAnswers();
                }
            }
        });
        // The submit button is shown in player mode or on the last question. In any other case it
        // is still created and updated but never added.
        if (this.is_player || this.lastQuestion) {
            container.addView(submitButton);
        }

        // Si la ventana no es del jugador, no agregar el botón de "atrás".
        if (!this.is_player) {
            // Outside player mode the view ends here, without a back button.
            clearFocus();
            return;
        }

        // The back button's label depends on the activity type.
        int stringid = FlipActivityUtilities.getPlayerBackButtonTextId(type);
        Button back_button = new Button(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        back_button.setLayoutParams(params);
        // The label is the undo icon, two spaces and the text. The span gives the icon font to the
        // first character only.
        SpannableStringBuilder build = new SpannableStringBuilder(String.format("%s  %s",
                this.getContext().getString(R.string.fa_undo), this.getContext().getString(stringid)));
        build.setSpan(new CustomTypefaceSpan("", fontawesome),
                0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // A blue, text-only button on a transparent background.
        back_button.setTextColor(Color.rgb(52, 152, 219));
        back_button.setBackgroundColor(Color.argb(0, 0, 0, 0));
        back_button.setText(build);
        back_button.setAllCaps(false);
        this.linear.addView(back_button);

        back_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the host when it is an Activity_BaseActivity_Question.
                backToPlayer();
            }
        });
        clearFocus();
    }

    /**
     * When the question is displayed, reload the content that depends on the question type.
     */
    public void onDisplayQuestion() {
        // Called when the question comes on screen. Only the signature type needs work here: it
        // reloads its document in the viewer.
        clearFocus();
        switch (this.question.getType()) {
            case "6": // Firma digital.
                // The signature layout is expected at index 1, right after the WebView.
                View signView = this.linear.getChildAt(1);
                if (signView instanceof LinearLayout) {
                    LinearLayout signQuestion = (LinearLayout) signView;
                    WebView pdf = signQuestion.findViewById(R.id.question_sign_document);
                    // Uses the same viewer address that setQuestion loaded.
                    pdf.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + this.question.getPDFURL());
                }
                break;
        }
    }

    /**
     * Copy the file from storage if a file was returned by the application that asked for current file.
     *
     * @param uri       The URI of the file that must be copied.
     * @param directUri Whether the file size limit is skipped.
     */
    public void selectFile(Uri uri, boolean directUri) {
        // Copies the content behind uri into a File with FileUtil.from, then validates and uploads
        // it. Zero-length files are always rejected, and files over FILE_SIZE_LIMIT are rejected
        // unless directUri is true. Both cases show the same size message.
        try {
            File file = FileUtil.from(context, uri);
            if (file.length() <= 0L || (!directUri && file.length() > FILE_SIZE_LIMIT)) {
                if (this.parent instanceof Activity_Activity)
                    ((Activity_Activity) this.parent).showMessage(R.string.file_question_max_size_error);
                return;
            }
            selectedFile = file;

            // The upload goes ahead only while child 1 is the upload button. When the question was
            // shown with a stored file, child 1 is the download link and nothing is uploaded.
            View childView = this.linear.getChildAt(1);
            if (childView instanceof Button) {
                Button uploadButton = (Button) childView;
                uploadButton.setText(selectedFile.getName());
                // uploadFile immediately replaces the file name on the button with the uploading
                // label.
                uploadFile(uploadButton);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy puts the button in its red failure state, enabled for another try.
            if (this.linear.getChildAt(1) instanceof Button)
                uploadFileError((Button) this.linear.getChildAt(1));
        }
    }

    /**
     * Re-enables the button, shows the failure label and colours it red. The next click on the
     * button resets both.
     */
    private void uploadFileError(Button uploadButton) {
        uploadButton.setEnabled(true);
        uploadButton.setText(R.string.file_question_button_failed);
        uploadButton.setTextColor(getResources().getColor(R.color.buttonEnableRed));
    }

    /**
     * Posts the selected file, with the user ID and token, to the upload endpoint for this
     * activity type and aid. The button stays disabled until a response arrives. On success the
     * button turns green and the server's file description goes into fileData, which
     * evaluateAnswer then includes in the answer.
     */
    private void uploadFile(Button uploadButton) {
        uploadButton.setEnabled(false);
        uploadButton.setText(R.string.file_question_button_uploading);

        try {
            JSONObject data = new JSONObject().put("user_id", FAPI.getUID()).put("token", FAPI.getToken());
            // The file is sent under the multipart field name 'file'.
            FAPI.post(FlipActivityUtilities.getSendFileEndpoint(type, aid), data, new File[]{selectedFile}, "file")
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Success needs both valid set to true and a non-null 'file'
                                // object. Every other outcome goes through uploadFileError and is
                                // logged.
                                if (response.getBoolean("valid")) {
                                    if (response.has("file") && !response.isNull("file")) {
                                        fileData = response.getJSONObject("file");
                                        uploadButton.setText(R.string.file_question_button_uploaded);
                                        uploadButton.setTextColor(Color.WHITE);
                                        uploadButton.setBackgroundColor(getResources().getColor(R.color.answerCorrect));
                                    } else {
                                        uploadFileError(uploadButton);
                                        Log.e("UPLOAD FILE", "missing file data");
                                    }
                                } else {
                                    uploadFileError(uploadButton);
                                    Log.e("UPLOAD FILE", "invalid response");
                                }
                            } catch (JSONException e) {
                                uploadFileError(uploadButton);
                                Log.e("UPLOAD FILE", "json parsing error: " + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A network failure leaves fileData unchanged.
                            uploadFileError(uploadButton);
                            Log.e("UPLOAD FILE", "connection error: " + anError.getLocalizedMessage());
                            anError.printStackTrace();
                        }
                    });
        } catch (JSONException e) {
            // Building the request data failed, so nothing was posted.
            uploadFileError(uploadButton);
            Log.e("UPLOAD FILE", "pre connection json error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Evaluate the answer for the question and send to the server.
     *
     * @param retorno Whether the result must be reported back to the parent activity.
     */
    public void evaluateAnswer(final boolean retorno) {
        // Shorthand for a non-formative evaluation.
        evaluateAnswer(retorno, false);
    }

    /**
     * Reads the current input back from the widgets by their child position, builds the answer
     * JSON and updates the question's correct count through calculateCorrects. When retorno is set
     * outside player mode, an already synced answer is only reported to the parent; otherwise it
     * is sent with retorno. Every other call sends directly, and isFormative is forwarded only by
     * some types.
     */
    public void evaluateAnswer(final boolean retorno, boolean isFormative) {
        // Variable para guardar tanto la respuesta en sí, como (si la hay) la información sobre el archivo
        JSONObject jsonResp = null;
        // resp holds a String for single choice and a JSONObject for the matrix.
        Object resp;
        JSONObject allAnswers;
        Boolean hasAnswered = false;
        int count;
        switch (this.question.getType()) {
            case "0":
                // Only an EditText at index 1 means the open question's field exists; otherwise an
                // empty answer is scored.
                View editTextView = this.linear.getChildAt(1);
                if (editTextView instanceof EditText) {
                    EditText editText = (EditText) editTextView;
                    String abierta = editText.getText().toString();
                    // Empty text makes generateAnswer return null, which sendAnswer treats as not
                    // answered.
                    jsonResp = generateAnswer(abierta);
                    editText.clearFocus();
                    // The keyboard is hidden before the answer is sent.
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    question.calculateCorrects(null, new String[]{abierta}, null);
                    if (retorno && !this.is_player) {
                        // Synced: the host is told about the answer without it being sent again.
                        if (this.isSync) {
                            if (parent instanceof Activity_Activity) {
                                ((Activity_Activity) parent).setAnswer(jsonResp != null, question.getPgid(), jsonResp, question.getObligatory());
                            }
                        } else sendAnswer(jsonResp != null, jsonResp, true);
                    } else {
                        // Every non-returning call sends, so each press of Done posts the text.
                        sendAnswer(jsonResp != null, jsonResp, false);
                    }
                } else {
                    question.calculateCorrects(null, new String[]{""}, null);
                }
                break;

            case "1":
                // An empty string means no choice was made, and generateAnswer then returns null.
                resp = "";
                View radioView = this.linear.getChildAt(1);
                RadioButton radioButton;
                if (radioView instanceof RadioGroup) {
                    RadioGroup radioGroup = (RadioGroup) radioView;
                    if (radioGroup.getCheckedRadioButtonId() != -1) {
                        // The checked ID equals the alternative key, so the button's tag gives
                        // back that same key as a string.
                        radioButton = findViewById(radioGroup.getCheckedRadioButtonId());
                        resp = radioButton.getTag().toString();
                        jsonResp = generateAnswer(resp);
                    }
                    question.calculateCorrects(null, new String[]{resp.toString()}, null);
                    if (retorno && !this.is_player) {
                        if (this.isSync) {
                            if (parent instanceof Activity_Activity) {
                                ((Activity_Activity) parent).setAnswer(jsonResp != null, question.getPgid(), jsonResp, question.getObligatory());
                            }
                        } else sendAnswer(jsonResp != null, jsonResp, true);
                    } else {
                        sendAnswer(jsonResp != null, jsonResp, false, isFormative);
                    }
                } else {
                    question.calculateCorrects(null, new String[]{""}, null);
                }
                break;

            case "2":
                // Each check box contributes its tag with '1' or '0'. For example, tags a, b and c
                // with only b checked give {a:'0', b:'1', c:'0'} and respuestas [b].
                allAnswers = new JSONObject();
                View checkView = this.linear.getChildAt(1);
                if (checkView instanceof LinearLayout) {
                    LinearLayout checkGroup = (LinearLayout) checkView;
                    ArrayList<String> respuestas = new ArrayList<>();
                    hasAnswered = false;
                    for (int i = 0; i < checkGroup.getChildCount(); ++i) {
                        View view = checkGroup.getChildAt(i);
                        if (view instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox) view;
                            String tag = checkBox.getTag().toString();
                            try {
                                allAnswers.put(tag, checkBox.isChecked() ? "1" : "0");
                                // hasAnswered becomes true once any box is checked.
                                hasAnswered = hasAnswered || checkBox.isChecked();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (checkBox.isChecked()) {
                                respuestas.add(tag);
                            }
                        }
                    }
                    // A JSONObject never equals an empty string, so jsonResp is never null here.
                    // hasAnswered is what marks an empty selection.
                    jsonResp = generateAnswer(allAnswers);
                    question.calculateCorrects(null, respuestas.toArray(new String[respuestas.size()]), null);
                    if (retorno && !this.is_player) {
                        if (this.isSync) {
                            if (parent instanceof Activity_Activity) {
                                ((Activity_Activity) parent).setAnswer(jsonResp != null && hasAnswered, question.getPgid(), jsonResp, question.getObligatory());
                            }
                        } else sendAnswer(jsonResp != null && hasAnswered, jsonResp, true);
                    } else {
                        sendAnswer(jsonResp != null && hasAnswered, jsonResp, false, isFormative);
                    }
                } else {
                    question.calculateCorrects(null, new String[]{""}, null);
                }
                break;

            case "3":
                // The completion answers live in the page at index 0, not in native widgets.
                View webViewView = this.linear.getChildAt(0);
                if (webViewView instanceof WebView) {
                    final WebView webView = (WebView) webViewView;
                    // calculateCorrects works on the WebView and calls back when it is done. Only
                    // then are the answers read, so the send happens asynchronously after this
                    // method returns.
                    question.calculateCorrects(webView, new String[]{""}, new ObjectQuestion.CalculateCorrectsCallback() {
                        @Override
                        public void OnFinish(int totalEvaluables, int totalCorrects) {
                            // evaluateJavascript delivers the script's result JSON-encoded: a
                            // string comes back wrapped in double quotes, and a missing value
                            // comes back as null.
                            webView.evaluateJavascript("getAnswers()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    if (value.equals("null")) value = "";
                                    if (!value.isEmpty()) {
                                        // Only the outer quotes are removed. The page joins the
                                        // gap values with the separator &_&_&.
                                        value = value.substring(1, value.length() - 1);
                                    }
                                    String[] respuestas;
                                    if (value.isEmpty()) {
                                        respuestas = new String[]{};
                                    } else {
                                        // The -1 limit keeps trailing empty pieces, so an empty
                                        // last gap still counts. For example, x&_&_& splits into x
                                        // and an empty string, which gives one error.
                                        respuestas = value.split("&_&_&", -1);
                                    }
                                    JSONObject answers = new JSONObject();
                                    int numErrores = 0;
                                    for (int i = 0; i < respuestas.length; ++i) {
                                        try {
                                            String valor = respuestas[i].trim();
                                            answers.put(String.valueOf(i), valor);
                                            // Each blank gap counts as an error, and the answer is
                                            // sent as answered only when every gap is filled.
                                            if (valor.equals("")) numErrores++;
                                        } catch (JSONException e) {
                                            numErrores++;
                                            e.printStackTrace();
                                        }
                                    }
                                    // For example, gaps x and y give {'0':'x','1':'y'}, which is
                                    // sent as answered.
                                    if (numErrores == 0 && respuestas.length > 0) {
                                        JSONObject jresp = generateAnswer(answers);
                                        if (retorno && !is_player) {
                                            if (isSync) {
                                                if (parent instanceof Activity_Activity) {
                                                    ((Activity_Activity) parent).setAnswer(jresp != null, question.getPgid(), jresp, question.getObligatory());
                                                }
                                            } else sendAnswer(jresp != null, jresp, true);
                                        } else {
                                            sendAnswer(jresp != null, jresp, false, isFormative);
                                        }
                                    } else if (retorno && !is_player) {
                                        // Incomplete gaps are reported to the host as not
                                        // answered, with no answer object.
                                        if (isSync) {
                                            if (parent instanceof Activity_Activity) {
                                                ((Activity_Activity) parent).setAnswer(false, question.getPgid(), null, question.getObligatory());
                                            }
                                        } else sendAnswer(false, null, true);
                                    } else {
                                        // Outside a returning call, an incomplete page goes to
                                        // sendAnswer as unanswered. That shows an alert in player
                                        // mode and logs an error otherwise.
                                        sendAnswer(false, null, false);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    question.calculateCorrects(webView, new String[]{""}, null);
                }
                break;

            case "5":
                // The description field is child 2, after the upload button or link.
                editTextView = this.linear.getChildAt(2);
                if (editTextView instanceof EditText) {
                    EditText editResponse = (EditText) editTextView;
                    String descripcion = editResponse.getText().toString();
                    // Without fileData no answer is built and hasAnswered stays false, so a
                    // description alone is not enough.
                    if (fileData != null) {
                        jsonResp = generateAnswer(descripcion, fileData.toString());
                        editResponse.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editResponse.getWindowToken(), 0);
                        // The answer counts as given when the description is optional or has been
                        // filled in.
                        hasAnswered = !question.isTextRequired(this.type) || !descripcion.isEmpty();
                    }
                }
                // A file answer has nothing to compare, so calculateCorrects receives an empty
                // answer.
                question.calculateCorrects(null, new String[]{""}, null);
                // On the synced path the host receives hasAnswered, which can be false even with a
                // built answer when a required description is empty.
                if (retorno && !this.is_player) {
                    if (this.isSync) {
                        if (parent instanceof Activity_Activity) {
                            ((Activity_Activity) parent).setAnswer(hasAnswered, question.getPgid(), jsonResp, question.getObligatory());
                        }
                    } else sendAnswer(hasAnswered, jsonResp, true);
                } else {
                    sendAnswer(hasAnswered, jsonResp, false);
                }
                break;

            case "6":
                View signQuestionView = this.linear.getChildAt(1);
                if (signQuestionView instanceof LinearLayout) {
                    LinearLayout signView = (LinearLayout) signQuestionView;
                    allAnswers = new JSONObject();
                    CheckBox check = signView.findViewById(R.id.question_sign_check);
                    EditText idCard = signView.findViewById(R.id.question_sign_id_card);
                    // Signing needs both the acceptance box and a non-empty ID card number.
                    if (check.isChecked() && !idCard.getText().toString().isEmpty()) {
                        try {
                            // The acceptance is stored as {'0':'1'}, which is the shape
                            // setQuestion reads back through getInt('0').
                            allAnswers.put("0", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The ID card number travels in the second argument, which generateAnswer
                        // stores under serie_carnet for this type.
                        jsonResp = generateAnswer(allAnswers, idCard.getText().toString());
                        question.calculateCorrects(null, new String[]{"1"}, null);
                        if (retorno && !this.is_player) {
                            if (this.isSync) {
                                if (parent instanceof Activity_Activity) {
                                    ((Activity_Activity) parent).setAnswer(jsonResp != null, question.getPgid(), jsonResp, question.getObligatory());
                                }
                            } else sendAnswer(jsonResp != null, jsonResp, true);
                        } else {
                            sendAnswer(jsonResp != null, jsonResp, false, isFormative);
                        }
                    } else {
                        question.calculateCorrects(null, new String[]{""}, null);
                        // An incomplete signature sends nothing to the server: sendAnswer goes
                        // straight to its unanswered branch with the caller's retorno.
                        sendAnswer(false, null, retorno);
                    }
                } else {
                    question.calculateCorrects(null, new String[]{""}, null);
                }
                break;

            case "7":
                // Each row is found through its LinearLayout root and keyed by its tag.
                View matrixView = this.linear.getChildAt(1);
                if (matrixView instanceof LinearLayout) {
                    LinearLayout matrixGroup = (LinearLayout) matrixView;
                    // resp becomes an object mapping each row key to its value, and count tracks
                    // how many rows have a value.
                    resp = new JSONObject();
                    hasAnswered = false;
                    ArrayList<String> respuestas = new ArrayList<>();
                    count = 0;
                    for (int i = 0; i < matrixGroup.getChildCount(); ++i) {
                        View questionView = matrixGroup.getChildAt(i);
                        if (questionView instanceof LinearLayout) {
                            LinearLayout question_view = (LinearLayout) questionView;
                            String key = question_view.getTag().toString();
                            switch (question.getTipoMatriz()) {
                                case De1a5:
                                    RadioGroup calificacion = question_view.findViewById(R.id.question_rating);
                                    RadioButton calificacionButton = null;
                                    int selected = calificacion.getCheckedRadioButtonId();
                                    if (selected > -1) {
                                        calificacionButton = calificacion.findViewById(selected);
                                    }
                                    // The checked button's tag is parsed back into the rating
                                    // number and stored as an int. No selection gives -1, and the
                                    // row is skipped.
                                    int answer = calificacionButton == null ? -1 : Integer.parseInt(calificacionButton.getTag().toString());
                                    if (answer > -1) {
                                        try {
                                            ((JSONObject) resp).put(key, answer);
                                            hasAnswered = true;
                                            count++;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        respuestas.add(key);
                                    }
                                    break;

                                case AbiertaTexto:
                                    String texto = ((EditText) question_view.findViewById(R.id.question_edit_string)).getText().toString();
                                    // Empty fields are skipped, and text is stored exactly as
                                    // entered.
                                    if (!texto.isEmpty()) {
                                        try {
                                            ((JSONObject) resp).put(key, texto);
                                            hasAnswered = true;
                                            count++;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        respuestas.add(key);
                                    }
                                    break;
                                case AbiertaNumerica:
                                    String numero = ((EditText) question_view.findViewById(R.id.question_edit_number)).getText().toString();
                                    if (!numero.isEmpty()) {
                                        try {
                                            ((JSONObject) resp).put(key, numero);
                                            hasAnswered = true;
                                            count++;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        respuestas.add(key);
                                    }
                                    break;
                                case SiNo:
                                    final int[] rb_id = {R.id.question_yes, R.id.question_no, R.id.question_no_apply};
                                    RadioButton answer_button;
                                    // The checked position j (0 yes, 1 no, 2 not applicable) is
                                    // stored as a string.
                                    for (int j = 0; j < 3; ++j) {
                                        answer_button = question_view.findViewById(rb_id[j]);
                                        if (answer_button.isChecked()) {
                                            try {
                                                ((JSONObject) resp).put(key, String.valueOf(j));
                                                hasAnswered = true;
                                                count++;
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            respuestas.add(key);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    // As with check boxes, the object makes jsonResp non-null, so hasAnswered
                    // decides whether the answer counts.
                    jsonResp = generateAnswer(resp);
                    question.calculateCorrects(null, respuestas.toArray(new String[respuestas.size()]), null);
                    // allAnswered requires every row. For example, 3 rows with 2 filled give
                    // hasAnswered true but allAnswered false. The synced path then reports the
                    // question as unanswered, while a send still posts the partial answer.
                    boolean allAnswered = count == question.getAlts().size();
                    if (retorno && !this.is_player) {
                        if (this.isSync) {
                            if (parent instanceof Activity_Activity) {
                                ((Activity_Activity) parent).setAnswer(allAnswered, question.getPgid(), jsonResp, question.getObligatory());
                            }
                        } else sendAnswer(jsonResp != null && hasAnswered, jsonResp, true);
                    } else {
                        sendAnswer(jsonResp != null && hasAnswered, jsonResp, false, isFormative);
                    }
                } else {
                    question.calculateCorrects(null, new String[]{""}, null);
                }
                break;

            // Types without a case, such as 4, evaluate nothing.
            default:
                break;
        } // switch

    }

    /**
     * Sends an attempted answer to the server.
     *
     * @param hasAnswered Whether an answer was provided or not.
     * @param answer      The answer provided the user.
     * @param retorno     Whether the result must be reported back to the parent activity.
     */
    private void sendAnswer(boolean hasAnswered, JSONObject answer, Boolean retorno) {
        // Non-formative send.
        sendAnswer(hasAnswered, answer, retorno, false);
    }

    /**
     * With an answer, it marks the view unsynced, shows progress and posts when connected. A valid
     * reply syncs the view, saves locally if enabled, shows correct answers where formative
     * feedback applies, and reports back to the host. Any failure falls back to saveAnswerLocal
     * when local storage is on, and to sendAnswersError otherwise. Without an answer, player mode
     * shows an alert naming what is missing, and other modes report an error.
     */
    private void sendAnswer(boolean hasAnswered, JSONObject answer, Boolean retorno, Boolean formativeQuestionnaire) {
        if (hasAnswered) {
            // Cleared before posting, so only a valid reply sets it back.
            this.isSync = false;
            if (parent instanceof Activity_BaseActivity_Question) {
                ((Activity_BaseActivity_Question) parent).toggleActionBarProgressBar(true);
            }
            // In player or formative mode the buttons stay disabled until the reply re-enables
            // them.
            if (this.is_player || formativeQuestionnaire) {
                this.setEnabledViews(false, false);
            }
            // AppCompatActivity_Ext.connected is checked before posting. When offline, the answer
            // goes straight to local storage or to the error path.
            if (AppCompatActivity_Ext.connected) {
                try {
                    String endpoint = FlipActivityUtilities.getSendAnswersEndpoint(this.type);
                    // The payload wraps the answer JSON with the user ID, the token and an origin
                    // of 2.
                    JSONObject data = new JSONObject()
                            .put("user_id", FAPI.getUID())
                            .put("token", FAPI.getToken())
                            .put("data", answer)
                            .put("origin", 2);
                    // The activity ID is appended to the endpoint for this type.
                    FAPI.post(endpoint + this.aid, data)
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (response.getBoolean("valid")) {
                                            isSync = true;
                                            // A successful answer is also written to the local
                                            // database when local saving is on.
                                            if (local) saveLocal(answer);

                                            if (is_player || formativeQuestionnaire) {
                                                // Correct answers are shown only for formative
                                                // activities that are not polls, using the server's
                                                // 'correct' array.
                                                if (formativa && !poll) {
                                                    showCorrectAnswer(question, response.getJSONArray("correct"));
                                                    setEnabledViews(true, true);
                                                    if (formativeQuestionnaire) {
                                                        // A formative questionnaire answer is also stored on
                                                        // the question object, which marks it answered.
                                                        saveQuestion(question, answer);
                                                    }
                                                }
                                                // After a successful send in player mode, both
                                                // buttons switch to continue, so the next press
                                                // moves on.
                                                if (is_player) {
                                                    if (submitButton != null) {
                                                        submitButton.setText(R.string.continue_);
                                                        submitButton.setTag(BOTON_CONTINUAR);
                                                    }
                                                    if (sendButton != null) {
                                                        sendButton.setText(R.string.continue_);
                                                        sendButton.setTag(BOTON_CONTINUAR);
                                                    }
                                                }
                                            }
                                            // Returning calls outside player mode tell the host
                                            // the answer was accepted.
                                            if (retorno && !is_player) {
                                                if (parent instanceof Activity_Activity) {
                                                    ((Activity_Activity) parent).setAnswer(true,
                                                            question.getPgid(), answer, question.getObligatory());
                                                }
                                            }
                                            // In a formative send the buttons are re-enabled only
                                            // inside the feedback branch above.
                                            if (!formativeQuestionnaire) setEnabledViews(true, true);
                                        } else {
                                            // An invalid reply is handled the same way as a failed
                                            // request.
                                            if (local) saveAnswerLocal(answer, retorno, formativeQuestionnaire);
                                            else sendAnswersError(retorno, "invalid response");
                                        }
                                    } catch (JSONException e) {
                                        if (local) saveAnswerLocal(answer, retorno, formativeQuestionnaire);
                                        else {
                                            sendAnswersError(retorno, "json parsing error: " + e.getLocalizedMessage());
                                        }
                                        e.printStackTrace();
                                    } finally {
                                        // The progress bar is hidden whatever the outcome of the
                                        // reply.
                                        if (parent instanceof Activity_BaseActivity_Question) {
                                            ((Activity_BaseActivity_Question) parent).toggleActionBarProgressBar(false);
                                        }
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // A network error hides the progress bar and then takes the
                                    // same fallback.
                                    if (parent instanceof Activity_BaseActivity_Question) {
                                        ((Activity_BaseActivity_Question) parent).toggleActionBarProgressBar(false);
                                    }
                                    if (local) saveAnswerLocal(answer, retorno, formativeQuestionnaire);
                                    else sendAnswersError(retorno, "connection error: " + anError.getLocalizedMessage());
                                }
                            });
                } catch (JSONException e) {
                    if (parent instanceof Activity_BaseActivity_Question) {
                        ((Activity_BaseActivity_Question) parent).toggleActionBarProgressBar(false);
                    }
                    if (local) saveAnswerLocal(answer, retorno, formativeQuestionnaire);
                    else sendAnswersError(retorno, "json pre request parsing error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            } else {
                // Offline: the answer is stored locally, or an error is reported.
                if (local) saveAnswerLocal(answer, retorno, formativeQuestionnaire);
                else sendAnswersError(retorno, "no internet and no local data");
                if (parent instanceof Activity_BaseActivity_Question) {
                    ((Activity_BaseActivity_Question) parent).toggleActionBarProgressBar(false);
                }
            }
        } else {
            if (this.is_player) {
                // The open-question text is the default. Types without a case here, such as
                // signature and matrix, also get it.
                int idString = R.string.answer_open_empty;
                switch (this.question.getType()) {
                    case "1":
                        idString = R.string.answer_alternative_empty;
                        break;
                    case "2":
                        idString = R.string.answer_multiple_empty;
                        break;
                    case "3":
                        idString = R.string.answer_complete_empty;
                        break;
                    case "5":
                        idString = R.string.answer_file_empty;
                        break;
                }
                // The alert is a separate activity started from the current one, sliding in from
                // below.
                Intent i = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                i.putExtra("text", getContext().getString(idString));
                AppCompatActivity_Ext.currentActivity.startActivity(i);
                AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                // Buttons and inputs are re-enabled so the user can complete the answer.
                this.setEnabledViews(true, false);
            } else {
                // Outside player mode an empty answer goes to the error path, which reports false
                // to the host on returning calls.
                sendAnswersError(retorno, "cannot send");
            }
            if (parent instanceof Activity_BaseActivity_Question) {
                ((Activity_BaseActivity_Question) parent).toggleActionBarProgressBar(false);
            }
        }
    }

    /**
     * Show the correct answer after sending an answer to the server.
     *
     * @param c_question The question to display the correct answer.
     * @param resp       The correct answer response received from the server.
     */
    private void showCorrectAnswer(ObjectQuestion c_question, JSONArray resp) throws JSONException {
        // Marks the user's choices against the server's correct answers. For single choice, index
        // 0 holds the correct key; for multiple choice, the array lists the correct keys. For
        // completion, the values are joined with commas and passed to setAnswers in the page. For
        // single and multiple choice, a wrong result with feedback enabled adds the question's
        // feedback text; other types show nothing.
        String correct = "";
        boolean hasCorrectAnswers = true;
        switch (c_question.getType()) {
            case "0":
                break;
            case "1":
                correct = resp.getString(0);
                View alternativeQuestionView = this.linear.getChildAt(1);
                if (alternativeQuestionView instanceof RadioGroup) {
                    RadioGroup radioGroup = (RadioGroup) alternativeQuestionView;
                    hasCorrectAnswers = true;
                    for (int i = 0; i < radioGroup.getChildCount(); ++i) {
                        View radio = radioGroup.getChildAt(i);
                        if (radio instanceof RadioButton) {
                            RadioButton radioButton = (RadioButton) radio;
                            String tag = radioButton.getTag().toString();
                            // Options that weren't chosen are dimmed to half opacity.
                            radioButton.setAlpha(radioButton.isChecked() ? 1.0f : 0.5f);
                            // The correct option is always shown in green, chosen or not. A chosen
                            // wrong option turns red and marks the answer as wrong.
                            if (tag.equals(correct)) {
                                radioButton.setTextColor(ContextCompat.getColor(getContext(), R.color.answerCorrect));
                                radioButton.setButtonDrawable(R.drawable.btn_radio_on_green);
                                radioButton.setTypeface(radioButton.getTypeface(), Typeface.BOLD);
                            } else if (radioButton.isChecked()) {
                                radioButton.setTextColor(ContextCompat.getColor(getContext(), R.color.answerIncorrect));
                                radioButton.setButtonDrawable(R.drawable.btn_radio_on_red);
                                hasCorrectAnswers = false;
                            }
                        }
                    }
                }
                if (has_feedback && !hasCorrectAnswers) {
                    if (!question.getFeedback().isEmpty()) {
                        TextView textView = new TextView(getContext());
                        textView.setText(question.getFeedback());
                        textView.setTextColor(getResources().getColor(R.color.answerIncorrect));
                        textView.setPadding(DP8, DP8, DP8, DP8);
                        if (submitButton != null) {
                            // El feedback se muestra justo antes del botón de responder
                            int pos = this.linear.indexOfChild(submitButton);
                            // indexOfChild returns -1 when the submit button is not in linear, and
                            // addView with -1 appends at the end, so the feedback still appears.
                            this.linear.addView(textView, pos);
                        } else {
                            this.linear.addView(textView);
                        }
                    }
                }
                break;
            case "2":
                View multipleQuestionView = this.linear.getChildAt(1);
                // Each correct value is converted to a string so it can be compared with the check
                // box tags.
                ArrayList<String> correct_answers = new ArrayList<>();
                for (int i = 0; i < resp.length(); ++i)
                    correct_answers.add(resp.get(i).toString());
                if (multipleQuestionView instanceof LinearLayout) {
                    LinearLayout multipleQuestionLinearLayoutView = (LinearLayout) multipleQuestionView;
                    hasCorrectAnswers = true;
                    for (int i = 0; i < multipleQuestionLinearLayoutView.getChildCount(); ++i) {
                        View check = multipleQuestionLinearLayoutView.getChildAt(i);
                        if (check instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox) check;
                            String tag = checkBox.getTag().toString();
                            checkBox.setAlpha(checkBox.isChecked() ? 1.0f : 0.5f);
                            SpannableStringBuilder sb;
                            SpannableString ss;
                            // A correct, checked box shows a green mark. A correct but unchecked
                            // box keeps its text in the correct color, adds the fail-selection
                            // note in the wrong color and marks the answer wrong. A wrong, checked
                            // box turns red.
                            if (correct_answers.contains(tag)) {
                                if (checkBox.isChecked()) {
                                    checkBox.setButtonDrawable(R.drawable.btn_check_green);
                                } else {
                                    sb = new SpannableStringBuilder();
                                    ss = new SpannableString(checkBox.getText().toString());
                                    ss.setSpan(
                                            new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.answerCorrect)),
                                            0, ss.length(), 0);
                                    sb.append(ss);
                                    ss = new SpannableString(getResources().getString(R.string.fail_selection));
                                    ss.setSpan(
                                            new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.answerIncorrect)),
                                            0, ss.length(), 0);
                                    sb.append(ss);
                                    checkBox.setText(sb, TextView.BufferType.SPANNABLE);
                                    hasCorrectAnswers = false;
                                }
                                checkBox.setTextColor(ContextCompat.getColor(getContext(), R.color.answerCorrect));
                                checkBox.setTypeface(checkBox.getTypeface(), Typeface.BOLD);
                            } else if (checkBox.isChecked()) {
                                checkBox.setButtonDrawable(R.drawable.btn_check_red);
                                checkBox.setTextColor(ContextCompat.getColor(getContext(), R.color.answerIncorrect));
                                checkBox.setTypeface(checkBox.getTypeface(), Typeface.BOLD);
                                hasCorrectAnswers = false;
                            }
                        }
                    }
                }
                if (has_feedback && !hasCorrectAnswers) {
                    if (!question.getFeedback().isEmpty()) {
                        TextView textView = new TextView(getContext());
                        textView.setText(question.getFeedback());
                        textView.setTextColor(getResources().getColor(R.color.answerIncorrect));
                        textView.setPadding(DP8, DP8, DP8, DP8);
                        if (submitButton != null) {
                            // El feedback se muestra justo antes del botón de responder
                            int pos = this.linear.indexOfChild(submitButton);
                            this.linear.addView(textView, pos);
                        } else {
                            this.linear.addView(textView);
                        }
                    }
                }
                break;
            case "3":
                // Las respuestas correctas se pasan a la página separadas por comas.
                for (int i = 0; i < resp.length(); ++i) {
                    // For example, a correct array of x and y becomes x,y.
                    if (i != 0) correct += ",";
                    correct += resp.getString(i);
                }
                View completeQuestionView = this.linear.getChildAt(0);
                if (completeQuestionView instanceof WebView) {
                    ((WebView) completeQuestionView).evaluateJavascript(String.format("setAnswers(%s)", JSONObject.quote(correct)), null);
                }
                break;
            // Types 4 to 7, like type 0 above, have no correct-answer display.
            case "4":
            case "5":
            case "6":
            case "7":
                break;
        }
    }

    /**
     * Set the question as answered locally.
     *
     * @param c_question The question object to set.
     * @param r_question Information of an answer to the question.
     * @throws JSONException
     */
    private void saveQuestion(ObjectQuestion c_question, JSONObject r_question) throws JSONException {
        // Stores the part of r_question keyed by this question's pgid as its answer, or an empty
        // object when that key is absent, then marks the question answered.
        c_question.setAnswer(
                r_question.has(c_question.getPgid()) ? r_question.getJSONObject(c_question.getPgid()) : new JSONObject());
        c_question.setAnswered();
    }

    /**
     * Save an answer locally.
     *
     * @param answer The new answer to save.
     */
    private void saveLocal(JSONObject answer) {
        // The answer JSON is encrypted with FAPI.encryption and stored for this activity, question
        // and user together with the offline token date. The datasource is opened and closed
        // around this single write.
        String answerEncrypted = FAPI.encryption.encryptOrNull(answer.toString());
        datasource.open();
        datasource.setAnswer(this.aid, this.question.getPgid(), answerEncrypted,
                FAPI.getUID(), FAPI.getOfflineTokenDateFormat());
        datasource.close();
    }

    /**
     * Save an answer locally and update the view as if it had been sent.
     *
     * @param r_question    Information of an answer to the question.
     * @param retorno       Whether the result must be reported back to the parent activity.
     * @param isFormative   Whether this answer is for a formative questionnaire.
     */
    private void saveAnswerLocal(JSONObject r_question, boolean retorno, boolean isFormative) {
        // Used for offline or failed sends. It stores the answer and then updates the view as a
        // successful send would, taking correct answers from question.getResp() instead of a
        // server reply. On returning calls the host receives true with a null answer.
        saveLocal(r_question);

        // Check whether formative feedback is required
        if (is_player || isFormative) {
            if (this.formativa && !this.poll) {
                // Mostrar las respuestas correctas.
                try {
                    // Correct answers come from the question data here, because no server reply is
                    // available.
                    showCorrectAnswer(question, question.getResp());
                    setEnabledViews(true, true);
                    if (isFormative) saveQuestion(question, r_question);
                } catch (JSONException e) {
                    Log.e("DEBUG", "Error mostrando las respuestas correctas en local");
                    e.printStackTrace();
                }
            }
            if (this.is_player) {
                if (submitButton != null) {
                    submitButton.setText(R.string.continue_);
                    submitButton.setTag(BOTON_CONTINUAR);
                }
                if (sendButton != null) {
                    sendButton.setText(R.string.continue_);
                    sendButton.setTag(BOTON_CONTINUAR);
                }
            }
        }

        if (retorno && !this.is_player) {
            if (parent instanceof Activity_Activity) {
                ((Activity_Activity) parent).setAnswer(true,
                        question.getPgid(), null, question.getObligatory());
            }
        }

        // Non-formative calls re-enable the buttons, while formative ones rely on the feedback
        // branch above.
        if (!isFormative) setEnabledViews(true, true);
    }

    /**
     * Show an error after failing at sending an answer to the server.
     *
     * @param retorno Whether the result must be reported back to the parent activity.
     * @param message The message to be displayed in the log.
     */
    private void sendAnswersError(boolean retorno, String message) {
        // On returning calls outside player mode, reports failure to the host. It then re-enables
        // only the buttons and logs the message.
        if (retorno && !is_player) {
            if (parent instanceof Activity_Activity) {
                ((Activity_Activity) parent).setAnswer(false,
                        question.getPgid(), null, question.getObligatory());
            }
        }
        this.setEnabledViews(true, false);
        Log.e("Send Answers Error", message);
    }

    // Para generar el envio se usaran el tipo y la respuesta.
    private JSONObject generateAnswer(Object resp, String filedata) {
        // Wraps resp as {pgid: {tipo, resp, ...}}. Type 5 adds filedata and type 6 adds
        // serie_carnet from the second argument, and both return even when resp is empty. For
        // other types, an empty-string resp gives null, meaning no answer. For example, type 1
        // with pgid 12 and resp '3' gives {'12': {'tipo':'1', 'resp':'3'}}. A JSONException also
        // yields null.
        JSONObject respuesta = new JSONObject();
        if (question.getType().equals("5")) {
            try {
                respuesta.put(question.getPgid(), new JSONObject().put("tipo", question.getType())
                        .put("resp", resp).put("filedata", filedata));
                return respuesta;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else if (question.getType().equals("6")) {
            try {
                respuesta.put(question.getPgid(), new JSONObject().put("tipo", question.getType())
                        .put("resp", resp).put("serie_carnet", filedata));
                return respuesta;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        // resp.equals('') is true only for an empty String; JSONObject answers always pass this
        // check.
        if (!resp.equals("")) {
            try {
                // Only the listed types are filled in. Any other type with a non-empty resp yields
                // an empty object rather than null.
                switch (question.getType()) {
                    case "0":
                    case "1":
                    case "2":
                    case "3":
                    case "7":
                        respuesta.put(question.getPgid(), new JSONObject()
                                .put("tipo", question.getType())
                                .put("resp", resp));
                        break;
                }
                return respuesta;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    // Para generar el envio se usaran el tipo y la respuesta.
    private JSONObject generateAnswer(Object resp) {
        // The form without extra data, used by every type except file and signature.
        return generateAnswer(resp, null);
    }

    /**
     * Move to the next question.
     */
    private void postQuestion() {
        // Moves on through the host. For the completion type, the WebView is emptied first.
        if (this.parent != null) {
            if (this.question.getType().equals("3")) this.webView.loadData("", "text/html; charset=UTF-8", null);
            if (this.parent instanceof Activity_BaseActivity_Question) {
                ((Activity_BaseActivity_Question) this.parent).postQuestion();
            }
        }
    }

    /**
     * Go back to the player.
     */
    private void backToPlayer() {
        // Delegates to the host when it is an Activity_BaseActivity_Question.
        if (this.parent != null && this.parent instanceof Activity_BaseActivity_Question) {
            ((Activity_BaseActivity_Question) parent).backToPlayer();
        }
    }

    /**
     * Set the enable value for all the relevant views.
     *
     * @param enabled     Whether to enable or disable.
     * @param onlyButtons Whether only the send buttons are changed.
     */
    public void setEnabledViews(boolean enabled, boolean onlyButtons) {
        // Enables or disables the submit and external send buttons, dimming the external one to
        // half opacity when it is off. Unless onlyButtons is set, the type's inputs follow, found
        // at the same child indexes setQuestion uses. Enabling the completion type calls
        // setEditable in the page, while disabling leaves the page untouched.
        if (enabled) {
            if (submitButton != null) submitButton.setEnabled(true);
            if (sendButton != null) {
                sendButton.setEnabled(true);
                sendButton.setAlpha(1f);
            }

            if (onlyButtons) return;

            // Inputs are found as in evaluateAnswer: index 1 for most types, and index 2 for the
            // file description.
            switch (this.question.getType()) {
                case "0":
                    View openQuestionView = this.linear.getChildAt(1);
                    if (openQuestionView instanceof EditText) {
                        EditText editText = (EditText) openQuestionView;
                        editText.setEnabled(true);
                    }
                    break;

                case "1":
                    View simpleQuestionView = this.linear.getChildAt(1);
                    if (simpleQuestionView instanceof RadioGroup) {
                        RadioGroup radioGroup = (RadioGroup) simpleQuestionView;
                        for (int i = 0; i < radioGroup.getChildCount(); i++) {
                            View view = radioGroup.getChildAt(i);
                            if (view instanceof RadioButton) {
                                RadioButton radioButton = (RadioButton) view;
                                radioButton.setEnabled(true);
                            }
                        }
                    }
                    break;

                case "2":
                    View multipleQuestionView = this.linear.getChildAt(1);
                    if (multipleQuestionView instanceof LinearLayout) {
                        LinearLayout checkGroup = (LinearLayout) multipleQuestionView;
                        for (int i = 0; i < checkGroup.getChildCount(); i++) {
                            View check = checkGroup.getChildAt(i);
                            if (check instanceof CheckBox) {
                                CheckBox checkBox = (CheckBox) check;
                                checkBox.setEnabled(true);
                            }
                        }
                    }
                    break;

                case "3":
                    View completeQuestionView = this.linear.getChildAt(0);
                    if (completeQuestionView instanceof WebView) {
                        ((WebView) completeQuestionView).evaluateJavascript("setEditable()", null);
                    }
                    break;

                case "5":
                    // For file upload, both the upload button at index 1 (present when no file was
                    // stored) and the description at index 2 are toggled.
                    View fileQuestionView = this.linear.getChildAt(1);
                    if (fileQuestionView instanceof Button) {
                        Button uploadButton = (Button) fileQuestionView;
                        uploadButton.setEnabled(true);
                    }
                    View fileQuestionContentView = this.linear.getChildAt(2);
                    if (fileQuestionContentView instanceof EditText) {
                        EditText editText = (EditText) fileQuestionContentView;
                        editText.setEnabled(true);
                    }
                    break;

                case "6":
                    // Obtener el documento con la firma.
                    View signQuestionView = this.linear.getChildAt(1);
                    if (signQuestionView instanceof LinearLayout) {
                        LinearLayout signQuestion = (LinearLayout) signQuestionView;
                        CheckBox checkBox = signQuestion.findViewById(R.id.question_sign_check);
                        checkBox.setEnabled(true);
                        EditText carnet = signQuestion.findViewById(R.id.question_sign_id_card);
                        carnet.setEnabled(true);
                    }
                    break;

                case "7":
                    // Matrix rows toggle the inputs of the current matrix type. Rating groups and
                    // each of their buttons are set one by one.
                    View questionsMatrixGroup = this.linear.getChildAt(1);
                    if (questionsMatrixGroup instanceof LinearLayout) {
                        LinearLayout questionsMatrixLinearLayout = (LinearLayout) questionsMatrixGroup;
                        RadioButton button;
                        for (int i = 0; i < questionsMatrixLinearLayout.getChildCount(); ++i) {
                            View view = questionsMatrixLinearLayout.getChildAt(i);
                            if (view instanceof LinearLayout) {
                                LinearLayout questionView = (LinearLayout) view;
                                switch (question.getTipoMatriz()) {
                                    case De1a5:
                                        RadioGroup question_rating_group = questionView.findViewById(R.id.question_rating);
                                        question_rating_group.setEnabled(true);
                                        for (int j = 0; j < question_rating_group.getChildCount(); ++j) {
                                            question_rating_group.getChildAt(j).setEnabled(true);
                                        }
                                        break;
                                    case AbiertaTexto:
                                        questionView.findViewById(R.id.question_edit_string).setEnabled(true);
                                        break;
                                    case AbiertaNumerica:
                                        questionView.findViewById(R.id.question_edit_number).setEnabled(true);
                                        break;
                                    case SiNo:
                                        int[] array_rb_id = {R.id.question_yes, R.id.question_no, R.id.question_no_apply};
                                        for (int j = 0; j < 3; ++j) {
                                            button = questionView.findViewById(array_rb_id[j]);
                                            button.setEnabled(true);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    break;
            }
        } else {
            // Disabling mirrors the enabling branch above, minus the completion page.
            if (submitButton != null) submitButton.setEnabled(false);
            if (sendButton != null) {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.5f);
            }

            if (onlyButtons) return;

            switch (this.question.getType()) {
                case "0":
                    View openQuestionView = this.linear.getChildAt(1);
                    if (openQuestionView instanceof EditText) {
                        EditText editText = (EditText) openQuestionView;
                        editText.setEnabled(false);
                    }
                    break;

                case "1":
                    View simpleQuestionView = this.linear.getChildAt(1);
                    if (simpleQuestionView instanceof RadioGroup) {
                        RadioGroup radioGroup = (RadioGroup) simpleQuestionView;
                        RadioButton radioButton;
                        for (int i = 0; i < radioGroup.getChildCount(); i++) {
                            View view = radioGroup.getChildAt(i);
                            if (view instanceof RadioButton) {
                                radioButton = (RadioButton) view;
                                radioButton.setEnabled(false);
                            }
                        }
                    }
                    break;

                case "2":
                    View multipleQuestionView = this.linear.getChildAt(1);
                    if (multipleQuestionView instanceof LinearLayout) {
                        LinearLayout checkGroup = (LinearLayout) multipleQuestionView;
                        for (int i = 0; i < checkGroup.getChildCount(); i++) {
                            View check = checkGroup.getChildAt(i);
                            if (check instanceof CheckBox) {
                                CheckBox checkBox = (CheckBox) check;
                                checkBox.setEnabled(false);
                            }
                        }
                    }
                    break;

                case "5":
                    View fileQuestionView = this.linear.getChildAt(1);
                    if (fileQuestionView instanceof Button) {
                        Button uploadButton = (Button) fileQuestionView;
                        uploadButton.setEnabled(false);
                    }
                    View fileQuestionContentView = this.linear.getChildAt(2);
                    if (fileQuestionContentView instanceof EditText) {
                        EditText editText = (EditText) fileQuestionContentView;
                        editText.setEnabled(false);
                    }
                    break;

                case "6":
                    // Obtener el documento con la firma.
                    View signQuestionView = this.linear.getChildAt(1);
                    if (signQuestionView instanceof LinearLayout) {
                        LinearLayout signQuestion = (LinearLayout) signQuestionView;
                        CheckBox checkBox = signQuestion.findViewById(R.id.question_sign_check);
                        checkBox.setEnabled(false);
                        EditText carnet = signQuestion.findViewById(R.id.question_sign_id_card);
                        carnet.setEnabled(false);
                    }
                    break;

                case "7":
                    View questionsMatrixGroup = this.linear.getChildAt(1);
                    if (questionsMatrixGroup instanceof LinearLayout) {
                        LinearLayout questionsMatrixLinearLayout = (LinearLayout) questionsMatrixGroup;
                        RadioButton button;
                        for (int i = 0; i < questionsMatrixLinearLayout.getChildCount(); ++i) {
                            View view = questionsMatrixLinearLayout.getChildAt(i);
                            if (view instanceof LinearLayout) {
                                LinearLayout questionView = (LinearLayout) view;
                                switch (question.getTipoMatriz()) {
                                    case De1a5:
                                        RadioGroup question_rating_group = questionView.findViewById(R.id.question_rating);
                                        question_rating_group.setEnabled(false);
                                        for (int j = 0; j < question_rating_group.getChildCount(); ++j) {
                                            question_rating_group.getChildAt(j).setEnabled(false);
                                        }
                                        break;
                                    case AbiertaTexto:
                                        questionView.findViewById(R.id.question_edit_string).setEnabled(false);
                                        break;
                                    case AbiertaNumerica:
                                        questionView.findViewById(R.id.question_edit_number).setEnabled(false);
                                        break;
                                    case SiNo:
                                        int[] array_rb_id = {R.id.question_yes, R.id.question_no, R.id.question_no_apply};
                                        for (int j = 0; j < 3; ++j) {
                                            button = questionView.findViewById(array_rb_id[j]);
                                            button.setEnabled(false);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Enable or disable the send buttons.
     *
     * @param enabled Whether the send button should be available or not.
     */
    private void enabledSendButtons(Boolean enabled) {
        // The external button is dimmed to half opacity whenever it is disabled.
        if (this.submitButton != null) this.submitButton.setEnabled(enabled);
        if (this.sendButton != null) {
            this.sendButton.setEnabled(enabled);
            this.sendButton.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    /**
     * Grant focus to the view that triggered the event.
     *
     * @param view The calling view.
     */
    @Override
    public void onClick(View view) {
        // Focuses the tapped view and then runs clearFocus, which drops that focus again and hides
        // the keyboard.
        view.requestFocus();
        clearFocus();
    }

    /**
     * Remove the focus from the currently focused view and hide the keyboard.
     */
    @Override
    public void clearFocus() {
        View current;
        // Works on the host's focused view rather than on this view, and does nothing when no view
        // has focus. It reads parent, so it is only usable after init.
        current = parent.getCurrentFocus();
        if (current != null) {
            current.clearFocus();
            InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
        }
    }

    public ObjectQuestion getQuestion() {
        return question;
    }

    private JSONArray JSONObjectToJSONArray(JSONObject o) {
        // Collects the object's values as strings, in the order its keys are iterated, and
        // discards the keys. For example, {'0':'1','1':'0'} gives ['1','0'].
        JSONArray res = new JSONArray();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A value that can't be read is skipped, so the array can end up shorter than the
                // object.
                res.put(o.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While do_scroll is false the touch is not handled, so the scroll view doesn't move.
        // setQuestion sets it to false only for the signature type.
        if (do_scroll) return super.onTouchEvent(ev);
        return false;
    }
}
