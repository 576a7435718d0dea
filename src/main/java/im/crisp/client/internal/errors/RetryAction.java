package im.crisp.client.internal.errors;

import androidx.annotation.NonNull;

/**
 * A failure that can be retried: listeners that get it may run {@link #retry()}.
 */
public final class RetryAction extends Exception {

    @NonNull
    private final transient Runnable action;

    public RetryAction(@NonNull Runnable action) {
        super("Connection to the chat relay failed");
        this.action = action;
    }

    /**
     * Runs the failed action again.
     */
    public void retry() {
        action.run();
    }
}
