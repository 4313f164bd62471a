/*
 * Keeps the signed-in account's name, server premium string, plan label and two expiry values, and
 * runs the account requests: email login, Google and Apple sign-in, registration, password reset,
 * premium lookup and deletion. Each request builds an ApiClient and posts it. Its success callback
 * reads the reply and hands it to a handle...Response method, which updates the fields, writes
 * them with savePremiumState, reloads them with loadPremiumState and refreshes the activity and
 * account screen. The activity, settings view and account fragment are held in static weak
 * references that their setters must fill first, and most methods do nothing once the activity is
 * gone. State is kept as one '#'-separated line in a fixed field order.
 */
package de.valrovan.navship.settings;

import de.valrovan.navship.components.LocaleHelper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.api.ApiException;
import app.map.AppLog;
import app.map.AppState;
import com.google.android.gms.auth.GoogleAuthUtil;


import app.map.ApiClient;

import android.os.AsyncTask;
import android.os.StrictMode;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.LoginPreference;
import de.valrovan.navship.drawers.NavigationDrawerFragment;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {
    /**
     * Raw premium value from the server. Every check uses contains("premium"), so any value
     * holding that word unlocks features, and "none" is the logged-out value.
     */
    public String premium = "none";
    public String username = "";
    /**
     * Local plan label. updatePremiumFlags also tests it for "premium", and loadPremiumState
     * replaces it with "none" whenever no coupon expiry is stored.
     */
    public String plan = "free version";
    /**
     * Set from the server's "until" date through AppState.parseDateTime and persisted as the fifth
     * field. Zero means no account expiry.
     */
    public long accountValidUntil = 0;
    /**
     * Zero means no coupon. loadPremiumState compares a non-zero value against the current time in
     * seconds and clears it once passed.
     */
    public long couponValidUntil = 0;
    public LoginPreference loginPreference;
    /** Set while a login dialog is open and no login has finished. */
    public boolean loginPending;

    /**
     * Weak so this manager does not keep the screens alive. Each stays null until its static
     * setter runs, which is why the is...Alive checks test for null first.
     */
    private static WeakReference mainActivityRef;
    private static WeakReference settingViewRef;
    private static WeakReference accountFragmentRef;

    /**
     * mainActivityRef is dereferenced here without a null check, so setMainActivity must run
     * before an instance is created.
     */
    public AccountManager() {
        loginPreference = new LoginPreference(getMainActivity(), null);
    }

    /**
     * Called by fetchPremiumStatus when the server reports a valid premium. The state is persisted
     * first, then the flags are applied, then the activity's features are refreshed.
     */
    private void activatePremium(String validUntil) {
        AppLog.debug("navshippremium", "validUntil is incoming: " + validUntil);
        plan = "full premium";
        accountValidUntil = AppState.parseDateTime(validUntil);
        AppLog.debug("navshippremium", "premium_coupon_validity: " + accountValidUntil);
        savePremiumState();
        updatePremiumFlags();
        if (isActivityAlive()) getMainActivity().refreshPremiumFeatures();
    }

    /**
     * The cast is unchecked and the reference may be null, so callers guard with
     * isAccountFragmentAlive.
     */
    private static MyAccount.MyAccountPreferenceFragment getAccountFragment() {
        return (MyAccount.MyAccountPreferenceFragment) accountFragmentRef.get();
    }

    /**
     * Package-private so PreferenceReadyTask can reach the activity. It throws if setMainActivity
     * was never called.
     */
    static MainActivity getMainActivity() {
        return (MainActivity) mainActivityRef.get();
    }

    private static SettingView getSettingView() {
        return (SettingView) settingViewRef.get();
    }

    /**
     * Reads the reply as ISO-8859-1 lines joined with '\n'. A read failure returns without any
     * message.
     */
    private void handleResetResponse(ApiClient client) {
        if (isActivityAlive()) {
            BufferedReader reader;
            String result = "";
            try {
                reader = new BufferedReader(new InputStreamReader(client.getResponseStream(), StandardCharsets.ISO_8859_1), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } finally {
                    // Closes the client's response stream whether or not reading finished.
                    client.getResponseStream().close();
                }
                result = sb.toString();
                AppLog.debug("navshipaccount","Res " + result);

            } catch (Exception e) {
                return;
            }
            try {
                JSONObject json_data = new JSONObject(result);
                if (isActivityAlive()) {
                    // Only a "status" of "ok", in any case, counts as sent. Any other parsable
                    // reply shows the failure toast, and unparsable text is only logged.
                    if (json_data.has("status") && ((String) json_data.get("status")).equalsIgnoreCase("ok")) {
                        MainActivity.showToastOnUi(getMainActivity(), getMainActivity().getResources().getString(R.string.account_service_sent_reset));
                    } else {
                        MainActivity.showToastOnUi(getMainActivity(), getMainActivity().getResources().getString(R.string.account_service_sent_failed));
                    }
                }
            } catch (JSONException e) {
                AppLog.error("navshipaccount","Error parsing data "+e);
            }
        }
    }

    /**
     * Shared by email, Google and Apple login. socialLogin marks the Google and Apple paths, which
     * skip the error toast and the email comparison at the end. onSuccess and onFail are posted
     * through the activity's runOnUiThread.
     */
    private void handleLoginResponse(ApiClient client, String mailInput, boolean socialLogin, Runnable onSuccess, Runnable onFail) {
        BufferedReader reader;
        String result = "";
        try {
            reader = new BufferedReader(new InputStreamReader(client.getResponseStream(), StandardCharsets.ISO_8859_1), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                client.getResponseStream().close();
            }
            result = sb.toString();
            AppLog.debug("navshipauth","Res " + result);
        } catch (Exception e) {
            AppLog.error("navshipauth", "failed 1");
            // A read failure posts onFail at once, before any parsing.
            getMainActivity().runOnUiThread(onFail);
            return;
        }
        String usernameReceived = "";
        String emailReceived = "";
        try {
            // Wraps a bare object so that object and array replies both parse as an array. For
            // example {"token":"t"} becomes [{"token":"t"}]. Only the first element is used, and
            // an empty array changes nothing.
            if(!result.startsWith("[")) {
                result = "[" + result + "]";
            }
            JSONArray jsonList = new JSONArray(result);
            if(jsonList.length() > 0) {
                JSONObject json_data = jsonList.getJSONObject(0);
                // A non-empty "error" stops here with onFail only while the activity is alive.
                // Otherwise parsing goes on with the same object.
                if(json_data.has("error")) {
                    String error = (String) json_data.get("error");
                    if (!error.isEmpty()) {
                        if(isActivityAlive()){
                            if(!socialLogin) {
                                MainActivity.showToastOnUi(getMainActivity(), localizeError(error));
                            }
                            getMainActivity().runOnUiThread(onFail);
                            AppLog.error("navshipauth", "failed 2");
                            return;
                        }
                    }
                }
                //parse authentification token
                String premiumToken = "";
                // The whole raw reply is searched for the text "alterpassword". If it appears,
                // that key's value becomes the token in place of "token". A missing key throws
                // JSONException and ends in the "failed 3" path.
                if(result.contains("alterpassword")) premiumToken = (String) json_data.get("alterpassword");
                else premiumToken = (String) json_data.get("token");
                if (json_data.has("username")) {
                    usernameReceived = (String) json_data.get("username");
                }
                if (json_data.has("email")) {
                    emailReceived = (String) json_data.get("email");
                }
                AppLog.debug("navshipaccount","all okay with login");
                // "premium" is required. Its absence throws JSONException before any state is
                // stored.
                premium = (String) json_data.get("premium");
                username = usernameReceived;
                AppLog.error("navshipaccount","PREMIUM: " + premium + ", USERNAME: " + username
                        + ", json_data: " + json_data);
                if(isActivityAlive()) {
                    getMainActivity().setUserRole(username);
                    if (premium.contains("premium")) {
                        getMainActivity().collisionCheckEnabled = true;
                        if (isActivityAlive()) {
                            getMainActivity().enablePremium();
                        }
                    }
                }
                // The save-then-load round trip runs loadPremiumState's expiry rules on the new
                // values and rewrites the file in normalized form.
                savePremiumState();
                loadPremiumState();
                if(isAccountFragmentAlive()) {
                    getAccountFragment().updatePremiumView();
                }
                if(isActivityAlive()) getMainActivity().refreshPremiumFeatures();
                // The token is kept in General and persisted, so later premium lookups and account
                // deletion can send it.
                General.premiumToken = premiumToken;
                General.saveSettings();
                if(isActivityAlive()) getMainActivity().fetchBoats(false);
            }
        } catch (JSONException e) {
            AppLog.error("navshipauth","Error parsing data "+e);
            if(isActivityAlive()) getMainActivity().runOnUiThread(onFail);
            AppLog.error("navshipauth", "failed 3");
            return;
        }
        AppLog.error("navshipauth","login email present: " + (mailInput != null));
        AppLog.error("navshipauth","login username: " + usernameReceived);
        AppLog.error("navshipauth","login result length: " + result.length());
        if(isActivityAlive()) {
            if (socialLogin || (mailInput != null && mailInput.equalsIgnoreCase(emailReceived))) {
                AppLog.error("navshipauth", "success END");
                getMainActivity().runOnUiThread(onSuccess);
            } else {
                AppLog.error("navshipauth", "failed END");
                getMainActivity().runOnUiThread(onFail);
            }
        }
    }

    /**
     * Unlike login, the reply must be a single JSON object. Errors are shown as localized toasts
     * and never reach a callback; the form is re-enabled by registerOnServer.
     */
    private void handleRegisterResponse(ApiClient client) {
        BufferedReader reader;
        String result = "";
        try {
            reader = new BufferedReader(new InputStreamReader(client.getResponseStream(), StandardCharsets.ISO_8859_1), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                client.getResponseStream().close();
            }
            result = sb.toString();
            AppLog.debug("navshipaccount","Res " + result);
        } catch (Exception e) {
            AppLog.error("navshipaccount","Error reading response " + e);
            if(isActivityAlive()) MainActivity.showToastOnUi(getMainActivity(), getMainActivity().getResources().getString(R.string.account_register_failed_unknown));
            return;
        }
        try {
            JSONObject json_data = new JSONObject(result);
            if(json_data.has("error")) {
                String error = (String) json_data.get("error");
                if(!error.isEmpty()) {
                    if(isActivityAlive()) MainActivity.showToastOnUi(getMainActivity(), localizeError(error));
                    return;
                }
            }
            // Both "username" and "token" are required. Either one missing throws and is only
            // logged.
            String usernameReceived = (String) json_data.get("username");
            String premiumToken = (String) json_data.get("token");
            AppLog.debug("navshipaccount","all okay with register");
            // A fresh registration always starts with a free premium value.
            premium = "free version";
            username= usernameReceived;
            AppLog.error("navshipaccount","PREMIUM: " + premium + ", USERNAME: "+username
                    + ", json_data: " + json_data);
            if(isActivityAlive()) {
                getMainActivity().setUserRole(username);
                getMainActivity().refreshPremiumFeatures();
                if (premium.contains("premium")) {
                    getMainActivity().collisionCheckEnabled = true;
                    getMainActivity().enablePremium();
                }
            }
            // Same save-then-load round trip as in login, so the stored line is normalized before
            // the token is saved.
            savePremiumState();
            loadPremiumState();
            if(isAccountFragmentAlive()) {
                getAccountFragment().updatePremiumView();
            }
            General.premiumToken = premiumToken;
            General.saveSettings();
        } catch (JSONException e) {
            AppLog.error("navshipaccount","Error parsing data "+e);
        }
    }

    /**
     * Appends a fixed suffix, hashes with SHA-512 and returns the 64 digest bytes as 128 lowercase
     * hex characters.
     */
    private static String hashPassword(String password) {
        password = password + "<PASSWORD_SALT>";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // getBytes() uses the platform default charset, so non-ASCII passwords depend on it.
            md.update(password.getBytes());
            byte byteData[] = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte value : byteData) {
                // Masking with 0xff turns negative bytes into 0–255, and the loop below left-pads
                // to two digits. For example, byte 0x0A gives "a", which becomes "0a".
                StringBuilder hexBuilder = new StringBuilder(Integer.toHexString(0xff & value));
                while (hexBuilder.length() < 2) {
                    hexBuilder.insert(0, '0');
                }
                sb.append(hexBuilder);
            }
            return String.valueOf(sb);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // If SHA-512 is unavailable, the salted input is returned unhashed.
            return password;
        }

    }

    /**
     * True only after the setter ran and the fragment has not been collected. The two checks below
     * follow the same rule.
     */
    private static boolean isAccountFragmentAlive() {
        return accountFragmentRef != null && accountFragmentRef.get() != null;
    }

    private static boolean isActivityAlive() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    private static boolean isSettingViewAlive() {
        return settingViewRef != null && settingViewRef.get() != null;
    }

    /**
     * Maps the server's German error texts to localized strings, and any other text to the generic
     * unknown-error string. The raw text is returned only when the activity is gone or the lookup
     * throws.
     */
    private String localizeError(String error) {
        if(isActivityAlive()) {
            try {
                switch(error) {
                    case "Email bereits registriert.":
                        return getMainActivity().getResources().getString(R.string.account_register_failed_email);
                    case "Username ist zu kurz.":
                        return getMainActivity().getResources().getString(R.string.account_register_failed_short);
                    case "Username ist zu lang.":
                        return getMainActivity().getResources().getString(R.string.account_register_failed_long);
                    case "Username bereits vergeben.":
                        return getMainActivity().getResources().getString(R.string.account_register_failed_taken);
                    case "Email ist ungueltig.":
                        return getMainActivity().getResources().getString(R.string.account_register_failed_invalid);
                    case "Username enth\u00e4lt illegale Zeichen.":
                        return getMainActivity().getResources().getString(R.string.account_register_failed_illegal);
                    default:
                        return getMainActivity().getResources().getString(R.string.account_register_failed_unknown);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return error;
    }

    /**
     * Each call replaces the previous reference.
     */
    public static void setAccountFragment(MyAccount.MyAccountPreferenceFragment accFragment) {
        AccountManager.accountFragmentRef = new WeakReference(accFragment);
    }

    public void setLoginPending(boolean pending) {
        loginPending = pending;
    }

    public static void setMainActivity(MainActivity activity) {
        AccountManager.mainActivityRef = new WeakReference(activity);
    }

    public static void setSettingView(SettingView settingView) {
        AccountManager.settingViewRef = new WeakReference(settingView);
    }

    /**
     * Replaces the calling thread's StrictMode policy with one that permits network access. The
     * same pattern is used in each request method below.
     */
    public void loginWithApple(String code, Runnable onSuccess, Runnable onFail) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        final ApiClient client = new ApiClient();
        client.addParam("code", code);

        AppLog.error("navshipauth","CALL https://routing.service.example/login_by_apple.php");

        // A null mail plus socialLogin true makes handleLoginResponse skip the email match.
        client.setOnSuccess(() -> {
            AppLog.error("navshipauth","response is valid, handle query result");
            handleLoginResponse(client, null, true, onSuccess, onFail);
        });
        // Transport errors call onFail directly, not through runOnUiThread.
        client.setOnError(onFail);
        client.post("https://routing.service.example/login_by_apple.php");
    }

    public void loginWithGoogle(String googleToken, Runnable onSuccess, Runnable onFail) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        final ApiClient client = new ApiClient();
        client.addParam("accessToken", googleToken);

        AppLog.error("navshipauth","CALL https://routing.service.example/login_by_google.php");

        client.setOnError(onFail);
        client.setOnSuccess(() -> {
            // Same handling as the Apple login: socialLogin with no mail to compare.
            handleLoginResponse(client, null, true, onSuccess, onFail);
        });
        client.post("https://routing.service.example/login_by_google.php");
    }

    /**
     * Posts to the deletion endpoint twice. The first request carries no parameters and only logs
     * on success.
     */
    void deleteAccount() {
        final ApiClient client = new ApiClient();
        client.setOnSuccess(() -> AppLog.debug("navshiptag", "deleted account success"));
        client.post("https://service.example/deleteAccountByToken.php");
        final ApiClient client2 = new ApiClient();
        client2.addParam("token", General.premiumToken);
        // The second request sends the stored token. A silent logout clears local state without
        // the logged-out toast, so the deletion toast is the only message.
        client2.setOnSuccess(() -> {
            logout(true);
            MainActivity.showToastOnUi(getMainActivity(),
                    getMainActivity().getResources().getString(R.string.message_account_delete_successful));
        });
        client2.post("https://service.example/deleteAccountByToken.php");
    }

    /**
     * The loginPreference parameter shadows the field. The language code is sent in lowercase, and
     * the dialog returns to mode 0 after the reply is handled.
     */
    public void requestPasswordReset(String mail, LoginPreference loginPreference) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        ApiClient client = new ApiClient();
        client.addParam("mail", mail);
        client.addParam("hl", LocaleHelper.getLanguage(getMainActivity()).toLowerCase());
        client.setOnSuccess(() -> {
            handleResetResponse(client);
            loginPreference.setMode(0);
        });
        client.post("https://routing.service.example/pwreset.php");
    }

    /**
     * First asks the activity for cached store purchases. Then, on a background thread, the
     * account server is queried only when a non-empty token is stored.
     */
    public void fetchPremiumStatus() {
        if(isActivityAlive()) getMainActivity().queryCachedPurchases();
        AsyncTask.execute(() -> {
            if(General.premiumToken != null && !General.premiumToken.isEmpty()) {
                AppLog.debug("navshippremium", "get premium from account");
                ApiClient client = new ApiClient();
                client.addParam("token", General.premiumToken);
                client.setOnSuccess(() -> {
                    String result = ApiClient.readResponse(client);
                    if (!result.isEmpty()) {
                        AppLog.debug("navshippremium", "Res " + result);
                        try {
                            JSONObject json_data = new JSONObject(result);
                            // getString throws when "code" is missing, which also skips the status
                            // check. Nothing changes and the error is only logged.
                            String code = json_data.getString("code");
                            if (!code.isEmpty()) {
                                MyAccount.placeholder = code;
                            }
                            String status = json_data.getString("status");
                            // Only "valid" together with a non-empty "until" activates premium.
                            // Any other status leaves the current state as it is, so this lookup
                            // never downgrades.
                            if (status.equalsIgnoreCase("valid")) {
                                String validUntil = json_data.getString("until");
                                if (!validUntil.isEmpty()) {
                                    activatePremium(validUntil);
                                }
                            } else {
                                AppLog.debug("navshippremium", "no valid premium in account");
                            }
                        } catch (JSONException e) {
                            AppLog.error("navshippremium", "Error parsing data " + e);
                        }
                    }
                });
                client.post("premium/get.php");
            }
        });
    }

    /**
     * Runs after a Google sign-in. After 10 ms it fetches an OAuth token with the profile scope
     * and opens the account screen. After a further 1000 ms it tries a Google login with the email
     * as name and the token as password, and registers if that fails.
     */
    public void handleGoogleAccount(GoogleSignInAccount account, LoginPreference loginPreference) {
        if(isActivityAlive()) {
            AppLog.debug("navshipauth", "account name: " + account.getDisplayName());
            AppLog.debug("navshipauth", "account mail: " + account.getEmail());
            AppLog.debug("navshipauth", "account token present: " + (account.getIdToken() != null));
            AppLog.debug("navshipauth", "auth code present: " + (account.getServerAuthCode() != null));

            getMainActivity().runDelayed(10, () -> {
                if (isActivityAlive() && account.getAccount() != null) {
                    try {
                        String token = GoogleAuthUtil.getToken(getMainActivity(), account.getAccount(), "oauth2:profile");
                        AppLog.debug("navshipauth", "TOKEN received: " + (token != null));
                        getMainActivity().openSettingsFragment(MyAccount.MyAccountPreferenceFragment.class.getName(),
                                getMainActivity().getResources().getString(R.string.activity_title_account), true, false);
                        getMainActivity().runDelayed(1000, () -> {
                            loginPreference.setName(account.getEmail());
                            loginPreference.setPassword(token);
                            loginWithGooglePreference(() -> {
                                loginPreference.setEmail(account.getEmail());
                                if (account.getDisplayName() != null) {
                                    //mark the username as auto generated for Google
                                    loginPreference.setName(account.getDisplayName().replace(" ", "_") + "_$!$");
                                }
                                loginPreference.setMode(1);
                                // Mode 1 switches the dialog to registration. A failed validation
                                // clears name and password and returns to mode 0.
                                validateAndRegister("android google", () -> {
                                    loginPreference.setName("");
                                    loginPreference.setPassword("");
                                    loginPreference.setMode(0);
                                }, loginPreference);
                            }, loginPreference);
                        }, true);
                    } catch (Exception e) {
                        // Any failure while fetching the token or opening the screen ends in the
                        // login-failed toast.
                        AppLog.debug("navshipauth", "TOKEN ERR: " + e.getMessage());
                        if (isActivityAlive()) {
                            MainActivity.showToastOnUi(getMainActivity(), getMainActivity().getResources().getString(R.string.account_login_failed));
                        }
                    }
                }
            }, false);
        }
    }

    /**
     * Apple counterpart of handleGoogleAccount. After 10 ms it opens the account screen and starts
     * a timer whose task first runs after 1000 ms and then every 1000 ms until the task cancels
     * it.
     */
    public void handleAppleAccount(String name, String email, String code, LoginPreference loginPreference) {
        if(isActivityAlive()) {
            AppLog.debug("navshipauth", "apple account name: " + name);
            AppLog.debug("navshipauth", "apple account mail: " + email);
            AppLog.debug("navshipauth", "apple account code present: " + (code != null));

            getMainActivity().runDelayed(10, () -> {
                try {
                    getMainActivity().openSettingsFragment(MyAccount.MyAccountPreferenceFragment.class.getName(),
                            getMainActivity().getResources().getString(R.string.activity_title_account), true, false);
                    Timer timer = new Timer();
                    timer.schedule(new PreferenceReadyTask(this, timer, loginPreference, email, code, name), 1000, 1000);

                } catch (Exception e) {
                    AppLog.debug("navshipauth", "TOKEN ERR: " + e.getMessage());
                    // Unlike the Google path, errors here are rethrown after logging.
                    throw new RuntimeException(e);
                }
            }, false);
        }
    }

    /**
     * When offline, only the notice is shown and onFail is not run. Otherwise the form stays
     * disabled until either callback re-enables it. In the Apple flow, onFail starts registration.
     */
    public void loginWithApplePreference(Runnable onFail, LoginPreference loginPreference) {
        if(isActivityAlive()) {
            if (General.offline) {
                getMainActivity().showOfflineNotice();
            } else {
                loginPreference.setEnabled(false);
                loginWithApple(loginPreference.getPassword(), () -> {
                    AppLog.error("navshipauth", "successful response from server");
                    loginPreference.setMode(0);
                    getMainActivity().updateDrawerHeader();
                    fetchPremiumStatus();
                    loginPreference.setEnabled(true);
                }, () -> {
                    AppLog.error("navshipauth", "failed response from server");
                    loginPreference.setEnabled(true);
                    getMainActivity().runOnUiThread(onFail);
                });
            }
        }
    }

    /**
     * Same flow as the Apple version, using the stored Google token as the password.
     */
    public void loginWithGooglePreference(Runnable onFail, LoginPreference loginPreference) {
        if(isActivityAlive()) {
            if (General.offline) {
                getMainActivity().showOfflineNotice();
            } else {
                loginPreference.setEnabled(false);
                loginWithGoogle(loginPreference.getPassword(), () -> {
                    loginPreference.setMode(0);
                    getMainActivity().updateDrawerHeader();
                    fetchPremiumStatus();
                    loginPreference.setEnabled(true);
                }, () -> {
                    getMainActivity().runOnUiThread(onFail);
                    loginPreference.setEnabled(true);
                });
            }
        }
    }

    public void loginWithEmail(LoginPreference loginPreference) {
        if(isActivityAlive()) {
            if (General.offline) {
                getMainActivity().showOfflineNotice();
            } else {
                getMainActivity().runOnUiThread(() -> loginPreference.setEnabled(false));
                loginWithEmailPassword(loginPreference.getEmail().trim().replace(" ", ""), loginPreference.getPassword(), () -> {
                    loginPreference.setMode(0);
                    getMainActivity().updateDrawerHeader();
                    fetchPremiumStatus();
                    getMainActivity().runOnUiThread(() -> loginPreference.setEnabled(true));
                }, () -> {
                    if (isActivityAlive()) {
                        MainActivity.showMessage(getMainActivity().getResources().getString(R.string.account_login_failed));
                        getMainActivity().runOnUiThread(() -> loginPreference.setEnabled(true));
                    }
                });
            }
        }
    }

    /**
     * Spaces in the email are removed before the reset request.
     */
    public void resetPassword(LoginPreference loginPreference) {
        if(isActivityAlive()) {
            if (General.offline) {
                getMainActivity().showOfflineNotice();
            } else {
                requestPasswordReset(loginPreference.getEmail().replace(" ", ""), loginPreference);
            }
        }
    }

    /**
     * Checks run in order: offline, password against confirmation, then length. Each failure posts
     * onFail. Server-side registration errors do not call onFail.
     */
    public void validateAndRegister(String origin, Runnable onFail, LoginPreference loginPreference) {
        if(isActivityAlive()) {
            if (General.offline) {
                getMainActivity().showOfflineNotice();
                getMainActivity().runOnUiThread(onFail);
            } else {
                if(!loginPreference.getPassword().equals(loginPreference.getConfirm())) {
                    MainActivity.showToastOnUi(getMainActivity(), getMainActivity().getResources().getString(R.string.account_password_missmatch));
                    getMainActivity().runOnUiThread(onFail);
                }else {
                    // At least 6 characters: "abcde" is rejected and "abcdef" passes. The password
                    // is not trimmed.
                    if(loginPreference.getPassword().length() < 6) {
                        MainActivity.showToastOnUi(getMainActivity(), getMainActivity().getResources().getString(R.string.account_password_too_short));
                        getMainActivity().runOnUiThread(onFail);
                    } else {
                        loginPreference.setEnabled(false);
                        registerOnServer(loginPreference.getName().replace(" ", ""),
                                loginPreference.getEmail().replace(" ", ""),
                                loginPreference.getPassword(),
                                origin, loginPreference);
                    }
                }
            }
        }
    }

    /**
     * Uses the loginPreference created in the constructor. A failed sign-in is only logged.
     */
    public void onGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = (GoogleSignInAccount) completedTask.getResult(ApiException.class);
            handleGoogleAccount(account, loginPreference);

        } catch (ApiException e) {
            AppLog.debug("navshipauth", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Reads the first line of the login file and splits it on '#'. The first two fields are
     * required; if either is missing, the outer catch logs the error and the fields are left
     * partly updated. A parse error in the three optional fields resets plan and both expiries.
     */
    public void loadPremiumState() {
        if(isActivityAlive()) {
            File loginFile = new File(getMainActivity().loginFilePath);
            if (loginFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(loginFile);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                    Scanner scan = new Scanner(reader.readLine());
                    reader.close();
                    scan.useDelimiter("#");
                    username = scan.next(); //name
                    premium = scan.next(); //ver
                    try {
                        if (scan.hasNext()) plan = scan.next();
                        if (scan.hasNext()) couponValidUntil = Long.parseLong(scan.next());
                        if (scan.hasNext()) accountValidUntil = Long.parseLong(scan.next());
                    } catch (Exception e) {
                        AppLog.error("navshippremium", "PARSE ERROR " + e.getMessage());

                        plan = "free version";
                        couponValidUntil = 0;
                        accountValidUntil = 0;
                    }
                    // Seconds since the epoch. With couponValidUntil 1000 and now 2000, the plan
                    // drops to "free version" and a toast is shown.
                    long nowDate = System.currentTimeMillis() / 1000;
                    AppLog.debug("navshippremium", "Premium validity CPN " + couponValidUntil);
                    AppLog.debug("navshippremium", "Premium validity ACC " + accountValidUntil);
                    AppLog.debug("navshippremium", "Now is " + nowDate);
                    if (couponValidUntil > 0) {
                        if (nowDate > couponValidUntil) {
                            plan = "free version";
                            couponValidUntil = 0;
                            AppLog.debug("navshippremium", "Premium is outdated");
                            MainActivity.showToastOnUi(getMainActivity(), getMainActivity().getResources().getString(R.string.dialog_premium_outdated));
                        }
                    } else {
                        plan = "none";
                    }
                    getMainActivity().setUserRole(username);
                    AppLog.debug("navshippremium", "VER_ " + premium);
                    AppLog.debug("navshippremium", "Premium restored? " + plan + ", " + couponValidUntil);
                    // Flags are applied, then the file is rewritten with the normalized values.
                    updatePremiumFlags();
                    savePremiumState();
                    scan.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error("navshippremium", "ERR: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the login file and resets the name, profile image, premium value, account expiry and
     * token. The plan and coupon expiry are kept.
     */
    public void logout(boolean silent) {
        if(isActivityAlive()) {
            File r = new File(getMainActivity().loginFilePath);
            if (r.exists()) {
                r.delete();
            }
            username = "NavShip";
            NavigationDrawerFragment.profileImage = null;
            premium = "none";
            accountValidUntil = 0;
            getMainActivity().setUserRole("NavShip");
            getMainActivity().refreshPremiumFeatures();
            getMainActivity().loadBannerAd();
            General.premiumToken = "";
            General.saveSettings();
            // Writes the login file again with the reset values right after it was deleted.
            savePremiumState();
            // A silent logout skips the account screen refresh and the toast.
            if(!silent) {
                if (isAccountFragmentAlive()) {
                    getAccountFragment().updatePremiumView();
                }
                if (isSettingViewAlive()) {
                    MainActivity.showToastOnUi(getSettingView(), getSettingView().getResources().
                            getString(R.string.account_service_logged_out));
                }
            }
        }
    }

    /**
     * Uses the same 23-round hashing as loginWithEmailPassword, so both send the same derived
     * password.
     */
    public void registerOnServer(String usernameInput, String emailInput, String passwordInput,
                                 String origin, LoginPreference loginPreference) {
        //set proprietary back-end password
        for(int i = 0; i < 23; i++) passwordInput = hashPassword(passwordInput);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        final ApiClient client = new ApiClient();
        client.addParam("username", usernameInput);
        client.addParam("email", emailInput);
        client.addParam("password", passwordInput);
        client.addParam("origin", origin);
        client.addParam("lang", LocaleHelper.getLanguage(getMainActivity()).toLowerCase());
        // Re-enables the form on the UI thread on both success and error, but only while the
        // activity is alive.
        Runnable enableForm = () -> {
            if (isActivityAlive()) getMainActivity().runOnUiThread(() -> loginPreference.setEnabled(true));
        };
        client.setOnSuccess(() -> {
            // The dialog is set to mode 0 before the reply is parsed, even if the reply turns out
            // to be an error.
            loginPreference.setMode(0);
            handleRegisterResponse(client);
            enableForm.run();
        });
        client.setOnError(enableForm);
        client.post("https://routing.service.example/register.php");
    }

    /**
     * Overwrites the file with five fields, each followed by '#'. For example: "sam#premium#full
     * premium#0#5000#". loadPremiumState reads them back in this order.
     */
    public void savePremiumState() {
        try {
            if(isActivityAlive()) {
                FileOutputStream fos = new FileOutputStream(getMainActivity().loginFilePath);
                fos.write((username + "#").getBytes());
                fos.write((premium + "#").getBytes());
                fos.write((plan + "#").getBytes());
                fos.write((couponValidUntil + "#").getBytes());
                fos.write((accountValidUntil + "#").getBytes());
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the activity's accountSettings rather than this instance. It only ever enables
     * features and never turns them off.
     */
    public void updatePremiumFlags() {
        if(isActivityAlive()) {
            if (getMainActivity().accountSettings.premium.contains("premium") || getMainActivity().accountSettings.plan.contains("premium")) {
                getMainActivity().collisionCheckEnabled = true;
                getMainActivity().enablePremium();
            }
        }
    }

    /**
     * False for empty, placeholder and default names, and for any name of 3 characters or fewer:
     * "abc" is false, "abcd" is true.
     */
    boolean isRealUsername(String username) {
        return !(username.isEmpty() || username.equals("none") || username.equals("Anonymous")
                || username.equals("NavShip") || username.equals("free version") || username.length() <= 3);
    }

    /**
     * True if either expiry is later than System.currentTimeMillis().
     */
    boolean isPremiumActive() {
        long now = System.currentTimeMillis();
        AppLog.debug("navshippremium", "NOW " + now);
        return (couponValidUntil > now || accountValidUntil > now);
    }

    /**
     * The identifier is sent as "email", and handleLoginResponse compares the server's email
     * against this same value.
     */
    public void loginWithEmailPassword(String username, String password, Runnable onSuccess, Runnable onFail) {
        //set proprietary back-end password
        for(int i = 0; i < 23; i++) password = hashPassword(password);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        final ApiClient client = new ApiClient();
        client.addParam("email", username);
        client.addParam("password", password);

        AppLog.error("navshipauth","CALL: " + username);

        client.setOnSuccess(() -> handleLoginResponse(client, username, false, onSuccess, onFail));
        client.setOnError(onFail);
        client.post("verifyApp.php");
    }
}
