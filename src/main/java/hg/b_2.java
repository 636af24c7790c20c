package hg;

/**
 * Thrown when text is not valid UTF-8, or holds a lone surrogate in strict mode.
 */
public final class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
