/*
 * Immutable holder for one reaction entry: a numeric tplid, a numeric liketype and a name, all
 * fixed at construction.
 */
package com.beldedex.flip.items;

public class Item_Reaction {

    private int tplid;
    private int liketype;
    private String name;

    public Item_Reaction(int tplid, int liketype, String name) {
        this.tplid = tplid;
        this.liketype = liketype;
        this.name = name;
    }

    public int getTplid() {
        return tplid;
    }

    public int getLiketype() {
        return liketype;
    }

    public String getName() {
        return name;
    }
}
