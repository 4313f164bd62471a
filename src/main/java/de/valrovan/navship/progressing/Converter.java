/*
 * Static helpers that format dates, durations, distances and byte-free text, and shrink images the
 * user picks. Date text uses SimpleDateFormat with its default locale and time zone.
 * intToSQLString and dateStringToInt share one pattern, so the output of one parses back in the
 * other.
 */
package de.valrovan.navship.progressing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import de.valrovan.navship.R;
import de.valrovan.navship.settings.MyBoat;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Converter {
    public static boolean isToday(Date date) {
        Date now = new Date();

        return isSameDay(now, date);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        // Compares the day-of-month, month and year fields in local time, so any two times on the
        // same calendar day match regardless of hour.
        return (date1.getDate() == date2.getDate() && date1.getMonth() == date2.getMonth() && date1.getYear() == date2.getYear());
    }

    public static String intToDateString(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        Date netDate = (new Date(timestamp));
        return sdf.format(netDate);
    }

    public static String intToShortDateTimeString(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM, HH:mm");
        Date netDate = (new Date(timestamp));
        return sdf.format(netDate);
    }

    public static String intToSQLString(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date netDate = (new Date(timestamp));
        return sdf.format(netDate);
    }

    public static long dateStringToInt(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = sdf.parse(str);
            if (date != null) {
                return date.getTime();
            }
        } catch (Exception ex) {
            Log.e("navshippremium", "failed convert " + ex.getMessage());
        }
        // 0 doubles as the failure value, and it is also the epoch timestamp.
        return 0;
    }

    /**
     * Under 1000 m the value is formatted as metres; from 1000 up it is formatted as kilometres,
     * so 2500 is passed to useMetricFromKm as 2.5.
     */
    public static String getDistanceConverted(double NavigationSavepointDist) {
        String dist;
        if (NavigationSavepointDist < 1000) {
            dist = MyBoat.useMetricFromM(NavigationSavepointDist);
        } else {
            dist = MyBoat.useMetricFromKm(NavigationSavepointDist / 1000);
        }
        return dist;
    }

    private static int getSquareCropDimensionForBitmap(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    public static Bitmap cropSquare(Bitmap bitmap) {
        int dim = getSquareCropDimensionForBitmap(bitmap);
        // extractThumbnail centre-crops to the shorter side, so a 400x300 bitmap gives 300x300.
        return ThumbnailUtils.extractThumbnail(bitmap, dim, dim);
    }

    public static Bitmap decodeUri(Uri selectedImage, Context context) throws FileNotFoundException {
        Bitmap bitmap = null;
        try {// Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the full image is not loaded into
            // memory.
            o.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(selectedImage)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // Halves while both sides stay at least 90 px after halving. For example, 1000x800
            // goes to 500x400, then 250x200, then 125x100, and stops with scale 8.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < 90 || height_tmp / 2 < 90)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try (InputStream in = context.getContentResolver().openInputStream(selectedImage)) {
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (Exception ex) {
            // Any failure is printed and null is returned, including the FileNotFoundException
            // from openInputStream, so the declared throw never escapes.
            ex.printStackTrace();
        }
        return bitmap;
    }

    public static String timeToString(Context context, long mil, boolean exactCalc) {
        String timeString;
        // Whole hours divided by MyBoat.TRAVEL; at 1 or more, the last branch counts in blocks of
        // TRAVEL hours. Without exactCalc this stays 0, so that branch is never taken.
        double otherCalcDays = exactCalc ? ((double) (mil / 1000 / 3600) / MyBoat.TRAVEL) : 0.0d; // value either to show as days or hours
        // Under one hour only minutes are shown, so 2,700,000 ms gives "45 min".
        if (mil < 3600000) {
            timeString = String.format("%2d min", TimeUnit.MILLISECONDS.toMinutes(mil) % 60);
            return timeString.trim();
        } else if (otherCalcDays < 1) {
            // From exactly 24 h on the duration is shown in days; shorter durations take the
            // hours branch.
            if (mil >= 86400000) {
                // Between 24 and 48 hours the singular day word is used, so 25 h gives "1 day,
                // 1:00 h" with the localized word.
                if (mil < 172800000) {
                    // one day
                    timeString = String.format("%2d " + context.getResources().getString(R.string.day) + ", %2d:%02d h", TimeUnit.MILLISECONDS.toDays(mil) % 365, TimeUnit.MILLISECONDS.toHours(mil) % 24, TimeUnit.MILLISECONDS.toMinutes(mil) % 60);
                    return timeString.trim();
                } else {
                    // multiple days
                    timeString = String.format("%2d " + context.getResources().getString(R.string.days) + ", %2d:%02d h", TimeUnit.MILLISECONDS.toDays(mil) % 365, TimeUnit.MILLISECONDS.toHours(mil) % 24, TimeUnit.MILLISECONDS.toMinutes(mil) % 60);
                    return timeString.trim();
                }
            } else {
                // i can understand hours
                timeString = String.format("%2d:%02d h", TimeUnit.MILLISECONDS.toHours(mil) % 24, TimeUnit.MILLISECONDS.toMinutes(mil) % 60);
                return timeString.trim();
            }
        } else {
            // count days
            int hours = (int) Math.floor((mil / 1000 / 3600));
            int countHalfDays = hours % MyBoat.TRAVEL;
            int countDays = (int) ((double) (hours / MyBoat.TRAVEL));

            String addFix = context.getResources().getString(R.string.days);
            timeString = String.format("%2d " + ((countDays == 1) ? context.getResources().getString(R.string.day) : addFix) + ", %2d:%02d h", countDays, countHalfDays, TimeUnit.MILLISECONDS.toMinutes(mil) % 60);
            return timeString.trim();
        }
    }

}
