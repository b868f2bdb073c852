/*
 * Common base for course list entries: a name and an int tipo, which Item_Course sets to
 * ITEM_COURSE.
 */
package com.beldedex.flip.items;

public abstract class Item_Course_Element {
    protected String name;
    public  final static int ITEM_COURSE = 0;
    public  final static int ITEM_ROUTE = 1;
    public  final static int ITEM_ROUTE_END = 2;
    protected int tipo;

    public String getName() {return name;}
    public int    getTipo() {return tipo;}
}
