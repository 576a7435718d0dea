/*
 * Holds the operators listed as available, which Gson fills from the "users" key; the getter never
 * returns null.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.events.InboundEvent;

import java.util.Collections;
import java.util.List;

/**
 * The website's operators available now.
 */
public final class AvailableUsers extends InboundEvent {

    @SerializedName("users")
    private List<Operator> users;

    public AvailableUsers() {
        super("website:users:available");
    }

    @NonNull
    public List<Operator> getUsers() {
        // A missing key gives an empty list rather than null.
        return users != null ? users : Collections.<Operator>emptyList();
    }
}
