/*
 * Holds the list given at construction and returns that same reference unchanged.
 */
package app.map2;

import java.util.ArrayList;

public class ItemList {
    private final ArrayList items;

    ItemList(ArrayList parse) {
        items = parse;
    }

    public ArrayList getItems() {
        return items;
    }

}
