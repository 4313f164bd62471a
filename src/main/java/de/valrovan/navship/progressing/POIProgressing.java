/*
 * Keeps the map's point-of-interest markers in a shared static list and mirrors them to the file
 * at MainActivity.POI_PATH. addPoiMarker creates a marker, appends it and rewrites the whole file.
 * savePoiMarkers writes each marker as latitude, longitude and title, each followed by the
 * separator "#;!;#", all on one line. loadPoiMarkers reads that line back and re-adds every
 * complete triple through addPoiMarker.
 */
package de.valrovan.navship.progressing;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class POIProgressing {
    /**
     * Null until the first marker is added or a file is loaded; while it is null, savePoiMarkers
     * deletes the file instead of writing it.
     */
    public static ArrayList<Marker> pois;

    public static void savePoiMarkers() {
        if (pois == null) {
            File toDeleteFile = new File(MainActivity.POI_PATH);
            if (toDeleteFile.exists()) {
                if (toDeleteFile.delete()) {
                    Log.e("navshipfile", "File deleted");
                }
            }
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(MainActivity.POI_PATH);

            // No newline is written, so the whole file is one line; a marker at 53.4, 8.1 titled
            // Dock writes "53.4#;!;#8.1#;!;#Dock#;!;#".
            for (Marker m : pois) {
                fos.write((m.getPosition().latitude + "#;!;#").getBytes());
                fos.write((m.getPosition().longitude + "#;!;#").getBytes());
                fos.write((m.getTitle() + "#;!;#").getBytes());
            }

            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void addPoiMarker(LatLng latLng, String title) {
        if (latLng == null) {
            return;
        }

        Marker m = UIProgressing.addMarkerToMap(UIProgressing.createMarker(R.drawable.poi, 0.5f, 1f, 24));
        m.setVisible(true);
        m.setTitle(title);
        m.setPosition(latLng);

        if (pois == null) {
            pois = new ArrayList<>();
        }

        // Every add rewrites the whole file, so during loadPoiMarkers the file is rewritten once
        // per re-added marker.
        pois.add(m);
        savePoiMarkers();
    }

    public static void loadPoiMarkers() {
        File file = new File(MainActivity.POI_PATH);
        if (!file.exists()) {
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = reader.readLine();

            String[] parts = line.split("#;!;#", -1);

            reader.close();

            // split keeps empty fields, so one empty field follows the last separator; only complete
            // triples are read. All positions are parsed before any marker is re-added.
            LatLng[] positions = new LatLng[parts.length / 3];
            for (int i = 0; i + 2 < parts.length; i += 3) {
                positions[i / 3] = new LatLng(Double.parseDouble(parts[i]), Double.parseDouble(parts[i+1]));
            }

            // The list is reset only after parsing succeeds; an empty file makes readLine return
            // null, the split throws, and the catch below leaves the list as it was.
            pois = new ArrayList<>();

            for (int i = 0; i + 2 < parts.length; i += 3) {
                addPoiMarker(positions[i / 3], parts[i+2]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
