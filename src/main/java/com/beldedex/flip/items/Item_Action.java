/*
 * Holds one activity of type "action". It adds an id and two repeat counters to the fields that
 * Item_Activity keeps, and stores both counters as given without any range check.
 */
package com.beldedex.flip.items;

public class Item_Action extends Item_Activity {
    private String accid;
    private int curr_repeat;
    private int num_repeat;


    public Item_Action(String accid,
                       String title,
                       String progress,
                       Boolean sent,
                       Boolean poll,
                       Boolean formativa,
                       Boolean has_feedback,
                       Boolean is_local,
                       Boolean has_open_questions,
                       Boolean has_feedback_alumno,
                       int curr_repeat,
                       int num_repeat) {
        super(title, progress, sent, poll, formativa, has_feedback, is_local, has_open_questions, has_feedback_alumno);
        this.accid = accid;
        this.curr_repeat = curr_repeat;
        this.num_repeat = num_repeat;
    }

    public String getAccid() {
        return this.accid;
    }

    /**
     * Returns the same accid as getAccid. This satisfies the abstract getAcid that callers use to
     * read the id of any Item_Activity.
     */
    public String getAcid() {
        return this.accid;
    }

    public int getCurrRepeat() {
        return this.curr_repeat;
    }

    public int getNumRepeat() {
        return this.num_repeat;
    }

    public String getActivityType() {
        return "action";
    };

    /**
     * This key name matches the field returned by getAcid and getAccid, just as Item_Podcast pairs
     * "pcid" with getPcid.
     */
    public String getIDColumn() {
        return "accid";
    }
}
