/*
 * Appends each string as its length, a colon and the text, so "hello" becomes "5:hello".
 */
package app.packet;

public final class StringAppender implements PacketParser.PacketCallback
{
    public final StringBuilder builder;

    public StringAppender(StringBuilder builder) { this.builder = builder; }

    @Override
    public final void accept(Object arg)
    {
        builder.append(((String) arg).length() + ":" + (String) arg);
    }
}
