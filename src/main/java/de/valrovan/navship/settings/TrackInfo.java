package de.valrovan.navship.settings;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ImagePreference;
import de.valrovan.navship.dialogs.ImageTextPreference;
import app.map.AppState;
import app.map.MapUtils;
import app.map.MarkerIcons;
import marker.render.FontOverride;
import app.map2.Track;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * TRACK INFORMATION
 * via preference for the details of a single recorded track
 */

public class TrackInfo extends PreferenceFragment {

    // this fragment only provides a preference XML
    public static class TrackFragment extends PreferenceFragment {

        // reference to the main activity
        private static WeakReference<MainActivity> mainActivity;
        /**
         * getInstance may only be called after this check, since the weak reference can be empty
         * or never set.
         */
        private static boolean isValidInstance() { return mainActivity != null && mainActivity.get() != null; }
        private static MainActivity getInstance() { return mainActivity.get(); }

        // set properties of usage
        public static void updateActivity(MainActivity instance){
            mainActivity = new WeakReference<>(instance);
        }
        /**
         * Static hand-over fields that the caller fills before opening this screen; onCreate
         * consumes them.
         */
        public static Track useTrack;
        public static BitmapDrawable useDrawable;

        // generate info screen for preference
        // use track contained in variable
        private String showInfoTrackScreen(Track useTrack) {

            // no track - quit
            if (useTrack == null) {
                // Closes the host activity; the empty string is returned only to satisfy the
                // signature.
                getActivity().finish();
                return "";
            }

            // definitions
            final double distance = useTrack.getTotalDistance();
            String distance_readable = AppState.formatDistance(distance);
            double consumption = MyBoat.consumption;
            // Distance in metres becomes km, and AVERAGE_KNOTS becomes km/h, so their ratio is
            // hours under way. Those hours scale CONSUMPTION. For example, 20000 m at 10 knots is
            // 20 / 18.52 ≈ 1.08 h; with CONSUMPTION 30 this gives about 32.4.
            consumption = (distance / 1000) * (consumption / (MyBoat.averageKnots * 1.852));
            String createDate = new Date().toString();

            // define share data
            String share_data = "";
            share_data += useTrack.getDisplayName()+"\r\n";
            share_data += createDate+"\r\n\r\n";
            share_data += getResources().getString(R.string.trackInfo)+"\r\n";

            // local variables
            double rounded = Math.round(distance / useTrack.durationMillis * 36000);
            rounded = rounded / 10;
            // Speeds above 360 are treated as implausible and fall back to the placeholder.
            if (rounded > 360)
                rounded = 0;

            String avgText;
            if (General.useImperialUnits) {
                avgText = "- mph";
            } else {
                avgText = "- km/h";
            }
            // if avg speed above 1 km/h, give average text
            if (rounded >= 1.0) {
                avgText = AppState.formatSpeed(rounded);
                // convert to knots if requested
                if (General.useNauticalMiles) {
                    // Knots keep one decimal; for example, 18.5 km/h gives 10.0 knt.
                    avgText = Math.round(rounded / 1.852 * 10.0) / 10.0 + " knt";
                }
            }

            // metrics below
            String valTank = "0";
            // Guards against division by zero; valTank then stays "0".
            if (MyBoat.fuelTank > 0) {
                double value = Math.round((consumption / MyBoat.fuelTank) * 10.0) / 10.0;
                valTank = value + " " + getResources().getString(R.string.tankFillings);
            }
            String valTravelTime = "-";
            // Times below 10000 show "-"; the leading space from timeToString is stripped.
            if (useTrack.durationMillis >= 10000 && isValidInstance()) {
                valTravelTime = AppState.formatDuration(getInstance(), useTrack.durationMillis, false);
                if (valTravelTime.charAt(0) == ' ')
                    valTravelTime = valTravelTime.substring(1);
            }

            // get object, set icon and text
            ImageTextPreference pref = ((ImageTextPreference) findPreference("trackDist"));
            pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.route));
            pref.setSummaryText(distance_readable);
            share_data += getResources().getString(R.string.trackDist) + ": " + distance_readable + "\r\n";

            // get object, set icon and text
            pref = (ImageTextPreference) findPreference("trackAvg");
            pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.avg));
            pref.setSummaryText(avgText);
            share_data += getResources().getString(R.string.speedAvg) + ": " + avgText + "\r\n";

            // get object, set icon and text
            pref = (ImageTextPreference) findPreference("trackTime");
            pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.travel_time));
            pref.setSummaryText(valTravelTime);
            share_data += getResources().getString(R.string.travelTime) + ": " + valTravelTime + "\r\n";

            // get object, set icon and text
            pref = (ImageTextPreference) findPreference("trackWaypoints");
            pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.course_change));
            pref.setSummaryText(useTrack.getPoints() != null ? String.valueOf(useTrack.getPoints().size()) : "/");
            share_data += getResources().getString(R.string.waypoints) + ": " + (useTrack.getPoints() != null ? useTrack.getPoints().size() : "/") + "\r\n";

            // get object, set icon and text
            pref = (ImageTextPreference) findPreference("trackConsumption");
            pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.tanks));
            pref.setSummaryText(valTank);
            share_data += getResources().getString(R.string.consumption) + ": " + valTank + "\r\n";
            
            // define fuel prices
            String costs = Math.round((consumption * General.price) / 100) + " " + General.currency;
            // get object, set icon and text
            pref = (ImageTextPreference) findPreference("trackCosts");
            pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.paypal));
            pref.setSummaryText(costs);
            share_data += getResources().getString(R.string.priceForFuel) + ": " + costs + "\r\n";

            // return share data
            share_data += "\r\n\r\n"+getResources().getString(R.string.shareTextTrack);
            return share_data;

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if(view != null) {
                view.setBackgroundColor(getResources().getColor(R.color.background));
            }
            return view;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // set custom font
            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");

            MapUtils.statusBarSetColor(getActivity());

            // add preferences
            addPreferencesFromResource(R.xml.pref_trackinfo);
            setHasOptionsMenu(true);

            // wants to immediate show a track
            if (useTrack != null) {
                SettingView.shareData = showInfoTrackScreen(useTrack);
                // Cleared so that a later creation of this fragment does not show the same track
                // again.
                useTrack = null;
            }

            // if valid instance with set track, show the track of the main activity
            else if (isValidInstance() && getInstance().tracker != null) {
                // Runs only when no track was handed over, so it does not overwrite the screen
                // and shareData of a handed-over track.
                SettingView.shareData = showInfoTrackScreen(getInstance().tracker);
            }

            // if there actually is an image to show:
            if (useDrawable != null) {
                ImagePreference imagePreference = (ImagePreference) findPreference("trackImagePreference");
                imagePreference.setImage(useDrawable);
                useDrawable = null;
            } else {
                PreferenceScreen screen = (PreferenceScreen) findPreference("trackpref");
                // Without a drawable the image entry is removed from the screen.
                screen.removePreference(findPreference("trackImagePreference"));
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // navigate to settings overview
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

}
