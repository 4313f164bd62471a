/*
 * Lists each bookmark marker from BookmarkStore as an unchecked checkbox and offers delete and
 * rename actions on the checked ones. Each checkbox is titled with its 1-based index and formatted
 * position, with the marker title as its summary. Checkbox j stands for bookmark j, so both
 * actions rely on checkBoxes mirroring the order of the bookmark list. After changing bookmarks,
 * both actions save and rebuild the list through populatePois. With no bookmarks, the options
 * category is detached and a placeholder entry is shown instead. onCreate must resolve
 * noPoiPreference, poiScreen and poiOptions before the first populatePois call.
 */
package de.valrovan.navship.settings;

import com.google.android.gms.maps.model.Marker;

import app.map.BookmarkStore;
import app.map.GeoUtils;
import app.map.MapUtils;
import app.map.MarkerIcons;

import marker.render.FontOverride;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.TextPreference;

import java.util.ArrayList;

/**
 * Lists the saved POIs and lets the user delete or rename the selected ones.
 */
public class POIFragment extends PreferenceFragment {
    /**
     * Index-aligned with BookmarkStore.bookmarks. PoiRenameDialog reads it directly to find the
     * checked entries.
     */
    ArrayList<CheckBoxPreference> checkBoxes;
    TextPreference noPoiPreference;
    PreferenceScreen poiScreen;
    ColorPreferenceCategory poiOptions;

    /**
     * Each call replaces checkBoxes with a new list. removeAll also clears the placeholder, which
     * is added back only when the list ends up empty.
     */
    final void populatePois(Context context) {
        checkBoxes = new ArrayList<>();
        ColorPreferenceCategory pois = (ColorPreferenceCategory) findPreference("pois");
        pois.removeAll();

        // Incremented before use, so the first marker is titled "1. " followed by its position.
        int i = 0;
        if (BookmarkStore.bookmarks != null) {
            for (Marker bookMark : BookmarkStore.bookmarks) {
                i++;
                CheckBoxPreference marker = new CheckBoxPreference(context);
                marker.setChecked(false);
                marker.setSummary(bookMark.getTitle());
                MapUtils.setPreferenceTitle(marker, i + ". " + GeoUtils.formatLatLng(bookMark.getPosition()));
                // Returning true accepts every change, so each box toggles freely.
                marker.setOnPreferenceChangeListener((preference, newValue) -> true);
                pois.addPreference(marker);
                checkBoxes.add(marker);
            }
        }
        if (checkBoxes.isEmpty()) {
            poiScreen.removePreference(poiOptions);
            pois.addPreference(noPoiPreference);
        } else {
            poiScreen.addPreference(poiOptions);
            pois.removePreference(noPoiPreference);

            ImageTextPreference deletePoi = (ImageTextPreference) findPreference("deleteSelectedPOIs");
            deletePoi.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_delete_forever_black_24dp));
            // Walks backward so that removing index j never shifts the lower indices still to be
            // visited. For example, with boxes 1 and 3 checked, removing 3 first leaves 1 in
            // place. The size check skips boxes whose bookmark no longer exists. Each marker is
            // removed from the map before its list entry is dropped.
            deletePoi.setOnPreferenceClickListener(p -> {
                for (int j = checkBoxes.size() - 1; j >= 0; --j) {
                    if (checkBoxes.get(j).isChecked() && BookmarkStore.bookmarks.size() > j) {
                        BookmarkStore.bookmarks.get(j).remove();
                        BookmarkStore.bookmarks.remove(j);
                    }
                }
                BookmarkStore.saveBookmarks();
                populatePois(getActivity());
                return true;
            });

            ImageTextPreference renamePoi = (ImageTextPreference) findPreference("renameSelectedPOIs");
            renamePoi.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_create_black_24dp));
            // The dialog is prefilled with the title of the highest-index checked bookmark. If no
            // checked box maps to a bookmark, the dialog is never shown.
            renamePoi.setOnPreferenceClickListener(p -> {
                PoiRenameDialog dialog = new PoiRenameDialog(POIFragment.this, getActivity(),
                        R.string.rename_poi_dialog_title, R.string.rename_poi_dialog_name, false);

                boolean available = false;
                String p0 = "";
                for (int j = checkBoxes.size() - 1; j >= 0; --j) {
                    if (checkBoxes.get(j).isChecked() && BookmarkStore.bookmarks.size() > j) {
                        p0 = BookmarkStore.bookmarks.get(j).getTitle();
                        available = true;
                        break;
                    }
                }

                if (!available) {
                    return true;
                }
                dialog.getEditText().setText(p0);
                dialog.show();

                return true;
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
        addPreferencesFromResource(R.xml.preferences_poi);

        setHasOptionsMenu(true);
        noPoiPreference = (TextPreference) findPreference("noPOIAvailable");
        poiScreen = (PreferenceScreen) findPreference("POIScreen");
        poiOptions = (ColorPreferenceCategory) findPreference("poiOptions");
        populatePois(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.setBackgroundColor(getResources().getColor(R.color.trip_item_default_background));
            view.setFitsSystemWindows(true);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(getActivity(), SettingView.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
