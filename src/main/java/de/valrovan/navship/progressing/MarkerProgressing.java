/*
 * Static helpers for map markers: render a line of text into a bitmap marker icon, and rewrite
 * title values so they cannot break a ";"/"=" key-value title string.
 */
package de.valrovan.navship.progressing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class MarkerProgressing {

    /**
     * custom font style
     */
    public static BitmapDescriptor createPureTextIcon(String text, int color) {

        // Draws at a fixed size of 36 pixels in the named typeface, in the caller's color.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(36);

        float textWidth = textPaint.measureText(text);
        float textHeight = textPaint.getTextSize();
        // Both sizes are kept at least 1 because Bitmap.createBitmap rejects zero dimensions.
        // Empty text measures 0 and gives a bitmap 1 pixel wide.
        int width = (int) (textWidth > 0f ? textWidth : 1f);
        int height = (int) (textHeight > 0 ? textHeight : 1f);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        // Moving the origin down by the full height puts the text baseline on the bitmap's bottom
        // edge, so glyphs drawn at y 0 sit above it.
        canvas.translate(0, height);
        canvas.drawText(text, 0, 0, textPaint);

        return BitmapDescriptorFactory.fromBitmap(image);
    }

    /**
     * fixes title strings for opening/creating a new marker view
     */
    public static String cleanMarkerTitle(String titleString) {
        // Replaces ";" with "," and then "=" with "-". The -1 limit keeps trailing empty parts, so
        // separators at the end are replaced too. For example, "a=b;c;" becomes "a-b,c,".
        return TextUtils.join("-", TextUtils.join(",", titleString.split(";", -1)).split("=", -1));
    }

    /**
     * custom font style
     */
    public static BitmapDescriptor createPureTextIconWithSize(String text, int color, float textSize) {

        // Same rendering as createPureTextIcon, but the text size comes from the caller. That size
        // also sets the bitmap height.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        float textWidth = textPaint.measureText(text);
        float textHeight = textPaint.getTextSize();
        int width = (int) (textWidth > 0f ? textWidth : 1f);
        int height = (int) (textHeight > 0 ? textHeight : 1f);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        canvas.translate(0, height);
        canvas.drawText(text, 0, 0, textPaint);

        return BitmapDescriptorFactory.fromBitmap(image);
    }
}
