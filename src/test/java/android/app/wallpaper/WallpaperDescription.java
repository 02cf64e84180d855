package android.app.wallpaper;

/**
 * For the test host only: Robolectric 4.18.1's WallpaperManager shadow names this class of a later
 * Android release in its method signatures, and android-all 15 lacks it, so WallpaperManager cannot
 * even be loaded. Nothing here uses it beyond letting the shadow load.
 */
public final class WallpaperDescription {
}
