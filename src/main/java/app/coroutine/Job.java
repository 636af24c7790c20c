package app.coroutine;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

/**
 * A job: a cancellable piece of work that is also an element of a coroutine context.
 */
public interface Job extends CoroutineContext.Element {
    CancellationException getCancellationException();

    boolean isActive();

    ChildHandle attachChild(ChildJob child);

    DisposableHandle invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, Function1<? super Throwable, Unit> handler);

    boolean start();
}
