package im.crisp.client.internal.errors;

import androidx.annotation.NonNull;

/**
 * An error the chat relay reported; its message is the relay's reason, e.g.
 * {@code email:invalid_format}.
 */
public final class ServerException extends Exception {

    public ServerException(@NonNull String reason) {
        super(reason);
    }
}
