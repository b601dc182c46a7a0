package android.app.wallpaper;

/** Robolectric 4.18.1's wallpaper shadow names this SDK 36 class; on SDK 35 an empty one lets it load. */
public final class WallpaperDescription {
}
