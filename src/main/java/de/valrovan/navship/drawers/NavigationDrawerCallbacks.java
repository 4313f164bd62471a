/*
 * Receives the adapter position of a clicked drawer row.
 */
package de.valrovan.navship.drawers;

public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);
}
