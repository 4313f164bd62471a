/*
 * Static helpers that build Android row views and Google Maps marker options, load images from the
 * web, delete and mark directories, and colour windows and dialogs. A weak reference to the main
 * activity, set through updateActivity, supplies resources, display metrics, the map and the
 * marker manager. Most methods that need it check isValidInstance first and then fall back or
 * return null, so marker icons are only scaled to size after updateActivity has been called.
 * Failures are mostly printed and turned into a null or false result instead of being thrown.
 */
package de.valrovan.navship.progressing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.collections.MarkerManager;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Objects;

public class UIProgressing {
    /**
     * Shared by all helpers and null until updateActivity runs; being weak, it lets the activity
     * be garbage collected, after which get() returns null.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static Drawable loadImageFromWebUrl(String url) {
        if (url.contains("http:")) url = url.replace("http:", "https:");

        try {
            Log.d("navshipmarker", "Load image from uri: " + url);
            // The stream is closed by try-with-resources; if getContent returns something other
            // than an InputStream, the ClassCastException is caught below and null is returned.
            try (InputStream is = (InputStream) new URL(url).getContent()) {
                Drawable d = Drawable.createFromStream(is, "src");
                return d;
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e("navshipmarker", "Load image failed: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When fromResources is false, icon is set directly as a resource id; when true, it is passed
     * to NavIcon.getResourceDependingTheme. The icon is 26dp square and the title is trimmed and
     * shown in white.
     */
    public static LinearLayout generateElementForEnvironment(int icon, float rotation, String title, Context ptx, boolean fromResources) {
        LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(Math.round(Calculation.dpToPx(26)), Math.round(Calculation.dpToPx(26)));
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(9999, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView txtTitle = new TextView(ptx);
        txtTitle.setText(title.trim());
        txtTitle.setTextColor(Color.WHITE);
        txtTitle.setLayoutParams(tParams);

        ImageView iV = new ImageView(ptx);
        iV.setMaxHeight(16);
        iV.setMaxWidth(16);
        iV.setRotation(rotation);
        if (fromResources == false) iV.setImageResource(icon);
        else iV.setImageDrawable(NavIcon.getResourceDependingTheme(icon));
        // These margins are raw pixels, not dp like the icon size; start and end are also set so
        // right-to-left layouts get the same spacing.
        iParams.setMargins(26, 4, 26, 4);
        iParams.setMarginEnd(26);
        iParams.setMarginStart(26);
        iV.setLayoutParams(iParams);

        LinearLayout linearLayout = new LinearLayout(ptx);
        linearLayout.setPadding(5, 5, 5, 5);
        linearLayout.setLayoutDirection(LinearLayout.HORIZONTAL);
        linearLayout.addView(iV);
        linearLayout.addView(txtTitle);

        return linearLayout;
    }

    /**
     * Example: title "Lock", location "Main", description "Closed" gives "Lock (<in>
     * Main)\r\nClosed", where <in> is the R.string.in text; the rotation is 0 and icon is used as
     * a direct resource id.
     */
    public static LinearLayout generateElementForEnvironment(int icon, String location, String title, String description, Context ptx) {
        return generateElementForEnvironment(icon, 0, title + " (" + ptx.getResources().getString(R.string.in) + " " + location + ")\r\n" + description, ptx, false);
    }

    /**
     * Replaces any earlier reference; it must be called with the live activity before the marker,
     * bitmap and dialog helpers can use it.
     */
    public static void updateActivity(MainActivity newMainActivity) {
        mainActivity = new WeakReference<>(newMainActivity);
    }

    /**
     * False both before updateActivity is first called and after the referenced activity has been
     * collected.
     */
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    /**
     * Callers must check isValidInstance first, since a missing reference makes this throw a
     * NullPointerException.
     */
    private static GoogleMap getInstanceMap() {
        return mainActivity.get().map;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * Decodes the resource, scales it to scale by scale pixels with filtering, then copies it into
     * a mutable ARGB_4444 bitmap. Returns null without an activity, or when decoding or scaling
     * throws.
     */
    public static Bitmap getSizedBitmap(int ressource, int scale) {
        try {
            if (isValidInstance()) {
                return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getInstance().getResources(), ressource), scale, scale, true)).copy(Bitmap.Config.ARGB_4444, true);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    public static BitmapDescriptor getSizedBitmapDescriptor(int ressource, int scale) {
        return getSizedBitmapDescriptor(ressource, scale, scale);
    }

    /**
     * Scaling here is unfiltered; without an activity the unscaled resource is used, so widthScale
     * and heightScale are then ignored.
     */
    public static BitmapDescriptor getSizedBitmapDescriptor(int ressource, int widthScale, int heightScale) {
        if (isValidInstance()) {
            return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getInstance().getResources(), ressource), widthScale, heightScale, false));
        } else {
            return BitmapDescriptorFactory.fromResource(ressource);
        }
    }

    /**
     * The marker starts hidden at (0, 0) for the caller to place and show later.
     */
    public static MarkerOptions createMarker(int ressource, float anchorX, float anchorY, int scale) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(0, 0));
        markerOptions.snippet("");
        markerOptions.anchor(anchorX, anchorY);
        // scale is in dp and capped at two thirds of the screen's height and width. Example: if
        // dpToPx(45) gives 135, on a 1080 by 2340 screen the caps are 1560 and 720, so size stays
        // 135.
        int size = getDPOfSize(scale);
        if (isValidInstance()) {
            DisplayMetrics metrics = getInstance().metrics();
            if (size > metrics.heightPixels / 1.5) size = (int) Math.round(metrics.heightPixels / 1.5);
            if (size > metrics.widthPixels / 1.5) size = (int) Math.round(metrics.widthPixels / 1.5);
        }
        markerOptions.icon(getSizedBitmapDescriptor(ressource, size));
        markerOptions.title("");
        markerOptions.visible(false);
        return markerOptions;
    }

    /**
     * Markers are added through the marker manager's "collection" collection, not directly to the
     * map. Null comes back on null options, no activity, map or manager, a missing collection, or
     * any exception.
     */
    public static Marker addMarkerToMap(MarkerOptions options) {
        try {
            if (options != null && isValidInstance() && getInstanceMap() != null && getInstance().markerManager != null) {
                MarkerManager.Collection clt = getInstance().markerManager.getCollection("collection");
                if (clt != null) return clt.addMarker(options);
            }
            return null;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The 8 by 2048 pixel image is sized in pixels, not dp, and anchor (0.5, 1) puts its bottom
     * centre on the position.
     */
    public static MarkerOptions createBearingLine() {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(0, 0));
        markerOptions.snippet("");
        markerOptions.anchor(0.5f, 1f);
        markerOptions.icon(getSizedBitmapDescriptor(R.drawable.bearing_line, 8, 2048));
        markerOptions.title("");
        markerOptions.visible(false);
        return markerOptions;
    }

    /**
     * Unlike the anchor overloads, this marker is visible at once at the given coordinates, and
     * its 45dp size is not capped to the screen.
     */
    public static MarkerOptions createMarker(int ressource, LatLng coords) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(coords);
        markerOptions.snippet("");
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getSizedBitmapDescriptor(ressource, getDPOfSize(45)));
        markerOptions.title("");
        markerOptions.visible(true);
        return markerOptions;
    }

    public static MarkerOptions createMarker(int ressource, float anchorX, float anchorY) {
        return createMarker(ressource, anchorX, anchorY, 45);
    }

    public static int getDPOfSize(int size) {
        return Math.round(Calculation.dpToPx(size));
    }

    /**
     * The empty ".nomedia" file tells Android media scanners to skip the directory; an existing
     * file is left alone and creation errors are only printed.
     */
    public static void generateNoMediaFile(String dir) {
        File noMedia = new File(dir + "/.nomedia");

        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Contents are removed depth first because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file, which is then deleted directly. Only the final
     * delete decides the result, so a missing dir gives false.
     */
    public static boolean deleteFiles(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) return dir.delete();
            for (File file : files) {
                if (file.isDirectory()) deleteFiles(file);
                else file.delete();
            }
        }
        return (dir.delete());
    }

    public static void statusBarSetColor(Activity activity) {
        statusBarSetColor(activity, 0);
    }

    /**
     * Changes the status bar / navigation bar color depending of active color theme
     *
     * @param activity Watched activity
     * @param color    Color to use, 0 = theme default
     */
    public static void statusBarSetColor(Activity activity, int color) {
        if (activity != null) {

            // A non-zero color is used for both bars; 0 picks a status colour based on
            // General.NIGHT_VISION and a fixed navigation colour.
            int statusColor = color;
            int navColor = color;

            if (statusColor == 0) {
                statusColor = General.NIGHT_VISION ? -15187888 : -15640961;
                navColor = -15121829;
            }

            Window window = activity.getWindow();
            if (window != null) {
                // Translucent status must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, or
                // setStatusBarColor and setNavigationBarColor have no visible effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusColor);
                window.setNavigationBarColor(navColor);
            }
        }
    }

    /**
     * Shows the dialog on the activity stored through updateActivity.
     */
    public static void showDialogFromBuilder(AlertDialog.Builder builder) {
        showDialogFromBuilder(builder, getInstance());
    }

    public static void showDialogFromBuilder(AlertDialog.Builder builder, Activity activity) {
        if (activity != null) {
            // Creating and showing the dialog on the UI thread lets callers run on background
            // threads; errors while building, showing or recolouring are printed, not thrown.
            activity.runOnUiThread(() -> {
                try {
                    AlertDialog alert = builder.create();
                    alert.show();
                    Objects.requireNonNull(alert.getWindow()).getDecorView().setBackgroundColor(activity.getResources().getColor(R.color.background));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Cleans a string to display it within a list, for example a description in a dialog
     *
     * @param item Input string
     * @return Cleaned string
     */
    public static String stringClean(String item) {
        // Only one leading comma or period is removed, before trimming, and a trailing colon after
        // it. Example: ".Diesel : " becomes "Diesel : ", then "Diesel :", then "Diesel " with its
        // space kept. item must not be null.
        if (item.startsWith(",") || item.startsWith(".")) item = item.substring(1);
        item = item.trim();
        if (item.endsWith(":")) item = item.substring(0, item.length() - 1);
        return item;
    }
}
