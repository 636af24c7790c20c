package app.script;

/**
 * Ends a script call begun in builder with its four remaining parts and returns the whole text.
 */
public final class ScriptBuilder {
    public static String appendAll(StringBuilder builder, String str, String str2, String str3, String str4) {
        builder.append(str);
        builder.append(str2);
        builder.append(str3);
        builder.append(str4);
        return builder.toString();
    }
}
