package app.request;

/** A request a RequestHandler is given. */
public interface Request {
}
