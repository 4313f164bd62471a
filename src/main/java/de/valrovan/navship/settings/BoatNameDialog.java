/*
 * A text-input dialog for the boat name whose confirm step writes the name into MyBoat's static
 * boatName, flags the change, shows it as the preference summary and saves the boat settings file
 * straight away.
 */
package de.valrovan.navship.settings;

import app.ui.TextInputDialog;

import android.content.Context;

import de.valrovan.navship.dialogs.ImageTextPreference;

class BoatNameDialog extends TextInputDialog {

    final MyBoat.MyBoatPreferenceFragment fragment;
    final ImageTextPreference preference;

    BoatNameDialog(MyBoat.MyBoatPreferenceFragment fragment, Context context, int titleId, int hintId, boolean multiline, ImageTextPreference preference) {
        super(context, titleId, hintId, multiline);
        this.fragment = fragment;
        this.preference = preference;
    }

    /**
     * Stores the entered boat name and saves the settings.
     * @param name String
     * @return true
     */
    @Override
    public boolean onConfirm(String name) {
        MyBoat.settingsChanged = true;
        MyBoat.boatName = name;
        preference.setSummaryText(name);
        // Saving here persists the name without waiting for updateSummaries; confirm returns true
        // in every case.
        MyBoat.saveSettings();
        return true;
    }
}
