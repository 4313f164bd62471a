/*
 * Keeps bookmark markers in a shared static list and mirrors that list to one file whose path
 * comes from the registered activity. setActivity must be called first, because every other method
 * does nothing while no activity is held. loadBookmarks parses the file and passes each entry to
 * addBookmark. addBookmark creates the marker, appends it to the list and rewrites the whole file
 * through saveBookmarks, so the file is rewritten after each addition.
 */
package app.map;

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
import java.util.ArrayList;
import java.util.Iterator;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;

/**
 * Static list of bookmark markers, persisted to the file at the activity's poiFilePath.
 */
public abstract class BookmarkStore {

   /**
    * Held weakly so this static field does not keep the activity alive; isActive reports false
    * once the activity has been collected.
    */
   private static WeakReference activityRef;
   public static ArrayList<Marker> bookmarks = null;

    public static void setActivity(MainActivity activity) {
        BookmarkStore.activityRef = new WeakReference(activity);
    }

    private static boolean isActive() {
        return BookmarkStore.activityRef != null && BookmarkStore.activityRef.get() != null;
    }

   private static MainActivity getActivity() {
      return (MainActivity) BookmarkStore.activityRef.get();
   }

   public static void saveBookmarks() {
      if(isActive()) {
         // A null list means there is nothing to keep, so the file is deleted rather than written
         // empty.
         if(bookmarks == null) {
            File fileWithinMyDir = new File(getActivity().poiFilePath);
            if(fileWithinMyDir.exists()) {
            if(fileWithinMyDir.delete()) {
               AppLog.error("navshipfile", "File deleted");}
            }
         } else {
            try {
               // Opening the stream truncates the old contents, so the file ends up holding
               // exactly the current list.
               FileOutputStream e = new FileOutputStream(getActivity().poiFilePath);
               Iterator localIterator = bookmarks.iterator();

               // one line: latitude, longitude and title of each bookmark, all separated by "#;!;#"
               while(localIterator.hasNext()) {
                  Marker marker = (Marker)localIterator.next();
                  e.write((marker.getPosition().latitude + "#;!;#").getBytes());
                  e.write((marker.getPosition().longitude + "#;!;#").getBytes());
                  e.write((marker.getTitle() + "#;!;#").getBytes());
               }
               e.close();
            } catch (IOException exp) {
               exp.printStackTrace();
            }
         }
      }
   }

   public static void loadBookmarks() {

      if (isActive()) {
         File fileWithinMyDir = new File(getActivity().poiFilePath);

         if (fileWithinMyDir.exists()) {
            try {
               FileInputStream e = new FileInputStream(fileWithinMyDir);
               BufferedReader sc = new BufferedReader(new InputStreamReader(e));
               // Only the first line is read. An empty file makes readLine return null, the split
               // then throws, and the catch leaves the list as it was.
               String line = sc.readLine();
               String[] points = line.split("#;!;#");
               sc.close();
               // The list is replaced before parsing, so earlier markers drop out of it; their map
               // markers are not removed here.
               bookmarks = new ArrayList();

               // Fields come in triples. The separator after the last title leaves a trailing
               // empty string that split discards, so "1.5#;!;#2.5#;!;#Dock#;!;#" gives three
               // parts and one bookmark.
               for (int i = 0; i < points.length; i += 3) {
                  double lat = Double.parseDouble(points[i]);
                  double lon = Double.parseDouble(points[i + 1]);
                  String label = points[i + 2];
                  // Each call also rewrites the file, so loading n bookmarks saves the file n
                  // times.
                  BookmarkStore.addBookmark(new LatLng(lat, lon), label);
               }
            } catch(Exception exp) {
               exp.printStackTrace();
            }
         }
      }
   }

   /**
    * A null position is ignored, and so is a marker that could not be created; only a created
    * marker is stored and saved.
    */
   public static void addBookmark(final LatLng latLng, final String name) {
      if(latLng != null) {
         MarkerOptions markerOpts = MapUtils.createSizedMarkerOptions(R.drawable.bookmark, 0.5f, 0.5f, 24);
         Marker marker = MapUtils.createMarker(markerOpts, true);
         if(marker != null) {
            marker.setVisible(true);
            marker.setTitle(name);
            marker.setPosition(latLng);
            if(bookmarks == null) {
               bookmarks = new ArrayList();
            }

            bookmarks.add(marker);
            BookmarkStore.saveBookmarks();
         }
      }
   }
}
