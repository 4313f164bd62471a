package de.valrovan.navship.progressing;

import java.util.ArrayList;

/**
 *
 * <h1>Bucket for map data</h1>
 * holds the items of one map cell
 *
 * */


class OfflineMapBucket {

    /**
     * Stays null until insert creates the bucket; get skips null lists.
     */
    ArrayList<Object> items;
}
