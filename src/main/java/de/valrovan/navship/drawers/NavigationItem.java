package de.valrovan.navship.drawers;

import android.graphics.drawable.Drawable;

import de.valrovan.navship.progressing.GPSProgressing;

import java.util.ArrayList;

/**
 * Used to keep track of the navigation entries.
 */
public class NavigationItem {

    private final boolean selectable;
    private final boolean active;
    /**
     * For each entry the identifier is added so the click event on an navigation entry would know
     * what to do next.
     */
    public static ArrayList<String> identifiers = new ArrayList<>();

    boolean isSelectable() {
        return selectable;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Reset the identifiers list to default.
     */
    public static void resetIdentifiers() {
        // A new list is assigned, so references to the old list still hold the old entries.
        identifiers = new ArrayList<>();
    }

    /**
     * Negative or out-of-range positions give an empty string instead of throwing.
     */
    public static String getIdentifierByPosition(int position) {
        if (position<identifiers.size() && position>=0) {
            return identifiers.get(position);
        }
        return "";
    }

    /**
     * This creates a navigation entry object.
     * @param identifier to what action this entry is defined for
     * @param text which is shown in the navigation entry
     * @param drawable a possible symbol or none
     * @param active to show entry in different state
     * @param selectable whether the entry is shown as a selectable item
     */
    NavigationItem(String identifier, String text, Drawable drawable, boolean active, boolean selectable) {
        // Identifiers are appended in construction order. The list index matches a row position
        // only if items are built in display order after resetIdentifiers.
        identifiers.add(identifier);
        // The first character is upper-cased here; setText stores text as given.
        this.mText = GPSProgressing.firstCharUpper(text);
        this.mDrawable = drawable;
        this.active = active;
        this.selectable = selectable;
    }

    private String mText;

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    private Drawable mDrawable;

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }
}
