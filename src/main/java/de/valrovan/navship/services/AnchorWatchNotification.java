/*
 * Short-lived activity opened from the anchor watch notification. It applies the app font
 * override, then asks the registered main activity to stop the anchor watch. If no main activity
 * is alive, it marks the watch closable instead, so the service's own timer ends it. Either way it
 * finishes immediately.
 */
package de.valrovan.navship.services;

import app.map.AppLog;

import marker.render.FontOverride;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.components.LocaleHelper;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public class AnchorWatchNotification  extends AppCompatActivity {


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Held weakly so this static field does not keep the main activity alive; it stays null until
     * setActivity is called.
     */
    private static WeakReference activityRef;

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    private static boolean hasActivity() {
        return activityRef != null && activityRef.get() != null;
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FontOverride.setFont(getApplicationContext(),"SERIF","roboto.ttf");
        if (hasActivity()) {
            getActivity().stopAnchorWatch();
        } else {
            AppLog.error("navshiptag", "CAN CLOSE");
            AnchorWatchService.alarmCanClose = true;
        }

        finish();

    }
}
