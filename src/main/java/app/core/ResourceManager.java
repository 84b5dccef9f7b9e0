/*
 * Turns resource names into Android resources through a ResourceIds lookup: strings, drawables
 * wrapped in ResourceValue, and fonts read from the asset folder. A lookup result of zero or less
 * means not found, and the loaders then return null. Drawables can be preloaded with cacheDrawable
 * into a table keyed by id, which loadDrawable checks first. A fixed table of strings is loaded
 * once with loadFastStrings and then read by index through getFastString.
 */
package app.core;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Hashtable;

public final class ResourceManager
{
    private final ResourceIds idLookup;
    private final Activity activity;
    private final AssetManager assets;

    // DRAWABLE CACHE

    private Hashtable drawableCache = null;
    /**
     * Boxed id of the latest drawable lookup, used as the table key.
     */
    private Integer lastKey;
    private String[] fastStrings = null;

    private ResourceManager() { this.idLookup = null; this.activity = null; this.assets = null; }

    public ResourceManager(final Activity activity, final ResourceIds idLookup)
    {
        this.idLookup = idLookup;

        this.activity = activity;

        this.assets = activity.getAssets();
    }

    // RESOURCE MANAGEMENT

    public final String getFastString(final int id)
    {
        // The id must index into the array given to loadFastStrings; before loading, or for a slot
        // whose name was null or not found, the text ERROR is returned.
        return (null == this.fastStrings || null == this.fastStrings[id]) ? "ERROR" : this.fastStrings[id];
    }

    public final String getString(final String name)
    {
        String ret = null;

        final int id = idLookup.findStringId(name);
        // Ids of zero or less give null.
        if(id > 0)
        {
            ret = this.activity.getResources().getString(id);
        }

        return ret;
    }

    public final ResourceValue loadDrawable(final String name)
    {
        ResourceValue resource = null;

        int id = this.idLookup.findDrawableId(name);

        if(id > 0)
        {
            if(null != this.drawableCache)
            {
                this.lastKey = id;

                // A miss is not stored here; only cacheDrawable adds entries, so an uncached name
                // loads a new drawable each time.
                resource = (ResourceValue) this.drawableCache.get(this.lastKey);
            }

            if(null == resource)
            {
                resource = new ResourceValue(this.activity.getResources().getDrawable(id));
            }
        }

        return resource;
    }

    public final Drawable getDrawable(final String name)
    {
        Drawable resource = null;
        int id = this.idLookup.findDrawableId(name);
        if(id > 0)
        {
            resource = this.activity.getResources().getDrawable(id);
        }

        return resource;
    }

    public final void cacheDrawable(final String name)
    {
        int id = this.idLookup.findDrawableId(name);

        if(id > 0)
        {
            this.lastKey = id;

            if(null == this.drawableCache)
            {
                // Initial capacity 30; the table grows past that as needed.
                this.drawableCache = new Hashtable(30);
            }
            else
            {
                // An id already present keeps its first value, so repeated calls with one name
                // load the drawable once.
                if (this.drawableCache.containsKey(this.lastKey))
                {
                    return;  // early out
                }
            }

            ResourceValue resource = new ResourceValue(this.activity.getResources().getDrawable(id));

            this.drawableCache.put(this.lastKey, resource);
        }
    }

    protected final ResourceIds getIdLookup() { return this.idLookup; }

    public final boolean loadFastStrings(final String[] names)
    {
        boolean bSuccess = true;

        // A second call is refused and leaves the first table in place.
        if(null != this.fastStrings)
        {
            s1mOn.debug.Log.error("ResourceManager: fast strings already loaded");
            bSuccess = false;
        }
        else
        {
            // The caller's array becomes the table itself, so each non-null name is replaced by
            // its looked-up text, and a name that is not found becomes null.
            this.fastStrings = names;

            final int length = names.length;
            for(int counter = 0; counter < length; counter++)
            {
                if(names[counter] != null)
                {
                    this.fastStrings[counter] = this.getString(names[counter]);
                }
            }
        }

        return bSuccess;
    }

    public final ResourceValue loadFont(final String name)
    {
        ResourceValue resource = null;

        Typeface typeface = null;

        try
        {
            // Fonts are read from assets as fonts/<name>.ttf; any exception leaves typeface null.
            typeface = Typeface.createFromAsset(this.assets, "fonts/" + name + ".ttf");
        }
        catch(Exception eFont) {}

        // A missing font calls Log.shutdown and the method returns null.
        if(null == typeface)
        {
            s1mOn.debug.Log.shutdown();
        }
        else
        {
            resource = new ResourceValue(typeface);
        }

        return resource;
    }
}
