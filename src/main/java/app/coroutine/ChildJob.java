package app.coroutine;

/**
 * A job that can be attached to a parent job.
 */
public interface ChildJob extends Job {
}
