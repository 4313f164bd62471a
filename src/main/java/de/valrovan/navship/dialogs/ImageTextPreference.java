/*
 * List row with an icon, a title, a summary and an optional info column, built from plain strings,
 * from a Place, or from XML attributes. Content is held in fields and copied into the views on
 * every bind, and the setters update both, so rows that are already bound change too. A static
 * weak reference to the main activity, set through setActivity, supplies the storage path, display
 * size and UI thread. Each use of it is skipped while it is unset or cleared. toInfo turns the
 * held title, summary and file path back into a Place.
 */
package de.valrovan.navship.dialogs;

import app.map.MarkerIcons;
import app.map.Place;
import app.map.DisplayUtils;
import app.map.MapUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageTextPreference extends Preference {
    /**
     * Static and shared by all instances, so the last setActivity call wins; being weak, it does
     * not keep a finished activity alive.
     */
    private static WeakReference activityRef;

    private static MainActivity getMainActivity() {
        // Callers check isActivityAlive first, since the reference may be null or cleared.
        return (MainActivity) activityRef.get();
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    private ImageView iconView;
    private TextView summaryView;
    private TextView titleView;

    private int iconRes;
    /**
     * true applies iconRes directly as an image resource; false passes it through
     * MarkerIcons.getDefaultTintedDrawable.
     */
    private boolean iconIsResId;

    private float rotation;

    private String summaryText;
    private String titleText;
    private String filePath;

    private boolean iconSet = false;
    /**
     * Set only by the constructor taking asyncIcon; icon updates then go through a background task
     * onto the UI thread.
     */
    private boolean async = false;

    public ImageTextPreference(Context context, String titleText, String summaryText, int iconRes, boolean iconIsResId) {
        super(context, null);
        this.iconRes = iconRes;
        this.iconIsResId = iconIsResId;
        this.titleText = titleText;
        this.summaryText = summaryText;
        // No view is bound yet inside a constructor, so this only records the icon; the image is
        // applied on bind.
        updateIcon(iconRes, iconIsResId);
    }

    public ImageTextPreference(Context context, Place info, int iconRes, boolean iconIsResId) {
        super(context, null);
        this.iconRes = iconRes;
        this.iconIsResId = iconIsResId;
        this.titleText = info.getName();
        this.summaryText = info.getRegion();
        this.filePath = info.getDescription();
        updateIcon(iconRes, iconIsResId);
    }

    public ImageTextPreference(Context context, Place info, int iconRes, boolean iconIsResId, boolean asyncIcon) {
        super(context, null);
        this.iconRes = iconRes;
        this.iconIsResId = iconIsResId;
        this.titleText = info.getName();
        this.summaryText = info.getRegion();
        this.filePath = info.getDescription();
        this.async = asyncIcon;
        updateIcon(iconRes, iconIsResId);
    }

    public ImageTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing android:icon attribute gives 0.
        iconRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "icon", 0);

        int titleId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (titleId == 0) titleText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        else titleText = context.getString(titleId);

        String isNative = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "label");
        // Only a label of non-native, in any case, selects the tinted-drawable path; no label or
        // any other value keeps iconRes as a plain resource.
        iconIsResId = isNative == null || !isNative.equalsIgnoreCase("non-native");

        int summaryId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "summary", 0);
        if (summaryId == 0)
            summaryText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "summary");
        else summaryText = context.getString(summaryId);

        updateIcon(iconRes, iconIsResId);
    }

    /**
     * Sets the icon through the base Preference, not iconView, and marks iconSet so that isIconSet
     * reports it.
     */
    public void useDefaultIcon() {
        setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_route_start));
        iconSet = true;
    }

    public Place toInfo() {
        return new Place(titleText, summaryText, filePath);
    }

    /** The package that filePath names already lies in the tile folder. */
    public boolean isDownloaded() {
        // The storage path and filePath are joined without adding a separator, e.g. "/data/maps/"
        // + "area.zip"; the result is false whenever the activity is gone.
        return isActivityAlive() && new File(getMainActivity().getStoragePath() + filePath).exists();
    }

    public void markDownloading() {
        setSummaryText(getContext().getString(R.string.downloading));
    }

    public boolean isIconSet() {
        return iconSet;
    }

    public void setIconRotation(float rotation) {
        this.rotation = rotation;
        if (iconView != null) iconView.setRotation(rotation);
    }

    /**
     * Stores the icon choice, then applies it if the row is bound. In async mode the background
     * task only posts the work to the UI thread. There iconView is checked again, since the row
     * may have been bound or rebound in the meantime.
     */
    public void updateIcon(int iconRes, boolean iconIsResId) {
        this.iconIsResId = iconIsResId;
        this.iconRes = iconRes;

        // optionally asynchronous
        if (this.async) {
            ImageTextPreference localRef = this;
            AsyncTask.execute(() -> {
                if (isActivityAlive()) {
                    getMainActivity().runOnUiThread(() -> {
                        if (localRef.iconView != null) {
                            if (localRef.iconIsResId) localRef.iconView.setImageResource(iconRes);
                            else
                                localRef.iconView.setImageDrawable(MarkerIcons.getDefaultTintedDrawable(iconRes));
                        }
                    });
                }
            });
        }

        // synchronous
        else {
            if (this.iconView != null) {
                if (iconIsResId) this.iconView.setImageResource(iconRes);
                else
                    this.iconView.setImageDrawable(MarkerIcons.getDefaultTintedDrawable(iconRes));
            }
        }
    }

    public void setSummaryText(String text) {
        if (summaryView != null) summaryView.setText(text);
        this.summaryText = text;
        // notifyChanged makes the list rebind, and the bind reads summaryText, so the field is set
        // first.
        notifyChanged();
    }

    public void setTitleText(String text) {
        if (titleView != null) titleView.setText(text);
        this.titleText = text;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        titleView = view.findViewById(R.id.PreferenceTitle);
        summaryView = view.findViewById(R.id.PreferenceSummary);
        iconView = view.findViewById(R.id.PreferenceIcon);
        TextView infoView = view.findViewById(R.id.PreferenceInfo);
        View dividerView = view.findViewById(R.id.ShipPreferenceDivider);

        updateIcon(iconRes, iconIsResId);

        // Setting 0 explicitly clears a rotation the same view may still hold from an earlier
        // bind.
        if (rotation != 0) iconView.setRotation(rotation);
        else iconView.setRotation(0);

        titleView.setText(MapUtils.capitalizeFirst(titleText));
        if (summaryText != null && !summaryText.startsWith("https://")) {
            summaryView.setText(MapUtils.capitalizeFirst(summaryText));
        } else {
            summaryView.setText(summaryText);
        }

        // hide the info view for empty values and local map files
        if (filePath == null || filePath.isEmpty() || filePath.contains(".zip")|| filePath.contains(".mbtiles") || filePath.contains(".kmz") || filePath.contains("/storage")) {
            // Width and layout params of zero remove the info column; the divider is made
            // INVISIBLE rather than gone, so it still keeps its space.
            infoView.setWidth(0);
            infoView.setText("");
            infoView.setLayoutParams(new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dividerView.setVisibility(View.INVISIBLE);
        } else {
            infoView.setText(MapUtils.capitalizeFirst(filePath));
            // The info width starts at 80 dp and is widened to a fifth of the screen width, found
            // by integer division, when that is larger, capped at 200 dp. E.g. a 1082 px wide
            // screen gives 216 px, which is used if it is larger than the 80 dp value.
            float preferredWidth = DisplayUtils.dpToPx(80);

            if (isActivityAlive()) {
                DisplayMetrics dim = getMainActivity().getDisplayMetrics2();
                if ((dim.widthPixels / 5) > preferredWidth) {
                    preferredWidth = dim.widthPixels / 5;
                    if (preferredWidth > DisplayUtils.dpToPx(200))
                        preferredWidth = DisplayUtils.dpToPx(200);
                }
            }
            infoView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(preferredWidth), RelativeLayout.LayoutParams.WRAP_CONTENT));
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The base view is discarded; the row comes from mypref_menu_layout, whose ids onBindView
        // looks up.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.mypref_menu_layout, parent, false);
    }
}
