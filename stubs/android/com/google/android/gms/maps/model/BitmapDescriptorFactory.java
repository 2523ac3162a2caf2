/* Stand-in for Google Maps' BitmapDescriptorFactory (see maps.MapView). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    /**
     * Works before any map loads and records only the resource id, with hue -1; Google Maps'
     * factory throws until the maps runtime is initialized.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, -1f);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }
}
