package app.request;

/** The failed request an error is tied to. */
public interface RequestFailure {
}
