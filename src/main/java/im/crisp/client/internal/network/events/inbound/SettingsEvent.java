package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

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

    public boolean isHelpdeskOnly() {
        return settings.isHelpdeskOnly();
    }
}
