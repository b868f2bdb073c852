/*
 * Base for course activity items. It keeps a title, progress as a string and a set of Boolean
 * flags, and leaves the type name, id and id key name to subclasses. Subclasses pass their values
 * up through one of two constructors, and callers read them back through getters. The flags are
 * boxed Booleans, so any of them can be null, and using a null one in a plain boolean condition
 * throws on unboxing.
 */
package com.beldedex.flip.items;

public abstract class Item_Activity {
    protected String title;
    protected String progress;

    protected Boolean sent;
    protected Boolean poll;
    protected Boolean formativa;
    protected Boolean has_feedback;
    protected Boolean is_local;
    protected Boolean has_open_questions;
    protected Boolean has_feedback_alumno;

    public Item_Activity(
            String title,
            String progress,
            Boolean sent,
            Boolean poll,
            Boolean formativa,
            Boolean has_feedback,
            Boolean is_local,
            Boolean has_open_questions,
            Boolean has_feedback_alumno
    ) {
        this.title = title;
        this.progress = progress;
        this.sent = sent;
        this.poll = poll;
        this.formativa = formativa;
        this.has_feedback = has_feedback;
        this.is_local = is_local;

        this.has_open_questions = has_open_questions;
        this.has_feedback_alumno = has_feedback_alumno;
    }

    /**
     * Shorter form for callers with no open-questions value: it always passes false for
     * has_open_questions. Note that the last argument here is has_feedback_alumno, not the
     * open-questions flag.
     */
    public Item_Activity(
            String title,
            String progress,
            Boolean sent,
            Boolean poll,
            Boolean formativa,
            Boolean has_feedback,
            Boolean is_local,
            Boolean has_feedback_alumno){

            this(title, progress, sent, poll, formativa, has_feedback, is_local, false, has_feedback_alumno);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Substitutes "0" when progress is null or empty, so display code always gets some text back.
     * Any other content, such as "abc", is returned unchanged.
     */
    public String getProgress() {
        if(progress != null && progress.length() > 0 ){
            return progress;
        } else {
            return "0";
        }

    }

    /**
     * Reads the raw field, not getProgress, so there is no "0" fallback. Null, "", "45.5" or any
     * non-integer text throws NumberFormatException.
     */
    public int getProgressAsInt() {
        return Integer.parseInt(progress);
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public Boolean getSent() {
        return sent;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public Boolean getPoll() {
        return poll;
    }

    public void setFormativa(Boolean formativa){
        this.formativa = formativa;
    }

    public Boolean getFormativa(){
        return this.formativa;
    }

    public void setPoll(Boolean poll) {
        this.poll = poll;
    }

    public Boolean hasFeedback() {
        return has_feedback;
    }

    public Boolean isLocal(){return is_local;}

    public Boolean hasOpenQuestions () { return has_open_questions; }

    public Boolean hasFeedbackAlumno() {return has_feedback_alumno; }

    /**
     * The next three are supplied by subclasses: a type label such as "action" or "podcast", the
     * item's id, and the key name for that id.
     */
    public abstract String getActivityType();

    public abstract String getAcid();

    public abstract String getIDColumn();
}
