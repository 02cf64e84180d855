// Stand-in for Google Play services maps (not served by any registry): the image a marker is drawn
// with (the stand-in map draws nothing, so it holds none).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
