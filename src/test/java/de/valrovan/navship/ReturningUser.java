package de.valrovan.navship;

import android.Manifest;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import de.valrovan.navship.settings.General;

/** Starts the main screen for a user who accepted the terms, set the app up and granted location. */
public final class ReturningUser {

    private ReturningUser() {
    }

    public static MainActivity start() {
        General.disclaimerAccepted = false;
        General.firstStart = false;
        General.acceptedAgbVersion = "v2.0_on_17.03.2025";
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return activity;
    }
}
