/*
 * Static helpers for the map screens. They turn metric values into display strings in the unit
 * system set by the General flags (nautical miles first, then imperial, else metric), format and
 * parse timestamps with SimpleDateFormat in the default time zone, and load or crop bitmaps. The
 * distance formatters chain together: formatDistance and formatDistancePrecise switch from a
 * length in metres to a distance in kilometres at 1000 m, and both end in formatLengthPrecise or
 * formatDistanceUnits. Nothing is cached, and the unit methods read the settings flags on every
 * call, so output follows those flags as soon as they change.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class AppState {

    /**
     * Crops the centred square whose side is the shorter edge, so a 400x300 image becomes 300x300.
     */
    public static Bitmap squareThumbnail(Bitmap img) {
        int minDimension = minDimension(img);        return ThumbnailUtils.extractThumbnail(img, minDimension,minDimension);
    }

    public static long parseDateTime(String convertThis) {
        try {
            // Parses in the default time zone. A null result and any parse error both give 0, so a
            // failure looks the same as the epoch itself.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = sdf.parse(convertThis);
            return (d != null ? d.getTime() : 0);
        } catch(Exception e) {
            AppLog.error("navshippremium", "failed convert "+e.getMessage());
            return 0;
        }
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels with a power-of-two
     * inSampleSize. A fresh stream is opened for each pass because the first one is used up.
     * Returns null if either stream cannot be opened or any step throws.
     */
    public static Bitmap loadSampledBitmap(Uri uri, Context context){

        reducedByHalv:{
            int scale = 1;

            try{
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                try (InputStream boundsStream = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(boundsStream, null, option);
                }
                int width = option.outWidth;
                int height = option.outHeight;

                // Halves both sides until the next halving would take either side below 90. A
                // 1000x800 image goes to 500x400, then 250x200, then 125x100, giving scale 8. A
                // 150x150 image keeps scale 1, and so does an image whose bounds failed to decode,
                // because its outWidth is -1.
                for(; width / 2 >= 90 && height / 2 >= 90;){
                    width /= 2;
                    height /= 2;
                    scale *= 2;
                }

                final BitmapFactory.Options options_its;
                options_its = new BitmapFactory.Options();
                options_its.inSampleSize = scale;
                try (InputStream imageStream = context.getContentResolver().openInputStream(uri)) {
                    return BitmapFactory.decodeStream(imageStream, null, options_its);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String formatTemperature(double number) {

        if (General.useImperialUnits) {
            // Imperial rounds the Fahrenheit offset to a whole number before adding 32.0, so 10
            // gives round(18.0) + 32.0 = "50.0 °F". Metric keeps one decimal, so 21.26 gives "21.3
            // °C".
            double temp = ((number * 9) / 5);
            return (Math.round(temp) + 32.0)+" °F";
        } else {
            number = Math.round(number * 10) / 10.0;
            return number +" °C";
        }
    }

    public static String formatSmallLength(double number) {

        if (General.useImperialUnits) {
            // Takes centimetres. 0.393701 converts them to inches, so 30 cm shows as 12 in.
            return Math.round(number * 0.393701) + " in";
        } else {
            return Math.round(number) + " cm";
        }
    }

    public static String formatDistance(double number) {
        // Below 1000 the value is shown as a length in metres or feet with one decimal. From 1000
        // up it is converted to kilometres first, so 1500 gives "1.5 km" in metric.
        if (number < 1000) {
           return formatLength(number);
        } else {
           return formatDistanceUnits(number/1000, 10);
        }
    }

    /**
     * round sets the precision as a power of ten: 1 gives whole numbers, 10 one decimal and 100
     * two.
     */
    public static String formatDistancePrecise(double number, int round) {
        if (number < 1000) {
            return formatLengthPrecise(number, round);
        } else {
            return formatDistanceUnits(number/1000, round);
        }
    }

    /**
     * Takes kilometres and, like the other distance methods, shows them in whichever unit the
     * settings pick.
     */
    public static String formatNauticalDistance(double number) {
        return formatDistanceUnits(number, 10);
    }

    /**
     * Takes kilometres. The conversion factor is multiplied by round before rounding, so 5 km with
     * round 10 in nautical miles is round(26.998)/10 = 2.7 nm. With round 1 the value goes through
     * Math.round again, so no trailing ".0" is printed.
     */
    public static String formatDistanceUnits(double number, int round) {
        if (General.useNauticalMiles) {
            number = (double) Math.round((0.539957 * round) * number)/round;
            if (round == 1) {
                return Math.round(number) + " nm";
            }

            return (number) + " nm";
        } else if (General.useImperialUnits) {
            number = (double) Math.round((0.621371 * round) * number)/round;
            if (round == 1) {
                return Math.round(number) + " mi";
            }
            return (number) + " mi";
        } else  {
            number = (double) Math.round((number) * round)/round;
            if (round == 1) {
                return Math.round(number) + " km";
            }
            return (number) + " km";
        }
    }

    /**
     * Takes km/h. Each factor carries a x10, so dividing by 10 leaves one decimal. E.g. 5 km/h
     * with knots: round(27.00) / 10 = 2.7.
     */
    public static String formatSpeed(double number) {

        if (General.useNauticalMiles) {
            number = (double) Math.round(number * 5.39957) / 10;
            return number +" kn"; }
        else if (General.useImperialUnits) {
            number = (double) Math.round(number * 6.21371) / 10;
            return number +" mph";
        } else {
            number = (double) Math.round(number * 10) / 10;
            return number +" km/h";
        }
    }

    public static String formatVolume(double number) {

        if (General.useImperialUnits) {
            // Takes litres. The factor is the litre-to-gallon factor times 10, so 10 l gives
            // round(26.417)/10 = 2.6 gal.
            number = (double) Math.round(number * 2.6417200000000003) / 10;
            return number +" gal";
        } else {
            number = (double) Math.round(number * 10) / 10;
            return number +" l";
        }
    }

    public static String formatFuelPrice(double number) {

        if (General.useImperialUnits) {
            // The value is in hundredths of the currency per litre and is shown with two decimals.
            // Dividing by 0.264172 turns a per-litre price into a per-gallon one, so 189 becomes
            // round(715.44)/100 = 7.15.
            number = (double) Math.round(number / 0.264172) / 100;
            return number +" "+General.currency+"/gal";
        } else {
            number = (double) Math.round(number) / 100;
            return number +" "+General.currency+"/l";
        }
    }

    public static String formatLength(double number) {
        return formatLengthPrecise(number, 10);
    }

    public static String formatLengthPrecise(double number, int round) {

        if (General.useImperialUnits) {
            // Takes metres; 3.28084 converts them to feet. 2.5 m with round 10 gives 8.2 ft.
            number = (double) Math.round((number * 3.28084) * round)/round;
            if (round == 1) {return Math.round(number) + " ft";}
            return (number) + " ft";
        } else {
            number = (double) Math.round((number) * round)/round;
            if (round == 1) {return Math.round(number) + " m";}
            return (number) + " m";
        }
    }

    public static String formatLengthFloor(double number) {
        if (General.useImperialUnits) {
            // Floors instead of rounding, so 2.9 m shows as 2 m, and negative values move further
            // from zero.
            return ((int) Math.floor(number * 3.28084)) + " ft";
        } else {
            return ((int) Math.floor(number)) + " m";
        }
    }

    private static int minDimension(Bitmap bitmap){
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Each date formatter builds a new SimpleDateFormat on every call and uses the default time
     * zone and locale.
     */
    public static String formatDateTimeShort(long ts) {

        Date date = new Date(ts);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
        return sdf.format(date);
    }

    public static String formatIsoDateTime(long ts) {

        Date date = new Date(ts);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static String formatDayMonthTime(long ts) {

        Date date = new Date(ts);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM, HH:mm");
        return sdf.format(date);
    }

    /**
     * Compares day of month, month and year through the Date getters, which use the default time
     * zone. Time of day is ignored.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        return (
                date1.getDate() == date2.getDate() &&
                        date1.getMonth() == date2.getMonth() &&
                        date1.getYear() == date2.getYear()
        );
    }

    public static boolean isToday(Date date) {
        return isSameDay(new Date(), date);
    }

    /**
     * With gapUntilDays false, travelDays is 0, so every span of an hour or more takes the
     * calendar-day branch. With it true, a day counts MyBoat.travel hours, and once the whole
     * hours reach that number the last branch splits them into such days.
     */
    public static String formatDuration(Context c, long millis, boolean gapUntilDays) {

        // days needed for travel
        double travelDays = (gapUntilDays ? (double) (millis / 3600000) / MyBoat.travel : 0.0);

        // Under an hour only minutes show. %2d pads a single digit and trim removes the padding,
        // so 300000 ms gives "5 min".
        if ( millis < 3600000) {
            return String.format("%2d min ", TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1)).trim();

        } else if (travelDays < 1) {

            // From 24 h the day count is prefixed, using the singular below 48 h.
            if ( millis >= 86400000) {

                if ( millis < 172800000) {
                    return String.format("%2d " +c.getResources().getString(R.string.Day) + ", %2d:%02d h",
                            TimeUnit.MILLISECONDS.toDays(millis) % 365,
                            TimeUnit.MILLISECONDS.toHours(millis) % TimeUnit.DAYS.toHours(1),
                            TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1)).trim();
                } else {
                    return String.format("%2d " + c.getResources().getString(R.string.Days) + ", %2d:%02d h",
                            TimeUnit.MILLISECONDS.toDays(millis) % 365,
                            TimeUnit.MILLISECONDS.toHours(millis) % TimeUnit.DAYS.toHours(1),
                            TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1)).trim();
                }

            } else {
                // Under 24 hours the result is hours and minutes, so 9000000 ms gives "2:30 h".
                return String.format("%2d:%02d h",
                        TimeUnit.MILLISECONDS.toHours(millis) % TimeUnit.DAYS.toHours(1),
                        TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1)).trim();
            }

        } else {

            // millis/3600000 is integer division, so sec holds whole hours. With MyBoat.travel set
            // to 8 and 20 hours, days is 2 and hours is 4, printed as "2" plus the Days string and
            // ", 4:00 h". Exactly one such day uses the Day string instead.
            double sec = Math.floor(millis/3600000);
            int hours = ((int)sec) % MyBoat.travel;
            int days = (int) ((double) (((int)sec) / MyBoat.travel));
            String dayLabel = c.getResources().getString(R.string.Days);
            if (days == 1) {
                dayLabel = c.getResources().getString(R.string.Day);
            }

            return String.format("%2d " + dayLabel + ", %2d:%02d h",
                    (days),
                    (hours),
                    (TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1))).trim();
        }
    }
}
