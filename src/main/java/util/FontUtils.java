/*
 * Loads typefaces from the app's assets and keeps each one in a static map keyed by asset path.
 * Later requests for the same path return the same Typeface object.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, created once per asset path.
 */
public class FontUtils {

    /**
     * Never cleared, so each typeface lives for the life of the process.
     */
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * Synchronized because a plain HashMap is shared by all callers; only the first caller's
     * context is used to load each path.
     */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }
}
