package result;

/**
 * The photo a capture will produce.
 */
public final class ResultHolder {
    public final PendingResult pendingResult;

    public ResultHolder(PendingResult pendingResult) {
        this.pendingResult = pendingResult;
    }
}
