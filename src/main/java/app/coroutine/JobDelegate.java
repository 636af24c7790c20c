/*
 * Presents a Job whose state queries, child attachment, completion callbacks, start and
 * coroutine-context operations are all answered by a CompletableJob<Boolean> built in the
 * constructor. Completing or cancelling that inner job is what changes what callers of this object
 * see. A ResultHolder<T> is created beside it and exposed as a final field for other code to fill.
 * Apart from these two fields the class keeps no state, so every result, including what start
 * returns on a repeated call, comes from the inner job.
 */
package app.coroutine;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

// Forwards every job operation to an internal boolean job
public final class JobDelegate<T> implements Job
{
    public final ResultHolder<T> result;
    public final CompletableJob<Boolean> job;

    public JobDelegate()
    {
        ResultHolder<T> result = new ResultHolder<>();
        CompletableJob<Boolean> job = new CompletableJob<>();

        this.result = result;
        this.job = job;
    }

    @Override
    public final CancellationException getCancellationException()
    {
        return this.job.getCancellationException();
    }

    @Override
    public final boolean isActive()
    {
        return this.job.isActive();
    }

    @Override
    public final ChildHandle attachChild(ChildJob child)
    {
        return this.job.attachChild(child);
    }

    @Override
    public final DisposableHandle invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, Function1<? super Throwable, Unit> handler)
    {
        return this.job.invokeOnCompletion(onCancelling, invokeImmediately, handler);
    }

    @Override
    public final <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation)
    {
        return this.job.fold(initial, operation);
    }

    @Override
    public final <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key)
    {
        // A null key is rejected here with an exception naming the parameter before the inner job
        // sees it; minusKey and plus guard their arguments the same way.
        Intrinsics.checkNotNullParameter(key, "key");
        return this.job.get(key);
    }

    @Override
    public final CoroutineContext.Key<?> getKey()
    {
        return this.job.getKey();
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key<?> key)
    {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.job.minusKey(key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context)
    {
        Intrinsics.checkNotNullParameter(context, "context");
        return this.job.plus(context);
    }

    @Override
    public final boolean start()
    {
        return this.job.start();
    }
}
