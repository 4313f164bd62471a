// Stand-in for play-services-maps' PatternItem: one piece of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
}
