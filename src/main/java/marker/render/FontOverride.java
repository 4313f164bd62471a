/*
 * Uses reflection to overwrite a static field of android.graphics.Typeface with a font read from
 * the assets, so later code reading that field gets the new font. A missing asset, unknown field
 * name or blocked access ends in the catch, which only logs.
 */
package marker.render;

import app.map.AppLog;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public abstract class FontOverride {

    // Replaces a static default Typeface field by a font loaded from the assets
    public static void setFont(Context context, String field, String font)
    {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);

            // getDeclaredField finds only fields declared on Typeface itself; setAccessible allows
            // writing a non-public one, and a null target writes the static value.
            Field StaticField = Typeface.class.getDeclaredField(field);
            StaticField.setAccessible(true);
            StaticField.set(null, typeface);
            AppLog.debug("navshipfonterror", "Set font " + font + " instead of " + field);
        }
        catch (Exception e)
        {
            AppLog.debug("navshipfonterror", "Can not set custom font "+ font +" instead of " + field);
        }
    }
}
