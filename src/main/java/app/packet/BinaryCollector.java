/*
 * Packet callback that appends each byte array it receives to a caller-supplied list.
 */
package app.packet;

import java.util.ArrayList;

public final class BinaryCollector implements PacketParser.PacketCallback<byte[]>
{
    public final ArrayList list;

    public BinaryCollector(ArrayList list) { this.list = list; }

    @Override
    public final void accept(byte[] arg) { list.add(arg); }
}
