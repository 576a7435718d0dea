package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.chat.ContactChannels;
import im.crisp.client.internal.config.ChatConfig;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.events.InboundEvent;

/**
 * The website's chat settings, sent by the relay when a session is joined.
 */
public final class SettingsEvent extends InboundEvent {

    @SerializedName("website_id")
    private String websiteId;
    @SerializedName("website_name")
    public String websiteName;
    @SerializedName("email_domain")
    public String emailDomain;
    @SerializedName("settings")
    public Settings settings;
    @SerializedName("channels")
    public ContactChannels channels;
    @SerializedName("config")
    @Nullable
    private ChatConfig chatConfig;

    public SettingsEvent() {
        super("settings");
    }

    @NonNull
    public String getWebsiteId() {
        return websiteId;
    }

    @Nullable
    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    /**
     * @return whether the website has a helpdesk that the chat links to.
     */
    public boolean isHelpdeskEnabled() {
        return settings.isHelpdeskLinkEnabled() && channels != null && channels.hasHelpdesk();
    }

    /**
     * @return whether the chat shows only the helpdesk.
     */
    public boolean isHelpdeskOnly() {
        return settings.isHelpdeskOnly() && isHelpdeskEnabled();
    }
}
