package app.coroutine;

/**
 * Handle of a child attached to its parent job; disposing it detaches the child.
 */
public interface ChildHandle extends DisposableHandle {
}
