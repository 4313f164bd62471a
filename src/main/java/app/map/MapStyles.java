/*
 * Helpers for map markers: sanitize escapes text for embedding in a marker title, and the two icon
 * methods render a string into a bitmap sized to the text and wrap it as a Maps BitmapDescriptor.
 */
package app.map;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

public abstract class MapStyles {

    // replaces the ';' and '=' separators so the value can be embedded in a marker title
    public static String sanitize(String Style){
        // Each ';' becomes ',' and then each '=' becomes '-', so "a=b;c" gives "a-b,c"; split
        // drops trailing empty parts, so "a;" gives "a".
        return TextUtils.join("-", TextUtils.join(",", Style.split(";")).split("="));
    }

    public static BitmapDescriptor createOutlinedTextIcon(String text, int color, int shadow) {
        Paint stroke = new Paint();
        stroke.setTypeface(Typeface.DEFAULT_BOLD);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(4);
        stroke.setTextSize(20);
        stroke.setColor(shadow);
        Paint text2 = new Paint();
        text2.setColor(color);
        text2.setTypeface(Typeface.DEFAULT_BOLD);
        text2.setTextSize(20);
        // The bitmap is as wide as the bold 20-pixel text and as tall as its text size, at least
        // one pixel each way; the origin moves to the bottom edge, and the 4-pixel outline is
        // drawn first with the fill one pixel above it.
        float xPos = (stroke.measureText(text));
        xPos = xPos > 0 ? xPos : 1;
        float yPos = stroke.getTextSize();
        yPos = yPos > 0 ? yPos : 1;
        Bitmap image = Bitmap.createBitmap((int) xPos, (int) yPos, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        canvas.translate(0,image.getHeight());
        canvas.drawText(text, 0, 0, stroke);
        canvas.drawText(text, 0, -1, text2);
        return BitmapDescriptorFactory.fromBitmap(image);
    }

    public static BitmapDescriptor createTextIcon(String textContent, int textColor, float size) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(size);
        float textWidth = textPaint.measureText(textContent);
        // Height is the text size truncated to an int, so size must be at least 1 or createBitmap
        // rejects a zero height; width is forced to at least 1.
        int height = (int) (textPaint.getTextSize());
        Bitmap image = Bitmap.createBitmap(Math.max(1, (int) textWidth), height, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(image);
        canvas.translate(0,image.getHeight());
        canvas.drawText(textContent, 0, 0, textPaint);
        return BitmapDescriptorFactory.fromBitmap(image);
    }
}
