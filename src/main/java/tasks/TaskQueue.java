package tasks;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.RandomAccess;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lg.i_2;

import t2.c_2;

import tg.a_2;

import ug.n;

import yg.d_2;

/**
 * Runs operations one at a time on a single background thread, in submission order, and keeps the
 * futures of the cancellable ones.
 */
public final class TaskQueue {
    public static final class Operation<T> {
        public final boolean cancellable;
        public final a_2<T> function;

        public Operation(boolean cancellable, a_2<? extends T> function) {
            this.cancellable = cancellable;
            this.function = (a_2<T>) function;
        }

        /**
         * Equal when the flag and the function match, so equal operations also give equal hash
         * codes.
         */
        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof Operation) {
                    Operation operation = (Operation) obj;
                    if ((this.cancellable == operation.cancellable) && c_2.g(this.function, operation.function)) {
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
            // Hash is 31 times (1 or 0), plus the function's hash. For example, a cancellable
            // operation whose function hash is 5 gives 36.
            int result = i * 31;
            a_2<T> fn = this.function;
            return result + (fn != null ? fn.hashCode() : 0);
        }

        @Override
        public String toString() {
            StringBuilder builder = android.support.v4.media.d_2.a("Operation(cancellable=");
            builder.append(this.cancellable);
            builder.append(", function=");
            builder.append(this.function);
            builder.append(")");
            return builder.toString();
        }
    }

    public final ExecutorService executor;
    /**
     * Holds only cancellable futures. Finished ones are pruned on every submit.
     */
    public final LinkedList<Future<?>> futures;

    public TaskQueue() {
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        c_2.h(newSingleThreadExecutor, "Executors.newSingleThreadExecutor()");
        this.executor = newSingleThreadExecutor;
        this.futures = new LinkedList<>();
    }

    public final <T> Future<T> submit(Operation<? extends T> operation) {
        Future<T> submit = this.executor.submit(new OperationCallable(operation));
        if (operation.cancellable) {
            this.futures.add(submit);
        }
        // Drop the futures that are already done or cancelled
        LinkedList<Future<?>> linkedList = this.futures;
        c_2.l(linkedList, "<this>");
        // Moves unfinished futures to the front, then trims the tail from the end. For example,
        // [done, run, done, run] becomes [run, run, done, run], and then indices 3 and 2 are
        // removed.
        if (linkedList instanceof RandomAccess) {
            i_2 indices = new d_2(0, linkedList.size() - 1).iterator();
            int i = 0;
            while (((yg.c_2) indices).j) {
                int index = indices.a();
                Future<?> element = linkedList.get(index);
                Future future = (Future) element;
                c_2.m(future, "it");
                // Finished means cancelled or done.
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
            if (linkedList instanceof vg.a_2) {
                n.b(linkedList, "kotlin.collections.MutableIterable");
                throw null;
            }
            // Removing through the iterator keeps the traversal valid.
            Iterator<Future<?>> iterator = linkedList.iterator();
            while (iterator.hasNext()) {
                Future<?> next = iterator.next();
                c_2.m(next, "it");
                Boolean finished = Boolean.valueOf(!(!next.isCancelled() && !next.isDone()));
                if (finished.booleanValue()) {
                    iterator.remove();
                }
            }
        }
        c_2.h(submit, "future");
        return submit;
    }
}
