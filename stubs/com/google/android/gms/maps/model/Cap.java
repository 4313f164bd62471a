// Stand-in for play-services-maps' Cap: how a polyline ends.
package com.google.android.gms.maps.model;

public class Cap {
}
