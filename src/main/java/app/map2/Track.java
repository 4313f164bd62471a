/*
 * Records, draws, saves and loads a navigation track as a list of LatLng points with matching
 * names, plus a title, start and end names, timestamps and elapsed duration. Points arrive through
 * addPoint, which can draw each new segment as a red polyline on the GoogleMap. saveTrack and
 * exportRoute write one '#'-separated line to a file under the activity's currentTitle folder, and
 * loadTrack and readTrackHeader parse that line back. A static weak reference to MainActivity, set
 * through setActivity and shared by all tracks, must hold a live activity before files, messages
 * or the map can be reached. Duration is measured against a static lastResumeTime shared by every
 * instance: startTimer sets the mark and updateDuration adds the time since it.
 */
package app.map2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polyline;


import app.map.AppLog;
import app.map.GeoUtils;

import android.graphics.Color;
import android.text.format.Time;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

public class Track {

    /**
     * Map that addPoint draws segment polylines on; it is null with the no-argument constructor,
     * and then no lines are drawn.
     */
    private GoogleMap mapHelper;


    /**
     * Holds one Polyline per drawn segment; refreshOverlays casts every element to Polyline.
     */
    private ArrayList overlays;


    /**
     * Elapsed time in milliseconds, grown by updateDuration and overwritten with the stored value
     * by loadTrack.
     */
    public long durationMillis;

    /**
     * Grows together with pointNames, so index i of both lists describes the same point. A (0,0)
     * entry is skipped by getTotalDistance and breaks the drawn line.
     */
    private ArrayList points;

    private ArrayList pointNames;


    private String title;

    private String startName;

    private String endName;

    private String lastModified;

    private String creationTime;

    private String fileName;



    /**
     * Leaves the lists, map and timestamps null and does not start the timer.
     */
    public Track(){

    }

    public Track(GoogleMap mapHelper) {
        this.points = new ArrayList();
        this.pointNames = new ArrayList();
        this.overlays = new ArrayList();
        this.mapHelper = mapHelper;
        this.durationMillis = 0;
        this.creationTime = DateFormat.getDateTimeInstance().format(new Date());
        // Resets the shared lastResumeTime, so creating any track restarts timing for all of them,
        // and turns off followPosition on the activity.
        startTimer();
    }

    /**
     * Weak, so a held track does not keep the activity alive; it is null until setActivity is
     * called.
     */
    private static WeakReference<MainActivity> activityRef;
    public void refreshOverlays(){
        for(Object overlay : overlays){
            ((Polyline) overlay).setVisible(true);
        }
    }

    /**
     * Static, so every Track instance measures duration from the same mark.
     */
    private static long lastResumeTime;

    private LatLng defaultPoint(){
        return new LatLng(0.0, 0.0);
    }

    /**
     * Does nothing when the activity is gone, and lastResumeTime then keeps its old value.
     */
    public static void startTimer(){
        if(isActivityAlive()){
            getActivity().followPosition = false;
            lastResumeTime = System.currentTimeMillis();
        }
    }

    private static double distanceBetween(LatLng a, LatLng b){
        return GeoUtils.getDistance(a, b);
    }

    private static MainActivity getActivity(){
        return activityRef.get();
    }

    /**
     * Callers check isActivityAlive first; neither this method nor getActivity checks the
     * reference itself.
     */
    private static GoogleMap getMap(){

        return activityRef.get().mapView;

    }

    private static boolean isActivityAlive() {
        return !(activityRef == null || activityRef.get() == null);
    }

    /**
     * Reads only the first line of the file. It returns null when the activity is gone, the file
     * is missing or a field fails to parse, and an empty file gives an empty RouteInfo. The label
     * comes from the title, ratio from the stored total distance, timestamp from the duration,
     * source from the creation time and summary from the last-modified time.
     */
    public static RouteInfo readTrackHeader(String trackName){


        if(isActivityAlive()){
            String filePath = getActivity().currentTitle+"/"+trackName;
            try{
                File file = new File(filePath);
                RouteInfo rt = new RouteInfo();
                if(!file.exists())

                    return null;


                FileInputStream fis = new FileInputStream(filePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                String line;
                line = reader.readLine();
                reader.close();
                if (line == null) return rt;
                Scanner scanner = new Scanner(line);
                scanner.useDelimiter("#");
                rt = new RouteInfo();

                String line1 = scanner.next();
                // A file without the version marker starts directly with the title, as exportRoute
                // writes it.
                if(!line1.equalsIgnoreCase("!VERSION_1.1")){
                    rt.label = line1;
                }else{
                    rt.label = scanner.next();
                }

                rt.ratio = Double.parseDouble(scanner.next());
                rt.timestamp = Long.parseLong(scanner.next());
                rt.source = scanner.next();
                rt.summary = scanner.next();
                scanner.close();
                return rt;

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Rebuilds a Track from the first line of the file. The -1 split keeps empty fields, so empty
     * names survive. Any parse error is logged and null is returned.
     */
    public static Track loadTrack(String trackName, boolean drawLines){
        if(isActivityAlive()){
            AppLog.error("navshiptrack", "Try load track: "+trackName+", "+drawLines);
            String filePath = getActivity().currentTitle+"/"+trackName;

            try {
                File file = new File(filePath);
                if(!file.exists())
                    return null;

                FileInputStream fis = new FileInputStream(filePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                String line = reader.readLine();
                reader.close();
                String[] lineSplit = line.split("#", -1);

                // Takes the activity's map so points can be drawn. The constructor restarts the
                // shared timer, and the stored duration then replaces durationMillis.
                Track track = new Track(getMap());
                double lat;
                double lng;
                int i = 0;

                String previousVersion = "NONE";
                // Only saveTrack writes the marker, and its presence also decides whether each
                // point carries a name field.
                if(lineSplit[0].startsWith("!VERSION")){
                    previousVersion = lineSplit[0];
                    i = 1;
                }
                track.setFileName(trackName);
                track.setTitle(lineSplit[i++]);

                // skip the stored total distance
                i++;
                track.durationMillis = Long.parseLong(lineSplit[i++]);

                track.creationTime = lineSplit[i++];
                track.lastModified = lineSplit[i++];
                track.startName = lineSplit[i++];
                track.endName = lineSplit[i++];

                // The empty field after the closing '#' ends the loop; an empty last name stays.
                while (i + 1 < lineSplit.length) {
                    // With one saved point there are twelve fields: the marker, seven header
                    // fields, lat, lng, name and a trailing empty one. The header leaves i at 8,
                    // the point uses fields 8 to 10, and at i=11 the test 11+1<12 fails.
                    lat = Double.parseDouble(lineSplit[i++]);
                    lng = Double.parseDouble(lineSplit[i++]);

                    LatLng point = new LatLng(lat, lng);
                    if(previousVersion.equalsIgnoreCase("!VERSION_1.1")){
                        String pointName = lineSplit[i++];

                        // A point with a latitude or longitude of exactly 0 is stored as the (0,0)
                        // default with an empty name, not with its read coordinates.
                        track.addPoint(point, pointName, ((lat == 0) || (lng == 0)), drawLines);
                    }else{
                        //Backward compatibility
                        track.addPoint(point, new Date().toString(), ((lat == 0) || (lng == 0)), drawLines);
                    }
                }

                AppLog.error("navshiptrack", "Track loaded successfully");
                return track;
            } catch (Exception ex) {
                AppLog.error("navshiptrack", "Error loading track: "+ex.getMessage());
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Writes the whole track as one line: the version marker, title, recomputed total distance,
     * duration, creation and modified times, start and end names, then latitude, longitude and
     * name for each point, each field followed by '#'. The autosave file name suppresses the
     * success and error messages. Nothing is written when the activity is gone.
     */
    private void saveTrack(String trackName){

        if(isActivityAlive()){
            this.lastModified = DateFormat.getDateTimeInstance().format(new Date());
            Time myTime = new Time();
            myTime.setToNow();
            String fileName = getActivity().currentTitle+"/"+trackName;
            // A missing or empty title is replaced by the display name, which then stays as the
            // title.
            if(this.title == null || this.title.isEmpty())
                this.title = this.getDisplayName();
            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream(fileName);
                fos.write(("!VERSION_1.1#").getBytes());
                fos.write((this.title+"#").getBytes());
                fos.write(((this.getTotalDistance() + "#").getBytes()));
                fos.write((this.getDuration() + "#").getBytes());
                fos.write((this.creationTime + "#").getBytes());
                fos.write((this.lastModified + "#").getBytes());
                fos.write((this.startName + "#").getBytes());
                fos.write((this.endName + "#").getBytes());

                // Reads pointNames at the same index as points, so both lists must have equal
                // length.
                for(int i=0; i<this.points.size(); i++){

                    LatLng point = (LatLng)this.points.get(i);

                    String pointName = (String) this.pointNames.get(i);

                    fos.write(((point.latitude + "#").getBytes()));
                    fos.write(((point.longitude + "#").getBytes()));

                    fos.write((pointName + "#").getBytes());

                }

                fos.close();
                if(!trackName.equals("autosave.nsr")){

                    if(isActivityAlive()){
                        MainActivity.showMessage(getActivity().getResources().getString(R.string.str_track_saved));
                    }
                }
            }catch (IOException ex) {
                ex.printStackTrace();
                if(!trackName.equals("autosave.nsr")){
                    if(isActivityAlive()){
                        MainActivity.showMessage(getActivity().getResources().getString(R.string.str_error_save_track)+ex.getMessage());
                    }
                }
            }finally {
                if(fos != null){
                    try{
                        fos.close();
                    }catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public static void setActivity(MainActivity mainActivity) {
        activityRef = new WeakReference<MainActivity>(mainActivity);
    }

    /**
     * Appends the (0,0) marker with an empty name so both lists stay aligned; it does nothing on a
     * track built with the no-argument constructor.
     */
    public void addDefaultPoint(){
        if(this.points == null) return;
        this.points.add(defaultPoint());
        this.pointNames.add("");

    }
    /**
     * Adds a point unless it is the same LatLng object as the last one; the check is by reference,
     * so equal coordinates in a new object are still added. A default point always adds (0,0) with
     * an empty name and ignores point and name. Exceptions and OutOfMemoryError are printed and go
     * no further.
     */
    public void addPoint(LatLng point, String name, boolean defaultPoint, boolean drawLine){
        try{
            if((defaultPoint || this.points.isEmpty() || !(this.points.get(this.points.size() - 1) == point))){

                if(defaultPoint){
                    this.points.add(this.defaultPoint());
                    this.pointNames.add("");
                }else{
                    this.points.add(point);
                    this.pointNames.add(name);
                    if(drawLine && this.points.size() > 1){
                        // Skips drawing when there is no map or overlay list, or when the previous
                        // point has a zero coordinate, so no line starts from a gap marker; the
                        // point itself is already stored.
                        if(this.overlays == null || this.mapHelper == null || ((LatLng)this.points.get(this.points.size() - 2)).latitude == 0 || ((LatLng)this.points.get(this.points.size() - 2)).longitude == 0) return;
                        // Draws one segment from the new point back to the previous one, 14 wide,
                        // red, at z-index 4, and keeps the Polyline for refreshOverlays.
                        this.overlays.add(mapHelper.addPolyline(new PolylineOptions().add(new LatLng(point.latitude, point.longitude), new LatLng(((LatLng)this.points.get(this.points.size() - 2)).latitude, ((LatLng)this.points.get(this.points.size() - 2)).longitude)).width(14).zIndex(4).color(Color.rgb(220, 10, 25))));
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }catch(OutOfMemoryError er){
            er.printStackTrace();
        }

    }

    /**
     * Writes the given NavPoint list to a new file named route plus the current time in
     * milliseconds, using the header without the version marker: title, 0 distance, 0 duration,
     * both timestamps, then x and y as start and end names, then latitude and longitude per point
     * with no names. loadTrack reads such a file as coordinate pairs and names each point with the
     * current date.
     */
    public void exportRoute(ArrayList points, String title){
        if(isActivityAlive()){
            this.lastModified = DateFormat.getDateTimeInstance().format(new Date());
            this.creationTime = DateFormat.getDateTimeInstance().format(new Date());
            Time myTime = new Time();
            myTime.setToNow();
            this.fileName = "route"+myTime.toMillis(false)+".nsr";
            String fileUri = getActivity().currentTitle+"/"+this.fileName;
            // Cuts the title at its first dot unless the dot is the first character: 'harbor.gpx'
            // becomes 'harbor', while '.gpx' stays as it is.
            if(title.contains(".") && title.indexOf(".")> 0){
                title = title.substring(0, title.indexOf("."));
            }

            this.title = title;

            try (FileOutputStream fos = new FileOutputStream(fileUri)) {
                fos.write((this.title+"#").getBytes());
                fos.write(("0#").getBytes());
                fos.write(("0#").getBytes());

                fos.write((this.creationTime + "#").getBytes());
                fos.write((this.lastModified + "#").getBytes());

                fos.write(("x#").getBytes());
                fos.write(("y#").getBytes());

                for(Object p : points){
                    NavPoint navPoint = (NavPoint) p;
                    fos.write((navPoint.getPosition().latitude + "#").getBytes());
                    fos.write((navPoint.getPosition().longitude + "#").getBytes());

                }

            }catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Saves to the fixed autosave file name, which saveTrack writes without showing a message.
     */
    public void autosave(){
        this.saveTrack("autosave.nsr");
    }

    /**
     * Falls back to 'Unknown Track' when there is no start name. The end name is added with the
     * localized 'to' string only when the activity is alive and the end differs from the start
     * ignoring case, so start 'Kiel' with end 'kiel' gives just 'Kiel'.
     */
    public String getDisplayName(){
        String name = "Unknown Track";
        if(this.startName != null && !this.startName.isEmpty()){
            name = this.startName;
            if(isActivityAlive()){
                if(this.endName != null && !this.endName.isEmpty() && !this.endName.equalsIgnoreCase(this.startName)){
                    name+=" "+ getActivity().getResources().getString(R.string.str_to)+" "+this.endName;
                }
            }

        }

        return name;
    }


    /**
     * Sums GeoUtils distances between consecutive points and skips any pair that has a zero
     * coordinate; for A, (0,0), B both pairs are skipped and the result is 0.
     */
    public float getTotalDistance(){

        float totalDistance = 0;
        int size = this.points.size();
        if(size > 1){
            for(int i=0; i<this.points.size() - 1; i++){
                if(((LatLng)this.points.get(i)).latitude == 0 || ((LatLng)this.points.get(i)).longitude == 0 || ((LatLng)this.points.get(i+1)).latitude == 0 || ((LatLng)this.points.get(i+1)).longitude == 0) continue;
                totalDistance+=(float) distanceBetween((LatLng)this.points.get(i), (LatLng)this.points.get(i+1));
            }
        }

        return totalDistance;
    }

    /**
     * Returns the live list, so changes made by the caller affect this track and what it saves.
     */
    public ArrayList getPoints(){
        return this.points;
    }

    /**
     * Keeps every (n+1)th point, where n is floor(size / maxPoints): 10 points with maxPoints 4
     * give n=2 and keep the 3rd, 6th and 9th. With fewer points than maxPoints, n is 0 and every
     * point is kept; maxPoints 0 makes n Integer.MAX_VALUE and keeps none.
     */
    public ArrayList getSampledPoints(float maxPoints){
        ArrayList rt = new ArrayList();

        if(this.points != null){
            final int everyNthPoint = (int) Math.floor((this.points.size()/maxPoints));

            int currentNumber = 0;

            for(Object o : this.points){

                LatLng pt = (LatLng) o;
                currentNumber++;
                if(currentNumber > everyNthPoint){
                    rt.add(pt);
                    currentNumber = 0;
                }

            }
        }

        return rt;
    }

    public long getDuration(){
        return this.durationMillis;
    }

    public ArrayList getPointNames(){
        return this.pointNames;
    }
    public String getTitle(){
        return this.title;
    }
    public String getFileName(){
        return this.fileName;
    }

    /**
     * Gives the track a time-based file name on its first save and keeps it, so later saves
     * overwrite the same file.
     */
    public void save(){
        if(this.fileName == null || this.fileName.isEmpty()){
            Time myTime = new Time();
            myTime.setToNow();
            this.fileName = "route"+myTime.toMillis(false)+".nsr";
        }
        this.saveTrack(this.fileName);
    }

    public void setTitle(String title){
        this.title = title;
    }
    public void setFileName(String filename){
        this.fileName = filename;
    }

    /**
     * Adds the time since lastResumeTime and moves that mark to now: with the mark at 1000 and now
     * at 4000, durationMillis grows by 3000. The mark is static, so calls from different tracks
     * share it.
     */
    public void updateDuration(){
        this.durationMillis += System.currentTimeMillis() - lastResumeTime;
        lastResumeTime = System.currentTimeMillis();
    }
}
