package im.crisp.client.internal.state;

/**
 * State of the chat that a host app broadcasts to the chat's listeners.
 */
public enum ChatState {
    OPENED,
    CLOSED,
}
