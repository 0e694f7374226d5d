/*
 * Process-wide cache of typefaces, drawables and bitmaps keyed by string, kept in three separate
 * concurrent maps behind one shared instance. Callers check with a has method, fill with update
 * and read with get; clear empties all three at once.
 */
package com.sdk.common.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.concurrent.ConcurrentHashMap;

public class ResourceManager {


    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static final ResourceManager ourInstance = new ResourceManager();


    private ConcurrentHashMap<String, Typeface> typefaces = new ConcurrentHashMap<String, Typeface>();
    private ConcurrentHashMap<String, Drawable> imagesDrawable = new ConcurrentHashMap<String, Drawable>();
    private ConcurrentHashMap<String, Bitmap> imagesBitmap = new ConcurrentHashMap<String, Bitmap>();


    private ResourceManager() {

    }

    public static ResourceManager getInstance() {
        return ourInstance;
    }


    public boolean hasTypeface(String key) {
        return typefaces.containsKey(key);
    }

    public void updateTypeface(String key, Typeface typeface) {
        // Null is skipped because ConcurrentHashMap rejects null values; an existing entry under
        // the same key is replaced.
        if (typeface != null) {
            typefaces.put(key, typeface);
        }
    }

    public Typeface getTypeface(String key) {
        return typefaces.get(key);
    }



    public boolean hasImageDrawable(String key) {
        return imagesDrawable.containsKey(key);
    }

    public void updateImageDrawable(String key, Drawable drawable) {
        if (drawable != null) {
            imagesDrawable.put(key, drawable);
        }
    }

    public Bitmap getImageBitmap(String key) {
        return imagesBitmap.get(key);
    }

    public boolean hasImageBitmap(String key) {
        return imagesBitmap.containsKey(key);
    }

    public void updateImageBitmap(String key, Bitmap bitmap) {
        if (bitmap != null) {
            imagesBitmap.put(key, bitmap);
        }
    }

    public Drawable getImageDrawable(String key) {
        return imagesDrawable.get(key);
    }




    /**
     * Removes entries from these maps only; the cached objects themselves are not recycled here.
     */
    public void clear() {
        typefaces.clear();
        imagesDrawable.clear();
        imagesBitmap.clear();
    }

}
