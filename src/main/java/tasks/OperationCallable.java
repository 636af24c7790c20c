package tasks;

import java.util.concurrent.Callable;

/**
 * Adapts an operation for the executor. The call returns whatever the function's invoke() yields.
 */
public final class OperationCallable implements Callable {
    public final TaskQueue.Operation operation;

    public OperationCallable(TaskQueue.Operation operation) {
        this.operation = operation;
    }

    @Override
    public final Object call() {
        return this.operation.function.invoke();
    }
}
