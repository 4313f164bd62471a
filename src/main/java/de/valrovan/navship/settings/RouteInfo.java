/*
 * Builds the route-information screen for the main activity's current route. It shows summary
 * figures (distance, course changes, travel time, lowest fixed bridge, fuel use and cost, locks,
 * warnings) and a step-by-step list of legs and objects passed, and collects the same facts as
 * plain share text. The activity is reached through a static weak reference set by updateActivity,
 * and a static activeViaIndex chooses whether the whole route or one of its parts is shown.
 * onCreate loads the preference layout and calls showInfoRouteScreen, which fills the preferences
 * and returns the share text stored in SettingView.shareData; clicking the step preference changes
 * the part index and repeats that call. getTravelTime supplies both the time and the
 * speed-adjusted distance used for the time and fuel figures.
 */
package de.valrovan.navship.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ImageTextPreference;
import app.map.BerthMarker;
import app.map.MapMarker;
import app.map.AppState;
import app.map.GeoUtils;
import app.map.MapMarkerItem;
import app.map.MarkerIcons;
import app.map.Place;
import app.map2.NoticeMarker;
import app.map.FacilityMarker;
import app.map.MapUtils;
import app.map.PortMarker;
import marker.render.FontOverride;
import app.map2.Country;
import app.map2.CountryListParser;
import app.map2.HarborMarker;
import app.map2.Route;
import app.map2.RouteCalculator;
import app.map2.NavPoint;
import app.map2.ShoreMarker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Only encloses RouteInfoFragment; it declares no members of its own.
 */
public class RouteInfo extends PreferenceFragment {

    /**
     * Being static, it needs no RouteInfo instance to be created; its static fields are shared by
     * every instance and keep their values between openings, which is why onCreate resets
     * activeViaIndex.
     */
    public static class RouteInfoFragment extends PreferenceFragment {

        /**
         * Weak, so holding it does not keep the activity from being garbage-collected; once
         * collected, get() returns null and isValidInstance reports false.
         */
        private static WeakReference<MainActivity> mainActivity;
        /**
         * Part of the route shown: -1 means the whole route, 0 and up index into the current
         * route's sub-routes.
         */
        public static int activeViaIndex = -1;
        /**
         * Preference that steps through the route's parts; showInfoRouteScreen writes its labels
         * only when it is non-null.
         */
        ImageTextPreference routeInfoNext;

        /**
         * Until this is called mainActivity is null, so showInfoRouteScreen and
         * getTravelTimeFormated both return an empty string.
         */
        public static void updateActivity(MainActivity mainActbinding) {
            mainActivity = new WeakReference<MainActivity>(mainActbinding);
        }

        /**
         * True only when a reference was set and the activity it points to still exists; the two
         * getters below dereference the reference directly, so callers check this first.
         */
        private static boolean isValidInstance() {
            return mainActivity != null && mainActivity.get() != null;
        }


        /**
         * Throws a NullPointerException if updateActivity was never called; a null map is possible
         * and is checked by the click listener.
         */
        private static GoogleMap getInstanceMap() {
            return mainActivity.get().mapView;
        }
        /**
         * Returns null once the activity has been collected, so uses are guarded by
         * isValidInstance.
         */
        private static MainActivity getInstance() {
            return mainActivity.get();
        }




        /**
         * Walks the route's points in order and returns either the total speed-adjusted distance
         * in metres (distance true) or the travel time in milliseconds (distance false). Each
         * leg's length is scaled by full boat speed over the speed possible on that leg, so a
         * slower leg counts as longer; time is that scaled length at full speed plus a fixed wait
         * per lock. A null route or an empty point list gives 0.0 for distance and -1 for time.
         * Any leg where the current is at least as fast as the boat returns -1 in both modes.
         */
        public static double getTravelTime(Route ownRoute, boolean distance) {
            if (ownRoute != null && ownRoute.getPoints() != null){
                NavPoint connectedFrom = null;
                // Sum of the scaled leg lengths, returned in distance mode.
                double m = 0.0;
                // -1 marks that no point has been seen yet; the first point only sets it to 0, so
                // legs are measured from the second point on, each back to connectedFrom.
                double elapsedTime = -1;

                for (int i = 0; i<ownRoute.getPoints().size(); i++) {

                    NavPoint wp = ownRoute.getPoints().get(i);

                    if (elapsedTime >= 0) {
                        double distMeters = wp.distanceToNode(connectedFrom);
                        // Boat speed converted from knots to km/h (1 knot = 1.852 km/h); stream
                        // and limit values are subtracted from and compared with it directly.
                        double vesselSpeed = MyBoat.averageKnots * 1.852;

                        // 9999 acts as no limit; a positive stroke width of the leg's node type
                        // replaces it as the speed cap.
                        double maxCanalSpeed = 9999;
                        if (wp.getNodeType()!=null && wp.getNodeType().getStrokeWidth()>0) maxCanalSpeed = wp.getNodeType().getStrokeWidth();

                        //CAUTION UPSTREAM STREAM!!
                        boolean streamCorrectionDone = false;
                        // The node type's length is read as a signed stream speed: its magnitude
                        // is the current, and its sign together with the direction of travel
                        // decides whether the boat goes with or against it.
                        if (General.useRiverFlood && Math.abs(wp.getNodeType().getLength())>0){
                            double floatspeed = Math.abs(wp.getNodeType().getLength());

                            // Against the stream when the leg goes from connectedFrom to its
                            // successor on a positive-length node type, or to its predecessor on a
                            // negative one; every other case, including points that are neither
                            // neighbour, takes the downstream branch.
                            if ((connectedFrom.getSuccessor() == wp
                                    && wp.getNodeType().getLength() > 0)
                                ||
                                (connectedFrom.getPredecessor() == wp
                                    && wp.getNodeType().getLength() < 0)
                                ){
                                // A boat no faster than the current makes no headway, so the whole
                                // calculation gives -1 instead of a time or distance. Example: 4
                                // knots is 7.408 km/h; against a 7.5 km/h current this returns -1.
                                if (vesselSpeed <= Math.abs(wp.getNodeType().getLength())) return -1; //Distance could not be calculated, vessel limit due to stream to strong
                                else vesselSpeed -=floatspeed;

                                if (vesselSpeed>maxCanalSpeed) vesselSpeed = maxCanalSpeed; //Schneller als Schiff max Speed kann man hier nicht fahren

                                // Stretches the leg by full speed over reduced speed. Example: 10
                                // knots (18.52 km/h) against a 3 km/h current leaves 15.52 km/h,
                                // so 1000 m count as 1000 × 18.52 / 15.52 ≈ 1193 m.
                                if (vesselSpeed > 0.0) distMeters = (MyBoat.averageKnots * 1.852/vesselSpeed)*distMeters;
                                     //anteilig zur Maximalgeschwindigkeit
                                streamCorrectionDone = true;
                            } else{
                                // Downstream the current is added, the leg limit still caps the
                                // result, and a speed above full boat speed makes the scaled leg
                                // shorter than the real one.
                                vesselSpeed +=floatspeed;
                                if (vesselSpeed>maxCanalSpeed) vesselSpeed = maxCanalSpeed; //Schneller als Schiff max Speed kann man hier nicht fahren
                                if (vesselSpeed>0.0) distMeters = (MyBoat.averageKnots * 1.852/vesselSpeed)*distMeters;    //anteilig zur Maximalgeschwindigkeit
                                streamCorrectionDone = true;
                            }
                        }
                        // No stream handling applied, so only the leg limit can lower the speed.
                        // Example: an 18.52 km/h boat on a leg limited to 12 gives 1000 m × 18.52
                        // / 12 ≈ 1543 m.
                        if (!streamCorrectionDone) {
                            vesselSpeed = Math.min(vesselSpeed, maxCanalSpeed);
                            if (vesselSpeed > 0.0) distMeters = (MyBoat.averageKnots * 1.852 / vesselSpeed) * distMeters;    //anteilig zur Maximalgeschwindigkeit
                        }



                        //calculates using max-speed of boat-setting
                        double vesselSpeedInSeconds = (MyBoat.averageKnots * 1.852 / 3.6);
                        // km/h divided by 3.6 gives m/s; scaled metres over that speed, times
                        // 1000, is milliseconds. Example: 1193 m at 5.144 m/s ≈ 231.9 s, adding
                        // about 231,900 ms. With a boat speed of 0 no travel time is added, only
                        // lock waits.
                        if (vesselSpeedInSeconds > 0.0) elapsedTime += (distMeters/vesselSpeedInSeconds)*1000;
                        // Each lock at this point adds the configured wait in minutes, converted
                        // to milliseconds; only the number of locks matters, not their data.
                        if (wp.hasLines()) for (HarborMarker gate : wp.getLines()) elapsedTime += (General.floodgateWaitMinutes*60*1000);
                        // The distance total uses the scaled length, so in distance mode the
                        // result is not the geometric route length.
                        m += distMeters;
                    } else elapsedTime = 0.0;
                    // This point becomes the start of the next leg.
                    connectedFrom = wp;

                }
                if (distance) return m;
                else return elapsedTime;
            }
            if (distance) return 0.0;
            return -1;
        }

        /**
         * While routing with a known current position, the time from that position straight to the
         * route's first point is added, computed by getTravelTime over a two-point route. Returns
         * an empty string when the activity is gone.
         */
        public static String getTravelTimeFormated(Route ownRoute){
            double elapsedTimeInMs = getTravelTime(ownRoute, false);

            if (isValidInstance()) {
                if (getInstance().currentLocation != null && ownRoute.getPointCount() > 0 && getInstance().isRouting) {
                    Route line = new Route();
                    line.addPoint(new NavPoint(getInstance().currentLocation.getPosition()));
                    line.addPoint(ownRoute.getPoints().get(0));

                    elapsedTimeInMs = elapsedTimeInMs + getTravelTime(line, false);
                }


                // Rounds the millisecond total to a whole number; formatting and the
                // MyBoat.travelRestrict handling are left to AppState.formatDuration.
                return AppState.formatDuration(getInstance(), Math.round(elapsedTimeInMs), MyBoat.travelRestrict);

            } else return "";

        }


        /**
         * Fills every summary preference and rebuilds the way list for the part chosen by
         * activeViaIndex, and returns the matching share text. It runs once from onCreate and
         * again on each click of the step preference. Returns "" when the activity is gone or the
         * chosen part has fewer than two points; with no route at all it also closes the screen.
         */
        private String showInfoRouteScreen(){
            String shareData = "";

            if (mainActivity == null || getInstance() == null) return shareData;
            // Shared by every clickable way entry. It reads the preference's description, tries
            // each "\r\n"-separated line as "lat, lng", and for each line that parses centres the
            // map there at zoom 12, north up with the current tilt kept, then closes this screen.
            // Lines that do not parse, such as snippet text, throw and are skipped by the inner
            // catch.
            Preference.OnPreferenceClickListener onPreferenceClickListener = preference -> {
                if (!isValidInstance() || getInstanceMap() == null) return false;
                try {
                ImageTextPreference preferencyInst = (ImageTextPreference) preference;
                String latlngText = preferencyInst.toInfo().getDescription();



                    // Entries put their coordinates on different lines: locks and weirs have them
                    // alone, bridges first with the snippet after, marinas and similar after the
                    // snippet, so trying every line finds them in each case.
                    for (String latlngTextSplit : latlngText.split("\r\n")) {
                        try {
                            String[] latlng = latlngTextSplit.split(", ");

                            LatLng inpoint = new LatLng(
                                    Double.parseDouble(latlng[0]),
                                    Double.parseDouble(latlng[1]));


                            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(inpoint)
                                    .bearing(0).tilt(getInstanceMap().getCameraPosition().tilt).zoom(12).build());

                            getInstance().applyCameraUpdate(getInstanceMap(), update);
                            getActivity().finish();
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e){
                    e.printStackTrace();
                }



                // Returning false leaves the click to the framework's default handling as well.
                return false;
            };



            // Without an activity, router or route there is nothing to show, so the screen is
            // closed.
            if (!isValidInstance() || getInstance().router == null || getInstance().router.currentRoute == null) {
                getActivity().finish();
                return "";
            }


                Route routeData = getInstance().router.currentRoute;

                // Falls back to the whole route when the index is -1 or the route has no parts;
                // otherwise the chosen part is taken, which may be null and then skips all
                // figures.
                if (activeViaIndex < 0 || getInstance().router.currentRoute.getSubRoutes() == null){
                    routeData = getInstance().router.currentRoute;
                } else {
                    routeData =  getInstance().router.currentRoute.getSubRoute(activeViaIndex);
                }
                if (routeInfoNext != null) {
                    // Labels the step preference with the part number counted from 1, so index 0
                    // reads as part 1.
                    if (activeViaIndex == -1)
                        routeInfoNext.setSummaryText(getResources().getString(R.string.total));
                    else routeInfoNext.setSummaryText(getResources().getString(R.string.part) + " " + (activeViaIndex + 1));
                }


                if (routeData != null) {

                    if (routeInfoNext != null && routeData.getPoints() != null && routeData.getPoints().size() > 1) {
                        // Uses "start to end" names only when both end points are named; otherwise
                        // the generic next label.
                        if (routeData.getPoints().get(0).hasName() && routeData.getPoints().get(routeData.getPoints().size()-1).hasName())
                        {
                            String startPoint = routeData.getPoints().get(0).getName();
                            String endPoint = routeData.getPoints().get(routeData.getPoints().size()-1).getName();
                            routeInfoNext.setSummary(startPoint+" "+getResources().getString(R.string.to)+" "+endPoint);
                        } else routeInfoNext.setSummary(getResources().getString(R.string.next));
                    }



                    // The shown distance comes from RouteCalculator, not from getTravelTime, so it
                    // is not stretched for currents or limits.
                    double dist = RouteCalculator.routeLength(routeData, true);
                    String routeDist = AppState.formatDistance(dist);

                    // Despite its name this holds the speed-adjusted distance in metres (distance
                    // mode), not a time; -1 if a current is too strong.
                    double travelTime = getTravelTime(routeData, true);
                    // Metres to km, divided by full speed in km/h, gives hours at full speed,
                    // times MyBoat.consumption per hour. Example: 37,040 m at 10 knots is 37.04 /
                    // 18.52 = 2 h; at 5 per hour that is 10 litres.
                    double consumption = (travelTime/1000.0)*(MyBoat.consumption/(MyBoat.averageKnots*1.852));

                    Date currentDate = new Date();


                    // Share text starts with a title line and the current date in Date.toString
                    // form.
                    shareData = getResources().getString(R.string.myRoute)+"\r\n"  +currentDate.toString()+"\r\n";
                    // A part with fewer than two points gets no share text at all, though the step
                    // preference labels above were already set.
                    if (routeData == null || routeData.getPoints() == null || routeData.getPoints().size()<2 || routeData.getPoints().get(0) == null) return "";

                    shareData += routeData.getPoints().get(0).getName()+" "+getResources().getString(R.string.to)+" "+routeData.getPoints().get(routeData.getPointCount()-1).getName() +"\r\n" +
                            "\r\n" +
                            getResources().getString(R.string.routeInfo)+"\r\n";



                    // Speed shown next to the travel time: raw knots, or converted to km/h and
                    // rounded to a whole number when nautical miles are off.
                    String maxTextSpeed = " ("+MyBoat.averageKnots+" knt)";
                    if (!General.useNauticalMiles){
                        maxTextSpeed = "(max. "+AppState.formatSpeed(Math.round(MyBoat.averageKnots * 1.852))+")";
                    }




                    //consumption
                    String consumptionBoatTank = "";
                    if (MyBoat.fuelTank > 0) {
                        // Tank fillings to one decimal. Example: 10 l with a 40 l tank is 0.25;
                        // ×10 = 2.5, Math.round gives 3, so 0.3. No text when the tank size is 0
                        // or less.
                        consumptionBoatTank = ", " + (Math.round((consumption / (double) MyBoat.fuelTank)*10d))/10d + " " + getResources().getString(R.string.tankFillings);
                    }


                    String travelTimeText = "";

                    // 9999 cm marks that no fixed bridge was found; it is checked again before
                    // display.
                    int overAllSmallestHeight = 9999;

                    // The computed route leaves out its start and end, which its line segments
                    // keep; their locks and bridges are passed too.
                    Route passed = new Route();
                    passed.setPoints(new ArrayList<>(routeData.getPoints()));
                    ArrayList ends = routeData.getLineSegments();
                    // Without line segments only the part's own points are searched.
                    if (ends != null && !ends.isEmpty()) {
                        passed.getPoints().add(0, (NavPoint) ends.get(0));
                        passed.getPoints().add((NavPoint) ends.get(ends.size() - 1));
                    }

                    for (int i = 0; i < passed.getPointCount(); i++){
                        NavPoint wp = passed.getPoints().get(i);

                        if (wp.hasLabels()){
                            for (MapMarker bridge : wp.getLabels()){
                                // Only non-movable bridges count; heights are rounded to whole
                                // centimetres and any that round to 0 are ignored. Example: 4.35 m
                                // and 3.87 m give 435 and 387, so 387 is kept.
                                if ( !bridge.movable
                                        && Math.round(bridge.height*100d) > 0
                                        && Math.round(bridge.height*100d) < overAllSmallestHeight && Math.round(bridge.height*100d) > 0) {
                                    overAllSmallestHeight = (int) Math.round(bridge.height*100d);
                                }
                            }
                        }
                    }

                    travelTimeText = getTravelTimeFormated(routeData);
                    // Drops one leading space from the formatted duration.
                    if (travelTimeText.charAt(0)==' ') travelTimeText = travelTimeText.substring(1);

                    // travelTimeInfo is reused below as a scratch variable for each summary
                    // preference in turn.
                    ImageTextPreference  travelTimeInfo = (ImageTextPreference) findPreference("routeDist");
                    travelTimeInfo.setSummaryText(routeDist);
                    travelTimeInfo.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.route));

                    shareData += getResources().getString(R.string.routeDist) +": " + routeDist +"\r\n";


                    ImageTextPreference  courseChanges = (ImageTextPreference) findPreference("routeCourseChanges");
                    courseChanges.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.course_change));
                    // Course changes are the points between start and end: 5 points give 3.
                    courseChanges.setSummaryText((routeData.getPoints().size()-2)+"");

                    shareData += getResources().getString(R.string.routeCourse) +": " + (routeData.getPoints().size()-2) +"\r\n";



                    travelTimeInfo = (ImageTextPreference) findPreference("routeTravelTime");
                    travelTimeInfo.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.travel_time));
                    travelTimeInfo.setSummaryText(travelTimeText);
                    travelTimeInfo.setSummary(getResources().getString(R.string.travelTime) + " " + maxTextSpeed);

                    shareData += getResources().getString(R.string.travelTime) + " " + maxTextSpeed + ": " + travelTimeText + "\r\n";


                    travelTimeInfo = (ImageTextPreference) findPreference("smallestHeight");
                    travelTimeInfo.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.bridge_symbol));
                    if (overAllSmallestHeight < 9999) {
                        // height is kept in cm, shown in m with one decimal
                        double heightInM = Math.round((double) overAllSmallestHeight / 10d) / 10d;
                        travelTimeInfo.setSummaryText(AppState.formatLength(heightInM));
                    } else travelTimeInfo.setSummaryText("-");

                    // Sailing boats get no fuel figures; both preferences are removed from the
                    // routeInfo category instead.
                    if (!MyBoat.isSailBoat()) {

                        travelTimeInfo = (ImageTextPreference) findPreference("routeConsumption");
                        travelTimeInfo.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.tanks));
                        // Integer division after rounding, so whole litres are shown: 10.46
                        // becomes 105 / 10 = 10.
                        travelTimeInfo.setSummaryText(((int) Math.round(consumption * 10)) / 10 + " l" + consumptionBoatTank);
                        shareData += getResources().getString(R.string.consumption) + ": " + ((int) Math.round(consumption * 10)) / 10 + " l" + consumptionBoatTank + "\r\n";



                        travelTimeInfo = (ImageTextPreference) findPreference("routeCosts");
                        travelTimeInfo.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.paypal));
                        // The price is multiplied by the litres and divided by 100 before rounding
                        // to a whole amount. Example: price 189 and 10 l give 1890 / 100 = 18.9,
                        // shown as 19.
                        travelTimeInfo.setSummaryText((Math.round(General.price * consumption / 100d)) + " " + General.currency);
                        shareData += getResources().getString(R.string.priceForFuel) + ": " + (Math.round(General.price * consumption / 100d)) + " " + General.currency + "\r\n";


                    } else {
                        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("routeInfo");
                        preferenceCategory.removePreference(findPreference("routeConsumption"));
                        preferenceCategory.removePreference(findPreference("routeCosts"));
                    }

                    // The lock count uses the passed route, so points added from the line segments
                    // are counted too; the label is singular only for exactly one.
                    int countGates = passed.countVisiblePoints();
                    travelTimeInfo = (ImageTextPreference) findPreference("routeLocks");
                    travelTimeInfo.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.floodgate_overview));
                    travelTimeInfo.setSummaryText(countGates+"");
                    if (countGates == 1) {
                        travelTimeInfo.setSummary(getResources().getString(R.string.floodgate));
                        shareData += getResources().getString(R.string.floodgate) + ": " + countGates + "\r\n";

                    }
                    else {
                        travelTimeInfo.setSummary(getResources().getString(R.string.floodgates));
                        shareData += getResources().getString(R.string.floodgates) + ": " + countGates + "\r\n";
                    }

                    // Warnings are counted on the part itself, not on the extended passed route.
                    int warnings = routeData.countFlagged();

                    travelTimeInfo = (ImageTextPreference) findPreference("routeWarnings");
                    travelTimeInfo.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.warning_overview));
                    travelTimeInfo.setSummaryText(warnings+"");

                    shareData += getResources().getString(R.string.warnings) + ": " + warnings + "\r\n";




                    shareData+="\r\n"+ (getResources().getString(R.string.routeWayinfo)+"\r\n");
                    PreferenceCategory prefCat =
                            (PreferenceCategory)findPreference("routeWayinfo");

                    NavPoint prevWP = null;

                    // Cleared first so that stepping to another part replaces the list rather than
                    // adding to it.
                    prefCat.removeAll();
                    String firstRouteName = "";
                    // Set after a via point is listed; while set, the next categorised point is
                    // not listed, and any point not listed clears it again.
                    boolean viaAddedInfoFlag = false;


                    // wayDistance holds the plain length of the current leg since its last entry;
                    // wayDistanceAll is the running total up to the last emitted leg end.
                    double wayDistance = 0.0d;
                    double wayDistanceAll = 0.0d;
                    float heading = 0.0f;
                    LatLng startCoordinate = null;



                    Country activeCountry = null;
                    for (int i = 0; i < routeData.getPointCount(); i++){
                        NavPoint wp = routeData.getPoints().get(i);

                        Country currCountry = null;
                        // The first item of the node type's data source is taken as this point's
                        // country; with none, currCountry stays null, which never counts as a
                        // change.
                        CountryListParser countries = wp.getNodeType().getDataSource();

                        if (countries!=null && !countries.getItems().isEmpty()){
                            currCountry = countries.getItems().get(0);
                        }



                        // The first point opens the first leg and sets the name and country that
                        // later points are compared with.
                        if (i == 0) {
                            startCoordinate = wp.getPosition();
                            firstRouteName = "";
                            if (wp.getNodeType() != null) {
                                firstRouteName = wp.getNodeType().getDisplayName();
                            }

                            activeCountry = currCountry;
                        }

                        String infoText = "";
                        String infoHead = "";

                        String actionText = "";

                        int drawableBase = 0;

                        // A leg ends at the last point, where the waterway name differs from the
                        // previous point's, at any point with locks, zones, bridges or a category,
                        // or where the country changes. Points that match on all of these are
                        // merged into one leg.
                        boolean continueRouteSameStartname =
                                //Ende
                                i == routeData.getPointCount()-1
                                        || !firstRouteName.equalsIgnoreCase(wp.getNodeType().getDisplayName()) // - letzte Namen Änderung
                                        || wp.hasLines() || wp.hasZones()
                                        || wp.hasLabels()
                                        || wp.getCategory() != 0
                                        || (currCountry != null && !currCountry.equals(activeCountry)); // - letzter Länderwechsel



                        // Plain distance between neighbouring points, without the current or limit
                        // scaling of getTravelTime.
                        if (i>0)
                            wayDistance+=wp.distanceToNode(routeData.getPoints().get(i-1));

                        // Never true at the first point, because wayDistance is still 0 there, so
                        // prevWP is already set whenever the block below reads it.
                        if (wayDistance > 0.0d && continueRouteSameStartname) {


                            wayDistanceAll += wayDistance;
                            // Bearing from the leg's start to its end, used for the direction
                            // label and to rotate the arrow icon.
                            heading = (float) GeoUtils.getBearing(startCoordinate, wp.getPosition());

                            String leftredirectSpeed = "";

                            String maxSpeed = "";
                            // Current and limit are read from the previous point's node type, not
                            // from this point's.
                            if (General.useRiverFlood && Math.abs(prevWP.getNodeType().getLength())>0){
                                leftredirectSpeed = "\r\n"+(getResources().getString(R.string.riverFlow)+": "+AppState.formatSpeed(Math.abs(prevWP.getNodeType().getLength())));


                            }
                            if (prevWP!= null && prevWP.getNodeType().getStrokeWidth()>0){
                                maxSpeed = "\r\n"+(getResources().getString(R.string.limit)+": "+ AppState.formatSpeed(prevWP.getNodeType().getStrokeWidth()));
                            }


                            String colorWeakInfobutt = "";
                            // The title is the previous point's waterway name, since
                            // firstRouteName is only updated at the end of each pass. Metres
                            // become tenths of a km before formatting: 2345 m gives round(23.45) =
                            // 23, then 2.3.
                            Place optionInst = new Place(firstRouteName,
                                    AppState.formatDistanceUnits(Math.round((wayDistance/100d))/10d, 10) +
                                            " " + GeoUtils.getDirectionLabel(heading, getInstance()) + "\r\n" +
                                            getResources().getString(R.string.all) +
                                            ": " + AppState.formatDistanceUnits(Math.round(wayDistanceAll/100d)/10d, 10) +
                                            maxSpeed+leftredirectSpeed, colorWeakInfobutt);


                            ImageTextPreference achieveDirection = new ImageTextPreference(getInstance(),
                                    optionInst,
                                    R.drawable.direction,
                                    false);

                            achieveDirection.setIconRotation(heading);
                            // The share line carries the limit but not the river-flow text shown
                            // in the list.
                            shareData+=(firstRouteName +", "+AppState.formatDistanceUnits(Math.round(wayDistance/100d)/10d, 10)+" " + GeoUtils.getDirectionLabel(heading, getInstance())+
                                    ", "+ getResources().getString(R.string.all) + ": "
                                    + AppState.formatDistanceUnits(Math.round(wayDistanceAll/100d)/10d, 10)+maxSpeed)+"\r\n";

                            prefCat.addPreference(achieveDirection);

                            // Reset so the next leg is measured from this point.
                            wayDistance = 0.0d;
                            startCoordinate = wp.getPosition();
                        }






                        // One clickable entry per lock, showing the waypoint's position; a lock
                        // flagged isNoAddress is named after the waypoint in the list but after
                        // its own title in the share text.
                        if (wp.hasLines()) {
                            for (HarborMarker gate : wp.getLines()) {
                                infoText = getResources().getString(R.string.floodgate) + " "+gate.getTitle();
                                infoHead = wp.getPosition().latitude+", "+wp.getPosition().longitude;
                                actionText = "";

                                Place optionInst = new Place(infoText, infoHead, actionText);
                                if (gate.isNoAddress()) {
                                    optionInst = new Place(
                                            getResources().getString(R.string.floodgate)+" "+getResources().getString(R.string.at)+" "+wp.getName()
                                            , wp.getPosition().latitude+", "+wp.getPosition().longitude
                                            , actionText);
                                }

                                drawableBase = R.drawable.floodgate;
                                ImageTextPreference achieveFloodgate = new ImageTextPreference(getInstance(),
                                        optionInst,
                                        drawableBase,
                                        true);
                                achieveFloodgate.setOnPreferenceClickListener(onPreferenceClickListener);


                                prefCat.addPreference(achieveFloodgate);
                                if (gate.isNoAddress()){
                                    shareData += getResources().getString(R.string.floodgate)+" "+getResources().getString(R.string.at)+" "+gate.getTitle()+": " + wp.getPosition().latitude+", "+wp.getPosition().longitude +"\r\n";
                                }
                                else shareData += getResources().getString(R.string.floodgate)+" "+gate.getTitle()+": " + wp.getPosition().latitude+", "+wp.getPosition().longitude +"\r\n";

                            }
                        }


                        if (wp.hasZones()){
                            for (ShoreMarker weir : wp.getZones()) {
                                // One zone can give two entries: isShore adds an on-shore entry
                                // and isOffshore a weir entry, each named after the waypoint when
                                // flagged.
                                if (weir.isShore()) {
                                    infoText = getResources().getString(R.string.onShore);
                                    infoHead = wp.getPosition().latitude + ", " + wp.getPosition().longitude;
                                    actionText = "";

                                    Place optionInst = new Place(infoText, infoHead, actionText);
                                    if (weir.isFlagged()) {
                                        optionInst = new Place(
                                                getResources().getString(R.string.onShore) + " " + getResources().getString(R.string.at) + " " + wp.getName()
                                                , wp.getPosition().latitude + ", " + wp.getPosition().longitude
                                                , actionText);
                                    }
                                    drawableBase = R.drawable.onshore;
                                    ImageTextPreference achieveOnShore = new ImageTextPreference(getInstance(),
                                            optionInst,
                                            drawableBase,
                                            true);
                                    achieveOnShore.setOnPreferenceClickListener(onPreferenceClickListener);
                                    prefCat.addPreference(achieveOnShore);

                                    shareData += getResources().getString(R.string.onShore) + ": " + wp.getPosition().latitude + ", " + wp.getPosition().longitude + "\r\n";


                                }
                                if (weir.isOffshore()) {
                                    infoText = getResources().getString(R.string.weir) + " " + weir.getTitle();
                                    infoHead = wp.getPosition().latitude + ", " + wp.getPosition().longitude;
                                    actionText = "";

                                    Place optionInst = new Place(infoText, infoHead, actionText);
                                    if (weir.isFlagged()) {
                                        optionInst = new Place(
                                                getResources().getString(R.string.weir) + " " + getResources().getString(R.string.at) + " " + wp.getName()
                                                , wp.getPosition().latitude + ", " + wp.getPosition().longitude
                                                , actionText);
                                    }
                                    drawableBase = R.drawable.weir;
                                    ImageTextPreference achieveWeir = new ImageTextPreference(getInstance(),
                                            optionInst,
                                            drawableBase,
                                            true);
                                    achieveWeir.setOnPreferenceClickListener(onPreferenceClickListener);


                                    prefCat.addPreference(achieveWeir);

                                    shareData += getResources().getString(R.string.weir) + " " + weir.getTitle() + ": " + wp.getPosition().latitude + ", " + wp.getPosition().longitude + "\r\n";


                                }
                            }
                        }

                        if (wp.hasLabels()) {
                            for (MapMarker bridge : wp.getLabels()) {
                                // Movable bridges get the drawbridge icon and prefix; fixed ones
                                // get the bridge symbol and, in the share text only, their height.
                                drawableBase = bridge.movable ? R.drawable.bridge : R.drawable.bridge_symbol;


                                infoText = bridge.getName();
                                // The list entry uses the bridge's own position for the map jump,
                                // while the share text uses the waypoint's position.
                                infoHead = bridge.position.latitude + ", " + bridge.position.longitude + "\r\n" + bridge.getSnippet();
                                actionText = "";

                                Place optionInst = new Place(infoText, infoHead, actionText);
                                if (bridge.movable) {
                                    optionInst = new Place(
                                            getResources().getString(R.string.drawbridge) + " "+infoText
                                            , bridge.position.latitude + ", " + bridge.position.longitude + "\r\n" + bridge.getSnippet(),
                                            actionText);
                                }

                                ImageTextPreference achieveBridge = new ImageTextPreference(getInstance(),
                                        optionInst,
                                        drawableBase,
                                        true);
                                achieveBridge.setOnPreferenceClickListener(onPreferenceClickListener);

                                prefCat.addPreference(achieveBridge);



                                if (bridge.movable) shareData += getResources().getString(R.string.drawbridge)+" "+infoText+": " + wp.getPosition().latitude + ", " + wp.getPosition().longitude + "\r\n" + bridge.getSnippet() + "\r\n";
                                else shareData += getResources().getString(R.string.bridge)+" "+infoText+": " + wp.getPosition().latitude + ", " + wp.getPosition().longitude +", "+getResources().getString(R.string.height)+": "+AppState.formatLength(bridge.height) +" m"+"\r\n" + bridge.getSnippet() + "\r\n";

                            }
                        }



                        if (wp.hasWarnings()) {
                            // The title is the generic warning text, or the closure text for an
                            // obstruction; the validity goes on the first description line.
                            for (NoticeMarker nfb : wp.getWarnings()) {
                                infoText = getResources().getString(R.string.warning);
                                infoHead = nfb.getValidity()+"";
                                actionText = "";

                                if (nfb.isObstruction()) infoText = getResources().getString(R.string.sperre);

                                String dataText = nfb.getTranslation();
                                // A subject longer than one character goes in front, joined to any
                                // translation with a comma.
                                if (nfb.getSubject().length() > 1) dataText = nfb.getSubject() + (dataText.isEmpty() ? "" : ", "+ dataText);



                                Place optionInst = new Place(infoText, infoHead+"\r\n"+(dataText.isEmpty() ? "" : dataText+"\r\n")+wp.getPosition().latitude+", "+wp.getPosition().longitude, actionText);

                                drawableBase = nfb.isObstruction() ? R.drawable.nfbx : R.drawable.nfb;
                                ImageTextPreference achieveNFB = new ImageTextPreference(getInstance(),
                                        optionInst,
                                        drawableBase,
                                        true);
                                achieveNFB.setOnPreferenceClickListener(onPreferenceClickListener);


                                prefCat.addPreference(achieveNFB);

                                shareData += infoText+" (" + nfb.getValidity() + ")" + (dataText.isEmpty() ? "" : " " +dataText) +": " + wp.getPosition().latitude + ", " + wp.getPosition().longitude +"\r\n";

                            }
                        }


                        if (wp.hasCircles()) {
                            for (MapMarkerItem marina : wp.getCircles()) {
                                // Snippet first, then coordinates; in the share line the marina
                                // label runs straight into the title with no space.
                                infoText = marina.getSnippet();
                                infoHead = marina.getTitle();
                                actionText = "";


                                // MapMarkerItem, slipway, berth and station entries point at the object's
                                // own position, not the waypoint.
                                Place optionInst = new Place(infoHead, infoText+"\r\n"+marina.position.latitude+", "+marina.position.longitude, actionText);
                                drawableBase = R.drawable.marina;
                                ImageTextPreference achieveMarina= new ImageTextPreference(getInstance(),
                                        optionInst,
                                        drawableBase,
                                        true);

                                achieveMarina.setOnPreferenceClickListener(onPreferenceClickListener);


                                prefCat.addPreference(achieveMarina);
                                shareData += getResources().getString(R.string.marina)+marina.getTitle()+": " + infoText +"\r\n" + marina.position.latitude + ", " + marina.position.longitude +"\r\n";


                            }
                        }


                        if (wp.hasPolygons()) {
                            for (FacilityMarker instSL : wp.getPolygons()) {
                                infoText = instSL.getSnippet();
                                infoHead = instSL.getTitle();
                                actionText = "";


                                Place optionInstance = new Place(infoHead, infoText+"\r\n"+instSL.position.latitude+", "+instSL.position.longitude, actionText);
                                drawableBase = R.drawable.slipway;
                                ImageTextPreference achieveSlipway = new ImageTextPreference(getInstance(),
                                        optionInstance,
                                        drawableBase,
                                        true);

                                achieveSlipway.setOnPreferenceClickListener(onPreferenceClickListener);


                                prefCat.addPreference(achieveSlipway);
                                shareData += getResources().getString(R.string.slipway)+instSL.getTitle()+": " + infoText +"\r\n"+ instSL.position.latitude + ", " + instSL.position.longitude +"\r\n";


                            }
                        }

                        if (wp.hasMarkers()) {
                            for (BerthMarker instSL : wp.getMarkers()) {
                                infoText = instSL.getSnippet();
                                infoHead = instSL.getTitle();
                                actionText = "";


                                Place optionInstance = new Place(infoHead, infoText+"\r\n"+instSL.position.latitude+", "+instSL.position.longitude, actionText);
                                // Private berths get their own icon.
                                drawableBase = instSL.isPrivate() ? R.drawable.berth_private : R.drawable.berth ;
                                ImageTextPreference achieveBerth = new ImageTextPreference(getInstance(),
                                        optionInstance,
                                        drawableBase,
                                        true);

                                achieveBerth.setOnPreferenceClickListener(onPreferenceClickListener);


                                prefCat.addPreference(achieveBerth);
                                shareData += instSL.getTitle()+": " + infoText +"\r\n"+ instSL.position.latitude + ", " + instSL.position.longitude +"\r\n";


                            }
                        }


                        if (wp.hasRoutes()) {
                            // Items from getRoutes are PortMarker objects, listed with the fuel
                            // station icon.
                            for (PortMarker instSL : wp.getRoutes()) {
                                infoText = instSL.getSnippet();
                                infoHead = instSL.getTitle();
                                actionText = "";


                                Place optionInstance = new Place(infoHead, infoText+"\r\n"+instSL.position.latitude+", "+instSL.position.longitude, actionText);
                                drawableBase = R.drawable.water_fuelstation ;
                                ImageTextPreference achieveBerth = new ImageTextPreference(getInstance(),
                                        optionInstance,
                                        drawableBase,
                                        true);

                                achieveBerth.setOnPreferenceClickListener(onPreferenceClickListener);



                                prefCat.addPreference(achieveBerth);
                                shareData += instSL.getTitle()+": " + infoText +"\r\n"+ instSL.position.latitude + ", " + instSL.position.longitude +"\r\n";


                            }
                        }





                        // special types: 1 = start, 2 = via point, 3 = target
                        if (!viaAddedInfoFlag && wp.getCategory() != 0){

                            // Only categories 1 to 3 set a label; any other nonzero category is
                            // listed with an empty one.
                            infoText = "";
                            if (wp.getCategory() == 1) {
                                infoText = getResources().getString(R.string.start);

                            }
                            if (wp.getCategory() == 2)
                            {
                                infoText = getResources().getString(R.string.viaPoint);
                                viaAddedInfoFlag = true;
                            }

                            if (wp.getCategory() == 3)
                                infoText = getResources().getString(R.string.target);



                            infoHead = wp.getName();
                            actionText = "";


                            Place optionInst = new Place(infoHead, infoText+": "+wp.getPosition().latitude+", "+wp.getPosition().longitude, actionText);
                            // An unnamed point is titled with its category label alone.
                            if (wp.getName().isEmpty()) optionInst = new Place(infoText, wp.getPosition().latitude+", "+wp.getPosition().longitude, actionText);
                            // The target gets the routes icon, start and via share the home icon;
                            // these entries get no click listener.
                            drawableBase = wp.getCategory() == 3 ?  R.drawable.routes : R.drawable.home;


                            ImageTextPreference prefInst = new ImageTextPreference(getInstance(),
                                    optionInst,
                                    drawableBase,
                                    false);


                            prefCat.addPreference(prefInst);

                            if (wp.getName().isEmpty()) shareData += infoText+": " + wp.getPosition().latitude+", "+wp.getPosition().longitude+"\r\n";
                            else shareData += infoText+" "+wp.getName()+": " + wp.getPosition().latitude+", "+wp.getPosition().longitude+"\r\n";


                            // Reaching the target adds the arrival greeting to the share text with
                            // no line break after it.
                            if (wp.getCategory() == 3) shareData += getResources().getString(R.string.targetArrived) +"! "+getResources().getString(R.string.wishes);

                        } else viaAddedInfoFlag = false;


                        // An entry is added only when this point's country differs from the active
                        // one; the first point never adds one, since activeCountry was just set
                        // from it.
                        if (currCountry != null && !currCountry.equals(activeCountry)) {
                            CountryListParser currCountries = wp.getNodeType().getDataSource();

                            String status = getResources().getString(R.string.youAreNowIn);
                            String postStatus = getResources().getString(R.string.countryChange);

                            // A special first item switches the wording to the "here" and
                            // area-change texts.
                            if (currCountries!= null && currCountries.getItems()!= null && !currCountries.getItems().isEmpty() && currCountries.getItems().get(0) != null && currCountries.getItems().get(0).isSpecial()){
                                status = getResources().getString(R.string.youAreNowHere);
                                postStatus = getResources().getString(R.string.areaChange);
                            }


                            Place optionInst = new Place(status + " "+Country.flagEmoji(currCountry)+" " + currCountry.getName(), postStatus, "");


                            prefCat.addPreference(
                                    new ImageTextPreference(getInstance(),
                                            optionInst, 0,
                                            true));

                            // The share text uses the "now in" wording and the country's string
                            // form, whichever wording the list shows.
                            shareData+=getResources().getString(R.string.youAreNowIn)+ " "+currCountry+"\r\n";

                            activeCountry = currCountry;
                        }


                        // Carried into the next pass as the previous name for the leg-break test
                        // and the next leg's title.
                        firstRouteName = wp.getNodeType().getDisplayName();
                        prevWP = wp;
                    }

                }

                // The footer is added even when the chosen part was null, so this path never
                // returns an empty string.
                shareData+="\r\n\r\n"+ (getResources().getString(R.string.shareText));

            return shareData;
        }



        /**
         * Paints the list background; a null view from the superclass is returned unchanged.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (rootView != null) {
                rootView.setBackgroundColor(getResources().getColor(R.color.background));
            }

            return rootView;
        }



        /**
         * True only when the activity exists but lacks a router, route or parts; with no activity
         * it returns false.
         */
        private boolean nonValidSubroutes(){
            return isValidInstance() && (getInstance().router == null || getInstance().router.currentRoute == null || getInstance().router.currentRoute.getSubRoutes() == null);
        }



        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Sets the font override through the application context before the preferences are
            // inflated.
            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");

            MapUtils.statusBarSetColor(getActivity());

            addPreferencesFromResource(R.xml.pref_route);
            setHasOptionsMenu(true);

            // Static, so it is reset here; otherwise a reopened screen would start on the part
            // chosen last time.
            activeViaIndex = -1;

            routeInfoNext = (ImageTextPreference) findPreference("routeInfoNext");

            // The step preference is hidden when the route has no parts or fewer than two.
            if (nonValidSubroutes() || (isValidInstance() && getInstance().router.currentRoute.getSubRoutes().size()<2)){
                PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("routeInfoScreen");
                preferenceScreen.removePreference(routeInfoNext);
            }

            routeInfoNext.setOnPreferenceClickListener(preference -> {
                // Cycles -1, 0, 1, … and wraps to -1 past the last part: with 3 parts the order is
                // whole, part 1, part 2, part 3, whole.
                activeViaIndex++;

                if (nonValidSubroutes() || (isValidInstance() && activeViaIndex>=getInstance().router.currentRoute.getSubRoutes().size())) activeViaIndex = -1;
                // The returned text replaces SettingView.shareData, so sharing matches the part
                // shown on screen.
                SettingView.shareData = showInfoRouteScreen();

                return false;
            });




            // First fill of the screen, for the whole route since activeViaIndex is -1.
            String shareData = showInfoRouteScreen();


            SettingView.shareData = shareData;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The action bar's home button opens SettingView instead of only going back.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


}
