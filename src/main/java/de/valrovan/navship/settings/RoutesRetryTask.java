/*
 * Timer callback that reruns a RoutesListFragment's route-response handling with the client,
 * callback and online category captured at construction. The handler schedules it two seconds
 * after a failed parse.
 */
package de.valrovan.navship.settings;

import app.map.ApiClient;

import de.valrovan.navship.dialogs.ColorPreferenceCategory;

import java.util.TimerTask;

class RoutesRetryTask extends TimerTask {
    final RoutesSettingsFragment.RoutesListFragment listFragment;
    final ApiClient client;
    final Runnable runnable;
    final ColorPreferenceCategory category;

    RoutesRetryTask(RoutesSettingsFragment.RoutesListFragment listFragment, ApiClient apiClient, Runnable runnable, ColorPreferenceCategory onlinePreferenceCategory) {
        this.listFragment = listFragment;
        this.client = apiClient;
        this.runnable = runnable;
        this.category = onlinePreferenceCategory;
    }

    @Override
    public void run() {
        // Retry count 2 stops any further retry.
        listFragment.handleRoutesResponse(client, runnable, category, listFragment.getActivity(),2);
    }
}
