/*
 * NavIcon pairs a map bitmap descriptor with a name. It also offers a static helper that tints a
 * drawable resource with the theme's contrast color, reaching resources through a weakly held
 * activity set by updateActivity.
 */
package de.valrovan.navship.progressing;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

public class NavIcon {
    private static WeakReference<MainActivity> mainActivity;
    public static void updateActivity(MainActivity activity) {   mainActivity = new WeakReference<>(activity); }
    private static boolean isValidInstance() { return mainActivity != null && mainActivity.get() != null; }
    private static MainActivity getInstance() { return mainActivity.get(); }

    private BitmapDescriptor icon;
    private String name;

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NavIcon(BitmapDescriptor icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    /**
     * Applies contrastBackground with SRC_IN, which keeps the drawable's alpha shape but paints
     * every visible pixel in that one color. It returns null when no activity is registered, so
     * callers must handle null.
     */
    public static Drawable getResourceDependingTheme(int resource)
    {
        Drawable result = null;
        if(isValidInstance())
        {
            result = getInstance().getResources().getDrawable(resource);
            int color = getInstance().getResources().getColor(R.color.contrastBackground);
            result.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        return result;
    }
}
