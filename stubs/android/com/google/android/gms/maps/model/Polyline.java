/* Stand-in for Google Maps' Polyline (see maps.MapView). */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private float width;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    /**
     * The width is stored but never read, while Google Maps redraws the line at the new width.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }
}
