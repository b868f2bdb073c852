/*
 * Extends the list entry with what an assignable activity carries: its type, progress, attempt and
 * repeat counters, evaluation thresholds, feedback flags and segment data. A constructor or
 * update() fills these fields, and setActionData and setRepeats add action settings afterwards.
 * Derived checks such as getIntentosDisponibles, hasIntentosDisponibles and feedbackEntreIntentos
 * combine them. The type string decides both whether the activity is a player (video or podcast)
 * and which download type it reports, while state records whether the data is current.
 */
package com.beldedex.flip;

import com.beldedex.flip.utils.downloads.DownloadsManager;

import org.json.JSONObject;

public class FlipActivity extends ActivityElement {
    /**
     * These are the type values that the switches in isPlayer and getDownloadType recognise. Any
     * other string is treated as a non-player and downloads as a file.
     */
    public static final String QUESTIONNAIRE = "questionnaire";
    public static final String VIDEO = "video";
    public static final String PODCAST = "podcast";
    public static final String ACTION = "action";

    /**
     * feedbackEnAcciones compares modalidad_asignacion with MODALIDAD_TUTOR, and both mode fields
     * start at MODALIDAD_ALUMNO until setActionData runs.
     */
    public static final int MODALIDAD_ALUMNO = 0;
    public static final int MODALIDAD_TUTOR = 1;
    public static final int MODALIDAD_AUTOASIGNABLE = 2;
    public enum ActionMode{Unica, MultipleInmediata, MultiplePeriodica}
    /**
     * An activity starts as Updated. changeState can mark it Updating or Outdated, and update()
     * returns it to Updated.
     */
    public enum ActivityState {Updated, Updating, Outdated}
    private final String type;
    private String percent;
    private String date;
    private int modalidad_asignacion = MODALIDAD_ALUMNO;
    /**
     * Defaults to one repeat with none done until setRepeats supplies real counts, so
     * hasPreviousRepeats is false at first.
     */
    private int num_repeat = 1;
    private int curr_repeat = 0;
    private String urlVideo;
    private String source;
    private Boolean sent;
    private int curr_retry, num_retries;
    private int has_cert;
    private String asignar_desde = "";
    private JSONObject preActivities;
    private String duration;
    private int porc_req;
    private int evaluation;
    private boolean feedback_visto = false;
    private boolean tutor_evaluation = false;
    private boolean autoasignable = false;
    private int num_opts = 0;
    private int modalidad = MODALIDAD_ALUMNO;
    private boolean has_feedback_alumno;
    private Boolean poll, formativa, feedback_cert, has_feedback, has_open_questions;
    private Integer duracion_segmentos;
    private String data_segmentos;
    private ActivityState state = ActivityState.Updated;

    public FlipActivity(String aid, String title, String post_title, String description,
                        String type, String percent, String date, String image,
                        String urlVideo, String source, Boolean sent, JSONObject preActivities,
                        Boolean downloading, String tags, String duration, int has_cert,
                        int num_retries, int curr_retry, int porc_req, int evaluation,
                        Boolean has_feedback_alumno, Boolean poll, Boolean formativa,
                        Integer duracion_segmentos, String data_segmentos,
                        Boolean downloable, Boolean feedback_cert, Boolean has_feedback, Boolean has_open_questions,
                        String filename, String cid, Integer order){
        // The parent is told the entry is local exactly when a filename is given. Because the
        // parent constructor leaves filename null, setLocal below stores the name.
        super(aid, title, post_title, description, image, downloading, tags, filename != null, cid, order);
        this.type = type;
        this.percent = percent;
        this.date = date;
        this.urlVideo = urlVideo;
        this.source = source;
        this.sent = sent;
        this.preActivities = preActivities;
        this.duration = duration;
        this.has_cert = has_cert;
        this.num_retries = num_retries;
        this.curr_retry = curr_retry;
        this.porc_req = porc_req;
        this.evaluation = evaluation;
        this.has_feedback_alumno = has_feedback_alumno;
        this.poll = poll;
        this.formativa = formativa;
        this.duracion_segmentos = duracion_segmentos;
        this.data_segmentos = data_segmentos;
        this.downloable = downloable;
        this.feedback_cert = feedback_cert;
        this.has_feedback = has_feedback;
        this.has_open_questions = has_open_questions;

        // Marks this entry as an activity rather than a heading.
        this.is_title = false;
        if(filename != null) {
            this.setLocal(filename);
        }
    }

    public FlipActivity(String aid, String title, String post_title, String description,
                        String type, String percent, String date, String image,
                        String urlVideo, String source, Boolean sent, JSONObject preActivities,
                        Boolean downloading, String tags, String duration, int has_cert,
                        int num_retries, int curr_retry, int porc_req, int evaluation,
                        Boolean has_feedback_alumno, Boolean poll, Boolean formativa,
                        Integer duracion_segmentos, String data_segmentos, Boolean has_feedback, Boolean has_open_questions,
                        String filename, String cid, Integer order) {
        // Delegates with downloable fixed to true and feedback_cert fixed to false.
        this(aid, title, post_title, description, type, percent, date,
                image, urlVideo, source, sent, preActivities, downloading, tags, duration, has_cert,
                num_retries, curr_retry, porc_req, evaluation, has_feedback_alumno, poll, formativa,
                duracion_segmentos, data_segmentos, true, false, has_feedback, has_open_questions, filename, cid, order);

    }
    /**
     * modalidad_default goes into modalidad_asignacion, which drives feedbackEnAcciones, while
     * modalidad is only returned by getModalidad. asignar_desde must not be null, because
     * hasAsignarDesde calls isEmpty on it.
     */
    public void setActionData(int modalidad_default, String asignar_desde, boolean feedback_visto, boolean tutor_evaluation, boolean autoasignable, int num_opts, int modalidad) {
        this.modalidad_asignacion = modalidad_default;
        this.asignar_desde = asignar_desde;
        this.feedback_visto = feedback_visto;
        this.tutor_evaluation = tutor_evaluation;
        this.autoasignable = autoasignable;
        this.num_opts = num_opts;
        this.modalidad = modalidad;
    }

    public void setRepeats(int num_repeat, int curr_repeat) {
        this.num_repeat = num_repeat;
        this.curr_repeat = curr_repeat;
    }

    /**
     * Refreshes the server-side fields in place, while type, aid, cid, order and downloading keep
     * their values, and it resets state to Updated. A null filename leaves any earlier local copy
     * recorded, so clearing one needs setNotLocal.
     */
    public void update(String title, String post_title, String description,
                       String percent, String date, String image,
                       String urlVideo, String source, Boolean sent, JSONObject preActivities,
                       String tags, String duration, int has_cert,
                       int num_retries, int curr_retry, int porc_req, int evaluation,
                       Boolean has_feedback_alumno, Boolean poll, Boolean formativa,
                       Integer duracion_segmentos, String data_segmentos,
                       Boolean downloable, Boolean feedback_cert, Boolean has_feedback, Boolean has_open_questions,
                       String filename){

        this.title = title;
        this.post_title = post_title;
        this.description = description;
        this.percent = percent;
        this.date = date;
        this.image = image;
        this.urlVideo = urlVideo;
        this.source = source;
        this.sent = sent;
        this.preActivities = preActivities;
        this.tags = tags;
        this.duration = duration;
        this.has_cert = has_cert;
        this.num_retries = num_retries;
        this.curr_retry = curr_retry;
        this.porc_req = porc_req;
        this.evaluation = evaluation;
        this.has_feedback_alumno = has_feedback_alumno;
        this.poll = poll;
        this.formativa = formativa;
        this.duracion_segmentos = duracion_segmentos;
        this.data_segmentos = data_segmentos;
        this.downloable = downloable;
        this.feedback_cert = feedback_cert;
        this.has_feedback = has_feedback;
        this.has_open_questions = has_open_questions;
        this.state = ActivityState.Updated;

        if(filename != null) {
            this.setLocal(filename);
        }
    }

    @Override
    public String getType(){
        return type;
    }

    public String getPercent(){
        return percent;
    }

    public void setPercent(String percent){
        this.percent = percent;
    }

    public String getDate(){
        return date;
    }

    public String getUrlVideo() {
        return urlVideo;
    }

    public String getSource(){
        return source;
    }

    public void setSource(String source){
        this.source = source;
    }

    public Boolean getSent(){
        return sent;
    }

    public void setSent(Boolean sent){
        this.sent = sent;
    }

    public JSONObject getPreActivities(){
        return preActivities;
    }

    public void setPreActivities(JSONObject preActivities){
        this.preActivities = preActivities;
    }

    public String getDuration(){
        return duration;
    }

    public void setDuration(String duration){
        this.duration = duration;
    }

    public int getHasCert(){
        return has_cert;
    }

    /**
     * Only the value 1 counts as having a certificate.
     */
    public boolean hasCert(){ return has_cert == 1;}

    public int getNumRetries(){
        return num_retries;
    }

    /**
     * Reports the counter minus one, so a curr_retry of 3 gives 2. getRealCurrRetry returns the
     * stored value instead.
     */
    public int getCurrRetry(){
        return curr_retry-1;
    }

    public int getRealCurrRetry(){
        return curr_retry;
    }

    public void plusCurrRetry(int i){
        this.curr_retry+= i;
    }

    /**
     * Computes num_retries minus curr_retry plus one, less one more once the current attempt is
     * sent. With 3 retries and curr_retry 2 this gives 2, or 1 when sent is true. sent is unboxed
     * here, so it must not be null.
     */
    public int getIntentosDisponibles() {
        return num_retries - curr_retry + 1 - (sent ? 1:0);
    }

    /**
     * True when at least a second attempt is in progress and not yet sent. hasPreviousRepeats
     * applies the same rule to curr_repeat.
     */
    public Boolean hasPreviousRetries() {
        return curr_retry > 1 && !sent;
    }

    public Boolean hasPreviousRepeats() {
        return curr_repeat > 1 && !sent;
    }

    public int getPorcReq(){
        return porc_req;
    }

    public int getEvaluation(){
        return evaluation;
    }

    public void setPoll(Boolean poll){
        this.poll = poll;
    }

    public Boolean getPoll(){
        return poll;
    }

    /**
     * The required percentage is met when evaluation is at least porc_req, so 70 against 60 is
     * true and 59 against 60 is false.
     */
    public Boolean hasPorcReq() {
        return evaluation >= porc_req;
    }

    public void setFormativa(Boolean formativa){
        this.formativa = formativa;
    }

    public Boolean getFormativa(){
        return formativa;
    }

    /**
     * Unboxes duracion_segmentos, so a null value throws NullPointerException.
     */
    public int getDuracionSegmentos(){ return duracion_segmentos; }

    public String getDataSegmentos(){ return data_segmentos; }

    public Boolean hasFeedBackCert () {
        return feedback_cert;
    }

    public Boolean hasFeedBack() {return has_feedback;}

    public ActivityState getState() {
        return state;
    }

    public void changeState(ActivityState state) {
        this.state = state;
    }

    public Boolean hasOpenQuestions() {
        return has_open_questions;
    }

    public void setEvaluation(int evaluation){
        this.evaluation = evaluation;
    }

    /**
     * Empty text means there is nothing to assign from, and the field stays "" until setActionData
     * runs.
     */
    public boolean hasAsignarDesde() {
        return !this.asignar_desde.isEmpty();
    }
    public String getAsignarDesde() {
        return this.asignar_desde;
    }
    public boolean feedbackVisto() {
        return this.feedback_visto;
    }

    public int getCurrRepeat() {
        return curr_repeat;
    }
    public int getNumRepeat() {
        return num_repeat;
    }

    public int getModalidadAsignacion(){
        return modalidad_asignacion;
    }
    /**
     * Action feedback applies when the activity is tutor-assigned and an earlier unsent repeat
     * exists.
     */
    public boolean feedbackEnAcciones(){
        return getModalidadAsignacion() == MODALIDAD_TUTOR && hasPreviousRepeats();
    }
    /**
     * Certificate feedback applies when feedback_cert is true and an earlier unsent retry exists.
     * feedback_cert is unboxed here, so it must not be null.
     */
    public boolean feedbackEnActividades(){
        return (hasFeedBackCert() && hasPreviousRetries());
    }
    /**
     * Players never show feedback between attempts. Other types show it when either the action
     * rule or the certificate rule holds.
     */
    public boolean feedbackEntreIntentos(){
        return (!isPlayer() && (feedbackEnAcciones() || feedbackEnActividades()));
    }
    public boolean isTutorEvaluation(){
        return tutor_evaluation;
    }
    public boolean isAutoasignable(){
        return autoasignable;
    }
    public int getNumOpts(){
        return num_opts;
    }
    /**
     * Requires a certificate, at least one remaining attempt and a score still below porc_req, and
     * only then is percent parsed. At that point percent must be integer text, or parseInt throws
     * NumberFormatException. A player also needs percent other than 100, while other types pass
     * regardless. A video with 1 attempt left, evaluation 40, porc_req 60 and percent "80" gives
     * true, and percent "100" gives false.
     */
    public boolean hasIntentosDisponibles() {
        return hasCert() && getIntentosDisponibles() > 0 && !hasPorcReq() &&
                ((Integer.parseInt(getPercent()) != 100 && isPlayer()) || (!isPlayer()));
    }
    /**
     * Unboxes has_feedback_alumno, so it must have been given a non-null value.
     */
    public boolean hasFeedBackAlumno(){
        return has_feedback_alumno;
    }
    public int getModalidad() {
        return modalidad;
    }
    /**
     * Switching on a null type throws NullPointerException, so type must be set, and the same
     * holds for getDownloadType.
     */
    public boolean isPlayer(){
        switch (type){
            case PODCAST:
            case VIDEO:
                return true;
            default:
                return false;
        }
    }
    /**
     * Maps each known type to its download kind, and unrecognised types fall back to File as in
     * the parent.
     */
    @Override
    public DownloadsManager.DownloadType getDownloadType() {
        switch (type) {
            case PODCAST:
                return DownloadsManager.DownloadType.Podcast;
            case VIDEO:
                return DownloadsManager.DownloadType.Video;
            case QUESTIONNAIRE:
                return DownloadsManager.DownloadType.Questionnaire;
            case ACTION:
                return DownloadsManager.DownloadType.Action;
            default:
                return DownloadsManager.DownloadType.File;
        }
    }
}
