/*
 * Holds a helpdesk search result, which Gson fills with the query and its matching articles;
 * Article carries a title, URL and excerpt. Request is the separate, locally built form of a
 * search, holding only the query text.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.InboundEvent;

import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Helpdesk articles found for a search.
 */
public final class ConversationUpdate extends InboundEvent {

    @SerializedName("query")
    private String query;
    @SerializedName("items")
    private List<Article> items;

    public ConversationUpdate() {
        super("helpdesk:article:searched");
    }

    @NonNull
    public List<Article> getItems() {
        // A missing key gives an empty list rather than null.
        return items != null ? items : Collections.<Article>emptyList();
    }

    /**
     * A helpdesk article.
     */
    public static final class Article {

        @SerializedName("title")
        private String title;
        @SerializedName("url")
        private URL url;
        @SerializedName("excerpt")
        private String excerpt;
    }

    /**
     * A search of the helpdesk that the chat asks its listeners for.
     */
    public static final class Request {

        /**
         * Set once, at construction.
         */
        @NonNull
        private final String query;

        public Request(@NonNull String query) {
            this.query = query;
        }
    }
}
