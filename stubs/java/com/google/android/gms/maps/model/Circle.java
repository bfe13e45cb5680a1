// Stand-in for Play services' Circle: a circle kept by the stand-in GoogleMap (which makes it).
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }
}
