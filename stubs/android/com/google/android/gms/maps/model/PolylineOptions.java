/* Stand-in for Google Maps' PolylineOptions (see maps.MapView). */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    /**
     * Stays 0 (fully transparent) until color is called, while Google Maps' PolylineOptions
     * defaults to opaque black.
     */
    int color;

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng p : latLngs) points.add(p);
        return this;
    }

    public PolylineOptions color(int argb) {
        color = argb;
        return this;
    }
}
