// Stand-in for Google Play services maps (not served by any registry): the image a marker is drawn
// with, kept as the drawable resource it came from (the stand-in map draws nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
