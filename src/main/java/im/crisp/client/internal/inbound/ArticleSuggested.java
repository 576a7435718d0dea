/*
 * Holds helpdesk articles suggested by the relay, which Gson fills from the "items" key; the
 * getter never returns null.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.InboundEvent;

import java.util.Collections;
import java.util.List;

/**
 * Helpdesk articles the relay suggests for the conversation.
 */
public final class ArticleSuggested extends InboundEvent {

    @SerializedName("items")
    private List<ConversationUpdate.Article> items;

    public ArticleSuggested() {
        super("helpdesk:article:suggested");
    }

    @NonNull
    public List<ConversationUpdate.Article> getItems() {
        // A missing key gives an empty list, so callers can iterate without a null check.
        return items != null ? items : Collections.<ConversationUpdate.Article>emptyList();
    }
}
