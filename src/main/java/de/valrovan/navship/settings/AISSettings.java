/*
 * Keeps the AIS receiver settings and a rolling message log in static fields, shared between the
 * settings screen and any code that calls logMessage. The nested AISSettingsFragment loads the
 * settings from the one-line file at MainActivity.aisSettingsPath and shows them. On each change,
 * it updates the matching static field and rewrites the file; for connection settings it also asks
 * MainActivity to restart the AIS client. A Timer in the fragment refreshes the shown log and the
 * connected or disconnected status every five seconds, posting the view updates to the UI thread.
 * MainActivity is reached through a weak reference set by setMainActivity, so each step that needs
 * it first checks hasActivity.
 */
package de.valrovan.navship.settings;

import ais.AisTarget;

import app.map.MapUtils;
import app.map.AppLog;
import app.map.MarkerIcons;

import marker.render.FontOverride;

import geo.AisReceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ImageTextPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class AISSettings extends PreferenceFragment {
    /**
     * These are the defaults until loadSettings finds a saved file. The port is kept as text and
     * checked as an integer only when it is edited.
     */
    public static String aisHost = "192.168.1.100";
    public static String aisPort = "2000";
    public static boolean aisActive = false;
    public static boolean aisOffset = false;
    public static boolean bigSymbols = false;
    public static boolean visualizeShips = false;
    public static boolean removeAnchoringShips = false;

    public static String charset = "UTF-8";

    public static String lastMessage = "";
    /**
     * Stays 0 until the first message logged with showInLast false, which makes the status read as
     * disconnected.
     */
    public static long lastMessageTime = 0;
    /**
     * recentMessages holds at most the last 8 entries and messageLog the last 500; logMessage
     * creates both lazily.
     */
    public static ArrayList<String> recentMessages = null;
    public static ArrayList messageLog = null;

    // Charset preference, only shown once the full AIS log is enabled
    private static EditTextPreference charsetDebugPreference;
    /**
     * Counts down on each tap of the status entry and reaches zero on the seventh tap, which
     * enables the full log. The counter is static, so taps carry over between openings of the
     * screen.
     */
    private static int debugTapCount = 7;

    private static WeakReference activityRef;

    static boolean hasActivity() {
        return isActivityAlive();
    }

    private static MainActivity getMainActivity() {
        return (MainActivity) activityRef.get();
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * Every message goes to messageLog. Only calls with showInLast false also add it to
     * recentMessages and update lastMessage and lastMessageTime. Timestamps use the 24-hour
     * "HH:mm:ss" format.
     */
    public static void logMessage(String message, boolean showInLast) {

        try {
            if (recentMessages == null)
                recentMessages = new ArrayList();
            if (messageLog == null)
                messageLog = new ArrayList();

            // Time of day only, with no date; each stored entry is the time, a CRLF, then the
            // message.
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
            if (!showInLast) {
                recentMessages.add(time + "\r\n" + message);
                lastMessage = message;
                lastMessageTime = System.currentTimeMillis();
            }

            messageLog.add(time + "\r\n" + message);

            // Each call adds at most one entry per list, so dropping only the oldest keeps the
            // caps. For example, a ninth recent entry brings the size to 9, and removing index 0
            // leaves 8.
            if (recentMessages.size() > 8) {
                recentMessages.remove(0);
            }
            if (messageLog.size() > 500) {
                messageLog.remove(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static class AISSettingsFragment extends PreferenceFragment {

        private Timer refreshTimer;
        private EditTextPreference ipPreference;
        private EditTextPreference portPreference;
        private EditTextPreference charsetPreference;
        private ImageTextPreference statusPreference;
        private ImageTextPreference lastPreference;
        private ImageTextPreference vesselListPreference;
        private boolean initialRefreshDone = false;


        /**
         * Asks before wiping the known vessels. On OK, the AIS client gets an empty list, which is
         * saved, and the shown list is cleared. Cancel does nothing.
         */
        private void showClearDialog() {
            ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), R.style.MyAlertDialog);
            AlertDialog.Builder x;
            x = new AlertDialog.Builder(cw);
            x.setMessage(getResources().getString(R.string.ais_clear_desc)).
                    setTitle(getResources().getString(R.string.ais_clear));

            x.setPositiveButton(getResources().getString(R.string.dialog_ok),
                    (dialog, id) -> {
                        if (hasActivity() && getMainActivity().aisClient != null) {
                            getMainActivity().aisClient.vessels = new ArrayList<>();
                            getMainActivity().aisClient.saveVessels();
                            vesselListPreference.setSummaryText("");
                        }
                    });

            x.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                    (dialog, id) -> {
                    });

            MapUtils.showDialog(x);
        }

        /**
         * Reads only the first line and splits it on "!#!" in the order saveSettings writes the
         * fields. Fields missing at the end keep their current values, so a shorter file still
         * loads. A missing file or no MainActivity leaves every value unchanged. An empty file
         * makes readLine return null, the Scanner constructor throws, and the exception is caught,
         * again with no change.
         */
        public static void loadSettings() {

            if (!hasActivity())
                return;

            File file = new File(getMainActivity().aisSettingsPath);
            if (!file.exists())
                return;

            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader in = new BufferedReader(new InputStreamReader(fis));
                String line;
                try {
                    line = in.readLine();
                } finally {
                    in.close();
                }
                Scanner adr = new Scanner(line);
                adr.useDelimiter("!#!");
                if (adr.hasNext())
                    aisHost = adr.next();
                if (adr.hasNext())
                    aisPort = adr.next();
                if (adr.hasNext())
                    aisActive = Boolean.parseBoolean(adr.next());
                if (adr.hasNext())
                    aisOffset = Boolean.parseBoolean(adr.next());
                if (adr.hasNext())
                    charset = adr.next();
                if (adr.hasNext())
                    bigSymbols = Boolean.parseBoolean(adr.next());
                if (adr.hasNext())
                    visualizeShips = Boolean.parseBoolean(adr.next());
                if (adr.hasNext())
                    removeAnchoringShips = Boolean.parseBoolean(adr.next());

                adr.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes all eight fields on one line, each followed by "!#!", in the exact order
         * loadSettings reads them. Inserting or reordering fields shifts every later value in
         * files that are read back. Host and port go through MyBoat.removeDelimiter first; the
         * other values are written as they are.
         */
        public static void saveSettings() {

            if (!hasActivity())
                return;

            try {
                FileOutputStream fos = new FileOutputStream(getMainActivity().aisSettingsPath);
                try {
                fos.write((MyBoat.removeDelimiter(aisHost) + "!#!").getBytes());
                fos.write((MyBoat.removeDelimiter(aisPort) + "!#!").getBytes());
                fos.write((aisActive + "!#!").getBytes());
                fos.write((aisOffset + "!#!").getBytes());
                fos.write((charset + "!#!").getBytes());
                fos.write((bigSymbols + "!#!").getBytes());
                fos.write((visualizeShips + "!#!").getBytes());
                fos.write((removeAnchoringShips + "!#!").getBytes());
                } finally {
                    fos.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");

            // The preferences must be inflated before the findPreference lookups below.
            addPreferencesFromResource(R.xml.settings_ais);
            setHasOptionsMenu(true);

            ipPreference = (EditTextPreference) findPreference("aisIP");
            portPreference = (EditTextPreference) findPreference("aisPortEdit");
            statusPreference = (ImageTextPreference) findPreference("aisStatus");
            lastPreference = (ImageTextPreference) findPreference("aisLast");
            vesselListPreference = (ImageTextPreference) findPreference("vesselList");
            charsetPreference = (EditTextPreference) findPreference("charset");

            // The status shows disconnected until the first refreshLog computes it from
            // lastMessageTime.
            updateStatus(false);

            statusPreference.setOnPreferenceClickListener(v -> {
                // enable the full AIS log after several taps
                debugTapCount--;
                if (debugTapCount == 0) {
                    MainActivity.showToast(R.string.ais_debug_showed);
                    // With showInLast true, this note goes only to the full log and does not count
                    // as a received message for the status.
                    logMessage("Enabled full AIS Log!", true);
                    ((PreferenceCategory) findPreference("tcp")).addPreference(charsetDebugPreference);
                    // From now on, refreshLog shows the whole messageLog instead of the last eight
                    // entries.
                    AisReceiver.enabled = true;
                }

                return false;
            });

            vesselListPreference.setOnPreferenceClickListener(v -> {
                showClearDialog();
                return false;
            });

            lastPreference.setOnPreferenceClickListener(v -> {
                try {
                    if (messageLog == null || messageLog.isEmpty())
                        return false;

                    String dateString = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
                    String text = "";
                    // Each entry is prepended, so the shared text lists the newest first: entries
                    // a, b, c become c, b, a, each ending in CRLF, under a dated header.
                    for (Object s : messageLog) {
                        text = String.format("%s\r\n%s", (String) s, text);
                    }

                    text = "AIS Data " + dateString + "\r\n\r\n" + text;
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);

                } catch (Exception e) {
                    // The failure is printed and recorded in the full log; it is shown to the user
                    // only while the full log is enabled.
                    e.printStackTrace();
                    if (AisReceiver.enabled)
                        MainActivity.showMessage(e.getMessage());

                    logMessage(e.getMessage(), true);
                    AppLog.error("navshiplog", "> ERR " + e.getMessage());
                }

                return false;
            });

            loadSettings();
            updateSummaries();

            String aisLog = "";
            // Builds one block per known vessel: last-seen date and time, then name and MMSI, with
            // a blank line between blocks. Null entries are skipped.
            if (hasActivity() && getMainActivity().aisClient != null && getMainActivity().aisClient.vessels != null)
                for (AisTarget m : getMainActivity().aisClient.vessels) {
                    if (m != null) {
                        aisLog += DateFormat.format("dd.MM.yyyy, HH:mm:ss", new Date(m.lastSeen)).toString() + "\r\n" + m.getName() + ", MMSI: " + m.getMmsi() + "\r\n\r\n";
                    }
                }
            setVesselList(aisLog);

            // The first tick comes after five seconds and then every five seconds, on the Timer
            // thread. Only the first tick also refreshes the summaries; later ticks refresh just
            // the log and status.
            refreshTimer = new Timer();
            TimerTask refreshTimerTask = new TimerTask() {

                @Override
                public void run() {
                    if (!initialRefreshDone)
                        updateSummaries();
                    initialRefreshDone = true;
                    refreshLog();
                }

            };
            refreshTimer.schedule(refreshTimerTask, 5000, 5000);
            // Called once directly so the log and status appear without waiting for the first
            // tick.
            refreshLog();

            Preference aisActivePref = findPreference("aisActive");
            // Turning AIS on restarts the client; turning it off stops an existing client.
            // Returning true lets the preference keep the new value.
            aisActivePref.setOnPreferenceChangeListener((preference, newValue) -> {
                aisActive = (boolean) newValue;
                saveSettings();

                if (aisActive && hasActivity())
                    getMainActivity().restartAis();
                else if (hasActivity() && getMainActivity().aisClient != null)
                    getMainActivity().aisClient.stop();
                return true;
            });

            Preference offsetPref = findPreference("aisOffset");
            offsetPref.setOnPreferenceChangeListener((preference, newValue) -> {
                aisOffset = (boolean) newValue;
                saveSettings();
                return true;
            });

            Preference bigSymbolsPref = findPreference("bigSymbols");
            bigSymbolsPref.setOnPreferenceChangeListener((preference, newValue) -> {
                bigSymbols = (boolean) newValue;
                saveSettings();
                return true;
            });

            Preference visualizeShipsPref = findPreference("visualizeShips");
            visualizeShipsPref.setOnPreferenceChangeListener((preference, newValue) -> {
                visualizeShips = (boolean) newValue;
                saveSettings();
                return true;
            });

            Preference removeAnchorPref = findPreference("removeAnchoringShips");
            removeAnchorPref.setOnPreferenceChangeListener((preference, newValue) -> {
                removeAnchoringShips = (boolean) newValue;
                saveSettings();
                return true;
            });

            // Looks up the same "charset" entry as charsetPreference, so updateSummaries still
            // sets its summary while it is hidden. It is removed from the "tcp" category right
            // after wiring and comes back only through the status taps.
            charsetDebugPreference = (EditTextPreference) findPreference("charset");
            charsetDebugPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                charset = (String) newValue;
                saveSettings();
                updateSummaries();

                if (hasActivity())
                    getMainActivity().restartAis();

                return true;
            });
            ((PreferenceCategory) findPreference("tcp")).removePreference(charsetDebugPreference);

            // Host, port and charset changes all save, refresh the summaries and restart the AIS
            // client so it reconnects with the new values.
            ipPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                aisHost = (String) newValue;
                saveSettings();
                updateSummaries();

                if (hasActivity())
                    getMainActivity().restartAis();

                return true;
            });

            portPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // parseInt accepts any integer, so values such as -1 or 70000 pass.
                    // Non-numeric input falls back to 2000 and shows an error toast; the settings
                    // are still saved and AIS restarted.
                    Integer.parseInt((String) newValue); // check if numeric
                    aisPort = (String) newValue;
                } catch (Exception e) {
                    aisPort = "2000";
                    getActivity().runOnUiThread(() -> MainActivity.showToastOnUi(getActivity(), getResources().getString(R.string.ais_port_err)));
                }
                saveSettings();
                updateSummaries();

                if (hasActivity())
                    getMainActivity().restartAis();

                return true;
            });

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container,
                    savedInstanceState);

            view.setBackgroundColor(getResources().getColor(R.color.Dropdown));
            view.setFitsSystemWindows(true);

            return view;
        }

        @Override
        public void onDestroy() {

            super.onDestroy();

            // Settings are saved once more on close. The timer is cancelled so its task stops
            // calling refreshLog for a closed screen.
            saveSettings();

            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Up navigation opens the settings overview screen.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }


        /**
         * Can be called from the Timer thread, so the view work is posted to the UI thread.
         * Nothing happens once the fragment has no activity.
         */
        public void refreshLog() {

            Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(() -> {

                ArrayList src = recentMessages;
                if (AisReceiver.enabled)
                    src = messageLog;

                if (src != null && !src.isEmpty()) {
                    try {
                        String text = "";
                        for (Object s : src) {
                            // Prepending puts the newest entry first, with a blank line between
                            // entries.
                            text = String.format("%s\r\n\r\n%s", (String) s, text);
                        }
                        setLastText(text);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Counts as connected if a message arrived within the last 30 seconds: 25000 ms
                // ago gives true, 31000 ms ago gives false.
                final long diffseconds = (System.currentTimeMillis() - lastMessageTime);
                updateStatus(diffseconds < 30000);
            });
        }

        /**
         * Picks the matching text and tinted icon for the given state; any failure is printed and
         * ignored.
         */
        public void updateStatus(final boolean online) {

            try {
                statusPreference.setSummaryText(getResources().getString(online ? R.string.sat_connected : R.string.sat_disconnected));
                statusPreference.setIcon(MarkerIcons.getDefaultTintedDrawable(online ? R.drawable.ic_ais : R.drawable.ic_ais_dis));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setLastText(final String msg) {
            lastPreference.setSummaryText(msg);
        }

        public void setVesselList(final String msg) {
            vesselListPreference.setSummaryText(msg);
        }

        /**
         * Posted to the UI thread because the Timer also calls it from its own thread; skipped
         * once the fragment has no activity.
         */
        public void updateSummaries() {
            Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(() -> {

                ipPreference.setSummary(aisHost);
                portPreference.setSummary(aisPort);
                charsetPreference.setSummary(AISSettings.charset);

            });
        }
    }

    /**
     * Must run before the fragment or loadSettings can reach MainActivity; until then those steps
     * are skipped.
     */
    public static void setMainActivity(MainActivity containerActivity) {
        activityRef = new WeakReference(containerActivity);
    }
}
