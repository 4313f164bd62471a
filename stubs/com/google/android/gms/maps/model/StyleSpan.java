// Stand-in for play-services-maps' StyleSpan: a stroke style over segments of a polyline.
package com.google.android.gms.maps.model;

public final class StyleSpan {
    private final StrokeStyle style;
    private final double segments;

    public StyleSpan(StrokeStyle style) {
        this(style, 1);
    }

    public StyleSpan(StrokeStyle style, double segments) {
        this.style = style;
        this.segments = segments;
    }

    public StrokeStyle getStyle() {
        return style;
    }

    public double getSegments() {
        return segments;
    }
}
