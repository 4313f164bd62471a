/*
 * Builds map tile overlay options for three sea chart sources, each backed by a UrlTileProvider of
 * 256-pixel tiles that turns a tile's x, y and zoom into a URL on demand. The seamark overlay
 * requests every tile and only picks its URL template from General.COMPATIBLE_MODE. The NOAA and
 * BSH overlays first compute the tile's geographic box with getTileProjectionUrlFromXYZ and return
 * null, meaning no tile, when that box fails the source's bounds check.
 */
package de.valrovan.navship.progressing;

import android.util.Log;

import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import de.valrovan.navship.Constants;
import de.valrovan.navship.settings.General;

import java.net.MalformedURLException;
import java.net.URL;

/*
    Sea chart tile overlays
 */
public class TileProgressing {
    public static TileOverlayOptions getOSMTileOverlay() {
        Log.d("navshipopenseamap", "OSM tile overlay init");
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
        tileOverlayOptions.tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                {
                    try {
                        // The format arguments are z, x, y, matching the placeholder order of both
                        // templates.
                        String url = String.format(General.COMPATIBLE_MODE ? "https://routing.seachart.example/get_seamark.php?z=%d&x=%d&y=%d" : "https://tiles.openseamap.org/seamark/%d/%d/%d.png", z, x, y);
                        Log.d("navshipopenseamap", "OSM tile overlay call: " + url);
                        return new URL(url);
                    } catch (MalformedURLException e) {
                        Log.d("navshipopenseamap", "OSM tile overlay fail");
                    }
                }
                // Null tells the map there is no tile at this position.
                return null;
            }
        });
        return tileOverlayOptions;
    }

    public static TileOverlayOptions getNOAATileOverlay() {
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
        tileOverlayOptions.tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                double fX = x, fY = y, fZ = z;
                // The box string only serves as a gate here; the request itself uses tile numbers.
                String tmpTilePros = getTileProjectionUrlFromXYZ(fX, fY, fZ, Constants.NOAA_BOUNDS);
                if (!tmpTilePros.isEmpty()) {
                    // flip y to the TMS tile scheme
                    long n = Math.round(Math.pow(2, fZ));
                    long tmsY = n - y - 1;
                    try {
                        return new URL(String.format("https://noaa.seachart.example/tiles/%d/%d/%d.png", z, x, tmsY));
                    } catch (MalformedURLException e) {
                        return null;
                    }
                }
                return null;
            }
        });
        tileOverlayOptions.transparency(0.1f);
        return tileOverlayOptions;
    }

    public static TileOverlayOptions getBSHTileOverlay(boolean background) {
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
        tileOverlayOptions.tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                try {
                    String url_prefix = "https://bsh.seachart.example/get.php?bounds=";
                    if (background) {
                        url_prefix = "https://bsh.seachart.example/get.php?background=1&bounds=";
                    }

                    String tmpTilePros = getTileProjectionUrlFromXYZ(x, y, z, Constants.BSH_BOUNDS);
                    if (!tmpTilePros.isEmpty()) {
                        // The request carries the tile box as "south,west,north,east" in degrees.
                        final String url = url_prefix + tmpTilePros;
                        Log.d("navshipbsh", "> OK: " + url);
                        return new URL(url);
                    }
                } catch (MalformedURLException mue) {
                    Log.e("navshipbsh", "> Failed: " + mue.getMessage());
                }
                return null;
            }
        });

        // Only the background variant is drawn partly transparent.
        if (background) {
            tileOverlayOptions.transparency(0.66f);
        }
        return tileOverlayOptions;
    }

    /**
     * Needs at least four bound values; the tile's north edge must lie above bounds[0], its south
     * edge below bounds[2], its west edge east of bounds[1] and its east edge west of bounds[3],
     * all strictly.
     */
    private static boolean isInTileBoundary(double[] bound_array, double tile_y_min, double tile_x_min, double tile_y_max, double tile_x_max) {
        if (bound_array.length > 3 &&
                tile_y_min > bound_array[0] &&
                tile_y_max < bound_array[2] &&
                tile_x_min > bound_array[1] &&
                tile_x_max < bound_array[3]) {
            return true;
        }
        return false;
    }

    /**
     * Inverts the Web Mercator tile scheme: longitudes split 360 degrees evenly into 2^z columns
     * and latitudes come from atan(sinh(π(1 - 2y/2^z))), so tile_y_min is the north edge. Example:
     * z=1, x=0, y=0 gives north about 85.05, south 0, west -180, east 0, returned as
     * "0.0,-180.0,85.05...,0.0" if the bounds check passes, else "".
     */
    public static String getTileProjectionUrlFromXYZ(double x, double y, double z, double[] bounds) {
        double max = Math.pow(2, z);
        double n = (1.0 - y * 2.0 / max) * Math.PI;
        double tile_y_min = Math.atan(Math.sinh(n));
        tile_y_min = rad2deg(tile_y_min);
        double tile_y_max = (1.0 - (y + 1) * 2.0 / max) * Math.PI;
        tile_y_max = Math.atan(Math.sinh(tile_y_max));
        tile_y_max = rad2deg(tile_y_max);
        double tile_x_min = x * 360.0 / max - 180.0;
        double tile_x_max = (x + 1) * 360.0 / max - 180.0;

        if (isInTileBoundary(bounds, tile_y_min, tile_x_min, tile_y_max, tile_x_max)) {
            return tile_y_max + "," + tile_x_min + "," + tile_y_min + "," + tile_x_max;
        } else {
            return "";
        }
    }

    public static double rad2deg(double rd) {
        return rd * 180 / Math.PI;
    }
}
