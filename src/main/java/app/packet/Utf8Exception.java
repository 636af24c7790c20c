package app.packet;

/**
 * Thrown when text is not valid UTF-8, or holds a lone surrogate in strict mode.
 */
public final class Utf8Exception extends Exception {
    public Utf8Exception(String message) {
        super(message);
    }
}
