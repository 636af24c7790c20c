/*
 * Provider whose get returns the same object passed to its constructor on every call.
 */
package injection;

import javax.inject.Provider;

public final class InstanceProvider<T> implements Provider<T> {
    public final T value;

    public InstanceProvider(T value) {
        this.value = value;
    }

    @Override
    public final T get() {
        return this.value;
    }
}
