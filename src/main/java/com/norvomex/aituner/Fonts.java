/*
 * Static registry that loads typefaces from the app's assets and hands them out by a chosen name,
 * with a scale factor stored under the same name.
 */
package com.norvomex.aituner;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Fonts {
    private static HashMap<String, Typeface> fonts = new HashMap<>();
    private static HashMap<String, Float> scales = new HashMap<>();

    /**
     * Stores scale 1. A repeated name replaces the earlier font and scale.
     */
    public static void create(Context context, String fontName, String fontNameInAssets) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), fontNameInAssets);
        fonts.put(fontName, font);
        scales.put(fontName, 1f);
    }

    public static void create(Context context, String fontName, String fontNameInAssets, float fontScale) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), fontNameInAssets);
        fonts.put(fontName, font);
        scales.put(fontName, fontScale);
    }

    /**
     * Returns null for a name never created; getScale likewise returns null rather than 1.
     */
    public static Typeface getFont(String fontName) {
        return fonts.get(fontName);
    }

    public static Float getScale(String fontName) {
        return scales.get(fontName);
    }
}
