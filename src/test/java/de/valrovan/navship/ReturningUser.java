package de.valrovan.navship;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.valrovan.navship.drawers.DrawerItem;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.SettingView;

/** Starts the main screen for a user who accepted the terms, set the app up and granted location. */
public final class ReturningUser {

    private ReturningUser() {
    }

    public static MainActivity start() {
        setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return activity;
    }

    /** The state a returning user left: terms accepted, the app set up, location granted. */
    public static void setUp() {
        General.disclaimerPending = false;
        General.firstStart = false;
        General.acceptedAgbVersion = "v2.0_on_17.03.2025";
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Opens the drawer and taps the entry with the given id. */
    public static void select(MainActivity activity, String entry) {
        activity.drawerFragment.openDrawer();
        settle();
        int position = DrawerItem.ids.indexOf(entry);
        if (position < 0) {
            throw new AssertionError("no drawer entry " + entry + " in " + DrawerItem.ids);
        }
        activity.drawerFragment.onNavigationDrawerItemSelected(position);
        settle();
    }

    /** Feeds one GPS fix to the device's position, ten seconds after the last, as the app asks the receiver for them. */
    public static void moveTo(MainActivity activity, double latitude, double longitude) {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
    }

    /** The next activity that the screen started of the given class, or null. */
    public static Intent started(Activity screen, Class<?> started) {
        Intent intent;
        do {
            intent = Shadows.shadowOf(screen).getNextStartedActivity();
        } while (intent != null && !started.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The next service that the screen started of the given class, or null. */
    public static Intent startedService(Activity screen, Class<?> started) {
        Intent intent;
        do {
            intent = Shadows.shadowOf(screen).getNextStartedService();
        } while (intent != null && !started.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The text of the message that the app showed last, or null. */
    public static String lastMessage() {
        Toast shown = ShadowToast.getLatestToast();
        return shown == null ? null : ((TextView) shown.getView()).getText().toString();
    }

    /** Registers an account with the servers' replacement through the account screen, and closes it. */
    public static void register(MainActivity activity, String username) {
        select(activity, "account");
        ActivityController<SettingView> account = Robolectric.buildActivity(SettingView.class, started(activity, SettingView.class)).setup();
        settle();
        account.get().findViewById(R.id.SwitchModeButton).performClick();
        ((EditText) account.get().findViewById(R.id.EditUserName)).setText(username);
        ((EditText) account.get().findViewById(R.id.EditEmail)).setText(username + "@heeg.example");
        ((EditText) account.get().findViewById(R.id.EditPassword)).setText("harbour1");
        ((EditText) account.get().findViewById(R.id.EditPasswordConfirm)).setText("harbour1");
        account.get().findViewById(R.id.PrimaryButton).performClick();
        if (!until(() -> !General.premiumToken.isEmpty())) {
            throw new AssertionError("no account for " + username);
        }
        account.pause().stop().destroy();
    }

    /** The first preference in the group, at any depth, that the condition holds for, or null. */
    public static Preference preference(PreferenceGroup group, Predicate<Preference> condition) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            Preference found = preference instanceof PreferenceGroup ? preference((PreferenceGroup) preference, condition)
                    : condition.test(preference) ? preference : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the type in the view, at any depth, or null. */
    public static <T extends View> T view(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = view(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app run until the condition holds, for up to fifteen seconds; true when it held. */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 15 && !condition.getAsBoolean(); i++) {
            settle();
        }
        return condition.getAsBoolean();
    }

    /** Lets the main loop and the app's timer threads, which post back to it, run for a second. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
