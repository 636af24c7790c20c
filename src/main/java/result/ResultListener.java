package result;

import callback.ResultCallback;

/**
 * Hands a finished result to its callback.
 */
public final class ResultListener {
    public final ResultCallback callback;

    public ResultListener(ResultCallback callback) {
        this.callback = callback;
    }

    public final void onResult(Object result) {
        callback.onResult(result);
    }
}
