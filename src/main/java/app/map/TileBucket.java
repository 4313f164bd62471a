/*
 * Item list for one SpatialIndex cell, created by the first insert there.
 */
package app.map;

import java.util.ArrayList;

class TileBucket {
    ArrayList entries;
}
