/*
 * Integer status codes for a routing attempt, kept as plain constants rather than an enum.
 */
package de.valrovan.navship.routing;

public class RouteState {
    /**
     * IDLE is -1 and SILENT is 0, so both lie outside the positive range of the result codes that
     * follow. START_ON_* codes mirror the TARGET_ON_* codes for the start point.
     */
    public static final int IDLE = -1;
    public static final int SILENT = 0;
    public static final int ERROR_TARGET = 1;
    public static final int NOT_NEARLY = 2;
    public static final int TARGET_ON_LOWER = 3;
    public static final int TARGET_ON_SEA = 4;
    public static final int TARGET_ON_COAST = 5;
    public static final int TARGET_ON_BINNEN = 6;
    public static final int ABORT = 8;
    public static final int SUCCESS = 9;
    public static final int ABORT_SELF = 10;
    public static final int NOT_EXISTENT = 11;
    public static final int START_ON_LOWER = 12;
    public static final int START_ON_SEA = 13;
    public static final int START_ON_COAST = 14;
    public static final int START_ON_BINNEN = 15;
}
