/*
 * Shows the premium-trial screen in the persisted language. Both of its buttons ask the
 * MainActivity registered via updateActivity to show premium information tagged "trial", then
 * close the screen. The activity is reached through a static weak reference, so it is used only
 * while it still exists.
 */
package de.valrovan.navship.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.components.LocaleHelper;
import app.map.MapUtils;
import marker.render.FontOverride;

import java.lang.ref.WeakReference;

public class PremiumTrial extends AppCompatActivity {

    /**
     * Null until updateActivity runs, so isValidInstance guards every call to getInstance.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontOverride.setFont(getApplicationContext(), "SERIF", "roboto.ttf");

        // The status bar colour is set before setContentView here, whereas the discount screen
        // sets it afterwards.
        MapUtils.statusBarSetColor(this);

        setContentView(R.layout.premium_trial);

        findViewById(R.id.discountButton).setOnClickListener(v -> {
            if (isValidInstance()) {
                getInstance().showPremiumInfo("trial");
            }
            finish();
        });
        // The abort button does the same as the accept button, so leaving the screen either way
        // shows premium info while the main activity is alive.
        findViewById(R.id.abortButton).setOnClickListener(v -> {
            if (isValidInstance()) {
                getInstance().showPremiumInfo("trial");
            }
            finish();
        });
    }

}
