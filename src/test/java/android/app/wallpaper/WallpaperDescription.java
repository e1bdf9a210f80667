package android.app.wallpaper;

/**
 * Test-only placeholder: Robolectric's wallpaper shadow names this Android 16 class in its method
 * signatures, so on SDK 35 it cannot be looked up without it. Nothing here creates one.
 */
public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
