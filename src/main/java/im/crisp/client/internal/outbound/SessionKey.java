/*
 * Builds the "session:set_device" event, whose payload pairs an integer platform code with the
 * device's session key under "platform" and "key".
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the device's platform and its session key.
 */
public final class SessionKey extends OutboundEvent {
    @SerializedName("platform")
    private final int platform;
    @SerializedName("key")
    private final String key;

    public SessionKey(int platform, @NonNull String key) {
        super("session:set_device");
        this.platform = platform;
        this.key = key;
    }
}
