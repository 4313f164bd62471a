/*
 * A timer task that, on its first run, cancels its timer, fills the login form with the Apple
 * email and code, and tries an Apple login. If the login fails and a name is known, it switches
 * the form to registration with a generated username. Otherwise it shows a missing-name message
 * and clears the fields.
 */
package de.valrovan.navship.settings;

import app.map.AppLog;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.LoginPreference;

import java.util.Timer;
import java.util.TimerTask;

class PreferenceReadyTask extends TimerTask {
    final AccountManager manager;
    final Timer timer;
    final LoginPreference preference;
    final String mail;
    final String code;
    final String name;

    PreferenceReadyTask(AccountManager manager, Timer timer, LoginPreference preference, String mail,
                        String code, String name) {
        this.manager = manager;
        this.timer = timer;
        this.preference = preference;
        this.mail = mail;
        this.code = code;
        this.name = name;
    }

    @Override
    public void run() {
        AppLog.error("navshipauth", "CHECK PREFERENCE READY > YES");
        // Cancelling first means the repeating schedule runs this body only once.
        timer.cancel();
        // Timer threads are not the UI thread, so form changes are posted to the activity.
        AccountManager.getMainActivity().runOnUiThread(() -> {
            preference.setName(mail);
            preference.setPassword(code);
        });
        manager.loginWithApplePreference(() -> {
            AppLog.error("navshipauth", "failed permanently");
            AccountManager.getMainActivity().runOnUiThread(() -> {
                preference.setEmail(mail);
                //generate username
                if (name != null && !name.isEmpty()) {
                    //mark the username as auto generated for Apple
                    preference.setName(name.replace(" ", "_") + "_$!$");
                    // Mode 1 opens registration. A failed validation clears the fields and returns
                    // to mode 0.
                    preference.setMode(1);
                    manager.validateAndRegister("android apple", () -> {
                        preference.setName("");
                        preference.setPassword("");
                        preference.setMode(0);
                    }, preference);
                } else {
                    MainActivity.showMessage(AccountManager.getMainActivity().getString(R.string.message_login_apple_name_missing));
                    preference.setName("");
                    preference.setPassword("");
                }
            });
        }, preference);
    }
}
