package ais;

/**
 * Reads the position from an NMEA $GPRMC sentence.
 */
public class NmeaGpsParser {

    public static class GpsFix {
        public double latitude;
        public double longitude;

        @Override
        public String toString() {
            return latitude + "," + longitude;
        }
    }

    /**
     * $GPRMC,time,status,ddmm.mmmm,N|S,dddmm.mmmm,E|W,... Returns null for another sentence, a
     * fix marked void (status V) or a field that does not parse.
     */
    public GpsFix parse(String sentence) {
        String[] fields = sentence.split("\\*")[0].split(",");
        if (fields.length < 7 || !fields[0].endsWith("RMC") || !fields[2].equals("A")) {
            return null;
        }
        try {
            GpsFix fix = new GpsFix();
            fix.latitude = toDegrees(fields[3], 2) * (fields[4].equals("S") ? -1 : 1);
            fix.longitude = toDegrees(fields[5], 3) * (fields[6].equals("W") ? -1 : 1);
            return fix;
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static double toDegrees(String value, int degreeDigits) {
        return Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60.0;
    }
}
