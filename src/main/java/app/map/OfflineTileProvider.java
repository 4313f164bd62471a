/*
 * Finds tile bytes for the map's TileProvider interface by zoom, x and y. getTile calls loadTile,
 * which at low zoom first tries a JPEG in the offline_base asset tree. It then scans the directory
 * from MainActivity.getStoragePath: each direct subfolder, then the directory itself, is checked
 * for zoom/x/y.png, and the first file found is read in full. The activity is held through a
 * static weak reference set by setActivity, and without a live one no tile is served.
 */
package app.map;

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

/**
 * Serves tiles from bundled assets for zoom 7 and below, and from PNG files under the offline maps
 * directory. Returns NO_TILE when neither has one.
 */
public class OfflineTileProvider implements TileProvider {

    private static WeakReference<MainActivity> activityRef = null;

    public static void setActivity(MainActivity activity) { activityRef = new WeakReference<>(activity);
    }

    private static boolean isActivityAlive() {
        return (activityRef != null && activityRef.get() != null);
    }

    private static MainActivity getActivity() {
        return activityRef.get();
    }

    private String buildTilePathPng(String root, int x, int y, int zoom) {
        return buildTilePath(root, x, y, zoom, ".png");
    }

    /**
     * Drops one trailing slash from root and appends zoom/x/y plus the extension, so root "maps/"
     * with zoom 5, x 3, y 7 and ".png" gives "maps/5/3/7.png".
     */
    private String buildTilePath(String root, int x, int y, int zoom, String extension) {

        /* remove trailing slash in root */
        if (root.endsWith("/")) {
            root = root.substring(0, root.length()-1);
        }

        String path = ""+zoom+"/"+x+"/"+y+extension;
        return root+"/"+path;
    }

    private byte[] loadAssetTile(int x, int y, int zoom) {
        /* fallback auf base map wenn kein abgleich */

        AppLog.error("navshipZoom", "AT ZOOM: "+zoom);

        // Returns null when there is no live activity or the asset cannot be opened or read, which
        // lets loadTile fall through to the stored files.
        if (isActivityAlive()) {

            InputStream inputStream = null;
            ByteArrayOutputStream bos = null;

            try {
                inputStream = getActivity().getAssets().open(buildTilePathJpg("offline_base", x, y, zoom));
                bos = new ByteArrayOutputStream();
                byte[] data = new byte[16384]; // read in chunks of 16KB
                int nb_read;
                while ((nb_read = inputStream.read(data, 0, data.length)) != -1) {
                    bos.write(data, 0, nb_read);
                }
                bos.flush();
                inputStream.close();
                bos.close();
                AppLog.error("navshipZoom", " > OK");
                return bos.toByteArray();
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.error("navshipZoom", " > FAIL "+ex.getMessage());
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return null;
    }

    private String buildTilePathJpg(String root, int x, int y, int zoom) {
        return buildTilePath(root, x, y, zoom, ".jpg");
    }

    private byte[] loadTile(int x, int y, int zoom) {

        if (isActivityAlive()) {

            AppLog.debug("navshipZoom", "x/y/z: " + x + "/" + y + "/" + zoom);

            // An asset miss at low zoom is not final; the storage lookup below runs for every
            // zoom.
            if (zoom <= 7) {
                AppLog.debug("navshiptag", "Get from assets");
                byte[] tileFromAsset = loadAssetTile(x, y, zoom);
                if (tileFromAsset != null) {
                    return tileFromAsset;
                }
            }

            try {

                AppLog.debug("navshiptag", "Init Tilereader");

                String offlinemapsDir = getActivity().getStoragePath();
                File offlinemapsDirFile = new File(offlinemapsDir);
                // listFiles returns null when the path is missing or not a directory, and the
                // directory itself is still tried after its children. Children come in whatever
                // order listFiles gives, so when two folders hold the same tile, which one is used
                // is not fixed.
                File[] offlinemapsDirChilds = offlinemapsDirFile.listFiles();
                ArrayList<File> possibleParents = new ArrayList<>();

                if (offlinemapsDirChilds != null) Collections.addAll(possibleParents, offlinemapsDirChilds);
                possibleParents.add(offlinemapsDirFile);

                for (File possibleParent : possibleParents) {
                    AppLog.debug("navshiptag", "lookup infile dir " + possibleParent.getPath());
                    // Plain files among the children are skipped.
                    if (possibleParent.isDirectory()) {
                        String filePath = buildTilePathPng(possibleParent.getPath(), x, y, zoom);
                        AppLog.debug("navshiptag", "lookup of " + filePath);
                        File file = new File(filePath);
                        if (file.exists()) {
                            // If reading fails, readFile gives null and that is returned at once;
                            // later folders are not tried.
                            return readFile(file);
                        }
                    }
                }

            } catch (Exception e) {
                // Any other error during the lookup ends it with no tile.
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Reads the whole file into memory. On any error both streams are closed quietly and null is
     * returned.
     */
    private byte[] readFile(File file) {
        InputStream inputStream = null;
        ByteArrayOutputStream bos = null;

        try {
            inputStream = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] data = new byte[16384]; // read in chunks of 16KB
            int nb_read;
            while ((nb_read = inputStream.read(data, 0, data.length)) != -1) {
                bos.write(data, 0, nb_read);
            }

            bos.flush();
            inputStream.close();
            bos.close();
            return bos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
            return null;
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {

        AppLog.debug("navshiptag", "get tile at "+x+" "+y+" "+zoom);

        byte[] data = loadTile(x, y, zoom);

        // Both a missing tile and a read error reach this point as null and become NO_TILE.
        if (data == null) {
            return NO_TILE;
        }

        // Tiles are declared 256x256, whatever the image's real size.
        return new Tile(256, 256, data);

    }
}
