/*
 * A form that sends an error report. The report holds the text from errorEdit, a contact address
 * for users not logged in, the map camera target, the device version, the language, debug HTML
 * and, when a bitmap was saved, a JPEG screenshot. submit checks the input and lets at most one
 * attempt through per ten seconds, then builds an ApiClient on a background thread.
 * appendScreenShot adds the image if there is one and then calls fireQuery, which posts the report
 * and, on success, shows a message and closes the activity. errorMessage and savedBitmap are
 * static and are read when the form is built or sent.
 */
package de.valrovan.navship.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.components.LocaleHelper;
import de.valrovan.navship.dialogs.ImageTextPreference;
import app.map.ApiClient;
import app.map.MarkerIcons;
import app.map.MapUtils;
import marker.render.FontOverride;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class ErrorSubmission extends PreferenceFragment {


    public static class ErrorPreferenceFragment extends PreferenceFragment {

        /**
         * Static, so submit reads the same objects that onCreate looked up; a null emailEdit marks
         * the logged-in path.
         */
        public static EditTextPreference errorEdit;
        public static EditTextPreference emailEdit;
        /**
         * Optional screenshot; when null, the report goes without one.
         */
        public static Bitmap savedBitmap;
        /** Text that the report form starts with, set by whoever opens it. */
        public static String errorMessage = "";

        private static WeakReference<MainActivity> mainActivity;

        public static void updateActivity(MainActivity mainActivity2) {
            mainActivity = new WeakReference<>(mainActivity2);
        }

        private static boolean isValidInstance() {
            return mainActivity != null && mainActivity.get() != null;
        }

        private static GoogleMap getInstanceMap() {
            // Only call after isValidInstance; a null map here means no camera position is
            // available.
            return mainActivity.get().mapView;
        }

        private static MainActivity getInstance() {
            return mainActivity.get();
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (rootView != null) {
                rootView.setBackgroundColor(getResources().getColor(R.color.background));
            }

            return rootView;
        }
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            MapUtils.statusBarSetColor(getActivity());

            addPreferencesFromResource(R.xml.pref_error);

            setHasOptionsMenu(true);

            errorEdit = (EditTextPreference) findPreference("errorEdit");
            // submit reads the summary, so a prefilled message is put into both the text and the
            // summary.
            if (!errorMessage.isEmpty()) {
                errorEdit.setText(errorMessage);
                errorEdit.setSummary(errorMessage);
            }

            // submit button
            final ImageTextPreference ok = (ImageTextPreference) findPreference("submit");
            ok.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.okay));




            // Logged-in users have no address field. emailEdit is then cleared, so an earlier
            // screen's field is not read, and the stored password is sent as the token instead.
            if (isValidInstance() && getInstance().accountSettings.isRealUsername(getInstance().accountSettings.username)) {
                emailEdit = null;
                try {
                    final PreferenceScreen screen = (PreferenceScreen) findPreference("error_pref_screen");
                    screen.removePreference((PreferenceCategory) findPreference("email_adress_label"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("navshiperrorsub", "Error 1005: " + e.getMessage());
                }
            } else {
                emailEdit = (EditTextPreference) findPreference("emailEdit");

                // Copies each new value into the summary, because submit reads the summary and not
                // the stored text.
                emailEdit.setOnPreferenceChangeListener((preference, newValue) -> {
                    String newVal = (String)newValue;
                    emailEdit.setSummary(newVal);
                    return true;
                });
            }



            errorEdit.setOnPreferenceChangeListener((preference, newValue) -> {
                String newVal = (String)newValue;
                errorEdit.setSummary(newVal);
                return true;
            });


            ok.setOnPreferenceClickListener(preference -> {
                submit();
                return true;
            });



        }


        /**
         * Camera target taken in submit and read later on the background thread; it stays at (0,0)
         * without a map.
         */
        LatLng latlng;

        private void appendScreenShot(final ApiClient apiCall) {

            if (savedBitmap != null) {
                // Works on an ARGB_4444 copy, so savedBitmap itself is not changed. JPEG quality
                // 40 and Base64 with NO_WRAP give one single-line string for the "screenshot"
                // parameter.
                final Bitmap tempBitmap = savedBitmap.copy(Bitmap.Config.ARGB_4444 ,true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                tempBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                byte[] byteArrayImage = baos.toByteArray();

                String encodedImage = Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);


                apiCall.addParam("screenshot", encodedImage);
                fireQuery(apiCall);
            } else {
                fireQuery(apiCall);
            }
        }

        /**
         * Time in milliseconds of the last attempt that passed; static, so the ten-second gap
         * holds across fragment instances. Example: after a pass at 0, a tap at 5000 fails 0 +
         * 10000 < 5000 and is ignored, while one at 10001 passes.
         */
        private static long sendMutex = 0;

        private void submit() {
            if ((sendMutex + 10000) < System.currentTimeMillis()) {
                sendMutex = System.currentTimeMillis();


                // The report text is errorEdit's summary, kept current by its change listener.
                final String error = errorEdit.getSummary().toString();

                String password = "";
                String email = "";

                if (emailEdit != null) {
                    email = emailEdit.getSummary().toString();
                } else {
                    password = General.premiumToken;

                }

                latlng = new LatLng(0.,0.);
                if (isValidInstance()) {
                    if (getInstanceMap() != null) {
                        latlng = getInstanceMap().getCameraPosition().target;

                    }
                }

                // Messages under six characters stop here with a message. The timestamp is already
                // set, so the next attempt waits the full gap.
                if (error.length() < 6) {
                    if (isValidInstance()) {
                        MainActivity.showMessage(getResources().getString(R.string.errorTransmit));
                    }
                    return;
                }

                // Logged in means a non-empty username other than "navship", "Anonymous" or "free
                // version", compared ignoring case.
                final boolean loggedIn = isValidInstance() && getInstance().accountSettings.username != null && (!getInstance().accountSettings.username.isEmpty() && !getInstance().accountSettings.username.equalsIgnoreCase("navship") && !getInstance().accountSettings.username.equalsIgnoreCase("Anonymous") && !getInstance().accountSettings.username.equalsIgnoreCase("free version"));

                if (!loggedIn && !email.isEmpty() && !(email.length() >= 5 && email.contains("@") && email.contains("."))) {
                    if (isValidInstance()) {
                        MainActivity.showMessage(getResources().getString(R.string.mailMissing));
                    }
                    return;
                }


               final String goodErr = email;
               final String goodPass = password;
               // The debug info follows two line breaks and a horizontal rule, as the message is
               // sent as HTML.
               final String goodSet = "<br><br><hr>" + General.getDebugInfoHtml();

                    AsyncTask.execute(() -> {
                        Log.e("navshiplanguagecode", LocaleHelper.getLanguage(getInstance()));

                        final ApiClient apiCall = new ApiClient();
                        // Logged in: the username, a space and the address, trimmed, so "skipper"
                        // with an empty address gives "skipper". Otherwise only the address is
                        // sent, which may be empty.
                        apiCall.addParam("username", loggedIn ? (getInstance().accountSettings.username + " " + goodErr).trim() : goodErr.trim());
                        // The token is added only when non-empty, which happens on the logged-in
                        // path.
                        if (!goodPass.isEmpty()) apiCall.addParam("token", goodPass);
                        apiCall.addParam("error", "ANDROID_ERROR");
                        apiCall.addParam("version", "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
                        apiCall.addParam("message", error + goodSet);
                        apiCall.addParam("position", latlng.toString());
                        apiCall.addParam("lang", LocaleHelper.getLanguage(getInstance()));

                        // The network call starts from this background thread; appendScreenShot
                        // adds the image first when one is present.
                        appendScreenShot(apiCall);
                    });
            }
        }

        private void fireQuery(final ApiClient apiCall) {
            // getResources throws once the fragment is detached, hence the try. The activity is
            // finished only while the fragment is still attached.
            apiCall.setOnSuccess(() -> {
                if (isValidInstance()) {
                    try {
                        MainActivity.showMessage(getResources().getString(R.string.errorReportSentSuccess));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (getActivity() != null) {
                    getActivity().finish();
                }
            });
            // On failure the form stays open, and a new attempt passes once ten seconds have gone
            // by since the last one.
            apiCall.setOnError(() -> {
                if (isValidInstance()) {
                    try {
                        MainActivity.showMessage(getResources().getString(R.string.errorReportSentFailed));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            apiCall.post("addError.php");
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            final int id = item.getItemId();

            // The Up arrow starts SettingView as a new activity; returning true marks the item as
            // handled.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }


            return super.onOptionsItemSelected(item);
        }



    }


}
