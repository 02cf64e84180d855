// Stand-in for Google Play services maps (not served by any registry): a marker the map keeps; its
// title and whether its info window is shown are only recorded.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String snippet;
    private String title;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
