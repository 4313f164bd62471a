/*
 * Supplies map tiles for a Google Maps tile overlay, returning raw image bytes for each requested
 * x, y and zoom. At zoom 7 or lower it first tries JPEG tiles bundled in the app assets under
 * offline_base. Otherwise, or when no asset exists, it searches the downloaded tile folders for a
 * PNG at z/x/y. Every tile is reported as 256x256, and null is returned when no source has it.
 * Only the asset lookup needs the activity reference; the file search works without it.
 */
package de.valrovan.navship.progressing;

import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import de.valrovan.navship.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class CustomMapTileProvider implements TileProvider {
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

    private static final int BUFFER_SIZE = 16384;
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    public static final int AVAILABLE_OFFLINE_ZOOM_LEVEL_STANDARD = 7;

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Log.d("navshiptag", "get tile at " + x + " " + y + " " + zoom);
        byte[] image = readTileImage(x, y, zoom);
        return image == null ? null :
                new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    private byte[] getFromAssetCollection(int x, int y, int zoom) {
        byte[] buffer = null;
        Log.e("navshipZoom", "AT ZOOM: " + zoom);
        // Without a live activity no assets can be opened, so null is returned and readTileImage
        // moves on to the file search.
        if (isValidInstance()) {
            // For example, x 66, y 42 and zoom 7 open offline_base/7/66/42.jpg.
            final String path = getTileFilename("offline_base", x, y, zoom, ".jpg");
            InputStream in = null;
            ByteArrayOutputStream buffer2 = null;
            try {
                in = getInstance().getAssets().open(path);
                buffer2 = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[BUFFER_SIZE];
                while ((nRead = in.read(data, 0, BUFFER_SIZE)) != -1) {
                    buffer2.write(data, 0, nRead);
                }

                buffer2.flush();
                in.close();
                buffer2.close();

                Log.e("navshipZoom", " > OK");
                return buffer2.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("navshipZoom", " > FAIL " + e.getMessage());
                if (in != null) try {
                    in.close();
                } catch (Exception ignored) {
                }
                if (buffer2 != null) try {
                    buffer2.close();
                } catch (Exception ignored) {
                }
            }
        }
        return buffer;
    }

    private byte[] readTileImage(int x, int y, int zoom) {
        byte[] buffer;
        Log.d("navshipZoom", "x/y/z: " + x + "/" + y + "/" + zoom);

        // lookup base map files bundled in the assets
        if (zoom <= AVAILABLE_OFFLINE_ZOOM_LEVEL_STANDARD) {
            Log.d("navshiptag", "Get from assets");
            buffer = getFromAssetCollection(x, y, zoom);
            if (buffer != null) {
                return buffer;
            }
        }

        // lookup other downloaded map files
        try {
            Log.d("navshiptag", "Init Tilereader");

            final String externalDir = MainActivity.getTilePath();
            File externalFolder = new File(externalDir), myFile;

            ArrayList<File> infiles = new ArrayList<>();

            // first lookup in downloads folder
            File[] filesToAdd = externalFolder.listFiles();
            // listFiles returns null when the tile path is missing or not a directory; then only
            // the root itself is searched.
            if (filesToAdd != null) {
                Collections.addAll(infiles, filesToAdd);
            }

            // finally check if file in root dir
            File rootDir = new File(externalDir);
            // The root is appended after its subfolders, so a tile in a subfolder wins over one in
            // the root. Among subfolders, the order is whatever listFiles returns.
            infiles.add(rootDir);

            String filename;
            for (File directory : infiles) {
                Log.d("navshiptag", "lookup infile dir " + directory.getPath());
                // Plain files in the tile folder are skipped, since only directories can hold a
                // z/x/y tree.
                if (directory.isDirectory()) {
                    filename = getTileFilename(directory.getPath(), x, y, zoom);
                    Log.d("navshiptag", "lookup of " + filename);
                    myFile = new File(filename);
                    if (myFile.exists()) {
                        // first existing tile wins
                        return fileRead(myFile);
                    }
                }
            }
        } catch (Exception e) {
            // Any I/O error ends the search, and null is returned.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the whole file into memory in 16 KB chunks and returns null on any read error.
     */
    private byte[] fileRead(File path) {
        byte[] buffer = null;
        InputStream in = null;
        ByteArrayOutputStream buffer2 = null;
        try {
            in = new FileInputStream(path);
            buffer2 = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[BUFFER_SIZE];
            while ((nRead = in.read(data, 0, BUFFER_SIZE)) != -1) {
                buffer2.write(data, 0, nRead);
            }

            buffer2.flush();
            in.close();
            buffer2.close();

            return buffer2.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (buffer2 != null) {
                try {
                    buffer2.close();
                } catch (Exception ignored) {
                }
            }
        }
        return buffer;
    }

    private String getTileFilename(String infile, int x, int y, int z) {
        return getTileFilename(infile, x, y, z, ".png");
    }

    private String getTileFilename(String infile, int x, int y, int z, String ending) {
        // A trailing slash is dropped, so "tiles/" and "tiles" both give tiles/7/66/42.png for x
        // 66, y 42 and zoom 7.
        if (infile.endsWith("/")) {
            infile = infile.substring(0, infile.length() - 1);
        }
        return infile + "/" + z + "/" + x + "/" + y + ending;
    }
}
