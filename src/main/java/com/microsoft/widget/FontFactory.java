package com.microsoft.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads fonts from assets/fonts/&lt;name&gt;.ttf once and keeps them.
 */
public class FontFactory {

    private static final String FONT_PATH = "fonts/";
    private static final String FONT_EXTENSION = ".ttf";

    private static FontFactory sInstance;

    private final HashMap<String, Typeface> mFonts = new HashMap<String, Typeface>();

    protected FontFactory() {
    }

    public static synchronized FontFactory getInstance() {
        if (sInstance == null) {
            sInstance = new FontFactory();
        }
        return sInstance;
    }

    /**
     * @throws RuntimeException if the font asset cannot be loaded
     */
    public synchronized Typeface getFont(Context context, String name) {
        Typeface font = mFonts.get(name);
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), FONT_PATH + name + FONT_EXTENSION);
            mFonts.put(name, font);
        }
        return font;
    }
}
