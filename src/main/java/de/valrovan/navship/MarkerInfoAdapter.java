/*
 * Builds info windows for map markers. The frame is left to the map's default. The contents are a
 * vertical layout with a bold, black, centred title above a grey, centred snippet, built fresh on
 * each call. A marker with a null or empty title gets no custom contents.
 */
package de.valrovan.navship;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import app.map.AppLog;



import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Supplies info-window views for markers; a() never supplies one and i() supplies one only when
 * marker.getTitle() has text.
 */
class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

    final MainActivity activity;

    MarkerInfoAdapter(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null lets the map draw its default window frame and then ask getInfoContents
        // for what goes inside.
        return null;

    }

    @Override
    public View getInfoContents(Marker marker) {
        // Each early return gives null, which makes the map fall back to its default contents for
        // that marker.
        if (marker == null) {
            return null;
        }
        if (marker.getTitle() == null) {
            return null;
        }
        if (marker.getTitle().isEmpty()) {
            return null;
        }
        AppLog.debug("navshipmarkertest", "Marker "+marker.getTitle());
        // The views are built with the application context, not the activity.
        Context thiscontext = activity.getApplicationContext();
        LinearLayout info = new LinearLayout(thiscontext);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(thiscontext);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(marker.getTitle());
        TextView snippet = new TextView(thiscontext);
        snippet.setTextColor(Color.GRAY);
        // A null snippet leaves the second line blank.
        snippet.setText(marker.getSnippet());
        snippet.setGravity(Gravity.CENTER);
        info.addView(title);
        info.addView(snippet);
        return info;
    }

}
