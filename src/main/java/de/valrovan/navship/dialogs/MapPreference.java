/*
 * Preference row that provides an empty container for a map view: it inflates mypref_map_layout
 * and caches the container found in it on each bind.
 */
package de.valrovan.navship.dialogs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.valrovan.navship.R;

public class MapPreference extends Preference {
    private LinearLayout mapContainer;

    public MapPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null until the row has been bound; after a rebind it returns the container from the newest
     * view.
     */
    public LinearLayout getMapContainer() {
        return mapContainer;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mapContainer = view.findViewById(R.id.preference_map_container_layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.mypref_map_layout, parent, false);
    }
}
