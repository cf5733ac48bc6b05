package stubs;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric 4.18.1's own WallpaperManager shadow names a class that SDK 35 lacks,
 * so WallpaperManager can't load. This one holds the live wallpaper that is set (none at first).
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow {

    public static WallpaperInfo liveWallpaper;

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return liveWallpaper;
    }
}
