/*
 * Receives NMEA text over TCP, or over UDP when TCP fails, and turns it into map state: own-ship
 * positions from $GPRMC sentences and AIS targets from !AIVDM sentences. A background task queued
 * by start feeds each received chunk to handleData, which runs handleSentence on every line and
 * then visualizeAis, which merges the chunk's position reports into aisTargets by MMSI.
 * redrawTargets then posts one UI-thread pass that moves or creates each target's ground-overlay
 * icon and name label and, depending on settings, drops stale targets. Static AIS records go into
 * the vessels list, which is written to and read from a single-line file at the activity's
 * vesselListPath and used to fill names into later position reports. All map and activity access
 * goes through a static weak reference set by setActivity, which must be set before construction
 * for the stored list to load.
 */
package geo;

import ais.AisClassAReport;
import ais.AisClassBReport;
import ais.AisDecoder;
import ais.AisMessage;
import ais.AisTarget;
import ais.NmeaGpsParser;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import app.map.MapStyles;


import app.map.AppLog;
import app.map.MapUtils;
import app.map.Vessel;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.AISSettings;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

public class AisReceiver {

    /**
     * Set by start and cleared by stop or when the listener task ends; both socket loops check it
     * between reads.
     */
    private boolean listening = false;
    public static boolean enabled = false;
    /**
     * Raw list of Vessel reports from the chunk being handled; handleData replaces it for each
     * chunk.
     */
    private ArrayList pendingMessages;
    /**
     * Time of the last $GPRMC accepted by isThrottled; the initial 0 lets the first one through.
     */
    private long lastRedrawTime = 0;
    /**
     * True while a redraw pass is queued or running on the UI thread.
     */
    private boolean redrawScheduled = false;
    private boolean busy = false;
    private final AisDecoder decoder = new AisDecoder();
    private static WeakReference activityRef;
    /**
     * Targets shown on the map, at most one per MMSI through the merge in visualizeAis; created on
     * the first merge and used as the lock shared by the receiver thread and the UI pass.
     */
    public ArrayList<Vessel> aisTargets;
    /**
     * Static AIS records, persisted to the vessel file and used to fill names into position
     * reports.
     */
    public ArrayList<AisTarget> vessels;


    /**
     * Settings load first; the vessel file is read only if setActivity has already supplied a live
     * activity, since its path comes from that activity.
     */
    public AisReceiver() {
        AISSettings.AISSettingsFragment.loadSettings();
        loadVessels();
    }

    /**
     * Drops null positions and any position whose latitude or longitude is exactly 0, so a
     * position on the equator or prime meridian is ignored too. The activity is checked again
     * inside the runnable because it may be gone by the time the UI thread runs it.
     */
    private void showOwnPosition(final LatLng position) {
        if (position != null && position.latitude != 0 && position.longitude != 0) {
            if (isActivityAlive()) {
                getActivity().runOnUiThread(() ->{
                    if (isActivityAlive()) {
                        getActivity().updateLocation(position, 5);
                        getActivity().handlePosition(position);
                    }

                });
                // lastPosition is set at once on the calling thread, before the posted UI update
                // has run.
                getActivity().lastPosition = position;
            }
        }
    }

    /**
     * Merges the current chunk's position reports into aisTargets: a report whose MMSI is not yet
     * present is appended, otherwise the existing Vessel stays in the list and is updated with
     * copyFrom. When the activity or map is gone the chunk is not merged, and since handleData
     * replaces pendingMessages on its next call those reports are lost. redrawTargets runs after
     * every merge.
     */
    private void visualizeAis() {
        if (!pendingMessages.isEmpty()) {
            AppLog.debug("navshipais", "Visualizing "+pendingMessages.size()+" ais locations");
            if (!busy) {
                long startTime = System.currentTimeMillis();
                if (isActivityAlive() && getMapController() != null) {
                    if (aisTargets == null) {
                        aisTargets = new ArrayList<>();
                    }
                    try {
                        // The UI-thread runnable in redrawTargets takes the same lock, so this
                        // receiver thread cannot change the list while the map pass iterates over
                        // it or removes entries.
                        synchronized (aisTargets) {
                        for (Object o : pendingMessages) {
                            Vessel newVessel = (Vessel) o;
                            Vessel match = null;
                            for (Object value : aisTargets) {
                                Vessel existing = (Vessel) value;
                                // Two reports for one MMSI in the same chunk: the first is
                                // appended, the second then finds it here and is copied into it,
                                // so the later report wins.
                                if (existing.getMmsi() == newVessel.getMmsi()) {
                                    match = existing;
                                    break;
                                }
                            }
                            if (match == null) {
                                aisTargets.add(newVessel);
                                AppLog.debug("navshipais", "Add new AIS");
                            } else {
                                match.copyFrom(newVessel);
                                AppLog.debug("navshipais", "Update existing AIS");
                            }
                        }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    redrawTargets();

                    AppLog.debug("navshipais", "Visualizing AIS took " + (System.currentTimeMillis() - startTime) + " ms");
                    busy = false;
                }
            }
        }
    }

    /**
     * Stores a static AIS record, replacing the earlier record with the same MMSI, stamps lastSeen
     * with the current time and rewrites the vessel file at once, so every static report costs one
     * full file write.
     */
    private void addVessel(AisTarget newVessel) {
        if (vessels == null) {
            vessels = new ArrayList<>();
        }
        // remove old entries
        for (Object value : vessels) {
            AisTarget existing = (AisTarget) value;
            if (existing.getMmsi() == newVessel.getMmsi()) {
                // The break right after remove keeps the for-each from advancing the iterator
                // again, which would throw ConcurrentModificationException.
                vessels.remove(existing);
                break;
            }
        }
        newVessel.lastSeen = System.currentTimeMillis();
        vessels.add(newVessel);
        saveVessels();
    }

    /**
     * Fills a fresh position report with the name, ship type and other values of the stored static
     * record for the same MMSI, including one loaded from the file, so targets get a display name
     * once such a record exists. Without a match the report keeps the empty name set in
     * handleSentence.
     */
    private void applyVesselInfo(Vessel newVessel) {
        if (vessels != null) {
            for (Object value : vessels) {
                AisTarget existing = (AisTarget) value;
                if (newVessel.getMmsi() == existing.getMmsi()) {
                    newVessel.setName(existing.getName());
                    newVessel.setRateOfTurn(existing.getDraught());
                    newVessel.setNavStatus(existing.getToBow() + existing.getToStern());
                    newVessel.setReportCount(existing.getToPort() + existing.getToStarboard());
                    newVessel.reset();
                    newVessel.setShipTypeCode(existing.getShipType());
                    AppLog.error("navshiptag", "> Updated vessel name: " + newVessel.getDisplayName());
                    break;
                }
            }
        }
    }

    /**
     * Removes every whitespace character, including ones inside fields, so "$GPRMC, 1 ,A\r\n"
     * becomes "$GPRMC,1,A". null yields the empty string, which handleSentence rejects.
     */
    private String stripWhitespace(String sentence) {
        if (sentence != null) {
            return sentence.replaceAll("\r", "").replaceAll("\n", "").replaceAll(" ", "").replaceAll("\\s+", "");
        }
        return "";
    }

    public boolean isListening() {
        return this.listening;
    }

    /**
     * Static, so the reference is shared by every receiver; being weak, it does not keep the
     * activity alive.
     */
    public static void setActivity(MainActivity activity1) {
        activityRef = new WeakReference(activity1);
    }

    /**
     * Returns null once the activity has been collected and throws NullPointerException if
     * setActivity was never called; callers check isActivityAlive first.
     */
    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    /**
     * Throws NullPointerException when the activity is gone, so it is only called after
     * isActivityAlive returns true; it can still return null while the map is not ready.
     */
    private static GoogleMap getMapController() {
        return ((MainActivity) activityRef.get()).mapView;
    }

    /**
     * Grows the icon size with the fourth power of how far the zoom is below 21, divided by 8,
     * with a floor of 20. Zoom 15 gives 6^4 / 8 = 162; zoom 19 gives 2, raised to 20; above zoom
     * 20 the scale stays 20. bigSymbols doubles the value before the floor, so zoom 15 then yields
     * 324. Without a live activity and map it returns 20.
     */
    public float getIconScale() {
        if (isActivityAlive() && getMapController() != null) {
            float zoom = getActivity().zoomLevel;
            float scale = 20.0f;
            if (zoom <= 20) {
                scale = (float) (Math.pow(21.0f - zoom,4)/8.0f);
            }
            if (AISSettings.bigSymbols) {
                scale *= 2.0f;
            }
            if (scale < 20) {
                return 20;
            } else {
                return scale;
            }
        }
        return 20.0f;
    }

    /**
     * Returns false, and restarts the window, only when more than 1500 ms have passed since the
     * last false result; every call in between returns true. handleSentence calls it only for
     * $GPRMC, so own-position updates are limited to about one per 1.5 s.
     */
    private boolean isThrottled() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastRedrawTime > 1500) {
            this.lastRedrawTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }


    /**
     * Picks the icon by the age of the target's timestamp: up to 60 s green, up to 300 s yellow,
     * older grey. With visualizeShips set, one ship icon is used for every target regardless of
     * age. A report 90 s old with direction index 0 and speed 3 gets ic_ais_yellow.
     */
    private BitmapDescriptor getTargetIcon(Vessel vessel) {
        int drawableId;
        if (AISSettings.visualizeShips) {
            return BitmapDescriptorFactory.fromResource(R.drawable.ic_ais_ship);
        }
        Date tstamp = vessel.getTimestamp();
        Date now = new Date();
        long age = now.getTime() - tstamp.getTime();
        // The plain icons are used when the direction index is not positive and the speed is not
        // at or below zero; every other target gets the h-prefixed set with the same age
        // thresholds.
        if (vessel.getDirectionIndex() <= 0 && !(vessel.getSpeed() <= 0)) {
            if (age > 60000) {
                if (age > 300000) {
                    drawableId = R.drawable.ic_ais_grey;
                } else {
                    drawableId = R.drawable.ic_ais_yellow;
                }
            } else {
                drawableId = R.drawable.ic_ais_green;
            }
        } else if (age > 60000) {
            if (age > 300000) {
                drawableId = R.drawable.ic_ais_hgrey;
            } else {
                drawableId = R.drawable.ic_ais_hyellow;
            }
        } else {
            drawableId = R.drawable.ic_ais_hgreen;
        }
        return BitmapDescriptorFactory.fromResource(drawableId);
    }

    /**
     * False before setActivity is called and after the activity has been collected.
     */
    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * The path comes from the activity's vesselListPath field. saveVessels writes no line breaks, so
     * the whole store is one line. An empty file yields a null line; new Scanner(null) then
     * throws, and the outer catch leaves the list unloaded.
     */
    private void loadVessels() {
        if (isActivityAlive()) {
            File f = new File(getActivity().vesselListPath);
            if (f.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(f);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    String id1 = reader.readLine();
                    reader.close();
                    Scanner sc = new Scanner(id1);
                    sc.useDelimiter("#");
                    // The list is created before parsing, so a file with no valid entries still
                    // leaves an empty list.
                    if (vessels == null) {
                        vessels = new ArrayList<>();
                    }
                    while (sc.hasNext()) {
                        // A per-entry catch skips one malformed entry, for example a non-numeric
                        // MMSI, while the rest still load.
                        try {
                            String line = sc.next();
                            AppLog.error("navshipvessel", "vessel " + line);
                            String[] data = line.split("!!");
                            // Entries with fewer than ten fields are skipped. Field order matches
                            // saveVessels: 0 MMSI, 1 name, 2 draught, 3 to 6 the bow, stern, port
                            // and starboard distances, 7 getFixType, 8 ship type, 9 lastSeen.
                            if (data.length > 9) {
                                AisTarget vessel = new AisTarget(0, 0, Integer.parseInt(data[0]), "", data[1], Integer.parseInt(data[8]), Integer.parseInt(data[3]), Integer.parseInt(data[4]), Integer.parseInt(data[5]), Integer.parseInt(data[6]), new Timestamp(0), Double.parseDouble(data[2]), "", Integer.parseInt(data[7]), 0);
                                vessel.lastSeen = Long.parseLong(data[9]);
                                vessels.add(vessel);
                                AppLog.error("navshipvessel", "> added");
                            }
                        } catch (Exception e) {
                            AppLog.error("navshipvessel", "vessel error " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    sc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles one line: logs $GPRMC and !AIVDM sentences, turns $GPRMC into an own-position
     * update, and decodes !AIVDM into either a pending position report or a stored static record.
     * It relies on handleData having created pendingMessages for the current chunk. Any exception
     * is caught and logged and ends work on this line only.
     */
    private void handleSentence(String sentence) {
        sentence = stripWhitespace(sentence);
        // A line that splits into more than two pieces on '$' or on '!' is dropped, so two
        // sentences run together, such as "!AIVDM,a!AIVDM,b" (three pieces on '!'), are ignored
        // rather than parsed as one.
        if (sentence.isEmpty() || sentence.split("\\$").length > 2 || sentence.split("!").length > 2) {
            return;
        }
        try {
            boolean sign = sentence.startsWith("$");
            if (sign || sentence.startsWith("!")) {
                if (sentence.startsWith("$GPRMC") || sentence.startsWith("!AIVDM")) {
                    AISSettings.logMessage(sentence, false);
                }
                // Because of the short-circuit &&, isThrottled is evaluated only for $GPRMC, so
                // AIS traffic does not use up the 1.5 s window.
                if (sentence.startsWith("$GPRMC") && !isThrottled()) {
                    // $GPRMC,time,status,latitude,N|S,longitude,E|W,...

                    AppLog.debug("navshipais", "GOT OWN POSITION: " + sentence);
                    // The field parser in this class runs first; NmeaGpsParser is tried only when
                    // it returns false, for instance on an empty latitude field or fewer than
                    // seven fields.
                    if (!parseOwnGpsPosition(sentence)) {
                        NmeaGpsParser gps = new NmeaGpsParser();
                        NmeaGpsParser.GpsFix fix = gps.parse(sentence);
                        if (fix != null && fix.latitude != 0 && fix.longitude != 0) {
                            AppLog.debug("navshipais", "OK > " + fix);
                                showOwnPosition(new LatLng(fix.latitude, fix.longitude));
                        }
                    }
                }
                if (sentence.startsWith("!AIVDM")) {
                    AisMessage message = this.decoder.decode(sentence);
                    if (message != null) {
                        Vessel vessel = new Vessel();
                        // Class A and Class B position reports become a new Vessel with an empty
                        // name, filled from the stored static record if one exists, and wait in
                        // pendingMessages for visualizeAis.
                        if (message instanceof AisClassAReport) {
                            AisClassAReport classAMessage = (AisClassAReport) message;
                            vessel.setName("");
                            vessel.setMmsi(classAMessage.getMmsi());
                            vessel.setTimestampText("" + classAMessage.getTimestamp());
                            vessel.setDirectionIndex(classAMessage.getDirectionIndex());
                            vessel.setPosition(new LatLng(classAMessage.getLatitude(), classAMessage.getLongitude()));
                            vessel.setSpeed(classAMessage.getSpeed());
                            vessel.setHeading(classAMessage.getHeading());
                            vessel.setDraft(classAMessage.getDraft());
                            applyVesselInfo(vessel);
                            pendingMessages.add(vessel);
                        } else if (message instanceof AisClassBReport) {
                            AisClassBReport classBMessage = (AisClassBReport) message;
                            vessel.setName("");
                            vessel.setMmsi(classBMessage.getMmsi());
                            vessel.setTimestampText("" + classBMessage.getTimestamp());
                            // Class B reports get direction index 0, which puts a moving Class B
                            // target on the plain icon set in getTargetIcon.
                            vessel.setDirectionIndex(0);
                            vessel.setPosition(new LatLng(classBMessage.getLatitude(), classBMessage.getLongitude()));
                            vessel.setSpeed(classBMessage.getSpeed());
                            vessel.setHeading(classBMessage.getHeading());
                            vessel.setDraft(classBMessage.getDraft());
                            applyVesselInfo(vessel);
                            pendingMessages.add(vessel);
                        } else if (message instanceof AisTarget) {
                            addVessel((AisTarget)message);
                        } else {
                            AISSettings.logMessage("AIS Message is not Class A or B: " + sentence, true);
                        }
                    } else {
                        return;
                    }
                }
                // Other '$' or '!' sentences end here without an unknown-message log entry; only
                // lines starting with neither character reach the log below.
                return;
            }
            AISSettings.logMessage("Unknown incoming message: " + sentence,true);
        } catch (Exception e2) {
            e2.printStackTrace();
            AISSettings.logMessage(e2.getMessage(),true);
            AppLog.error("navshiptag", "> Parsing Error: " + e2.getMessage() + " - " + sentence);
        }
    }

    /**
     * Processes one received chunk: a single line from TCP, or one datagram from UDP that may hold
     * several lines. pendingMessages is replaced first, so reports never carry over between
     * chunks, and visualizeAis then merges whatever this chunk produced.
     */
    private void handleData(String inc) {
        try {
            pendingMessages = new ArrayList();
            String[] all = inc.split("\n");
            AISSettings.logMessage("Received data sets: "+all.length,true);
            for (String sentence : all) {
                handleSentence(sentence);
            }
            visualizeAis();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("navshipsocket", "failed " + e.getMessage());
        }
    }

    /**
     * Runs at most one listener at a time: listening is set before the task is queued, so a second
     * call during a session does nothing. listening is cleared when the task ends, so start can be
     * called again afterwards.
     */
    public void start() {
        if (!isListening()) {
            this.listening = true;
            AsyncTask.execute(() -> {
                // UDP is tried only when listenTcp returns false, that is after a connection error
                // or after the remote side closes; a user deactivation returns true and skips UDP.
                if (!listenTcp()) {
                    AISSettings.logMessage("TCP Connection unavailable", true);
                    if (!AisReceiver.this.listenUdp()) {
                        AISSettings.logMessage("UDP Connection unavailable", true);
                    }
                }
                AisReceiver.this.listening = false;
            });
        }
    }

    // Entries are separated by "#", fields by "!!"
    public void saveVessels() {
        // Does nothing before the list exists or without a live activity, leaving the file as it
        // was.
        if (vessels != null) {
            if (isActivityAlive()) {
                try {
                    FileOutputStream fos = new FileOutputStream(getActivity().vesselListPath);
                    for (Object o : vessels) {
                        AisTarget vessel = (AisTarget) o;
                        // Names lose any "!!" and "#" so they cannot break the separators on
                        // reload. Each call overwrites the file with ten fields per entry, in the
                        // order loadVessels reads them.
                        String entry = vessel.getMmsi() + "!!" + vessel.getName().replace("!!", "").replace("#", "") + "!!" + vessel.getDraught() + "!!" + vessel.getToBow() + "!!" + vessel.getToStern() + "!!" + vessel.getToPort() + "!!" + vessel.getToStarboard() + "!!" + vessel.getFixType() + "!!" + vessel.getShipType() + "!!" + vessel.lastSeen + "#";
                        fos.write(entry.getBytes());
                    }
                    AppLog.error("navshipvessel", "saved vessels " + vessels.size());
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes every target's icon and label from the map but keeps the Vessel entries in
     * aisTargets. Clearing listening ends a socket loop only at its next check, so a TCP read
     * stays blocked until a line or an error arrives, and a UDP read until a datagram or the 25 s
     * timeout.
     */
    public void stop() {
        try {
            this.listening = false;
            if (this.aisTargets != null) {
                for (Vessel vessel : aisTargets) {
                    if (vessel.getIcon() != null) {
                        vessel.getIcon().remove();
                    }
                    if (vessel.getMarker() != null) {
                        vessel.getMarker().remove();
                    }
                }
            }
            AISSettings.lastMessageTime = 0L;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one map pass to the UI thread; redrawScheduled blocks further posts until that pass
     * finishes or fails, so a burst of chunks queues at most one pass. Chunks merged while a pass
     * is pending are still drawn, since the pass reads aisTargets when it runs.
     */
    private void redrawTargets() {
        if (!redrawScheduled && isActivityAlive() && getMapController() != null) {
            this.redrawScheduled = true;
            // The scale is taken on the calling thread when the pass is posted and used as the
            // overlay width in meters for every target in that pass.
            final float iconSize = getIconScale();
            if (isActivityAlive()) {
                getActivity().runOnUiThread(() -> {
                    try {
                        long startTime = System.currentTimeMillis();
                        synchronized (aisTargets) {
                        for (Object o : aisTargets) {
                            Vessel item = (Vessel) o;
                            GroundOverlay icon1 = item.getIcon();
                            Marker marker = item.getMarker();
                            // A label marker, once created, is only moved, so its text stays as
                            // first drawn; a target without a name gets a label in a later pass
                            // after it gains one.
                            if (marker != null) {
                                marker.setPosition(item.getPosition());
                            } else if (item.hasName()) {
                                MarkerOptions labelOptions = new MarkerOptions();
                                labelOptions.position(item.getPosition());
                                labelOptions.icon(MapStyles.createTextIcon(item.getDisplayName(), Color.rgb(0, 0, 0), 18));
                                // An anchor v of -1 puts the anchor point one label height above
                                // the image's top, so the text is drawn below the target point.
                                labelOptions.anchor(0.5f, -1.0f);
                                Marker mapMarker = MapUtils.createMarker(labelOptions, false);
                                if (mapMarker != null) {
                                    item.setMarker(mapMarker);
                                }
                            }
                            // Existing overlays are updated in place: position, size, bearing from
                            // the heading, and an icon chosen again for the target's current age.
                            if (icon1 != null) {
                                icon1.setPosition(item.getPosition());
                                icon1.setDimensions(iconSize);
                                icon1.setBearing((float) item.getHeading());
                                icon1.setImage(getTargetIcon(item));
                            } else {
                                GroundOverlay icon2 = null;
                                GroundOverlayOptions opts = new GroundOverlayOptions();
                                opts.position(item.getPosition(), iconSize);
                                opts.clickable(true);
                                opts.zIndex(1200);
                                opts.bearing((float) item.getHeading());
                                opts.anchor(0.5f, 0.5f);
                                opts.image(getTargetIcon(item));
                                if (getMapController() != null) {
                                    icon2 = getMapController().addGroundOverlay(opts);
                                }
                                if (icon2 != null) {
                                    item.setIcon(icon2);
                                    // The Vessel is stored as the overlay's tag, so code handling
                                    // overlay clicks can get from the overlay back to the target.
                                    icon2.setTag(item);
                                }
                            }
                        }
                        // Stale targets are removed inside the same lock, after drawing, so the
                        // receiver thread cannot add to the list during removal.
                        removeStaleTargets();
                        }
                        redrawScheduled = false;
                        AppLog.debug("navshipais", "Visualizing existing AIS took " + (System.currentTimeMillis() - startTime) + " ms, redrawn "+aisTargets.size()+" ais locations");

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Cleared on failure too; otherwise no later pass could ever be posted.
                        redrawScheduled = false;
                    }
                });
            }
        }
    }

    /**
     * Runs only when the aisOffset setting is on. A target is removed from the map and from
     * aisTargets when its timestamp is more than 300 s old, or, with removeAnchoringShips set,
     * when its speed is 0.5 or less; a target last heard 6 minutes ago goes, as does one reporting
     * speed 0.3 with that option on.
     */
    private void removeStaleTargets() {
        try {
            if (AISSettings.aisOffset && aisTargets != null && !aisTargets.isEmpty()) {
                // Walking from the end keeps remove(i) from shifting entries that are not yet
                // visited.
                for (int i = aisTargets.size() - 1; i >= 0; i--) {
                    Vessel item = (Vessel) aisTargets.get(i);
                    Date tstamp = item.getTimestamp();
                    Date now = new Date();
                    long elapsed = now.getTime() - tstamp.getTime();
                    if (elapsed > 300000 || (AISSettings.removeAnchoringShips && item.getSpeed() <= 0.5)) {
                        if (item.getIcon() != null) {
                            item.getIcon().remove();
                        }
                        if (item.getMarker() != null) {
                            item.getMarker().remove();
                        }
                        aisTargets.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Converts an NMEA coordinate (degrees and minutes, dddmm.mmmm) to decimal degrees
    private double nmeaToDecimal(Double coord) {
        // 5230.5 (52 degrees 30.5 minutes) gives dec 52.305; the whole part 52 plus 0.305 / 60 *
        // 100 = 0.50833 yields 52.50833.
        double dec = coord / 100.0;
        return Math.floor(dec) + ((dec - Math.floor(dec)) / 60.0) * 100.0;
    }

    /**
     * Reads latitude and its hemisphere from fields 3 and 4 and longitude and its hemisphere from
     * fields 5 and 6 of the comma-split sentence and shows the result. Returns true once any
     * position is passed on, even a 0 one that showOwnPosition then ignores; returns false for
     * fewer than seven fields or on any parse error, which lets handleSentence fall back to
     * NmeaGpsParser.
     */
    private boolean parseOwnGpsPosition(String message) {
        try {
            String[] parts = message.split(",");
            if (parts.length > 6) {
                double lat;
                double lon;
                // Any hemisphere other than "N" counts as south, and any other than "E" as west.
                if (parts[4].equals("N")) {
                    lat = nmeaToDecimal(Double.parseDouble(parts[3]));
                } else {
                    lat = -nmeaToDecimal(Double.parseDouble(parts[3]));
                }
                if (parts[6].equals("E")) {
                    lon = nmeaToDecimal(Double.parseDouble(parts[5]));
                } else {
                    lon = -nmeaToDecimal(Double.parseDouble(parts[5]));
                }
                AppLog.debug("navshipais", "OK2 > " + lat + ", " + lon);
                showOwnPosition(new LatLng(lat, lon));
                return true;
            }
        } catch (Exception e) {
            AppLog.error("navshipais", "> FAULT " + e.getMessage());
            AISSettings.logMessage("Fault positioning: "+e.getMessage(), true);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Connects to the configured host and port and hands each received line to handleData. Returns
     * true only when the user turns AIS off, and false when the remote side closes, when stop
     * clears listening, or on any error; false makes start try UDP.
     */
    private boolean listenTcp() {
        Socket socket = new Socket();
        try {
            AppLog.error("navshipais", "Listening to TCP Socket Address " + AISSettings.aisHost + ":" + AISSettings.aisPort);
            // The connect attempt gives up after 20 s; a non-numeric port or unknown host also
            // ends in the catch below with false.
            socket.connect(new InetSocketAddress(InetAddress.getByName(AISSettings.aisHost), Integer.parseInt(AISSettings.aisPort)), 20000);
            // Lines are decoded with the charset named in the settings; an unknown name throws and
            // ends here with false.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.forName(AISSettings.charset)));
            boolean connected = false;

            while (this.listening) {
                if (AISSettings.aisActive) {
                    if (!connected) {
                        AISSettings.logMessage("TCP Socket connected", true);
                        connected = true;
                    }
                    // Blocks until a full line arrives, so a cleared listening flag or a
                    // switched-off setting only takes effect after the next line.
                    String inc = reader.readLine();
                    if (inc == null) {
                        // remote side closed the connection
                        break;
                    }
                    AppLog.debug("navshipsocket", "Message incoming: " + inc);
                    handleData(inc);
                } else {
                    AISSettings.logMessage("TCP Socket disconnected by user", true);
                    return true;
                }
            }
            AISSettings.logMessage("TCP Socket disconnected by system", true);
            reader.close();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("navshipsocket", "TCP Socket error: " + e.getMessage());
            AISSettings.logMessage("TCP Socket error: " + e.getMessage(), true);
            return false;
        } finally {
            // The socket is closed on every exit path, including the early return on user
            // deactivation.
            closeQuietly(socket);
        }
    }

    /**
     * Close errors are swallowed so a failing close in a finally block cannot replace the
     * listener's return value or exception.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds the same port number as TCP, on all interfaces. Datagrams longer than 65535 bytes are
     * truncated. Returns false when no packet arrives within 25 s or when the user deactivates
     * AIS.
     */
    private boolean listenUdp() {
        DatagramSocket datagramSocket = null;
        try {
            AISSettings.logMessage("Listening to UDP Socket", true);
            byte[] message = new byte[65535];
            DatagramPacket packet = new DatagramPacket(message, message.length);
            datagramSocket = new DatagramSocket(Integer.parseInt(AISSettings.aisPort));
            datagramSocket.setSoTimeout(25000);
            while (this.listening) {
                if (AISSettings.aisActive) {
                    // receive shrinks the packet length to the datagram just read, so it is reset
                    // to the full buffer each time; otherwise a later, longer datagram would be
                    // cut to the previous one's size.
                    packet.setLength(message.length);
                    datagramSocket.receive(packet);
                    // Bytes are decoded with the platform default charset rather than the
                    // configured one, and surrounding whitespace is trimmed.
                    String inc = new String(packet.getData(), 0, packet.getLength()).trim();
                    AISSettings.logMessage("UDP Socket connected", true);
                    handleData(inc);
                } else {
                    return false;
                }
            }
            // Reached only after stop clears listening.
            return true;
        } catch (SocketTimeoutException e) {
            AISSettings.logMessage("UDP Socket timeout: " + e.getMessage(), true);
            return false;
        } catch (Exception e) {
            AppLog.error("navshipsocket", "UDP Socket error: " + e.getMessage());
            AISSettings.logMessage("UDP Socket error: " + e.getMessage(), true);
            return false;
        } finally {
            closeQuietly(datagramSocket);
        }
    }
}
