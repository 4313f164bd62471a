/*
 * Speaks localized status phrases through Android's TextToSpeech. setEnabled shuts down any
 * existing engine and, when enabling, builds a new one whose init callback marks it ready and,
 * unless StartService.startingUp is set, announces the alarm. speak drops every phrase while the
 * announcer is disabled or the engine is not ready, and otherwise queues it behind earlier ones.
 * The language is set before each phrase from the activity held by the static weak reference that
 * setActivity fills.
 */
package geo;

import app.map.AppLog;
import app.map.AppState;
import de.valrovan.navship.components.LocaleHelper;


import android.content.Context;
import android.speech.tts.TextToSpeech;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.services.StartService;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class VoiceAnnouncer {

    private boolean enabled = false;
    private boolean ready = false;
    private TextToSpeech tts;
    private final Context context;
    /**
     * Static and weak; without setActivity, getActivity throws inside speak, the exception is
     * caught there and nothing is spoken.
     */
    private static WeakReference activityRef;

    public VoiceAnnouncer(Context context) {
        this.context = context;
    }
    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    private void speak(String message){
        if (tts != null && enabled && ready) {
            AppLog.debug("navshipspeak", "Speak: " + message);
            try {
                tts.setLanguage(new Locale(LocaleHelper.getLanguage(getActivity())));
                tts.speak(message, TextToSpeech.QUEUE_ADD, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    public void shutdownTts() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Always restarts: calling it with true while already enabled shuts the running engine down
     * and creates a new one. ready is cleared first, so phrases asked for before the init callback
     * are dropped.
     */
    public void setEnabled(boolean enabled) {
        AppLog.debug("navshipspeak", "Speak active: " + enabled);
        shutdownTts();
        this.enabled = enabled;
        if (enabled && tts == null) {
            AppLog.debug("navshipspeak", "Restart TTS");
            ready = false;
            tts = new TextToSpeech(context, (i -> {
                if (i != TextToSpeech.ERROR) {
                    ready = true;
                    if (!StartService.startingUp) {
                        announceAlarm();
                    }
                }
            }));
        }
    }

    public void announceDistance(int meter){
        speak(context.getResources().getString(R.string.distance)+" "+ AppState.formatDistance(meter));
    }

    public void announceAlarm(){
        speak(context.getResources().getString(R.string.alarm_on));
    }

    /**
     * The course is appended as a raw double, so 90 is spoken from "90.0".
     */
    public void announceCourse(double course) {
        speak(context.getResources().getString(R.string.course)+" "+ course + " "+context.getResources().getString(R.string.degree));
    }

    public void announceDeparture() {
        speak(context.getResources().getString(R.string.alert_departure));
    }

    public void announceWarning(){
        speak(context.getResources().getString(R.string.watch_ready));
    }

    public void announceCancel(){
        speak(context.getResources().getString(R.string.cancel_hint));
    }

    /**
     * With 3 sensors the {count} placeholder becomes "3"; with 1 or fewer it is removed, leaving
     * the phrase without a number.
     */
    public void announceCount(int sensors) {
        String msg = context.getResources().getString(R.string.sensors_count);
        if (sensors > 1) {
            msg = msg.replace("{count}",""+sensors);
        } else {
            msg = msg.replace("{count}","");
        }
        speak(msg);
    }

    public void announceWaypointReached() {
        speak(context.getResources().getString(R.string.waypoint_reached));
    }

    public void announceTargetReached() {
        speak(context.getResources().getString(R.string.targetArrived));
    }

    public void announceReady() {
        speak(context.getResources().getString(R.string.ready_again));
    }
}
