/*
 * Maps resource names to numeric drawable, string and sound identifiers.
 */
package app.core;

public interface ResourceIds
{
    public int findDrawableId(final String name);

    public int findStringId(final String name);

    public int findSoundId(final String name);
}
