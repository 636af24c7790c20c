/*
 * Runs operations one after another on a single background thread and keeps a list of the futures
 * of cancellable ones. An Operation pairs a Kotlin function with a cancellable flag, and
 * OperationCallable calls invoke() on that function when the executor reaches it. Each submit adds
 * the new future to the list only if the operation is cancellable, then drops every listed future
 * that is done or cancelled, so the list holds the cancellable work still pending at that call.
 */
package tasks;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.RandomAccess;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.ranges.IntRange;

public final class TaskQueue {
    /**
     * Equality and hash cover both the flag and the function, so two operations wrapping the same
     * function with different flags are unequal.
     */
    public static final class Operation<T> {
        public final boolean cancellable;
        public final Function0<T> function;

        public Operation(boolean cancellable, Function0<? extends T> function) {
            this.cancellable = cancellable;
            this.function = (Function0<T>) function;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof Operation) {
                    Operation operation = (Operation) obj;
                    if ((this.cancellable == operation.cancellable) && Intrinsics.areEqual(this.function, operation.function)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            boolean flag = this.cancellable;
            int i = 1;
            if (!flag) {
                i = 0;
            }
            // A true flag contributes 31 and false 0, then the function's hash is added; for
            // example, true with a function hash of 5 gives 36, and a null function adds 0.
            int result = i * 31;
            Function0<T> fn = this.function;
            return result + (fn != null ? fn.hashCode() : 0);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("Operation(cancellable=");
            builder.append(this.cancellable);
            builder.append(", function=");
            builder.append(this.function);
            builder.append(")");
            return builder.toString();
        }
    }

    /**
     * newSingleThreadExecutor runs tasks in submission order on one thread, so a slow operation
     * delays every later one.
     */
    public final ExecutorService executor;
    /**
     * Holds futures of cancellable operations only, and entries are removed during later submit
     * calls once they finish.
     */
    public final LinkedList<Future<?>> futures;

    public TaskQueue() {
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        Intrinsics.checkNotNullExpressionValue(newSingleThreadExecutor, "Executors.newSingleThreadExecutor()");
        this.executor = newSingleThreadExecutor;
        this.futures = new LinkedList<>();
    }

    public final <T> Future<T> submit(Operation<? extends T> operation) {
        Future<T> submit = this.executor.submit(new OperationCallable(operation));
        // Non-cancellable operations still run; their future is simply not tracked.
        if (operation.cancellable) {
            this.futures.add(submit);
        }
        // Drop the futures that are already done or cancelled
        LinkedList<Future<?>> linkedList = this.futures;
        Intrinsics.checkNotNullParameter(linkedList, "<this>");
        if (linkedList instanceof RandomAccess) {
            IntIterator indices = new IntRange(0, linkedList.size() - 1).iterator();
            int i = 0;
            while (indices.hasNext()) {
                int index = indices.nextInt();
                Future<?> element = linkedList.get(index);
                Future future = (Future) element;
                Intrinsics.checkNotNullParameter(future, "it");
                Boolean finished = Boolean.valueOf(!(!future.isCancelled() && !future.isDone()));
                if (!finished.booleanValue()) {
                    if (i != index) {
                        linkedList.set(i, element);
                    }
                    i++;
                }
            }
            if (i < linkedList.size()) {
                int last = linkedList.size() - 1;
                if (i <= last) {
                    while (true) {
                        linkedList.remove(last);
                        if (last == i) {
                            break;
                        }
                        last--;
                    }
                }
            }
        } else {
            if (linkedList instanceof KMappedMarker) {
                TypeIntrinsics.throwCce(linkedList, "kotlin.collections.MutableIterable");
                throw null;
            }
            // Iterator.remove lets finished entries be dropped while walking the list without a
            // ConcurrentModificationException.
            Iterator<Future<?>> iterator = linkedList.iterator();
            while (iterator.hasNext()) {
                Future<?> next = iterator.next();
                Intrinsics.checkNotNullParameter(next, "it");
                // A future counts as finished when it is cancelled or done; the one just submitted
                // may already be done here and be dropped at once.
                Boolean finished = Boolean.valueOf(!(!next.isCancelled() && !next.isDone()));
                if (finished.booleanValue()) {
                    iterator.remove();
                }
            }
        }
        Intrinsics.checkNotNullExpressionValue(submit, "future");
        return submit;
    }
}
