/*
 * Timer task that checks the main activity is still referenced, switches to its UI thread and has
 * the fragment build the border map, using list child 4 on first start and child 1 otherwise.
 */
package de.valrovan.navship.settings;

import android.os.Bundle;

import java.util.TimerTask;

class AddBordersTask extends TimerTask {

    final AreaSelection.AreaSelectionFragment fragment;
    final Bundle bundle;

    AddBordersTask(AreaSelection.AreaSelectionFragment fragment, Bundle b) {
        this.fragment = fragment;
        this.bundle = b;
    }

    @Override
    public void run() {
        if (AreaSelection.AreaSelectionFragment.isMainActivityAlive()) {
            AreaSelection.AreaSelectionFragment.getMainActivity().runOnUiThread(() -> fragment.retryAddBorders(bundle, fragment.getActivity(), General.firstStart ? 4 : 1));
        }
    }
}
