package errors;

/**
 * Thrown when a vector handed to a quaternion does not have exactly three components.
 */
public final class VectorLengthException extends IllegalArgumentException {
    public VectorLengthException(int length) {
        super("Vector must have 3 components, got " + length);
    }
}
