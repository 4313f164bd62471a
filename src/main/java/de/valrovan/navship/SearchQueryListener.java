/*
 * Debounces the search box. Each change records the text length and schedules a check 1500 ms
 * later, which fetches city suggestions only if the length is unchanged and over two characters,
 * and otherwise clears them. Submitting runs a location search.
 */
package de.valrovan.navship;

import androidx.appcompat.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener{

    final MainActivity activity;

    SearchQueryListener(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Shared with the delayed check. For example, typing "Ber" then "Berl" within 1500 ms sets
        // this to 4, so the "Ber" check compares 3 with 4 and skips.
        activity.lastIndex = query.length();
        activity.runDelayed(1500, () -> {
            // Instead of reacting to every change we wait 1500ms and skip if the text length changed meanwhile
            if (query.length() == activity.lastIndex) {
                if (query.length() > 2) {
                    activity.autofillCity(query);
                } else {
                    activity.clearSuggestions();
                }
            }
        }, false);

        // Returning false leaves the SearchView's default handling of a change in place, while
        // true on submit marks the query as handled.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        activity.searchLocation(query, "");
        return true;
    }
}
