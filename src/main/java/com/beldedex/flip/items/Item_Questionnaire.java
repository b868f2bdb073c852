/*
 * Represents an activity identified by ccid. The inherited id, type and column hooks return ccid,
 * "questionnaire" and "ccid", so code written against Item_Activity can handle it without knowing
 * the subclass.
 */
package com.beldedex.flip.items;

public class Item_Questionnaire extends Item_Activity {

    private String ccid;


    public Item_Questionnaire(String ccid, String title, String progress, Boolean sent, Boolean poll, Boolean formativa, Boolean has_feedback, Boolean is_local, Boolean has_open_questions, Boolean has_feedback_alumno) {
        super(title, progress, sent, poll, formativa, has_feedback, is_local, has_open_questions, has_feedback_alumno);
        this.ccid = ccid;
    }

    public String getCcid() {
        return ccid;
    }

    @Override
    public String getAcid() {
        return this.ccid;
    }

    @Override
    public String getActivityType() {
        return "questionnaire";
    }

    @Override
    public String getIDColumn() {
        return "ccid";
    }
}
