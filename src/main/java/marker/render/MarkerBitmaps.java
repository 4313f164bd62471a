/*
 * Builds the marker pictures used by the renderers in this package and holds their shared grouping
 * rule. Both drawing methods decode a drawable resource, copy it into a mutable ARGB_4444 bitmap,
 * and scale the text size from the bitmap width and the measured text width. They then draw onto
 * the copy and wrap it in a BitmapDrawable. The badge variant adds a red circle with white text at
 * the top right; the text variant centres the text in the given colour.
 */
package marker.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.google.maps.android.clustering.Cluster;

public abstract class MarkerBitmaps {

    public static boolean isCluster(Cluster cluster) {
        // Groups of three or more are drawn as one cluster marker; a group of two shows both items
        // separately.
        return cluster.getSize() >= 3;
    }

    /**
     * @param text short text for the marker picture
     */
    protected static BitmapDrawable createBadgeDrawable(Context context, int resource_id, String text)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource_id);
        // decodeResource gives a bitmap that need not be mutable, so drawing happens on a mutable
        // copy.
        Bitmap workingbmp = bitmap.copy(Bitmap.Config.ARGB_4444, true);

        Paint smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setStyle(Paint.Style.FILL);
        smallTextPaint.setColor(Color.WHITE);
        smallTextPaint.setTextSize(36);
        Rect bounds = new Rect(); // in pixels
        smallTextPaint.getTextBounds(text, 0, text.length(), bounds);
        // The text is measured at size 36, scaled so its width is about a quarter of the bitmap
        // width, then halved and capped at 26. For example, an 80 px wide picture with text
        // measuring 40 px gives round(72 × 20 / 40) / 2 = 18.
        float textWidth = Math.round(72f * Math.round(bitmap.getWidth() * 0.25) / bounds.width()) / 2f;
        smallTextPaint.setTextSize(textWidth > 26 ? 26 : textWidth);

        smallTextPaint.setTextAlign(Paint.Align.CENTER);
        // Circle
        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.rgb(192, 16, 16));
        Canvas imageCanvas = new Canvas(workingbmp);
        // The circle is centred three quarters across and a quarter down, with a radius of a
        // quarter of the height. On an 80 × 80 picture it sits at (60, 20) with radius 20 and
        // touches the top edge.
        imageCanvas.drawCircle(bitmap.getWidth() * 3/4f, bitmap.getHeight()/4f, bitmap.getHeight()/4f, circlePaint);
        imageCanvas.drawText(text, bitmap.getWidth() * 3/4f, bitmap.getHeight()/4f + 6, smallTextPaint);

        return new BitmapDrawable(context.getResources(), workingbmp);
    }

    /**
     * Helper function to create drawable with text
     * @param text short text for the marker picture
     */
    public static BitmapDrawable createTextDrawable(Context context, int resource_id, String text)
    {
        return createColoredTextDrawable(context, resource_id, text, 0f, Color.BLACK);
    }

    public static BitmapDrawable createColoredTextDrawable(Context context, int resource_id, String originaltext, float yoffset, int backcolor)
    {
        // Trimming first means surrounding spaces neither affect the measured width nor the "?"
        // check.
        String text = originaltext.trim();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource_id);
        Bitmap workingbmp = bitmap.copy(Bitmap.Config.ARGB_4444, true);

        Paint smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(32);
        Rect bounds = new Rect(); // in pixels
        smallTextPaint.getTextBounds(text, 0, text.length(), bounds);
        double massstabfaktor = 80.0/72.0;
        // Measured at size 32; massstabfaktor × 72 is 80, so a 64 px wide picture with text
        // measuring 40 px gives round(80 × 32 / 40) = 64. An empty string measures zero width,
        // which makes the size huge, but drawing empty text leaves the copied picture unchanged.
        long textWidth = Math.round(massstabfaktor * 72 * Math.round(bitmap.getWidth() * 0.5) / bounds.width());
        // A lone "?" is drawn at a third of the size other text gets.
        smallTextPaint.setTextSize(textWidth / (text.equalsIgnoreCase("?") ? 6f : 2f));

        smallTextPaint.setStyle(Paint.Style.FILL);
        smallTextPaint.setColor(backcolor);
        smallTextPaint.setTextAlign(Paint.Align.CENTER);

        Canvas imageCanvas = new Canvas(workingbmp);
        // Subtracting the mean of descent and ascent puts the text's vertical middle at the canvas
        // centre; yoffset then shifts it, with positive values moving it down.
        float yPos = (int) ((imageCanvas.getHeight() / 2) - ((smallTextPaint.descent() + smallTextPaint.ascent()) / 2));
        yPos += yoffset;

        imageCanvas.drawText(text, imageCanvas.getWidth() / 2, yPos, smallTextPaint);

        return new BitmapDrawable(context.getResources(), workingbmp);
    }
}
