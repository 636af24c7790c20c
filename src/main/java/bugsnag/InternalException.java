/*
 * Declares an empty Throwable subtype that callers can throw and catch as its own kind.
 */
package bugsnag;

public final class InternalException extends Throwable {
}
