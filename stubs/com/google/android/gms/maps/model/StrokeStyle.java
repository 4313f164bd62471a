// Stand-in for play-services-maps' StrokeStyle: the colour of a polyline span.
package com.google.android.gms.maps.model;

public final class StrokeStyle {
    private final int color;

    private StrokeStyle(int color) {
        this.color = color;
    }

    public static Builder colorBuilder(int color) {
        return new Builder(color);
    }

    public int getColor() {
        return color;
    }

    public static final class Builder {
        private final int color;

        private Builder(int color) {
            this.color = color;
        }

        public StrokeStyle build() {
            return new StrokeStyle(color);
        }
    }
}
