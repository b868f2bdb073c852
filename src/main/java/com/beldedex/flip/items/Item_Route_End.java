/*
 * A nameless course element whose only data is the ITEM_ROUTE_END tag.
 */
package com.beldedex.flip.items;

public class Item_Route_End extends Item_Course_Element {

    public Item_Route_End() {
        this.name = "";
        this.tipo = Item_Course_Element.ITEM_ROUTE_END;
    }


}
