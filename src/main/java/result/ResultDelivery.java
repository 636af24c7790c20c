package result;

/**
 * Waits for a pending result and delivers it to its listener; a failed result is not delivered.
 */
public final class ResultDelivery implements Runnable {
    private final PendingResult result;
    private final ResultListener listener;

    public ResultDelivery(PendingResult result, ResultListener listener) {
        this.result = result;
        this.listener = listener;
    }

    @Override
    public final void run() {
        Object value;
        try {
            value = result.future.get();
        } catch (Exception e) {
            return;
        }
        listener.onResult(value);
    }
}
