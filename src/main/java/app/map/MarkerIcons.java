/*
 * Supplies marker drawables tinted with a colour resource, and can first scale them to a square
 * size. Resources are read through a static weak activity reference set by attach. When no
 * activity is attached, getTintedDrawable returns null and applyTint returns its input untouched.
 * In that case the scaled variants fall back to unscaled tinting, which therefore also yields
 * null.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public abstract class MarkerIcons {
    private static WeakReference activityRef;

    private static boolean isAttached() {
        return activityRef != null && activityRef.get() != null;
    }
    private static MainActivity activity() {  return (MainActivity)activityRef.get(); }

    public static void attach(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    public static Drawable getDefaultTintedDrawable(int resId) {
        // Uses the default tint colour; getScaledTintedDrawable uses the same one.
        return getTintedDrawable(resId, 2131099714);
    }

    public static Drawable getScaledHighlightDrawable(int resId, int size) {
        if (!isAttached())  return getTintedDrawable(resId, 2131100629);
        Drawable drawable = activity().getResources().getDrawable(resId);
        // resId must name a bitmap resource, or this cast throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        // Scales to size by size with filtering, ignoring the original aspect ratio.
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        return applyTint(new BitmapDrawable(activity().getResources(), bitmap), 2131100629);
    }

    public static Drawable getScaledTintedDrawable(int resId, int size) {
        if (!isAttached())  return getTintedDrawable(resId, 2131099714);
        Drawable drawable = activity().getResources().getDrawable(resId);
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
        return applyTint(new BitmapDrawable(activity().getResources(), bitmap), 2131099714);
    }

    public static Drawable getTintedDrawable(int resId, int resColor) {
        if (!isAttached())  return null;
        // mutate gives this drawable its own state, so the colour filter does not recolour other
        // drawables loaded from the same resource.
        Drawable drawable = activity().getResources().getDrawable(resId).mutate();
        return applyTint(drawable, resColor);
    }

    public static Drawable applyTint(Drawable drawable, int resColor) {
        if (!isAttached())  return drawable;
        int color = activity().getResources().getColor(resColor);
        // SRC_IN keeps the icon's alpha shape and fills every visible pixel with the solid tint
        // colour.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }
}
