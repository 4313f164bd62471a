/*
 * Extracts a zip archive into a subfolder of the target directory whose name comes from
 * OnlineMapsFragment.getMapTitle, writing each entry to disk as a stream. It relies on a static
 * weak reference to the main activity set through setActivity; without a live activity, unzip
 * returns without doing anything.
 */
package app.map;

import app.maps.OnlineMapsFragment;

import de.valrovan.navship.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ZipHelper {
    private static WeakReference activityRef;

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        if (hasActivity()) {
            // The base name is everything before the first dot, so "elbe.v2.zip" gives "elbe"; a
            // name without a dot makes substring throw.
            String fileName = zipFile.getName().substring(0, zipFile.getName().indexOf("."));
            File targetDir = new File(targetDirectory.getPath() + "/" + OnlineMapsFragment.getMapTitle(fileName, getActivity()));
            AppLog.debug("navshiptag", "ZIPPED FILE PATH " + targetDir.getPath());
            // A failed mkdirs is only logged, and extraction still goes on.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                AppLog.error("navshiptag", "cannot call mkdirs()");
            }
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[8192];
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(targetDir, ze.getName());
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    // zip file security issues...prevents ZIP Path Traversal
                    if (!file.getCanonicalPath().startsWith(targetDir.getPath() + File.separator)) {
                        // Such an entry aborts the whole extraction, and the entries already
                        // extracted stay on disk.
                        AppLog.debug("navshiptag", "SECURITY ERROR PATH " + targetDir.getPath());
                        if (dir != null) {
                            throw new SecurityException("Failed due to security issue in directory: " + dir.getAbsolutePath());
                        } else {
                            throw new SecurityException("Failed due to security issue in directory");
                        }
                    }
                    // Parents are created for every entry, because an archive need not list a
                    // directory before the files inside it.
                    if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    if (dir != null && ze.isDirectory()) {
                        MapUtils.createNoMediaFile(dir.getAbsolutePath());
                    } else {
                        // FileOutputStream truncates an existing file; zis.read returns -1 at the
                        // end of the current entry rather than the archive, and the copy runs in
                        // 8192-byte chunks.
                        FileOutputStream fout = new FileOutputStream(file);
                        try {
                            while ((count = zis.read(buffer)) != -1) fout.write(buffer, 0, count);
                        } finally {
                            fout.close();
                        }
                    }
                }
            } finally {
                // Closing the zip stream also closes the wrapped file streams, even when an entry
                // throws.
                zis.close();
            }
        }
    }

    // We prevent Android memory leaks by this weak reference to activity.
    public static void setActivity(MainActivity activity) {
        ZipHelper.activityRef = new WeakReference(activity);
    }

    private static boolean hasActivity() {
        return ZipHelper.activityRef != null && ZipHelper.activityRef.get() != null;
    }

}
