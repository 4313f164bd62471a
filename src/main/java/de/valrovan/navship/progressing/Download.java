/*
 * Formats byte counts for display and queues map tile downloads through the system DownloadManager
 * into the folder given by MainActivity.getTilePath. A download is enqueued only when the target
 * file is missing and General.OFFLINE is false. It may run over Wi-Fi or mobile data, but not
 * while roaming. The activity weak reference only decides whether an error toast can be shown.
 */
package de.valrovan.navship.progressing;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;

import java.io.File;
import java.lang.ref.WeakReference;

public class Download {
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    // appropriate number format
    public static String convertSize(long size) {
        // Thresholds are decimal and strict. 2,345,678,901 gives 2.35 GB, 25,000,000 gives 25 MB,
        // 1,500,000 gives 1.5 MB and 5000 gives 5 KB. Exactly 1000 stays "1000 Bytes".
        if (size > 1000000000) {
            return (Math.round(size / ((double) 1000000000) * 100) / (double) 100) + " GB";
        } else if (size > 10000000) {
            return (size / (long) 1e6) + " MB";
        } else if (size > 1000000) {
            return (Math.round(size / ((double) 1000000) * 10) / (double) 10) + " MB";
        } else if (size > 1000) {
            return (size / (long) 1e3) + " KB";
        }
        return size + " Bytes";
    }

    // tile server
    public static void downloadFile(String filename, Activity activity) {
        DownloadManager downloadManager;
        try {
            // create directory if not exists
            File root = new File(MainActivity.getTilePath());
            if (!root.exists()) {
                //noinspection ResultOfMethodCallIgnored
                root.mkdirs();
            }

            // filename is appended to the tile path directly, with no separator added, both here
            // and for the download target.
            if (!(new File(MainActivity.getTilePath() + filename).exists())) {
                // file does not exist

                if (General.OFFLINE) {
                    return;
                }

                downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse("https://maptiles.example/tiles/" + filename);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                String dlTo = MainActivity.getTilePath() + filename;

                Log.e("navtiles", "download to folder " + dlTo);

                File destinationFile = new File(dlTo);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                        DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(filename)
                        .setDescription(activity.getResources().getString(R.string.runDownload))
                        .setDestinationUri(Uri.fromFile(destinationFile));
                // enqueue returns at once and the DownloadManager fetches the file in the
                // background, so the file is not yet on disk when this method returns.
                downloadManager.enqueue(request);
            }
        } catch (Exception ex) {
            // Errors are logged, and a toast with code 1004 is shown only while the activity is
            // still alive.
            Log.e("navtiles", "download failed " + ex.getMessage());
            if (isValidInstance()) {
                MainActivity.toaster("Error 1004: " + ex.getMessage());
            }
        }
    }
}
