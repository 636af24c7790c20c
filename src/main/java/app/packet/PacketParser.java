/*
 * Converts packets to and from a compact form in which the type is a single code, 0 to 6 for open
 * through noop. Text uses a leading digit character and binary uses a leading byte. Encoding looks
 * the code up in typeCodes and hands the result to a PacketCallback, optionally UTF-8 encoding
 * text as one char per byte. Decoding maps the code back through typeNames, which the static block
 * builds by inverting typeCodes. Malformed text yields the shared errorPacket instead of an
 * exception.
 */
package app.packet;


import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class PacketParser
{
    public static final int maxIntLength = String.valueOf(Integer.MAX_VALUE).length();

    public static final HashMap<String, Integer> typeCodes = new HashMap<String, Integer>()
    {
        {
            put("open", 0);
            put("close", 1);
            put("ping", 2);
            put("pong", 3);
            put("message", 4);
            put("upgrade", 5);
            put("noop", 6);
        }
    };

    public static final HashMap typeNames = new HashMap();

    public static Packet<String> errorPacket;
    public static Utf8.Options options;

    public static Packet<String> decode(String data, boolean utf8decode)
    {
        if (data == null) return errorPacket;

        int i = -1;
        // Empty input makes charAt throw, leaving i at -1 so the result is errorPacket; a letter
        // such as 'a' gives 10 and fails the range check against the seven entries of typeNames.
        try { i = Character.getNumericValue(data.charAt(0)); }
        catch (IndexOutOfBoundsException ignored) {}

        if (utf8decode)
        {
            try { data = Utf8.decode(data, options); }
            catch (Utf8Exception ex) { return errorPacket; }
        }

        // For example "4hello" gives a message packet with data "hello", while "2" alone gives
        // ping with null data; the type digit is read before UTF-8 decoding and the substring is
        // taken after it.
        return i < 0 || i >= typeNames.size() ?
                errorPacket : (data.length() > 1 ? new Packet<>((String) typeNames.get(i), data.substring(1)) : new Packet<>((String) typeNames.get(i), null));
    }

    /**
     * The first byte is used directly as the type code and the rest is copied as data, so the
     * array must hold at least one byte.
     */
    public static Packet<byte[]> decodeBuffer(byte[] data) { return new Packet<>((String) typeNames.get((int) data[0]), Arrays.copyOfRange(data, 1, data.length)); }

    public static void encode(Packet obj, boolean utf8encode, final PacketCallback callback) throws Utf8Exception
    {
        if (obj.data instanceof byte[])
        {
            byte[] data = (byte[]) obj.data;
            byte[] buf = new byte[data.length + 1];
            // obj.type must be a key of typeCodes, since the looked-up code is unboxed to int.
            int index = typeCodes.get(obj.type);
            buf[0] = (byte) index;
            System.arraycopy(data, 0, buf, 1, data.length);
            callback.accept(buf);
        }
        else
        {
            String data = String.valueOf(typeCodes.get(obj.type));
            if (obj.data != null)
            {
                StringBuilder stringBuilder = new StringBuilder(data);
                String str = String.valueOf(obj.data);
                if (utf8encode)
                {
                    // UTF-8 encode each code point, one char per byte
                    boolean strict = options.strict;
                    int[] codePoints = Utf8.codePoints(str);
                    StringBuilder encoded = new StringBuilder();
                    for (int i = 0; i < codePoints.length; i++)
                    {
                        int codePoint = codePoints[i];
                        StringBuilder bytes = new StringBuilder();
                        String symbol;
                        // Code points up to 0x7F pass through as one char; larger ones get a lead
                        // char holding the top bits, then six-bit continuation chars. For U+00E9
                        // the lead is 0xE9 >> 6 & 0x1F | 0xC0 = 0xC3 and the last is 0xE9 & 0x3F |
                        // 0x80 = 0xA9.
                        if ((codePoint & ~0x7f) == 0)
                        {
                            symbol = bytes.append(Character.toChars(codePoint)).toString();
                        }
                        else
                        {
                            if ((codePoint & ~0x7ff) == 0)
                            {
                                bytes.append(Character.toChars(codePoint >> 6 & 0x1f | 0xc0));
                            }
                            else if ((~0xffff & codePoint) == 0)
                            {
                                // A three-byte code point rejected by Utf8.checkScalarValue, run
                                // with options.strict set false in the static block, is replaced
                                // by U+FFFD before encoding.
                                if (!Utf8.checkScalarValue(codePoint, strict)) codePoint = 65533;
                                bytes.append(Character.toChars(codePoint >> 12 & 0xf | 0xe0));
                                bytes.append(Utf8.continuationByte(codePoint, 6));
                            }
                            else if ((~0x1fffff & codePoint) == 0)
                            {
                                bytes.append(Character.toChars(codePoint >> 18 & 7 | 0xf0));
                                bytes.append(Utf8.continuationByte(codePoint, 12));
                                bytes.append(Utf8.continuationByte(codePoint, 6));
                            }
                            symbol = bytes.append(Character.toChars(codePoint & 0x3f | 0x80)).toString();
                        }
                        encoded.append(symbol);
                    }
                    data = encoded.toString();
                }
                else data = str;
                data = stringBuilder.append(data).toString();
            }
            callback.accept(data);
        }
    }

    static
    {
        for (Map.Entry ev : typeCodes.entrySet()) typeNames.put(ev.getValue(), ev.getKey());

        errorPacket = new Packet<>("error", "parser error");
        options = new Utf8.Options();
        options.strict = false;
    }

    public interface PacketCallback<T>
    {
        void accept(T arg);
    }
}
