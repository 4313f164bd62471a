/*
 * Account form row that switches between email login, sign-up and password reset inside one
 * inflated layout, with buttons for Google sign-in and a browser-based sign-in. onCreateView
 * inflates the layout and builds the Google sign-in client. onBindView then, on the main
 * activity's UI thread, looks up every widget, wires the listeners and calls setMode(0), which
 * lays out the login form. Two static weak references, set through setSettingsFragment and
 * setMainActivity, reach the settings screen and the activity that owns the account logic. Most
 * actions are skipped while the matching reference is unset or cleared. The primary button hands
 * this preference to accountSettings, which reads the fields back through the getters.
 */
package de.valrovan.navship.dialogs;

import app.map.AppLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.MyAccount;

import java.lang.ref.WeakReference;

public class LoginPreference extends Preference {
    /**
     * Static, so shared by all instances and replaced by each setter call.
     */
    private static WeakReference settingsFragmentRef;
    private static WeakReference mainActivityRef;

    private EditText emailField;
    private EditText passwordField;
    private EditText confirmField;
    private Button primaryButton;
    private EditText nameField;
    private Button switchModeButton;
    private Button resetButton;
    public GoogleSignInClient signInClient;
    /**
     * Must be set before the row is bound: bindViews attaches it to the password field only if it
     * is already non-null.
     */
    private View.OnKeyListener keyListener;

    private TextView headerText;
    private LinearLayout formLayout;
    private Button googleButton;
    private Button appleButton;

    /**
     * 0 is login, 1 is sign-up, 2 is password reset, matching the choices in rebuildForm and in
     * the primary button's listener.
     */
    private int mode = 0;

    private static MyAccount.MyAccountPreferenceFragment getSettingsFragment() {
        return (MyAccount.MyAccountPreferenceFragment) settingsFragmentRef.get();
    }

    private static MainActivity getMainActivity() {
        return (MainActivity) mainActivityRef.get();
    }

    private static boolean isSettingsAlive() {
        return settingsFragmentRef != null && settingsFragmentRef.get() != null;
    }

    private static boolean isActivityAlive() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    public static void setSettingsFragment(MyAccount.MyAccountPreferenceFragment frag) {
        settingsFragmentRef = new WeakReference(frag);
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivityRef = new WeakReference(activity);
    }

    public LoginPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The getters return an empty string rather than null before the row is bound, so callers can
     * read them at any time.
     */
    public String getEmail() {
        if (emailField != null) {
            return emailField.getText().toString();
        }
        return "";
    }

    public String getPassword() {
        if (passwordField != null) {
            return passwordField.getText().toString();
        }
        return "";
    }

    public String getConfirm() {
        if (confirmField != null) {
            return confirmField.getText().toString();
        }
        return "";
    }

    public String getName() {
        if (nameField != null) {
            return nameField.getText().toString();
        }
        return "";
    }

    public boolean isLoginMode() {
        return mode == 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (nameField != null) {
            nameField.setEnabled(enabled);
        }

        if (emailField != null) {
            emailField.setEnabled(enabled);
        }

        if (passwordField != null) {
            passwordField.setEnabled(enabled);
        }

        if (confirmField != null) {
            confirmField.setEnabled(enabled);
        }
    }

    public void setEmail(String email) {
        if (emailField != null) {
            emailField.setText(email);
        }
    }

    /**
     * Removes every child of formLayout and re-adds the same widget instances in the order for the
     * current mode, so one set of views serves all three modes. It returns early if the activity
     * is gone or a needed widget is missing. IME actions give the last field Done and earlier ones
     * Next. Reset mode sets headerText's text but does not add it to the layout.
     */
    private void rebuildForm() {
        if (!isActivityAlive() || headerText == null || primaryButton == null || formLayout == null || switchModeButton == null || nameField == null || resetButton == null) {
            return;
        }

        Resources res = getMainActivity().getResources();
        formLayout.removeAllViews();

        if (mode == 2) {
            if (emailField != null) {
                formLayout.addView(emailField);
                emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            primaryButton.setText(res.getString(R.string.myaccount_mode_email_password_reset));
            switchModeButton.setText(res.getString(R.string.myaccount_mode_back));
            headerText.setText(res.getString(R.string.myaccount_login_explain_password_reset));
        }

        if (mode == 1) {
            formLayout.addView(headerText);

            if (nameField != null) {
                formLayout.addView(nameField);
                nameField.setHint(res.getString(R.string.myaccount_user_name));
                nameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            if (emailField != null) {
                formLayout.addView(emailField);
                emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            if (passwordField != null) {
                formLayout.addView(passwordField);
                passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            if (confirmField != null) {
                formLayout.addView(confirmField);
                confirmField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            primaryButton.setText(res.getString(R.string.myaccount_mode_email_signup));
            switchModeButton.setText(res.getString(R.string.myaccount_mode_back));
            headerText.setText(res.getString(R.string.myaccount_login_explain_email_signup));
        }

        if (mode == 0) {
            formLayout.addView(headerText);

            if (emailField != null) {
                formLayout.addView(emailField);
                emailField.setHint(res.getString(R.string.myaccount_user_email));
                emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            if (passwordField != null) {
                formLayout.addView(passwordField);
                passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            primaryButton.setText(res.getString(R.string.myaccount_mode_email_login));
            switchModeButton.setText(res.getString(R.string.myaccount_mode_create_account));
            headerText.setText(res.getString(R.string.myaccount_login_explain));
        }

        // The buttons follow the fields in every mode; the reset button is added only in login
        // mode.
        formLayout.addView(primaryButton);
        formLayout.addView(switchModeButton);

        if (mode == 0) {
            formLayout.addView(resetButton);
        }

        formLayout.addView(googleButton);
        formLayout.addView(appleButton);
    }

    public void setKeyListener(View.OnKeyListener listener) {
        keyListener = listener;
    }

    /**
     * Also fills the confirmation field with the same value, so a sign-up sees matching entries.
     */
    public void setPassword(String password) {
        if (passwordField != null) {
            passwordField.setText(password);
        }

        if (confirmField != null) {
            confirmField.setText(password);
        }
    }

    public void setName(String name) {
        if (nameField != null) {
            nameField.setText(name);
        }
    }

    /**
     * The field changes at once, but the rebuild is posted to the UI thread and skipped while the
     * activity reference is unset, leaving the form in its old layout.
     */
    public void setMode(int newMode) {
        mode = newMode;
        if (isActivityAlive()) {
            LoginPreference localRef = this;
            getMainActivity().runOnUiThread(() -> {
                localRef.rebuildForm();
            });
        }
    }

    /**
     * Caches every widget from the bound row and attaches listeners; the listeners reach this
     * instance through localRef and read mode at click time, not at bind time.
     */
    private void bindViews(View view) {
        nameField = view.findViewById(R.id.EditUserName);
        emailField = view.findViewById(R.id.EditEmail);
        passwordField = view.findViewById(R.id.EditPassword);
        confirmField = view.findViewById(R.id.EditPasswordConfirm);
        primaryButton = view.findViewById(R.id.PrimaryButton);
        switchModeButton = view.findViewById(R.id.SwitchModeButton);
        resetButton = view.findViewById(R.id.ResetButton);
        formLayout = view.findViewById(R.id.FormLayout);
        headerText = view.findViewById(R.id.ExplainText);
        googleButton = view.findViewById(R.id.btnLoginGoogle);
        appleButton = view.findViewById(R.id.btnLoginApple);

        if (googleButton != null && isActivityAlive()) {
            // The Google label is derived from the sign-in string by replacing the word Apple, so
            // a label ending in Apple ends in Google instead.
            googleButton.setText(getMainActivity().getString(R.string.signin_apple).replace("Apple", "Google"));
            LoginPreference localRef = this;
            googleButton.setOnClickListener(
                    view1 -> {
                        AppLog.error("navshipauth", "clicked google btn");

                        // Closes the settings screen's activity first, then signs out any earlier
                        // account and starts the sign-in intent from the main activity, which
                        // receives the result under the request code below.
                        if (isSettingsAlive()) {
                            Activity thisFragmentParent = getSettingsFragment().getActivity();
                            if (thisFragmentParent != null)
                                thisFragmentParent.finish();

                            if (localRef.signInClient != null) {
                                localRef.signInClient.signOut();

                                // request code of the Google sign-in result
                                if (isActivityAlive())
                                    getMainActivity().startActivityForResult(localRef.signInClient.getSignInIntent(), 9009);
                            }
                        }
                    });
        }

        if (appleButton != null) {
            appleButton.setOnClickListener(
                v -> {
                    // Disables the form fields while the browser flow runs.
                    if (isSettingsAlive() && getSettingsFragment().loginPreference != null)
                        getSettingsFragment().loginPreference.setEnabled(false);

                    String url = "https://appleid.apple.com/auth/authorize?client_id=YOUR_APPLE_SERVICES_ID&redirect_uri=https://auth.example/verify_apple.php&response_type=code%20id_token&scope=name%20email&response_mode=form_post";

                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    Intent intent = customTabsIntent.intent;
                    // NO_HISTORY keeps the tab off the back stack once it is left, SINGLE_TOP
                    // reuses an instance already on top, and NEW_TASK starts it in its own task.
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (isSettingsAlive() && getSettingsFragment().loginPreference != null) {
                        Activity thisFragmentParent = getSettingsFragment().getActivity();
                        if (thisFragmentParent != null)
                            thisFragmentParent.finish();
                    }

                    // The tab is launched before the main activity finishes, so the sign-in
                    // continues in the browser after the app's screens close.
                    if (isActivityAlive()) {
                        customTabsIntent.launchUrl(getMainActivity(), Uri.parse(url));
                        getMainActivity().finish();
                    }
                }
            );
        }

        if (keyListener != null && passwordField != null) {
            passwordField.setOnKeyListener(keyListener);
        }

        if (nameField != null) {
            nameField.clearFocus();
        }
        if (emailField != null) {
            emailField.clearFocus();
        }
        if (passwordField != null) {
            passwordField.clearFocus();
        }
        if (confirmField != null) {
            confirmField.clearFocus();
        }

        if (primaryButton != null) {
            LoginPreference localRef = this;
            // The action follows mode at click time: sign-up passes an empty completion callback,
            // while reset and login pass only this preference, whose fields the account logic
            // reads.
            primaryButton.setOnClickListener(v -> {
                if (isActivityAlive()) {
                    if (localRef.mode == 1) {
                        getMainActivity().accountSettings.validateAndRegister(
                                "android email",
                                () -> {
                                },
                                localRef);
                    } else if (localRef.mode == 2) {
                        getMainActivity().accountSettings.resetPassword(localRef);
                    } else {
                        getMainActivity().accountSettings.loginWithEmail(localRef);
                    }
                }
            });
        }

        if (switchModeButton != null) {
            LoginPreference localRef = this;
            // Toggles between login and sign-up; from reset mode it returns to login.
            switchModeButton.setOnClickListener(v -> {
                if (localRef.mode == 0) {
                    localRef.setMode(1);
                } else {
                    localRef.setMode(0);
                }
            });
        }

        if (resetButton != null) {
            LoginPreference localRef = this;
            resetButton.setOnClickListener(v -> {
                localRef.setMode(2);
            });
        }
    }

    @Override
    protected void onBindView(View view) {
        // Binding is posted to the UI thread and dropped if the activity reference is unset; no
        // widget is then cached, and the getters keep returning empty strings.
        super.onBindView(view);
        if (isActivityAlive()) {
            final View _view = view;
            LoginPreference localRef = this;
            getMainActivity().runOnUiThread(() -> {
                if (_view == null) return;
                localRef.bindViews(_view);
                localRef.setMode(0);
            });
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        if (isActivityAlive()) {
            signInClient = GoogleSignIn.getClient(getMainActivity(), gso);
        }

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Replaces the base view with mypref_menu_login_layout, whose ids bindViews expects.
        return inflater.inflate(R.layout.mypref_menu_login_layout, parent, false);
    }
}
