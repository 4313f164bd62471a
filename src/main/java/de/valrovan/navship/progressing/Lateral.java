/*
 * Builds one map navigation mark (a buoy, beacon, light, rock or wreck) from raw string fields,
 * stores its position and a byte type code, and turns that code into a marker anchor, a drawable
 * and localized texts. The constructor works out the type through a chain of category checks,
 * where a later matching check overwrites an earlier one. The display methods read color, pattern
 * and shape, which the constructor fills before anything else. Shape is a record split on ";;;":
 * field 0 gives the quick-code letter, field 1 the height in metres, field 2 the range in sea
 * miles and field 3 the period in seconds.
 */
package de.valrovan.navship.progressing;

import android.content.Context;

import de.valrovan.navship.R;

public class Lateral {

    /**
     * Parsed from the coords string. Both stay 0 when that string has fewer than two parts, and
     * lng stays 0 if only lat parses.
     */
    public float lat;
    public float lng;
    /**
     * Holds one of the TYPE_ codes below, or TYPE_UNKNOWN when no category matched or parsing
     * failed. Within this class the codes are only compared with ==, so their numeric order has no
     * meaning here.
     */
    public byte type;
    static final byte TYPE_UNKNOWN = -1;
    private static final byte TYPE_BEACON_GREEN = (byte) 0;
    private static final byte TYPE_BEACON_RED = (byte) 1;
    private static final byte TYPE_BUOY_GREEN = (byte) 2;
    private static final byte TYPE_BUOY_RED = (byte) 3;
    private static final byte TYPE_CARDINAL_NORTH = (byte) 4;
    private static final byte TYPE_CARDINAL_EAST = (byte) 5;
    private static final byte TYPE_CARDINAL_SOUTH = (byte) 6;
    private static final byte TYPE_CARDINAL_WEST = (byte) 7;
    private static final byte TYPE_ISOLATED_DANGER_HORIZONTAL = (byte) 8;
    private static final byte TYPE_ISOLATED_DANGER_BLACK = (byte) 9;
    private static final byte TYPE_SPECIAL = (byte) 10;
    private static final byte TYPE_SAFE_WATER = (byte) 11;
    private static final byte TYPE_BUOY_SEPARATION = (byte) 12;
    private static final byte TYPE_BUOY_HORIZONTAL = (byte) 13;
    private static final byte TYPE_LIGHT_YELLOW = (byte) 14;
    private static final byte TYPE_LIGHT_RED = (byte) 15;
    private static final byte TYPE_LIGHT_GREEN = (byte) 16;
    private static final byte TYPE_LIGHT_ORANGE = (byte) 17;
    private static final byte TYPE_LIGHT_BLUE = (byte) 19;
    private static final byte TYPE_LIGHT_VIOLET = (byte) 18;
    private static final byte TYPE_LIGHT_WHITE = (byte) 20;
    private static final byte TYPE_LIGHT = (byte) 21;
    private static final byte TYPE_ROCK = (byte) 22;
    public static final byte TYPE_WRECK = (byte) 23;

    /**
     * Set by the constructor: color is the lowercased topmark, pattern is the lowercased section,
     * shape is the raw ";;;" record, and name is replaced by the quick code for lights.
     */
    public String color;
    public String pattern;
    public String shape;
    public String name;

    /**
     * Returns two fractions for where the icon is pinned. The default {0.5, 0.95} is centred near
     * the bottom. Lights shift to x 0.2, rocks are centred, and other marks move up to y 0.8 only
     * when hasNormalAnchor is set. For example, a green buoy with hasNormalAnchor false keeps
     * {0.5, 0.95}.
     */
    public float[] getAnchor(boolean hasNormalAnchor) {
        float[] anchor = {0.5f, 0.95f};

        if (isLight()) {
            if(hasNormalAnchor)
                anchor = new float[]{0.2f, 0.33f};
            else
                anchor = new float[]{0.2f, 0.2f};

        } else if(TYPE_ROCK == type){
            anchor = new float[]{0.5f, 0.5f};
        }else{
            if(hasNormalAnchor)
                anchor = new float[]{0.5f, 0.8f};
        }
        return anchor;
    }

    /**
     * True for the seven colored light codes and for the colorless TYPE_LIGHT.
     */
    public boolean isLight() {
        return type == TYPE_LIGHT_RED ||
                type == TYPE_LIGHT_BLUE ||
                type == TYPE_LIGHT_YELLOW ||
                type == TYPE_LIGHT_GREEN ||
                type == TYPE_LIGHT_VIOLET ||
                type == TYPE_LIGHT_ORANGE ||
                type == TYPE_LIGHT_WHITE ||
                type == TYPE_LIGHT;
    }

    /**
     * Every branch of getLateralText sets a nonzero title resource, so this lookup always has an
     * id to resolve.
     */
    public String getTitle(Context context) {
        return context.getResources().getString(this.getLateralText()[0]);
    }

    /**
     * The description id is 0 for lights and for unknown marks, which gives an empty string
     * instead of a resource lookup.
     */
    public String getDescription(Context context) {
        return this.getLateralText()[1] != 0 ? context.getResources().getString(this.getLateralText()[1]) : "";
    }

    /**
     * Looks up a string resource named "signal_" plus the pattern, so pattern "q" looks for
     * "signal_q". When no such resource exists, the lowercased raw pattern is shown.
     */
    private String translatePattern(Context c) {
        String translatedPattern = this.pattern;
        int resourceId = c.getResources().getIdentifier("signal_" + translatedPattern, "string", c.getPackageName());
        if (resourceId != 0) {
            translatedPattern = c.getResources().getString(resourceId);
        }
        return translatedPattern;
    }

    /**
     * Maps the seven one-letter codes to English words and looks up "color_" plus that word. For
     * example, "r" becomes "red" and then resolves "color_red". Full words such as "green" fall
     * outside the switch, so unless a resource named just "color_" exists they are returned
     * unchanged.
     */
    private String translateColor(Context c) {
        String translatedColor = this.color;
        String colorString = "";
        switch (this.color) {
            case "g":
                colorString = "green";
                break;
            case "r":
                colorString = "red";
                break;
            case "o":
                colorString = "orange";
                break;
            case "w":
                colorString = "white";
                break;
            case "y":
                colorString = "yellow";
                break;
            case "b":
                colorString = "blue";
                break;
            case "v":
                colorString = "violet";
                break;
        }
        int resourceId = c.getResources().getIdentifier("color_" + colorString, "string", c.getPackageName());
        if (resourceId != 0) {
            translatedColor = c.getResources().getString(resourceId);
        }
        return translatedColor;
    }

    /**
     * Builds a multi-line detail text joined with CRLF: character, color, then height, range and
     * period. Example: pattern "", color "r", shape "a;;;5;;;;;;4" gives fields ["a","5","","4"],
     * so the result is the color line, then "Height: 5 m", then "Period: 4 s".
     */
    public String getShapeString(Context context) {
        String str = "";
        // split without a limit drops trailing empty fields. A shape like "a;;;5;;;;;;" yields
        // only two fields, which skips height and range as well as period.
        String[] values = this.shape.split(";;;");

        // Character for Navigation signal
        if (!this.pattern.isEmpty()) {
            str += context.getResources().getString(R.string.character) + ": " + translatePattern(context);
        }

        // Signal Color
        if (!this.color.isEmpty()) {
            // A separator is added only between entries, so the text never starts with a line
            // break.
            if (!str.isEmpty()) {
                str += "\r\n";
            }
            str += context.getResources().getString(R.string.color) + ": " + translateColor(context);
        }

        // Fewer than four fields means no numeric details are shown at all.
        if (values.length > 3) {

            // Height of Navigation signal (meters)
            if (!values[1].isEmpty()) {
                if (!str.isEmpty()) {
                    str += "\r\n";
                }
                str += context.getResources().getString(R.string.height) + ": " + values[1] + " m";
            }

            // Range of Navigation signal (seamiles)
            if (!values[2].isEmpty()) {
                if (!str.isEmpty()) {
                    str += "\r\n";
                }
                str += context.getResources().getString(R.string.range) + ": " + values[2] + " SM";
            }

            // Period of Navigation signal (seconds)
            if (!values[3].isEmpty()) {
                if (!str.isEmpty()) {
                    str += "\r\n";
                }
                str += context.getResources().getString(R.string.period) + ": " + values[3] + " s";
            }
        }

        // Without any detail, the mark's name is shown instead.
        if (str.isEmpty()) {
            str = this.name;
        }

        return str;
    }

    /**
     * Returns {title resource, description resource or 0}. A "perch" shape is checked first and
     * overrides the plain entries, but only for red and green buoys and beacons. Perch marks of
     * any other type fall through to the type chain. Unmatched types, including TYPE_UNKNOWN, get
     * the unknown title and no description.
     */
    private int[] getLateralText() {

        if (this.shape.equalsIgnoreCase("perch")) {
            if (this.type == TYPE_BUOY_RED || this.type == TYPE_BEACON_RED) {
                return new int[]{R.string.lateral_perch_port, R.string.perch_port_desc};
            } else if (this.type == TYPE_BUOY_GREEN || this.type == TYPE_BEACON_GREEN) {
                return new int[]{R.string.lateral_perch_starboard, R.string.perch_starboard_desc};
            }
        }
        if (this.type == TYPE_BUOY_RED) {
            return new int[]{R.string.lateral_buoy_red, R.string.buoy_red_desc};
        } else if (this.type == TYPE_BUOY_GREEN) {
            return new int[]{R.string.lateral_buoy_green, R.string.buoy_green_desc};
        } else if (this.type == TYPE_BEACON_RED) {
            return new int[]{R.string.lateral_round_red, R.string.lateral_round_red_desc};
        } else if (this.type == TYPE_BEACON_GREEN) {
            return new int[]{R.string.lateral_round_green, R.string.lateral_round_green_desc};
        } else if (this.type == TYPE_CARDINAL_NORTH) {
            return new int[]{R.string.lateral_cardinal_north, R.string.cardinal_north_desc};
        } else if (this.type == TYPE_CARDINAL_EAST) {
            return new int[]{R.string.lateral_cardinal_east, R.string.cardinal_east_desc};
        } else if (this.type == TYPE_CARDINAL_SOUTH) {
            return new int[]{R.string.lateral_cardinal_south, R.string.cardinal_south_desc};
        } else if (this.type == TYPE_CARDINAL_WEST) {
            return new int[]{R.string.lateral_cardinal_west, R.string.cardinal_west_desc};
        } else if (this.type == TYPE_ISOLATED_DANGER_HORIZONTAL) {
            return new int[]{R.string.lateral_isolated_danger_horizontal, R.string.buoy_isolated_danger_horizontal_desc};
        } else if (this.type == TYPE_ISOLATED_DANGER_BLACK) {
            return new int[]{R.string.lateral_isolated_danger_black, R.string.buoy_isolated_danger_black_desc};
        } else if (this.type == TYPE_LIGHT_RED) {
            return new int[]{R.string.light_red, 0};
        } else if (this.type == TYPE_LIGHT_GREEN) {
            return new int[]{R.string.light_green, 0};
        } else if (this.type == TYPE_LIGHT_YELLOW) {
            return new int[]{R.string.light_yellow, 0};
        } else if (this.type == TYPE_LIGHT_ORANGE) {
            return new int[]{R.string.light_orange, 0};
        } else if (this.type == TYPE_LIGHT_BLUE) {
            return new int[]{R.string.light_blue, 0};
        } else if (this.type == TYPE_LIGHT_WHITE) {
            return new int[]{R.string.light_white, 0};
        } else if (this.type == TYPE_LIGHT) {
            return new int[]{R.string.light, 0};
        } else if (this.type == TYPE_LIGHT_VIOLET) {
            return new int[]{R.string.light_violet, 0};
        } else if (this.type == TYPE_SPECIAL) {
            return new int[]{R.string.lateral_special, R.string.buoy_special_desc};
        } else if (this.type == TYPE_SAFE_WATER) {
            return new int[]{R.string.lateral_buoy_safe_water, R.string.buoy_safe_water_desc};
        } else if (this.type == TYPE_BUOY_SEPARATION) {
            return new int[]{R.string.lateral_separation, R.string.buoy_separation_desc};
        } else if (this.type == TYPE_BUOY_HORIZONTAL) {
            return new int[]{R.string.lateral_horizontal, R.string.buoy_horizontal_desc};
        } else if (this.type == TYPE_ROCK) {
            return new int[]{R.string.lateral_rock, R.string.rock_desc};
        } else if (this.type == TYPE_WRECK) {
            return new int[]{R.string.lateral_wreck, R.string.wreck_desc};
        }
        return new int[]{R.string.lateral_unknown, 0};
    }

    /**
     * Follows the same priority as getLateralText: perch shapes first, then one drawable per type.
     * It returns 0 for any type not listed, such as TYPE_UNKNOWN.
     */
    int getImageResource() {
        return (this.type == TYPE_BUOY_RED || this.type == TYPE_BEACON_RED) && this.shape.equalsIgnoreCase("perch") ? R.drawable.perch_port : (this.type == TYPE_BUOY_GREEN || this.type == TYPE_BEACON_GREEN) && this.shape.equalsIgnoreCase("perch") ? R.drawable.perch_starboard : this.type == TYPE_BEACON_RED ? R.drawable.round_red : this.type == TYPE_BEACON_GREEN ? R.drawable.round_green : this.type == TYPE_BUOY_RED ? R.drawable.buoy_red : this.type == TYPE_BUOY_GREEN ? R.drawable.buoy_green : this.type == TYPE_CARDINAL_NORTH ? R.drawable.cardinal_north : this.type == TYPE_CARDINAL_EAST ? R.drawable.cardinal_east : this.type == TYPE_CARDINAL_SOUTH ? R.drawable.cardinal_south : this.type == TYPE_CARDINAL_WEST ? R.drawable.cardinal_west : this.type == TYPE_ISOLATED_DANGER_HORIZONTAL ? R.drawable.buoy_isolated_danger_horizontal : this.type == TYPE_ISOLATED_DANGER_BLACK ? R.drawable.buoy_isolated_danger_black : this.type == TYPE_SPECIAL ? R.drawable.buoy_special : this.type == TYPE_SAFE_WATER ? R.drawable.buoy_safe_water : this.type == TYPE_BUOY_SEPARATION ? R.drawable.buoy_separation : this.type == TYPE_BUOY_HORIZONTAL ? R.drawable.buoy_horizontal : this.type == TYPE_LIGHT_RED ? R.drawable.light_red : this.type == TYPE_LIGHT_GREEN ? R.drawable.light_green : this.type == TYPE_LIGHT_YELLOW ? R.drawable.light_yellow : this.type == TYPE_LIGHT_ORANGE ? R.drawable.light_orange : this.type == TYPE_LIGHT_BLUE ? R.drawable.light_blue : this.type == TYPE_LIGHT_VIOLET ? R.drawable.light_violet : this.type == TYPE_LIGHT_WHITE ? R.drawable.light_white : this.type == TYPE_LIGHT ? R.drawable.light : this.type == TYPE_ROCK ? R.drawable.rock : this.type == TYPE_WRECK ? R.drawable.wreck : 0;
    }

    /**
     * checks if lateral does not have nullpic
     */
    boolean isKnown(){
        // False when getImageResource found no drawable (0) or returned nullpic.
        int imageRes = getImageResource();
        return imageRes != 0 && this.getImageResource() != R.drawable.nullpic;
    }

    /**
     * parses lateral from string
     * @param coords format: 1.231,15.123
     * @param category 3 byte category:
     *                     bec. Beacon cardinal point
     *                     bel. Beacon lateral point
     *                     bid. buoy isolated danger point
     *                     wrk. Wreck point
     *                     rck. Rock point
     *                     bul. Buoy lateral point
     *                     lig Light point
     * @param section character of lateral marker
     * @param topmark color of lateral
     * @param name if available name of lateral otherwise parse it later
     */
    Lateral(String coords, String category, String section, String topmark, String name, String shape){

        // These fields are set before the try block, so they hold values even when coordinate
        // parsing fails.
        this.color = topmark.toLowerCase();

        this.pattern = section.toLowerCase();

        this.shape = shape;

        this.name = name;

        this.type = TYPE_UNKNOWN;

        // Any exception during parsing, such as a NumberFormatException, is only logged. For
        // example, "1.2,abc" leaves lat 1.2, lng 0 and the type unknown.
        try {
            String[] coordsArray = coords.split(",");
            // Parts after the second are ignored. With fewer than two parts, nothing below runs.
            if (coordsArray.length > 1) {

                this.lat = Float.parseFloat(coordsArray[0]);
                this.lng = Float.parseFloat(coordsArray[1]);

                this.type = TYPE_UNKNOWN;

                // Later checks overwrite earlier ones. A "yellow" topmark sets special, but
                // section "s" or "p" then turns it into a green or red buoy. Section
                // "waterway_separation" and topmark "horizontal" override everything before them,
                // with "horizontal" last.
                if(category.equals("bul")) {

                    if(topmark.equalsIgnoreCase("yellow"))
                        this.type = TYPE_SPECIAL;

                    if(topmark.equalsIgnoreCase("g"))
                        this.type = TYPE_BUOY_GREEN;
                    else if(topmark.equalsIgnoreCase("r"))
                        this.type = TYPE_BUOY_RED;
                    else if (section.equalsIgnoreCase("s"))
                        this.type = TYPE_BUOY_GREEN;
                    else if (section.equalsIgnoreCase("p"))
                        this.type = TYPE_BUOY_RED;

                    if (section.equalsIgnoreCase("waterway_separation"))
                        this.type = TYPE_BUOY_SEPARATION;

                    if (topmark.equalsIgnoreCase("horizontal"))
                        this.type = TYPE_BUOY_HORIZONTAL;
                }

                // A topmark color wins over the section side letter. If neither matches, the type
                // stays unknown.
                if (category.equals("bel")){
                    if(topmark.equalsIgnoreCase("g"))
                        this.type = TYPE_BEACON_GREEN;
                    else if(topmark.equalsIgnoreCase("r"))
                        this.type = TYPE_BEACON_RED;
                    else if (section.equalsIgnoreCase("s"))
                        this.type = TYPE_BEACON_GREEN;
                    else if (section.equalsIgnoreCase("p"))
                        this.type = TYPE_BEACON_RED;
                }

                // A cardinal section name other than north, east, south or west leaves the type
                // unknown.
                if (category.equals("buc") || category.equals("bec")){

                    if(section.equalsIgnoreCase("north"))
                        this.type = TYPE_CARDINAL_NORTH;
                    if(section.equalsIgnoreCase("east"))
                        this.type = TYPE_CARDINAL_EAST;
                    if(section.equalsIgnoreCase("south"))
                        this.type = TYPE_CARDINAL_SOUTH;
                    if(section.equalsIgnoreCase("west"))
                        this.type = TYPE_CARDINAL_WEST;

                }

                // An isolated danger defaults to the horizontal variant unless the topmark is
                // "black".
                if (category.equals("bid")){

                    this.type = TYPE_ISOLATED_DANGER_HORIZONTAL;
                    if (topmark.equalsIgnoreCase("black"))
                        this.type = TYPE_ISOLATED_DANGER_BLACK;

                }

                if (category.equals("bsp")){
                    this.type = TYPE_SPECIAL;
                }

                if (category.equals("bsw")){
                    this.type = TYPE_SAFE_WATER;
                }


                // getQuickCode here relies on shape and pattern being set above. Color is already
                // lowercased, so the full word or its first letter both match. Any other color
                // stays TYPE_LIGHT.
                if(category.equals("lig")){
                    this.type = TYPE_LIGHT;
                    this.name = getQuickCode();

                    if (this.color.equalsIgnoreCase("white") || this.color.equalsIgnoreCase("w"))
                        this.type = TYPE_LIGHT_WHITE;
                    if (this.color.equalsIgnoreCase("red") || this.color.equalsIgnoreCase("r"))
                        this.type = TYPE_LIGHT_RED;
                    if (this.color.equalsIgnoreCase("green") || this.color.equalsIgnoreCase("g"))
                        this.type = TYPE_LIGHT_GREEN;
                    if (this.color.equalsIgnoreCase("yellow") || this.color.equalsIgnoreCase("y"))
                        this.type = TYPE_LIGHT_YELLOW;
                    if (this.color.equalsIgnoreCase("blue") || this.color.equalsIgnoreCase("b"))
                        this.type = TYPE_LIGHT_BLUE;
                    if (this.color.equalsIgnoreCase("violet") || this.color.equalsIgnoreCase("v"))
                        this.type = TYPE_LIGHT_VIOLET;
                    if (this.color.equalsIgnoreCase("orange") || this.color.equalsIgnoreCase("o"))
                        this.type = TYPE_LIGHT_ORANGE;

                }

                // The category can equal only one of these codes, so at most one block above sets
                // the type.
                if (category.equals("rck")){
                    this.type = TYPE_ROCK;
                }

                if (category.equals("wrk")){
                    this.type = TYPE_WRECK;
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a compact label: the uppercased pattern, then ":" and the first letter of field 0,
     * then period plus "s", then height plus "m". Example: pattern "fl" with shape
     * "white;;;12;;;;;;5" gives "FL:W5s12m".
     */
    public String getQuickCode(){
        String[] values = this.shape.split(";;;");
        String str = this.pattern.toUpperCase();

        // A shape made only of separators splits into an empty array, so the length check guards
        // values[0].
        if (values.length > 0 && !values[0].isEmpty()) {
            str += ":" + values[0].substring(0, 1).toUpperCase();
        }

        if (values.length > 3 && !values[3].isEmpty()) {
            str += values[3] + "s";
        }

        if (values.length > 1 && !values[1].isEmpty()) {
            str += values[1] + "m";
        }
        return str;
    }
}
