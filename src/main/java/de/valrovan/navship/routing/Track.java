/*
 * Records a GPS track as parallel lists of points and timestamps, draws red map segments as points
 * arrive, and stores the whole track as one '#'-delimited line in the app's location directory. A
 * pause is kept as a (0,0) point with an empty timestamp, and distance, drawing and loading all
 * treat a zero coordinate as a break. Duration builds up in time through continueTrack and
 * updateTime, which share a static interval start. The static helpers reach the current
 * MainActivity through a weak reference that updateActivity must set first; without it names are
 * not localized, save toasts are not shown and loadTrack returns null.
 */
package de.valrovan.navship.routing;

import android.graphics.Color;
import android.text.format.Time;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.GPSProgressing;
import de.valrovan.navship.progressing.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

public class Track {

    /**
     * Separates every field in both writers and both loaders; a saved track's fields all sit on
     * one line.
     */
    public final static String DELIMITER = "#";

    private String trackName;
    private String trackURL;

    /**
     * points and timestamps stay index-aligned: every add appends to both, and saveTrack reads
     * timestamps.get(i) for each point i.
     */
    private ArrayList<LatLng> points;
    private ArrayList<String> timestamps;
    /**
     * Segments drawn by addPoint, kept so vanishLines can remove them from the map.
     */
    private ArrayList<Polyline> lines;
    private GoogleMap map;
    /**
     * Accumulated tracking duration in milliseconds, written as the file's duration field.
     */
    public long time;

    /**
     * A weak reference, so this static field does not keep a finished activity from being garbage
     * collected.
     */
    private static WeakReference<MainActivity> mainActivity;

    private String firstChanged, lastChanged;
    /**
     * A null address is written as the text "null" by saveTrack, since string concatenation turns
     * null into that word.
     */
    private String startAddress, endAddress;

    /**
     * Start of the currently measured tracking interval, added to {@link #time} by updateTime().
     */
    private static long startTime;

    /**
     * Leaves all lists null, so among the list methods only addPauseToken and getPointsApproxed,
     * which check for null, work on such an instance.
     */
    public Track() {
    }

    /**
     * The map may be null, in which case addPoint records points without drawing; the interval
     * timer starts here too.
     */
    public Track(GoogleMap m) {
        points = new ArrayList<>();
        timestamps = new ArrayList<>();
        lines = new ArrayList<>();
        map = m;
        time = 0;
        firstChanged = DateFormat.getDateTimeInstance().format(new Date());

        Track.continueTrack();
    }

    /**
     * Clears the activity's pause flag and restarts the shared interval, so time spent paused
     * before this call is not added by the next updateTime.
     */
    public static void continueTrack() {
        MainActivity.pause = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * Adds the time since the last start or update and restarts the interval; for example a start
     * at 10000 ms and a call at 12500 ms add 2500 to time.
     */
    public void updateTime() {
        time += (System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
    }

    //Quick methods
    private LatLng LocationZero() {
        // (0,0) is the pause marker used throughout the class.
        return new LatLng(0, 0);
    }

    //Main methods
    public void addPauseToken() {
        // Guards tracks built with the no-argument constructor.
        if (points == null) {
            return;
        }
        points.add(LocationZero());
        timestamps.add("");
    }


    public void addPoint(LatLng point, String timestamp, boolean isPauseToken, boolean drawingLines) {
        try {
            // The last-point check compares references, so only the very same LatLng object is
            // skipped, not a new one with equal coordinates.
            if ((isPauseToken || points.isEmpty()) || points.get(points.size() - 1) != point) { //only add if not last point, or is pause
                if (isPauseToken) {
                    points.add(LocationZero());
                    timestamps.add("");
                } else {
                    points.add(point);
                    timestamps.add(timestamp);
                    // A segment joins the new point to the previous one only when the previous
                    // point is not a pause marker, so no line bridges a pause gap.
                    if (drawingLines && points.size() > 1 && lines != null && map != null && points.get(points.size() - 2).latitude != 0 && points.get(points.size() - 2).longitude != 0) {
                        lines.add(map.addPolyline(new PolylineOptions().add(new LatLng(point.latitude, point.longitude), new LatLng(points.get(points.size() - 2).latitude, points.get(points.size() - 2).longitude))
                                .width(12).zIndex(4).color(Color.rgb(220, 10, 25))));    //draw a line between drawn points
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Distance as returned by GPSProgressing.getDistance, in whatever unit that method uses.
     */
    private static double difference(LatLng a, LatLng b) {
        return GPSProgressing.getDistance(a, b);
    }

    //Getters and setters
    public float getDistance() {
        float distance = 0f;
        if (points.size() > 1) {
            for (int i = 0; i < points.size() - 1; i++) {
                // Pairs touching a pause are skipped: for A, (0,0), B, C only B to C is counted.
                if (points.get(i).latitude != 0 && points.get(i).longitude != 0 && points.get(i + 1).latitude != 0 && points.get(i + 1).longitude != 0) {
                    distance += (float) difference(points.get(i), points.get(i + 1));
                }
            }
        }
        return distance;
    }

    public long getTime() {
        return time;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public ArrayList<String> getTimestamps() {
        return timestamps;
    }

    public ArrayList<LatLng> getPointsApproxed(float level) {
        ArrayList<LatLng> loc = new ArrayList<>();
        if (points != null) {
            // Keeps every (nth+1)-th point: with 100 points and level 10, nth is 10 and points 11,
            // 22, ..., 99 are kept, nine in all; a level at or above the size makes nth 0 and
            // keeps every point, pause markers included.
            int nth = (int) Math.floor(points.size() / level);
            int iterate = 0;
            for (LatLng c : points) {
                iterate++;
                if (iterate > nth) {
                    loc.add(c);
                    iterate = 0;
                }
            }
            return loc;
        } else {
            return loc;
        }
    }


    //File actions

    public void saveTrack() {
        // The first save picks a file name from the current time and keeps it in trackURL, so
        // later saves overwrite the same file.
        if (trackURL == null || trackURL.isEmpty()) {
            Time now = new Time();
            now.setToNow();
            trackURL = "route" + now.toMillis(false) + ".nsr";
        }
        saveTrack(trackURL);
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public String getTrackURL() {
        return trackURL;
    }

    public void setTrackURL(String trackURL) {
        this.trackURL = trackURL;
    }


    /**
     * Gives the start address alone, "start to end" with the localized word when an activity is
     * available and the end differs ignoring case, or "Unknown Track" when there is no start
     * address.
     */
    public String generateTrackName() {
        String trackName;
        if (startAddress == null || startAddress.isEmpty()) {
            trackName = "Unknown Track";
        } else {
            trackName = startAddress;
            if (isValidInstance()) {
                if (endAddress != null && !endAddress.isEmpty() && !endAddress.equalsIgnoreCase(startAddress)) {
                    trackName = startAddress + " " + getInstance().getResources().getString(R.string.to) + " " + endAddress;
                }
            }
        }
        return trackName;
    }


    /***
     * Saves the given waypoints as a new track file.
     *
     * @param pointArray, the specified positions.
     * @param name, the track name; a file extension in it is cut off.
     */
    public void arrayToTrackSave(ArrayList<WayPoint> pointArray, String name) {
        // Writes the older format: no version marker, zero distance and duration, x and y in the
        // address slots, and only latitude and longitude per point; loadTrack reads it as version
        // NONE.
        lastChanged = DateFormat.getDateTimeInstance().format(new Date());
        firstChanged = DateFormat.getDateTimeInstance().format(new Date());

        Time now = new Time();
        now.setToNow();
        // Always a fresh file name, even when trackURL was already set.
        trackURL = "route" + now.toMillis(false) + ".nsr";

        String path = MainActivity.LOC_DIR + "/";
        String filename = trackURL;

        // Cuts the name at its first dot unless the dot is the first character: "harbour.gpx"
        // becomes "harbour", ".hidden" stays as it is.
        if (name.contains(".")) {
            if (name.indexOf(".") > 0) {
                name = name.substring(0, name.indexOf("."));
            }
        }

        trackName = name;

        try (FileOutputStream outputStream = new FileOutputStream(path + filename)) {
            outputStream.write((name + Track.DELIMITER).getBytes());  //TrackName
            outputStream.write(("0" + Track.DELIMITER).getBytes());     //Distance
            outputStream.write(("0" + Track.DELIMITER).getBytes());     //Duration
            outputStream.write((firstChanged + Track.DELIMITER).getBytes());
            outputStream.write((lastChanged + Track.DELIMITER).getBytes());
            outputStream.write(("x" + Track.DELIMITER).getBytes());     //Placeholder (startingPoint)
            outputStream.write(("y" + Track.DELIMITER).getBytes());     //Placeholder (endingPoint)
            for (WayPoint point : pointArray) {
                outputStream.write((point.getCoordinate().latitude + Track.DELIMITER).getBytes());
                outputStream.write((point.getCoordinate().longitude + Track.DELIMITER).getBytes());
            }
            outputStream.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called with the current activity before the static helpers below can reach it.
     */
    public static void updateActivity(MainActivity act) {
        mainActivity = new WeakReference<>(act);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    /**
     * Dereferences without a check; loadTrack calls isValidInstance before reaching this.
     */
    private static GoogleMap getInstanceMap() {
        return mainActivity.get().map;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * Writes version 1.1: marker, name, distance, duration, both change dates, both addresses,
     * then latitude, longitude and timestamp per point, each followed by '#', so the line ends in
     * a delimiter and has no newline.
     */
    private void saveTrack(String filename) {
        lastChanged = DateFormat.getDateTimeInstance().format(new Date());
        Time now = new Time();
        now.setToNow();
        String path = MainActivity.LOC_DIR + "/";
        // The name is generated at the first save if none was set, using the addresses known at
        // that moment.
        if (trackName == null || trackName.isEmpty()) {
            trackName = generateTrackName();
        }
        try (FileOutputStream outputStream = new FileOutputStream(path + filename)) {
            outputStream.write(("!VERSION_1.1" + Track.DELIMITER).getBytes());
            outputStream.write((trackName + Track.DELIMITER).getBytes());  //TrackName
            outputStream.write((getDistance() + Track.DELIMITER).getBytes());     //Distance
            outputStream.write((getTime() + Track.DELIMITER).getBytes());     //Duration
            outputStream.write((firstChanged + Track.DELIMITER).getBytes());
            outputStream.write((lastChanged + Track.DELIMITER).getBytes());
            outputStream.write((startAddress + Track.DELIMITER).getBytes());
            outputStream.write((endAddress + Track.DELIMITER).getBytes());
            for (int i = 0; i < points.size(); i++) {
                LatLng point = points.get(i);
                String timestamp = timestamps.get(i);
                outputStream.write((point.latitude + Track.DELIMITER).getBytes());
                outputStream.write((point.longitude + Track.DELIMITER).getBytes());
                outputStream.write((timestamp + Track.DELIMITER).getBytes());
            }
            outputStream.close();
            // Autosaves stay silent; only named saves show a success or error toast.
            if (!filename.equals("autosave.nsr")) {
                if (isValidInstance()) {
                    MainActivity.toaster(getInstance().getResources().getString(R.string.saveSuccess));
                }
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            if (!filename.equals("autosave.nsr")) {
                if (isValidInstance()) {
                    MainActivity.toaster(getInstance().getResources().getString(R.string.saveError) + e.getMessage());
                }
            }
        }
    }


    public void autosaveTrack() {
        String filename = "autosave.nsr";
        saveTrack(filename);
    }


    /**
     * Reads only the header fields, skipping a version marker if one leads; returns an empty
     * RouteInformation for an empty file and null when the file is missing or a field fails to
     * parse. Files from arrayToTrackSave parse with distance and time 0.
     */
    public static RouteInformation loadRouteInformation(String filename) {
        String path = MainActivity.LOC_DIR + "/";
        File inFile = null;

        try {
            inFile = new File(path + filename);
            if (inFile.exists()) {
                FileInputStream inputStream1 = new FileInputStream(path + filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream1));
                String header = reader.readLine();
                reader.close();
                if (header == null) {
                    return new RouteInformation();
                }

                Scanner scanner = new Scanner(header);
                scanner.useDelimiter(Track.DELIMITER);
                RouteInformation routeInformation = new RouteInformation();

                String nchk = scanner.next();
                if (!nchk.equalsIgnoreCase("!VERSION_1.1")) {
                    routeInformation.name = nchk;
                } else {
                    routeInformation.name = scanner.next();
                }
                routeInformation.distance = Double.parseDouble(scanner.next());
                routeInformation.time = Long.parseLong(scanner.next());
                String firstChanged = scanner.next();
                String lastChanged = scanner.next();

                routeInformation.firstChanged = firstChanged;
                routeInformation.lastChanged = lastChanged;

                scanner.close();
                return routeInformation;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when no activity is registered, the file is missing or parsing fails. The
     * stored distance field is not read, since getDistance recomputes it from the points.
     */
    public static Track loadTrack(String filename, boolean drawingLines) {
        if (isValidInstance()) {
            Log.e("navshiptrack", "Try load track: " + filename + ", " + drawingLines);
            String path = MainActivity.LOC_DIR + "/";
            File inFile = null;

            try {
                inFile = new File(path + filename);
                if (inFile.exists()) {
                    FileInputStream inputStream1 = new FileInputStream(path + filename);
                    String header;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream1))) {
                        header = reader.readLine();
                    }

                    // String.split with a negative limit keeps all empty fields, so an empty pause timestamp
                    // keeps its slot and the lat#lon#timestamp triples stay aligned.
                    String[] workingArray = header.split(Track.DELIMITER, -1);
                    Track pTrack = new Track(Track.getInstanceMap());
                    int offset = 0;
                    String version = "NONE";
                    // Any leading field starting with !VERSION shifts the layout by one, but only
                    // exactly !VERSION_1.1 switches to three fields per point.
                    if (workingArray[0].startsWith("!VERSION")) {
                        version = workingArray[0];
                        offset = 1;
                    }
                    pTrack.trackURL = filename;
                    pTrack.trackName = workingArray[0 + offset];
                    pTrack.time = Long.parseLong(workingArray[2 + offset]);
                    pTrack.firstChanged = workingArray[3 + offset];
                    pTrack.lastChanged = workingArray[4 + offset];
                    pTrack.startAddress = workingArray[5 + offset];
                    pTrack.endAddress = workingArray[6 + offset];

                    // Requiring both latitude and longitude to exist stops the loop at the empty
                    // element after the final delimiter: a 1.1 file with one point splits into 12
                    // elements, i runs 8 then 11, and 12 < 12 ends it.
                    for (int i = 7 + offset; i + 1 < workingArray.length; ) {
                        double latitude = Double.parseDouble(workingArray[i]);
                        double longitude = Double.parseDouble(workingArray[i + 1]);
                        LatLng point = new LatLng(latitude, longitude);
                        if (version.equalsIgnoreCase("!VERSION_1.1")) {
                            //timestamp ("complete date")
                            pTrack.addPoint(point, workingArray[i + 2], (latitude == 0 || longitude == 0), drawingLines);
                            i += 3;
                        } else {
                            //older files store no timestamp per point
                            pTrack.addPoint(point, new Date().toString(), (latitude == 0 || longitude == 0), drawingLines);
                            i += 2;
                        }
                    }
                    Log.e("navshiptrack", "Track loaded successfully");
                    return pTrack;
                }
            } catch (Exception e) {
                Log.e("navshiptrack", "Error loading track: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    public void vanishLines() {
        // Removes the segments from the map but leaves them in lines; needs a track built with a
        // map-taking constructor.
        for (Polyline line : lines) {
            line.remove();
        }
    }
}
