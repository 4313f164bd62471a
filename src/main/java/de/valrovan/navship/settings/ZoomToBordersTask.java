/*
 * Timer task that, once the main activity and its router are available, draws the borders of every
 * country the router allows and then animates the fragment's map to cover them all. It switches to
 * the UI thread because it works on the map there, and relies on addCountryBorders adding points
 * to the shared borderPoints list when its last argument is false.
 */
package de.valrovan.navship.settings;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;

import app.map.CountryBorders;

import app.map2.Country;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.TimerTask;

class ZoomToBordersTask extends TimerTask {

    final AreaSelection.AreaSelectionFragment fragment;

    ZoomToBordersTask(AreaSelection.AreaSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (AreaSelection.AreaSelectionFragment.isMainActivityAlive()) {
            if (AreaSelection.AreaSelectionFragment.getMainActivity().router != null) {
                AreaSelection.AreaSelectionFragment.getMainActivity().runOnUiThread(() -> {
                    if (AreaSelection.AreaSelectionFragment.getMainActivity().countryList != null) {
                        for (Country country : AreaSelection.AreaSelectionFragment.getMainActivity().countryList) {
                            if (!AreaSelection.AreaSelectionFragment.getMainActivity().router.isCountryExcluded(country)) {
                                Country c = CountryBorders.findCountryByName(country.getName());
                                // Passing false skips the per-country camera jump and appends the
                                // points to borderPoints; if the map is not ready yet, this call
                                // rebuilds the map view instead.
                                fragment.addCountryBorders(c, General.firstStart ? 4 : 1, true, fragment.getActivity(), fragment.savedBundle, false);
                            }
                        }
                    }
                    // All collected points form one bounds with 50 px padding; with an empty list
                    // the camera stays where it is.
                    if (fragment.map != null && AreaSelection.AreaSelectionFragment.borderPoints != null && !AreaSelection.AreaSelectionFragment.borderPoints.isEmpty()) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Object p : AreaSelection.AreaSelectionFragment.borderPoints) {
                            builder.include((LatLng) p);
                        }
                        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                        try {
                            fragment.map.animateCamera(update);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
    }

}
