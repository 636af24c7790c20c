package app.request;

/** Answers a request; finish ends the answer. */
public interface Responder {
    void finish();
}
