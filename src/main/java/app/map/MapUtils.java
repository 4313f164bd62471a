/*
 * Static helpers for the main map screen. They cover showing dialogs on the UI thread, adding
 * markers to the activity's MarkerManager, building marker options with icons scaled from drawable
 * resources, and building list rows for clustered items. Small string, file and action bar
 * utilities sit alongside them. Icon sizes go from dp to pixels through dpToPx, and the height
 * then follows the resource's aspect ratio. Activity-bound helpers read a weak reference set by
 * setActivity; while it is missing they return null, fall back to unscaled resources, or skip
 * their work. createMarker keeps a "static" and a capped "dynamic" collection and toggles the
 * activity's bottom row as the cap is crossed.
 */
package app.map;

import com.google.android.gms.maps.model.BitmapDescriptor;

import androidx.appcompat.app.ActionBar;

import android.app.Activity;
import android.view.WindowManager;
import android.view.Window;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.SettingView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Objects;
import com.google.maps.android.collections.MarkerManager;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterItem;

public abstract class MapUtils {
    /**
     * Weak, so these static helpers do not keep the MainActivity alive; set through setActivity.
     */
    private static WeakReference activityRef;

    /**
     * Needs setActivity to have run; once that activity has been collected, nothing is shown.
     */
    public static void showDialog(AlertDialog.Builder builder) {
        showDialogOn(builder, getActivity());
    }

    /**
     * Creating and showing happen on the UI thread. Any failure, including a missing window turned
     * into an exception by requireNonNull, is printed rather than passed to the caller.
     */
    public static void showDialogOn(final AlertDialog.Builder builder, final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Objects.requireNonNull(dialog.getWindow()).getDecorView().setBackgroundColor(activity.getResources().getColor(R.color.white));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the row keeps its layout space while hidden.
     */
    public static void setMapVisibility(boolean visible) {
        if (isActivityAlive()) {
            getActivity().bottomRow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Removes one leading comma or period, then surrounding whitespace, then one trailing colon.
     * For example, ", Port:" becomes "Port", but ". a :" becomes "a " because the trim runs before
     * the colon is cut. label must be non-null.
     */
    public static String cleanLabel(String label) {
        if (label.startsWith(",") || label.startsWith(".")) {
            label = label.substring(1);
        }
        label = label.trim();
        if (label.endsWith(":")) {
            label = label.substring(0, label.length() - 1);
        }
        return label;
    }

    public static void setActivity(MainActivity mainActivity) {
        activityRef = new WeakReference(mainActivity);
    }

    /**
     * skipError chooses the collection: true adds to "static" with no limit, false adds to
     * "dynamic". Null comes back when the options, activity, map, marker manager or collection is
     * missing, or when the dynamic collection already holds more than 300 markers. Exceptions and
     * OutOfMemoryError are logged and also give null.
     */
    public static Marker createMarker(MarkerOptions markerOptions, boolean skipError) {
        try {
            if (markerOptions == null || !isActivityAlive() || getMapController() == null) {
                AppLog.error("navshipmarker", "Not ready");
                return null;
            } else if (getActivity().markerManager == null) {
                return null;
            } else {
                final MarkerManager.Collection markerEntry = (MarkerManager.Collection) getActivity().markerManager.getCollection(skipError ? "static" : "dynamic");
                if (markerEntry == null) {
                    return null;
                }
                Marker marker;
                if (!skipError) {
                    // Too many dynamic markers: show the hint instead of adding more
                    if (markerEntry.getMarkers() != null && markerEntry.getMarkers().size() > 300) {
                        setMapVisibility(true);
                        return null;
                    }
                    // Below the cap the bottom row is hidden again before the marker is added.
                    setMapVisibility(false);
                }
                marker = markerEntry.addMarker(markerOptions);
                return marker;
            }
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            AppLog.error("navshipmarker", "Marker error: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Position (0, 0) and empty texts are placeholders for the caller to overwrite. Anchor (0.5,
     * 1) puts the icon's bottom centre on the position. The icon size is passed as pixels
     * directly, unlike the dp-based methods below.
     */
    public static MarkerOptions createDefaultMarkerOptions() {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(0, 0));
        markerOptions.title("");
        markerOptions.anchor(0.5f, 1);
        markerOptions.icon(createIcon(R.drawable.navship_marker, 6, 712));
        markerOptions.snippet("");
        markerOptions.draggable(false);
        return markerOptions;
    }

    /**
     * 56 dp when General.hugeSymbols is set, otherwise 42 dp.
     */
    public static MarkerOptions createMarkerOptions(int iconRes, float anchorX, float anchorY) {
        return createSizedMarkerOptions(iconRes, anchorX, anchorY, General.hugeSymbols ? 56 : 42);
    }

    /**
     * size is in dp. If scaling fails, no icon is set, so the map draws its default marker.
     */
    public static MarkerOptions createSizedMarkerOptions(int iconRes, float anchorX, float anchorY, int size) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(0, 0));
        markerOptions.title("");
        markerOptions.anchor(anchorX, anchorY);
        BitmapDescriptor scaledIcon = createScaledIcon(iconRes, dpToPx(size));
        if (scaledIcon != null) {
            markerOptions.icon(scaledIcon);
        }
        markerOptions.snippet("");
        markerOptions.draggable(false);
        return markerOptions;
    }

    /**
     * Same sizing as createMarkerOptions, but at the given position, anchored at the icon's centre
     * and draggable.
     */
    public static MarkerOptions createMarkerAt(int iconRes, LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        markerOptions.title("");
        markerOptions.anchor(0.5f, 0.5f);
        int size = General.hugeSymbols ? 56 : 42;
        BitmapDescriptor scaledIcon = createScaledIcon(iconRes, dpToPx(size));
        if (scaledIcon != null) {
            markerOptions.icon(scaledIcon);
        }
        markerOptions.snippet("");
        markerOptions.draggable(true);
        return markerOptions;
    }

    /** Colours the status and navigation bars in the app's colours. */
    public static void statusBarSetColor(Activity activity) {
        // A null activity or window leaves everything unchanged.
        Window window = activity != null ? activity.getWindow() : null;
        if (window != null) {
            // Translucent-status and fullscreen flags are cleared and bar background drawing is
            // enabled, because the bar colours below only take effect in that state.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(-15640961);
            window.setNavigationBarColor(-15121829);
        }
    }

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory.
     * Nested results are ignored; only the final delete decides the return value, and a path that
     * does not exist gives false. A plain file has a null listFiles and is deleted directly.
     */
    public static boolean deleteRecursively(File file) {
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles == null) {
                return file.delete();
            }
            for (File file2 : listFiles) {
                if (file2.isDirectory()) {
                    deleteRecursively(file2);
                } else {
                    file2.delete();
                }
            }
        }
        return file.delete();
    }

    /**
     * null gives "", as capitalizeFirst also does.
     */
    public static String capitalize(CharSequence charSequence) {
        if (charSequence == null) {
            return "";
        }
        return capitalizeFirst(charSequence.toString());
    }

    /**
     * Strings shorter than two characters are fully upper-cased ("" stays ""). Otherwise only the
     * first character changes: "port" becomes "Port" and "pORT" becomes "PORT".
     */
    public static String capitalizeFirst(String str) {
        if (str == null) {
            return "";
        }
        if (str.length() < 2) {
            return str.toUpperCase();
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }


    /**
     * Builds a left-to-right row of a 24 dp icon and a label. The label width is the activity's
     * mapType3 minus the icon size and one 6 dp margin, in pixels. labelText must be non-null.
     * With item set, a click opens the lookup sheet with its title, snippet and position.
     */
    public static LinearLayout createListRow(final int iconResId, final ClusterItem item, final float rotation, String labelText, boolean imageComplex) {
        if (!isActivityAlive()) {
            return null;
        }
        final int px = Math.round((float) DisplayUtils.dpToPx(24));
        int m = Math.round((float) DisplayUtils.dpToPx(6));
        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(px, px);
        TextView t = new TextView(getActivity());
        t.setText(labelText.trim());
        int color = getActivity().getResources().getColor(R.color.text);
        int wt = getActivity().mapType3;
        LinearLayout.LayoutParams otherViewLayoutParams = new LinearLayout.LayoutParams(wt - px - m, ViewGroup.LayoutParams.WRAP_CONTENT);
        t.setTextColor(color);
        t.setTextSize(14f);
        t.setLayoutParams(otherViewLayoutParams);
        final ImageView imageView = new ImageView(getActivity());
        imageView.setMaxHeight(16);
        imageView.setMaxWidth(16);
        imageView.setRotation(rotation);
        if (!imageComplex) {
            imageView.setImageResource(iconResId);
        } else {
            // The tinted drawable is built off the UI thread, so the row comes back with an empty
            // image. The image is set later through runOnUiThread, and only if the activity is
            // still alive.
            AsyncTask.execute(() -> {
                Drawable drawable = MarkerIcons.getDefaultTintedDrawable(iconResId);
                if (isActivityAlive()) {
                    getActivity().runOnUiThread(() -> imageView.setImageDrawable(drawable));
                }
            });
        }
        lpImage.setMargins(0, m, m, m);
        imageView.setLayoutParams(lpImage);
        LinearLayout layout = new LinearLayout(getActivity());
        if (item != null) {
            layout.setOnClickListener(v -> {
                if (isActivityAlive()) {
                    getActivity().showLookupSheet(item.getTitle(), item.getSnippet(), item.getPosition());
                }
            });
        }
        // Half the margin in pixels, by integer division, is used as padding above and below.
        int padY = m / 2;
        layout.setPadding(0, padY, 0, padY);
        // Fixed to left-to-right, so the icon stays before the label in right-to-left locales.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layout.addView(imageView);
        layout.addView(t);
        return layout;
    }

    /**
     * The label becomes "label (position text)", then CRLF, then detail, shown unrotated with the
     * plain resource icon.
     */
    public static LinearLayout createLabeledRow(int iconResId, ClusterItem item, String positionText, String labelText, String detail) {
        if (isActivityAlive()) {
            String title = labelText
                    + " (" + getActivity().getResources().getString(R.string.position) + " " + positionText + ")\r\n"
                    + detail;
            final int icon = iconResId;
            return createListRow(icon, item, 0, title, false);
        }
        return null;
    }

    /**
     * An empty ".nomedia" file tells Android's media scanner to skip the directory. Failures, such
     * as a missing directory, are printed rather than thrown.
     */
    public static void createNoMediaFile(String path) {
        File f = new File(path + "/.nomedia");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rounds DisplayUtils.dpToPx to whole pixels.
     */
    public static int dpToPx(int d) {
        return Math.round(DisplayUtils.dpToPx(d));
    }

    /**
     * Throws if setActivity has never run; callers check isActivityAlive first.
     */
    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    /**
     * Same precondition as getActivity; returns the activity's mapView field.
     */
    private static GoogleMap getMapController() {
        return ((MainActivity) activityRef.get()).mapView;
    }

    /**
     * Keeps the aspect ratio: a 100×50 resource at width 200 becomes 200×100. The result is a
     * mutable ARGB_4444 copy. Null comes back without an activity or on any failure, including
     * running out of memory.
     */
    public static Bitmap loadScaledBitmap(int res, int width) {
        try {
            if (isActivityAlive()) {
                Bitmap raw = BitmapFactory.decodeResource(getActivity().getResources(), res);
                Bitmap scaled = Bitmap.createScaledBitmap(raw, width, raw.getWidth() != 0 ? Math.round((((float) raw.getHeight()) / ((float) raw.getWidth())) * ((float) width)) : width, true);
                return Bitmap.createBitmap(scaled).copy(Bitmap.Config.ARGB_4444, true);
            }
            return null;
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The resource is decoded here only to read its proportions; createIcon decodes it again at
     * the computed size. For example, a 40×80 resource at width 63 gets height 126. A missing
     * activity makes getActivity or the decode throw, which is logged and gives null.
     */
    public static BitmapDescriptor createScaledIcon(int res, int width) {
        try {
            Bitmap raw = BitmapFactory.decodeResource(getActivity().getResources(), res);
            return createIcon(res, width, raw.getWidth() != 0 ? Math.round((((float) raw.getHeight()) / ((float) raw.getWidth())) * ((float) width)) : width);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error("navshipmarker", "Marker error: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Without an activity the resource is used unscaled. Otherwise it is scaled to exactly
     * width×height without filtering.
     */
    public static BitmapDescriptor createIcon(int res, int width, int height) {
        if (!isActivityAlive()) {
            return BitmapDescriptorFactory.fromResource(res);
        }
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getActivity().getResources(), res), width, height, false));
    }

    /**
     * False before setActivity and after the activity has been garbage-collected.
     */
    private static boolean isActivityAlive() {
        return (activityRef == null || activityRef.get() == null) ? false : true;
    }

    /**
     * Rewrites every "http:" to "https:", downloads on the calling thread, and scales to width
     * keeping the aspect ratio. Content that is not a BitmapDrawable, a missing activity or any
     * failure gives null. url must be non-null, since it is read before the try.
     */
    public static Drawable loadImageFromUrl(String url, int width) {
        if (url.contains("http:")) {
            url = url.replace("http:", "https:");
        }
        try {
            AppLog.debug("navshipimage", "Load image from uri: " + url);
            InputStream in = (InputStream) new URL(url).getContent();
            BitmapDrawable drawable;
            try {
                drawable = (BitmapDrawable) Drawable.createFromStream(in, "src");
            } finally {
                // The stream is closed even when decoding throws.
                in.close();
            }
            if (drawable != null) {
                AppLog.debug("navshipimage", "Image okay");
                Bitmap raw = drawable.getBitmap();
                if (isActivityAlive()) {
                    if (raw.getWidth() > 0) {
                        float ratio = ((float) raw.getHeight()) / ((float) raw.getWidth());
                        return new BitmapDrawable(getActivity().getResources(), Bitmap.createScaledBitmap(raw, width, Math.round(((float) width) * ratio), true));
                    }
                    return new BitmapDrawable(getActivity().getResources(), Bitmap.createScaledBitmap(raw, width, width, true));
                }
            }
            return null;
        } catch (Exception | OutOfMemoryError ex) {
            AppLog.error("navshipimage", "Load image failed: " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    public static void setPreferenceTitle(Preference preference, String title) {
        if (preference != null) {
            // The title's first letter is upper-cased through capitalizeFirst.
            preference.setTitle(capitalizeFirst(title));
        }
    }
    public static void setupActionBar(ActionBar actionBar, boolean arrow) {
        // Uses SettingView.windowTitle as the title.
        setupActionBarWithTitle(actionBar, arrow, SettingView.windowTitle);
    }
    public static void setupActionBarWithTitle(ActionBar actionBar, boolean arrow, String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(arrow);
            // The up indicator is the tinted arrow_back drawable, set even when arrow is false.
            actionBar.setHomeAsUpIndicator(MarkerIcons.getDefaultTintedDrawable(R.drawable.arrow_back));
        }
    }
}
