/*
 * Runnable that hands work to the event thread, which closes the socket with reason "ping timeout"
 * unless it is already CLOSED; the state check runs on the event thread, not the caller's.
 */
package engineio;

import app.thread.EventThread;

public final class PingTimeoutTask implements Runnable {

    public final EngineSocket socket;

    public PingTimeoutTask(EngineSocket socket) {
        this.socket = socket;
    }

    @Override
    public final void run() {
        EventThread.runOnEventThread(new Runnable() {
            @Override
            public final void run() {
                EngineSocket current = PingTimeoutTask.this.socket;
                if (current.readyState != EngineSocket.ReadyState.CLOSED) {
                    current.onClose("ping timeout", null);
                }
            }
        });
    }
}
