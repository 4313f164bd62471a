/*
 * Renders a track as a line drawing into a bitmap the size of the preference's map view and shows
 * it there. A Timer thread calls run, which moves to the UI thread through the activity, because
 * the view's size and its image must be handled there. The bitmap is built once and cached in the
 * preference's mapDrawable; later runs only reattach the cached drawable. Points are scaled from
 * the bounding box of their latitudes and longitudes onto the image, with north at the top.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.R;

import java.util.List;
import java.util.TimerTask;

class MapDrawTask extends TimerTask {
    final private TrackPreference trackPreference;

    MapDrawTask(TrackPreference trackPreference) {
        this.trackPreference = trackPreference;
    }
    @Override
    public void run() {
        MapDrawTask mapDrawTask = this;

        ((Activity)trackPreference.context).runOnUiThread(() -> {
            // Drawing needs no cached image yet, a live fragment to supply resources, a laid-out
            // view of positive size, and at least two track points.
            if (mapDrawTask.trackPreference.mapDrawable == null && TrackPreference.isTrackFragmentAvailable() && mapDrawTask.trackPreference.mapView != null
                    && mapDrawTask.trackPreference.track != null
                    && mapDrawTask.trackPreference.mapView.getWidth() > 0
                    && mapDrawTask.trackPreference.mapView.getHeight() > 0
                    && mapDrawTask.trackPreference.track.getPoints().size() > 1) {

                // Margin in pixels that keeps the points, and the radius-15 end markers around
                // them, inside the image.
                int dim = 15;
                int imgWidth = mapDrawTask.trackPreference.mapView.getWidth();
                int imgHeight = mapDrawTask.trackPreference.mapView.getHeight();

                Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                // paint draws the route line and the small point dots; paint2 draws the larger
                // start and end markers.
                paint.setColor(TrackPreference.getTrackFragment().getResources().getColor(R.color.secondaryColor));
                paint.setStrokeWidth(15.0f);

                Paint paint2 = new Paint();
                paint2.setColor(TrackPreference.getTrackFragment().getResources().getColor(R.color.primaryColor));


                List<LatLng> points = mapDrawTask.trackPreference.track.getSampledPoints(50.0f);

                // bounding box of the sampled points, 0.0 meaning "not set yet"
                double minLat = 0.0, minLng = 0.0, maxLat = 0.0, maxLng = 0.0;

                for (LatLng point : points) {
                    if (minLat == 0.0 || point.latitude < minLat) {
                        minLat = point.latitude;
                    }
                    if (maxLat == 0.0 || point.latitude > maxLat) {
                        maxLat = point.latitude;
                    }
                    if (minLng == 0.0 || point.longitude < minLng) {
                        minLng = point.longitude;
                    }
                    if (maxLng == 0.0 || point.longitude > maxLng) {
                        maxLng = point.longitude;
                    }
                }
                double latDiff = maxLat - minLat;

                double lngDiff = maxLng - minLng;

                int cnt = -1;
                Point lastPoint = null;
                int x,y;
                for (LatLng point : points) {
                    cnt++;

                    // Longitude maps linearly to x and latitude to y, flipped because canvas y
                    // grows downward: with a width of 300 and longitudes from 10.0 to 10.2, a
                    // point at 10.1 gives x 150; the northernmost point gives y 0, which is then
                    // clamped to 15.
                    x = (int)Math.round(((double)imgWidth) * ((point.longitude - minLng) / lngDiff));
                    y =  imgHeight - (int)Math.round(((double)imgHeight) * ((point.latitude - minLat) / latDiff));

                    // keep the points inside a margin of the image
                    if (x < dim) x = dim;
                    if (x > imgWidth-dim) x = imgWidth-dim;
                    if (y < dim) y = dim;
                    if (y > imgHeight-dim) y = imgHeight-dim;


                    // Each point after the first is joined to the previous point by a line and
                    // gets a dot of radius 7.5.
                    if (lastPoint != null) {
                        canvas.drawLine(lastPoint.x, lastPoint.y, x, y, paint);
                        canvas.drawCircle(x,y,7.5f, paint);
                    }
                    // At the second point lastPoint holds the first point, so the start marker is
                    // drawn on top of the first segment.
                    if (cnt == 1) {
                        canvas.drawCircle(lastPoint.x, lastPoint.y, 15, paint2);
                    }
                    if (cnt == points.size()-1) {
                        canvas.drawCircle(x,y,15, paint2);
                    }
                    lastPoint = new Point(x,y);
                }

                // Caching the drawable makes later runs skip the drawing.
                mapDrawTask.trackPreference.mapDrawable = new BitmapDrawable(TrackPreference.getTrackFragment().getResources(), bitmap);
            }
            // This runs even when nothing was drawn, so a newly bound view still receives the
            // cached image.
            if (mapDrawTask.trackPreference.mapDrawable != null && mapDrawTask.trackPreference.mapView != null) {
                mapDrawTask.trackPreference.mapView.setImageDrawable(mapDrawTask.trackPreference.mapDrawable);
            }
        });
    }
}
