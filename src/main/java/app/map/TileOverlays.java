/*
 * Builds TileOverlayOptions for three online chart sources, each with a UrlTileProvider of
 * 256-pixel tiles that returns a URL per tile, or null for no tile. The BSH and NOAA providers
 * return a URL only when tileBoundsString finds that the tile's latitude and longitude box passes
 * the check against a bounds array from Constants. The OpenSeaMap provider has no such check.
 * tileBoundsString turns tile numbers into edge coordinates with the Web Mercator formulas, and
 * boundsContain does the comparison.
 */
package app.map;

import de.valrovan.navship.Constants;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import de.valrovan.navship.settings.General;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class TileOverlays {

    /**
     * background switches to the second URL variant and adds 0.66 transparency. The tile's edges,
     * as produced by tileBoundsString, are appended as the bounds parameter.
     */
    public static TileOverlayOptions createBshOverlay(final boolean background) {

        TileOverlayOptions o = new TileOverlayOptions();
        o.tileProvider(new UrlTileProvider(256, 256) {

            @Override
            public URL getTileUrl(int x, int y, int z) {
                try {

                    String url = "https://bsh.charts.example/get.php?bounds=";
                    if (background) {
                        url = "https://bsh.charts.example/get.php?background=1&bounds=";
                    }

                    String bounds = tileBoundsString(x, y, z, Constants.BSH_BOUNDS);
                    if (!bounds.isEmpty()) {

                        url = url + bounds;
                        AppLog.debug("navshipbsh", "> OK: " + url);

                        return new URL(url);
                    }
                    return null;
                } catch (MalformedURLException e) {
                    AppLog.error("navshipbsh", "> Failed: " + e.getMessage());
                    return null;
                }
            }
        });

        if (background == true) {
            o.transparency((float) 0.66);
        }

        return o;
    }


    public static TileOverlayOptions createNoaaOverlay() {
        TileOverlayOptions o = new TileOverlayOptions();
        o.tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {

                try {
                    if (!tileBoundsString(x, y, z, Constants.NOAA_BOUNDS).isEmpty()) {
                        // y is flipped so that rows count from the bottom: at zoom 3, row 2
                        // becomes 8 - 2 - 1 = 5.
                        long y2 = (Math.round(Math.pow(2, z)) - y - 1);
                        return new URL(String.format("https://noaa.charts.example/tiles/%d/%d/%d.png", z, x, y2));
                    }
                } catch (MalformedURLException e) {
                }

                return null;
            }
        });

        o.transparency(0.1f);
        return o;

    }

    public static TileOverlayOptions createOpenSeaMapOverlay() {
        AppLog.debug("navshipopenseamap", "OSM tile overlay init");

        TileOverlayOptions o = new TileOverlayOptions();
        o.tileProvider(new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {

                // compatibleMode selects the alternative URL, which takes z, x and y as query
                // parameters; otherwise the path form z/x/y.png is used.
                try {
                    String tmUrl = String.format(
                            (General.compatibleMode ? "https://routing.charts.example/get_seamark.php?z=%d&x=%d&y=%d" : "https://tiles.openseamap.org/seamark/%d/%d/%d.png"),
                            z,
                            x,
                            y
                    );

                    AppLog.debug("navshipopenseamap", "OSM tile overlay call: "+ tmUrl);
                    return new URL(tmUrl);

                } catch (MalformedURLException e) {
                    AppLog.debug("navshipopenseamap", "OSM tile overlay fail");
                    return null;
                }
            }
        });

        return o;
    }

    /**
     * Takes the north and south latitudes from rows y and y+1 and the west and east longitudes
     * from columns x and x+1. It returns them as "south,west,north,east", or an empty string when
     * boundsContain fails. At zoom 1, tile 0,0 spans north 85.05, south 0, west -180 and east 0.
     */
    public static String tileBoundsString(double x, double y, double zoom, double[] viewBounds) {

        double m2 = Math.pow(2, zoom);
        double n_lat = radToDeg(Math.atan(Math.sinh((1.0 - (y * 2) / m2) * Math.PI)));
        double n_lng = (x * 360) / m2 - 180.0d;
        double s_lat = radToDeg(Math.atan(Math.sinh((1.0 - ((y + 1.0) * 2) / m2) * Math.PI)));
        double s_lng = ((x + 1.0) * 360) / m2 - 180.0d;

        if (boundsContain(viewBounds, n_lat, n_lng, s_lat, s_lng)) {

            return s_lat +","+ n_lng +","+ n_lat +","+ s_lng;

        } else {
            return "";
        }
    }

    private static boolean boundsContain(double[] bounds, double n_lat, double n_lng, double s_lat, double s_lng) {
        if (bounds.length > 3) {
            // Needs at least four entries. It is true only when the tile's north edge is above
            // bounds[0], its south edge below bounds[2], its west edge above bounds[1] and its
            // east edge below bounds[3], all strict. A shorter array rejects every tile.
            return (n_lat > bounds[0] && s_lat < bounds[2] && n_lng > bounds[1] && s_lng < bounds[3]);
        } else {
            return false;
        }
    }

    public static double radToDeg(double rad) {
        return rad * 180.0d / Math.PI;
    }
}
