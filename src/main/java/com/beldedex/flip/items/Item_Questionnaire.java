package com.beldedex.flip.items;

public class Item_Questionnaire extends Item_Activity {

    private String ccid;


    public Item_Questionnaire(String ccid, String name, String description, Boolean enabled, Boolean completed, Boolean published, Boolean editable, Boolean completable, Boolean mail, Boolean valuated) {
        super(name, description, enabled, completed, published, editable, completable, mail, valuated);
        this.ccid = ccid;
    }

    public String getCcid() {
        return ccid;
    }

    /**
     * The generic activity id is ccid, and getIDColumn names the same key, so both must change
     * together.
     */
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
