/*
 * Caches Typefaces loaded from assets by file name, so each asset font is created only once. init
 * must run before loadTypeface; it keeps the first AssetManager it is given and empties the cache.
 */
package app.util2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public abstract class TypefaceCache
{
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private static AssetManager assets = null;

    public static void init(Context context)
    {
    	if(assets==null) assets = context.getAssets();
        typefaces.clear();
    }

    public static Typeface loadTypeface(String filename)
    {
        if (typefaces.containsKey(filename))
        {
            return typefaces.get(filename);
        } else
        {
            // A file name with no matching asset makes createFromAsset throw, and nothing is
            // cached for it.
            Typeface typeface = Typeface.createFromAsset(assets, filename);
            typefaces.put(filename, typeface);
            return typeface;
        }
    }
}
