/*
 * Shows a premium-discount screen in the persisted language. Its accept button asks the
 * MainActivity last registered through updateActivity to show premium information and then closes
 * the screen, while the abort button only closes it. The activity is held through a static weak
 * reference, so this screen does not keep it alive.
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

public class PremiumDiscount extends AppCompatActivity {

    /**
     * Null until updateActivity runs, which is why each use first checks isValidInstance before
     * calling get.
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
        // Wrapping the base context here makes resources resolve in the stored language before any
        // view is inflated.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontOverride.setFont(getApplicationContext(), "SERIF", "roboto.ttf");

        setContentView(R.layout.premium_discount);

        MapUtils.statusBarSetColor(this);

        findViewById(R.id.discountButton).setOnClickListener((v) -> {
            if (isValidInstance()) {
                getInstance().showPremiumInfo("onCreate Premiumdiscount");
            }
            finish();
        });
        findViewById(R.id.abortButton).setOnClickListener((v) -> finish());
    }

}
