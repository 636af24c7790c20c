/*
 * Wraps a Provider so its value is fetched once and kept. get uses double-checked locking on the
 * volatile value field. The first caller to find UNINITIALIZED inside the lock calls the delegate,
 * stores the result and drops the delegate. Later callers return the stored value without locking.
 * wrap returns an existing SingletonProvider unchanged rather than wrapping it a second time.
 */
package injection;

import javax.inject.Provider;

public final class SingletonProvider<T> implements Provider<T> {
    // Marks a value that has not been fetched from the delegate yet.
    public static final Object UNINITIALIZED = new Object();

    public volatile Provider<T> delegate;

    public volatile Object value = UNINITIALIZED;

    public SingletonProvider(Provider<T> delegate) {
        this.delegate = delegate;
    }

    public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
        if (delegate instanceof SingletonProvider<?>) {
            return delegate;
        }
        return new SingletonProvider<T>(delegate);
    }

    /**
     * a is the value currently stored and b is the new result. If a recursive get has already
     * stored a different value, this throws; otherwise it returns b.
     */
    public static Object assertSameValue(Object a, Object b) {
        boolean initialized = a != UNINITIALIZED;
        if (initialized && a != b) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning different results: "
                    + a
                    + " & "
                    + b
                    + ". "
                    + "This is likely due to a circular dependency.");
        }
        return b;
    }

    @Override
    public T get() {
        Object v = this.value;
        if (v == UNINITIALIZED) {
            synchronized (this) {
                v = this.value;
                if (v == UNINITIALIZED) {
                    Object result = delegate.get();
                    // value is read again here because a recursive get on the same thread can
                    // re-enter this lock during delegate.get() and store a value first.
                    v = assertSameValue(this.value, result);
                    this.value = v;
                    // From now on value is never UNINITIALIZED, so the delegate is no longer
                    // called and its reference can be dropped.
                    delegate = null;
                }
            }
        }

        //noinspection unchecked
        return (T) v;
    }
}
