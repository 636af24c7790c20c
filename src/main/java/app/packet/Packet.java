/*
 * Mutable pair of a packet type name and its payload of type T.
 */
package app.packet;

public final class Packet<T>
{
    public String type;
    public T data;

    public Packet(String type, T data)
    {
        this.type = type;
        this.data = data;
    }
}
