/*
 * Checked exception for this package that can carry an extra Object in data.
 */
package engineio;

public final class EngineIOException extends Exception {

    public Object data;

    public EngineIOException(String str) {
        super(str);
    }

    public EngineIOException(String str, Throwable th) {
        super(str, th);
    }

    public EngineIOException(Throwable th) {
        super(th);
    }
}
