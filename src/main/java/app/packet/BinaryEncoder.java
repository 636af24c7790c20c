/*
 * Packet callback that frames each string or byte-array payload with a header and passes the
 * framed bytes to the next callback.
 */
package app.packet;

import app.network.NetworkUtils;

public final class BinaryEncoder implements PacketParser.PacketCallback
{
    public final PacketParser.PacketCallback next;

    public BinaryEncoder(PacketParser.PacketCallback next) { this.next = next; }

    // Prefixes the data with a type byte (0 string, 1 binary), its length digits and a 0xFF terminator
    @Override
    public final void accept(Object arg)
    {
        byte[] array;
        if (arg instanceof String)
        {
            String data = (String) arg;
            String lengthString = String.valueOf(data.length());
            array = new byte[lengthString.length() + 2];
            array[0] = (byte) 0;
            int i = 0;
            // Each length digit is stored as its numeric value, not its character code: a
            // 5-character string gives the header 0, 5, 0xFF, and a 123-byte array gives 1, 1, 2,
            // 3, 0xFF.
            while (i < lengthString.length())
            {
                array[i + 1] = (byte) Character.getNumericValue(lengthString.charAt(i));
                i++;
            }
            array[array.length - 1] = (byte) -1;
            byte[] bytes = new byte[data.length()];
            for (int j = 0; j < data.length(); j++)
            {
                // Each char is written as the low eight bits of its code point, one byte per char,
                // so the body has exactly data.length() bytes, matching the header.
                bytes[j] = (byte) Character.codePointAt(data, j);
            }
            next.accept(NetworkUtils.concat(new byte[][]{array, bytes}));
        }
        else
        {
            byte[] data = (byte[]) arg;
            String lengthString = String.valueOf(data.length);
            array = new byte[lengthString.length() + 2];
            array[0] = (byte) 1;
            int i = 0;
            while (i < lengthString.length())
            {
                array[i + 1] = (byte) Character.getNumericValue(lengthString.charAt(i));
                i++;
            }
            array[array.length - 1] = (byte) -1;
            next.accept(NetworkUtils.concat(new byte[][]{array, data}));
        }
    }
}
