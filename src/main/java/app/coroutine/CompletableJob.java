/*
 * Holds a value and a completed flag, guarded by the instance lock. The first complete call stores
 * the value, runs the queued handlers once with a null cause and empties the list. The
 * CoroutineContext methods delegate to Kotlin's default Element implementations keyed by KEY.
 */
package app.coroutine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * A job that is active from creation until complete gives it its value; completion handlers run
 * then, or at once when registered afterwards with invokeImmediately.
 */
public final class CompletableJob<T> implements Job {
    /**
     * The default get, fold and minusKey compare against this exact key object, so a lookup must
     * pass KEY itself.
     */
    public static final CoroutineContext.Key<Job> KEY = new CoroutineContext.Key<Job>() {
    };

    private final List<Function1<? super Throwable, Unit>> handlers = new ArrayList<>();
    private final List<ChildJob> children = new ArrayList<>();
    private boolean completed;
    public T value;

    /**
     * The second and later calls return false and keep the first value.
     */
    public synchronized boolean complete(T value) {
        if (completed) {
            return false;
        }
        this.value = value;
        completed = true;
        // Handlers run on the completing thread while the lock is held, each with a null cause.
        for (Function1<? super Throwable, Unit> handler : handlers) {
            handler.invoke(null);
        }
        // Cleared so that no handler can run a second time through this path.
        handlers.clear();
        return true;
    }

    @Override
    public synchronized CancellationException getCancellationException() {
        // Throws until completion; afterwards each call returns a new exception describing normal
        // completion.
        if (!completed) {
            throw new IllegalStateException("Job is still new or active: " + this);
        }
        return new CancellationException("Job has completed normally");
    }

    @Override
    public synchronized boolean isActive() {
        return !completed;
    }

    @Override
    public synchronized ChildHandle attachChild(final ChildJob child) {
        // Children are only kept in the list, and complete does not touch them; the returned
        // handle removes this child.
        children.add(child);
        return new ChildHandle() {
            @Override
            public void dispose() {
                synchronized (CompletableJob.this) {
                    children.remove(child);
                }
            }
        };
    }

    @Override
    public synchronized DisposableHandle invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, final Function1<? super Throwable, Unit> handler) {
        // onCancelling is not read. After completion, a handler registered with invokeImmediately
        // false is neither stored nor run, and the returned handle then has nothing to remove.
        if (!completed) {
            handlers.add(handler);
        } else if (invokeImmediately) {
            handler.invoke(null);
        }
        return () -> {
            synchronized (CompletableJob.this) {
                handlers.remove(handler);
            }
        };
    }

    @Override
    public boolean start() {
        // Created active, so there is nothing to start.
        return false;
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return KEY;
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
}
