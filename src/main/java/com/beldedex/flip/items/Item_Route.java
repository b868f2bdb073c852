/*
 * A course element for a route that carries its rfid and its position, stored as delta. It is
 * tagged ITEM_ROUTE so consumers can tell it apart from other elements.
 */
package com.beldedex.flip.items;

public class Item_Route extends Item_Course_Element {

    private int rfid;
    private int delta;

    public Item_Route(int rfid, String name, int position) {
        this.rfid = rfid;
        this.name = name;
        this.delta = position;
        this.tipo = Item_Course_Element.ITEM_ROUTE;
    }

    public int getRfid() {
        return rfid;
    }

    public int getDelta() {
        return delta;
    }


}
