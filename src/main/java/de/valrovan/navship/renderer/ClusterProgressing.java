/*
 * Shared helpers for the cluster renderers: a size rule for when items merge into one cluster
 * marker, and two routines that copy a drawable resource into a mutable bitmap and paint text on
 * it, either centred over the whole image or inside a red badge circle near the top-right corner.
 */
package de.valrovan.navship.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.google.maps.android.clustering.Cluster;

public class ClusterProgressing {
    /**
     * Three or more items form a cluster; one or two are drawn as separate markers.
     */
    public static boolean detectIfClusterCanBeRendered(Cluster cluster){
        return cluster.getSize() >= 3;
    }

    public static BitmapDrawable writeOnDrawable(Context con, int drawableId, String text){

        // Decoded resources are immutable, so the mutable copy is what lets the Canvas below draw
        // on it.
        Bitmap bm = BitmapFactory.decodeResource(con.getResources(),drawableId).copy(Bitmap.Config.ARGB_4444, true);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(36);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Measured at size 36, the font is rescaled so the text spans about half the bitmap width:
        // a 100 px image with text 60 px wide gives 50*72/60 = 60, halved to 30.
        paint.setTextSize((float)(Math.round((Math.round(bm.getWidth() * 0.5)*72f / bounds.width()))/2f));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);

        Canvas canvas = new Canvas(bm);
        // Subtracting half of ascent plus descent centres the glyphs vertically; with ascent -24
        // and descent 6 the baseline lands 9 px below the middle.
        canvas.drawText(text, canvas.getWidth() / 2,(int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2), paint);

        return new BitmapDrawable(con.getResources(), bm);
    }

    protected static BitmapDrawable writeBadgeOnDrawable(Context con, int drawableId, String text){

        Bitmap bm = BitmapFactory.decodeResource(con.getResources(),drawableId).copy(Bitmap.Config.ARGB_4444, true);

        Paint paint = new Paint();
        paint.setAntiAlias(true);//set antialiasing for sharp text
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(36);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Same scaling aimed at a quarter of the width: on a 100 px image, a digit 20 px wide
        // gives 25*72/20 = 90, halved to 45, which the next line caps at 26.
        float textSize = (float)(Math.round((Math.round(bm.getWidth() * 0.25)*72f / bounds.width()))/2f);
        paint.setTextSize( textSize > 26f ? 26f : textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        Paint paintCircle = new Paint();
        paintCircle.setStyle(Paint.Style.FILL);
        paintCircle.setColor(Color.rgb(192,16,16));

        Canvas canvas = new Canvas(bm);
        // The circle is centred three quarters across and a quarter down, with a radius of a
        // quarter of the height, so it touches the top edge; the count's baseline sits a fixed 6
        // px below the circle centre.
        canvas.drawCircle(bm.getWidth()*3/4f, bm.getHeight()/4f, bm.getHeight() / 4f , paintCircle);
        canvas.drawText(text, bm.getWidth()*3/4f, bm.getHeight()/4f+6f, paint);

        return new BitmapDrawable(con.getResources(), bm);
    }
}
