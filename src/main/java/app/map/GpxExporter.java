/*
 * Shares a route or track as a GPX file. After checking for a registered activity and an active
 * premium state, it has RouteFileIo write the item to the activity's exportFilePath, wraps that
 * file in a FileProvider content URI, and opens a send chooser. The activity comes from
 * setActivity and is held weakly, so nothing happens until it is registered. Without premium, the
 * activity's premium info is shown instead, tagged gpx.
 */
package app.map;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.map2.Route;
import app.map2.Track;
import de.valrovan.navship.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class GpxExporter {


    private static WeakReference activityRef;

    private static MainActivity getActivity(){
        return ((MainActivity)activityRef.get());
    }


    public static boolean exportEnabled;

    private static boolean hasActivity(){
        if(activityRef!=null && activityRef.get()!=null){
            return true;
        }else{
            return false;
        }
    }

    public static void setActivity(MainActivity instance){
        activityRef = new WeakReference(instance);
    }

    public static void exportRoute(Route route, Context context) {

        if(hasActivity()) {

            if (getActivity().isPremiumActive()) {

                String exportFile = getActivity().exportFilePath;

                // Logged before writing, so the entry appears whether or not the export succeeds.
                AppLog.error("navshipgpx", "Exported route to: " + exportFile);

                // A false result ends the method without any message to the user.
                if (RouteFileIo.exportRoute(route, exportFile)) {

                    // The authority string must match a FileProvider declared by the app, and the
                    // file must lie under its configured paths; otherwise getUriForFile throws
                    // IllegalArgumentException.
                    Uri imageUri  = FileProvider.getUriForFile(context,"de.valrovan.navship.provider", new File(exportFile));

                    AppLog.error("navshipgpx", "Exported route uri: " + imageUri);

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    // The read grant lets the app chosen in the chooser open the content URI.
                    sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.setDataAndType(imageUri, "text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, route.getDisplayName());
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, route.getDisplayName());
                    sharingIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
                    context.startActivity(Intent.createChooser(sharingIntent,  route.getDisplayName()+".gpx"));

                }
            } else {
                getActivity().showPremiumInfo("gpx");
            }
        }
    }

    /**
     * Mirrors exportRoute, using the track title for the subject, the title and the chooser text.
     */
    public static void exportTrack(Track track, Context context) {

        if(hasActivity()) {
            if (getActivity().isPremiumActive()) {

                String exportFile = getActivity().exportFilePath;

                AppLog.error("navshipgpx", "Exported track to: " + exportFile);

                if (RouteFileIo.exportTrack(track, exportFile)) {

                    Uri imageUri = FileProvider.getUriForFile(context, "de.valrovan.navship.provider", new File(exportFile));

                    AppLog.error("navshipgpx", "Exported track uri: " + imageUri);

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.setDataAndType(imageUri, "text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, track.getTitle());
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, track.getTitle());
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    context.startActivity(Intent.createChooser(sharingIntent, track.getTitle() + ".gpx"));

                }
            } else {
                getActivity().showPremiumInfo("gpx");
            }

        }
    }
}
