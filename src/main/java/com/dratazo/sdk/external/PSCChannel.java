/*
 * Abstract channel seen by SDK clients: an id, a type and a default flag.
 */
package com.dratazo.sdk.external;

public abstract class PSCChannel
{
    public enum PSCChannelType {
        Unknown,
        Single,
        Multiple
    }

    public abstract boolean isDefault();

    public abstract String getId();
    public abstract PSCChannelType getType();
}
