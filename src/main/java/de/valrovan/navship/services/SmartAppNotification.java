package de.valrovan.navship.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the dismissal of the night mode notification and stops the service that posts it.
 */
public class SmartAppNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, SmartAppService.class));
    }
}
