package de.valrovan.navship.progressing;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Pixel/dp conversion with the current activity's display metrics. Both methods need a live
 * activity.
 */
public class Calculation {
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() { return mainActivity.get(); }

    // convert from pixel to density (bigger resolutions less dpi(=px))
    public static int pxToDp(int px) {
        Resources r = getInstance().getResources(); DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // The inverse of dpToPx: at density 2.0, 100 px becomes 50.
        return Math.round(px / displayMetrics.density);
    }

    // convert from density to pixel (bigger resolutions request more px(=dp))
    public static float dpToPx(int dp) {
        Resources r = getInstance().getResources(); DisplayMetrics displayMetrics = r.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

}
