/*
 * Holds the priority, lens type and quality chosen for a camera as mutable fields with getters and
 * setters. Camera2 reads the type only in its constructor, so changing it afterwards does not
 * switch the lens of an existing Camera2.
 */
package com.torrovik.cardterminal.hal.camera;

public class CameraSettings
{
    private Priority priority;
    private Type type;
    private Quality quality;

    public CameraSettings(Priority priority, Type type, Quality quality)
    {
        this.priority = priority;
        this.type = type;
        this.quality = quality;
    }

    public Priority getPriority()
    {
        return priority;
    }

    public Type getType()
    {
        return type;
    }

    public Quality getQuality()
    {
        return quality;
    }

    public void setPriority(Priority priority)
    {
        this.priority = priority;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public void setQuality(Quality quality)
    {
        this.quality = quality;
    }
}
