/*
 * Downloads a named map tile into the registered activity's storage directory through the system
 * DownloadManager. It skips tiles already on disk and does nothing while General.offline is set.
 * It also formats byte counts for display. The activity is registered by setActivity and held
 * weakly, and downloadTile returns silently when none is registered. Errors while preparing the
 * request are logged and shown through MainActivity.showMessage.
 */
package app.map;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.settings.General;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class TileDownloader {

    private static WeakReference activityRef;

    private static MainActivity getActivity(){
        return ((MainActivity)activityRef.get());
    }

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


    /**
     * Get some human readable size
     */
    public static String formatSize(long size){
        // Thresholds are decimal and strict, so 1000 prints as 1000 Bytes. Examples: 1500000000
        // gives 1.5 GB, 25900000 gives 25 MB by integer division, 2345678 gives 2.3 MB, and 1500
        // gives 1 KB.
        if(size>1000000000){
            return  (Math.round((((double)size/1000000000)*100))/100.00)+" GB";
        }else if(size>10000000){
            return size/1000000+" MB";
        }else if(size>1000000){
            return  (Math.round((((double)size/1000000)*10))/10.00)+" MB";
        }else if(size>1000){
            return size/1000+" KB";
        }else{
            return size+" Bytes";
        }
    }


    public static void downloadTile(String tileName, Activity activity){
        if(hasActivity()) {
            try {
                File f = new File(getActivity().getStoragePath());
                if (!f.exists())
                    f.mkdirs();

                // The tile name is appended without a separator, so getStoragePath must end with
                // one.
                File offlineFile = new File(getActivity().getStoragePath() + tileName);
                if (!offlineFile.exists()) {
                    if(General.offline==false) {
                        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

                        String url = "https://mapdata.example/tiles/" + tileName;
                        Uri uri = Uri.parse(url);

                        // Build the download request
                        DownloadManager.Request request = new DownloadManager.Request(uri);

                        String localFile = getActivity().getStoragePath() + tileName;
                        AppLog.error("navtiles", "download to folder " + localFile);
                        File f2 = new File(localFile);

                        // Roaming is excluded, Wi-Fi or mobile data is allowed, and the file goes
                        // straight to the local tile path. enqueue only queues the request, so the
                        // method returns without observing the download's result.
                        request.setAllowedNetworkTypes(
                                        DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                .setAllowedOverRoaming(false)
                                .setTitle(tileName)
                                .setDescription(activity.getResources().getString(2131952470))
                                .setDestinationUri(Uri.fromFile(f2));
                        // Enqueue the request
                        downloadManager.enqueue(request);
                    }
                }
            }catch(Exception ex) {
                // Exceptions from directory creation, the download service or the request end up
                // here. The message is shown only if the activity is still registered.
                AppLog.error("navtiles", "download failed "+ex.getMessage());
                if(hasActivity()) {
                    MainActivity.showMessage("Error 1004: " + ex.getMessage());
                }
            }
        }
    }


}
