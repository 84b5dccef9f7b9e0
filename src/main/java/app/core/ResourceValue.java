/*
 * Holds one drawable, typeface or shader with a kind code of 1, 2 or 3, and each getter returns
 * the value only when the kind matches, otherwise null. Width and height read through to the
 * drawable and are 0 for the other kinds.
 */
package app.core;

import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class ResourceValue
{
    private final int kind;
    private final Object value;

    /**
     * Kind 0 matches none of the getters.
     */
    private ResourceValue() { this.kind = 0; this.value = null; }

    public ResourceValue(final Shader shader) {this.kind = 3; this.value = shader; }
    public ResourceValue(final Typeface typeface)
    {
        this.kind = 2;
        this.value = typeface;
    }

    public ResourceValue(final Drawable resource)
    {
        this.kind = 1;
        this.value = resource;
    }

    public final Drawable getDrawable()
    {
        Drawable resource = null;

        if(1 == this.kind)
        {
            resource = (Drawable)this.value;
        }

        return resource;
    }

    public final Typeface getTypeface()
    {
        return (2 == this.kind) ? (Typeface) this.value : null;
    }

    public final Shader getShader()
    {
        return (3 == this.kind) ? (Shader) this.value : null;
    }

    /**
     * Returns the raw kind code, so callers can switch on it before picking a getter.
     */
    public final int getType() { return this.kind; }

    public final int getIntrinsicWidth()
    {
        int ret = 0;

        if(1 == this.kind)
        {
            ret = ((Drawable)this.value).getIntrinsicWidth();
        }

        return ret;
    }

    public final int getIntrinsicHeight()
    {
        int ret = 0;

        if(1 == this.kind)
        {
            ret = ((Drawable)this.value).getIntrinsicHeight();
        }

        return ret;
    }
}
