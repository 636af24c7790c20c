package ch;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

/**
 * A job: a cancellable piece of work that is also an element of a coroutine context.
 */
public interface x0_2 extends CoroutineContext.Element {
    CancellationException getCancellationException();

    boolean isActive();

    k_2 attachChild(m_2 child);

    k0_2 invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, Function1<? super Throwable, Unit> handler);

    boolean start();
}
