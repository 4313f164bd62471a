/*
 * Holds app-wide settings as static fields. Most are compile-time constants for radii, timings,
 * request codes, colours, layout sizes and file endings. A few flags (standardResolution,
 * autoSnapshot, CAN_USE_SNAPSHOTS) are mutable static state that any code can change at runtime.
 * Final fields set from literals are inlined by javac into the classes that read them, so classes
 * using a changed value must be recompiled. GREEN_COL is computed when the class loads, so it is
 * not inlined.
 */
package de.valrovan.navship;

import android.graphics.Color;

public class Constants {

    public static final double[] BSH_BOUNDS = { 52.8, 5.2, 55.5, 15.0 };
    public static final double[] NOAA_BOUNDS = { 19.9, -166.0, 60.0, -45.5 };
    public final static float TILT = 67.5f;
    /**
     * Not final, so these two flags are shared mutable state: standardResolution starts true,
     * while autoSnapshot starts false because it is an uninitialised static boolean.
     */
    public static boolean standardResolution = true, autoSnapshot;

    public final static double ROUTING_DETECTION_RADIUS = 100;

    public final static int MIN_MOVE_METERS = 1;
    public final static int TIMEOUT_MANAGE_OFFLINE_MAP = 2000;
    public final static String DELIMITER_TRIPEL = "!!!";
    public final static int AUTO_TAB_TIMER_SCHEDULE = 10000;
    public final static int REFRESH_RATE_TIME = 1000;
    public final static int REFRESH_AUTOSAVE = 60000;
    public final static int SAVE_ROUTE_PROMPTER_TIME = 30000;
    public final static int ROUTE_SPEED_RADIUS = 2500;
    public static final String POI_DELIMITER = "#;!;#";
    public static final String ROUTE_FILE_ENDING = ".rou";
    public static final String TRACK_FILE_ENDING = ".nsr";

    public final static int TARGET_SELECTION_RADIUS = 25000;

    public final static float MIN_MOVE_ANGLE = 0.25f;
    public final static int AIS_INTERVAL = 60000;

    public static final int TRIGGER = 25;
    public static final int FLOODGATE_RADIUS = 2000;
    public static final int SECURITY_FLOODGATE_RADIUS = 25;
    public static final int BUCKET_FACTOR = 10;
    public static final int WAYPOINT_MAX_OFFSET_BOATROUTING_CALC = 5000;

    /**
     * Tab identifiers run from 1 to 5 and must stay distinct, so code that compares against them
     * can tell the tabs apart.
     */
    public static final int TAB_GPS = 1;
    public static final int TAB_ROUTE = 2;
    public static final int TAB_TRACK = 3;
    public static final int TAB_NAVIGATION = 4;
    public static final int TAB_AUTO = 5;
    public static final long SECONDS_TO_RELOAD_BUFFER = 120000;

    /**
     * The request codes 9001, 9002, 9007, 9008 and 9009 are all different, which lets a result
     * callback match a returned code to the request that produced it.
     */
    public static final int request_permission = 9001;
    public static final int request_permission_display = 9002;
    public static final int request_permission_offlinemap = 9007;
    public static final int request_permission_screenshot = 9008;
    public static final int request_google_sign_in = 9009;

    public static final int DIRECTION_TIMER = 100;
    public static final int GPS_INTERVAL = 10000;
    public static final int MUST_MOVE_METERS_TO_GEOCODE = 500;
    public static final int NETWORK_TIMEOUT = 30000;
    public static final int NETWORK_REQUEST_TIME = 20000;
    public static final long API_CALL_MUTEX = 10000L;
    public static final int OUTLET_CONNECTION_RADIUS = 2500;
    public static final int BANNER_HEIGHT = 60;
    public static final int LINE_WIDTH = 12;
    public static final int ON_TOUCH_LATENCY = 2;
    /**
     * Colour ints are ARGB, and the leading 0xFF gives full opacity.
     */
    public static final int ACTIVE_COLOR = 0xFF29729B;
    public static final int INACTIVE_COLOR = 0xFF606060;
    public static final int COLOR_LIGHT_RED = 0xFFFFAAAA;
    public static final int MAX_ACTIVE_AREAS_RECOMMENDED = 3;
    public static final int MENU_DEFLATE_HEIGHT = 50;
    public static final int MENU_INFLATE_HEIGHT = 122;
    public static final int AUTO_RESET = 60;
    /**
     * Alpha 70 of 255 makes this green about 27% opaque.
     */
    public static final int GREEN_COL = Color.argb(70, 0, 255, 0);
    /**
     * Mutable and false until other code sets it.
     */
    public static boolean CAN_USE_SNAPSHOTS = false;
    public static final String GOOGLE_LINK = "https://www.google.com/search?btnI&q=";
    public static final int MAX_ROUTE_DISTANCE_FREE_VERSION = 40000;
    public static final int MAX_DISTANCE_TRACK_FREE_VERSION = 8000;
    public static final int MOVE_DISTANCE_FOR_WIND_UPDATE = 1000;
    public static final String SERVER_AUTH_CODE = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    public static final String SERVER_CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    public static final int MAX_CHILD_COUNT = 10;
}
