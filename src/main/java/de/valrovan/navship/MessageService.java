/*
 * Forwards each message's payload from the phone, decoded as UTF-8 text, to the most recently
 * registered WearActivity.
 */
package de.valrovan.navship;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

/**
 * Receives the phone's messages on the watch and hands each one to the open WearActivity.
 */
public class MessageService extends WearableListenerService {

    /**
     * A weak reference, so a closed activity can still be collected.
     */
    private static WeakReference<WearActivity> activityRef;

    public static void updateActivity(WearActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages that arrive before updateActivity, or after the activity is gone, are dropped.
        WearActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            activity.updateLiveRouting(new String(messageEvent.getData(), StandardCharsets.UTF_8));
        }
    }
}
