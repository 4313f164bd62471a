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
 * marker.d() has text.
 */
class MarkerInfoAdapter implements GoogleMap.b_2 {

    final MainActivity activity;

    MarkerInfoAdapter(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public View a(Marker marker) {
        return null;

    }

    @Override
    public View i(Marker marker) {
        // Null marker, or a null or empty d(), yields null so no custom view is built.
        if (marker == null) {
            return null;
        }
        if (marker.d() == null) {
            return null;
        }
        if (marker.d().isEmpty()) {
            return null;
        }
        AppLog.debug("navshipmarkertest", "Marker "+marker.d());
        // Views are built on the application context rather than the activity.
        Context thiscontext = activity.getApplicationContext();
        LinearLayout info = new LinearLayout(thiscontext);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(thiscontext);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(marker.d());
        TextView snippet = new TextView(thiscontext);
        snippet.setTextColor(Color.GRAY);
        snippet.setText(marker.c());
        snippet.setGravity(Gravity.CENTER);
        info.addView(title);
        info.addView(snippet);
        return info;
    }

}
