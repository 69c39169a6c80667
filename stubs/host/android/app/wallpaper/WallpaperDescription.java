// Stand-in for android.app.wallpaper.WallpaperDescription, an SDK 36 class that Robolectric
// 4.18.1's ShadowWallpaperManager names in its fields and method signatures: without it the
// shadow cannot be read under SDK 35, so WallpaperManager fails to load (set as wallpaper).
// Nothing makes one on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
