/*
 * Converts between dp and px using the display metrics of a MainActivity that setActivity stores
 * as a weak reference. When no activity is set, or it has been collected, both methods return
 * their input unchanged.
 */
package app.map;

import android.util.TypedValue;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public abstract class DisplayUtils {

    private static WeakReference<MainActivity> activityRef = null;

    public static void setActivity(MainActivity activity) { activityRef = new WeakReference<>(activity);
    }

    private static boolean isActivityAlive() {
        return (activityRef != null && activityRef.get() != null);
    }

    private static MainActivity getActivity() {
        return activityRef.get();
    }

    public static float dpToPx(int dp) {
        return (isActivityAlive() ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics()) : dp);
    }

    public static int pxToDp(int px) {
        // px is divided by the float density and rounded, so 45 px at density 2.0 gives 23.
        return (isActivityAlive() ? Math.round(px / getActivity().getResources().getDisplayMetrics().density) : px);

    }
}
