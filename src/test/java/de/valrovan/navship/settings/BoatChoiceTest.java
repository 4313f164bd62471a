/*
 * Saves two boats under one account, Swan first and then Heron as a new boat. Swan is then picked
 * in the manage-boats dialog, and the test checks that Swan's name and stored length come back.
 * The boat screen's summary is checked last with nautical units on. saveBoat and open both go
 * through the myboat menu entry. Leaving the screen is what saves a boat, so each save ends by
 * destroying its screen.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class BoatChoiceTest {

    @Test
    public void boatChosenInManageBoatsBecomesCurrent() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.register(activity, "twoboats");
        saveBoat(activity, "Swan", 1150, false);
        // Read right after Swan is saved, because saving Heron overwrites MyBoat.length with 800.
        // The later check proves that choosing Swan restores its own length.
        int swanLength = MyBoat.length;
        saveBoat(activity, "Heron", 800, true);
        assertTrue(ReturningUser.until(() -> activity.boatNames.contains("Swan") && activity.boatNames.contains("Heron")));

        PreferenceFragment screen = (PreferenceFragment) open(activity).get().getFragmentManager().getFragments().get(0);
        Preference manage = screen.findPreference("manageBoats");
        manage.getOnPreferenceClickListener().onPreferenceClick(manage);
        ListView boats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Each row's view is built from the adapter to read its text. Every row titled Swan is
        // clicked.
        for (int i = 0; i < boats.getCount(); i++) {
            if (((TextView) boats.getAdapter().getView(i, null, boats)).getText().toString().equals("Swan")) {
                boats.performItemClick(null, i, i);
            }
        }
        assertTrue(ReturningUser.until(() -> MyBoat.boatName.equals("Swan") && MyBoat.length == swanLength));

        General.useNauticalMiles = true;
        PreferenceFragment shown = (PreferenceFragment) open(activity).get().getFragmentManager().getFragments().get(0);
        // 1150 is shown as 11.5 m. Nautical units were switched on just before this screen opened,
        // which is why the speed is given in knots.
        assertEquals("11.5 m, hull speed: 8.3 kn", shown.findPreference("length").getSummary().toString());
    }

    /** Names a boat on the boat screen (as a new one when asked), gives its length, and leaves the screen, which saves it. */
    private static void saveBoat(MainActivity activity, String name, int length, boolean asNew) {
        // Each call opens a fresh boat screen. The new-boat preference is clicked only when asNew
        // is set, before the name and length are given.
        ActivityController<SettingView> boat = open(activity);
        PreferenceFragment screen = (PreferenceFragment) boat.get().getFragmentManager().getFragments().get(0);
        if (asNew) {
            Preference newBoat = screen.findPreference("newBoat");
            newBoat.getOnPreferenceClickListener().onPreferenceClick(newBoat);
        }
        MyBoat.boatName = name;
        Preference boatLength = screen.findPreference("length");
        // The length is passed through the preference's change listener as an Integer, just as the
        // screen would pass a changed value.
        boatLength.getOnPreferenceChangeListener().onPreferenceChange(boatLength, length);
        boat.pause().stop().destroy();
        assertTrue(ReturningUser.until(() -> activity.boatNames.contains(name)));
    }

    /**
     * Selects the menu entry and builds the settings activity from the intent this started,
     * already through setup().
     */
    private static ActivityController<SettingView> open(MainActivity activity) {
        ReturningUser.select(activity, "myboat");
        return Robolectric.buildActivity(SettingView.class, ReturningUser.started(activity, SettingView.class)).setup();
    }
}
