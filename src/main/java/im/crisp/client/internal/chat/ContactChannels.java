/*
 * Gson-mapped contact settings that hold one nullable string per channel. getChannels turns the
 * present values into ContactChannel objects in a fixed order, with email always first, while
 * helpdesk and status are exposed through their own getters. Each ContactChannel derives a label,
 * an icon resource, a URI and an opening intent from its type and value. For email the address is
 * built from the current session id and the settings email domain held by CrispClient, so email
 * can only be opened once both exist.
 */
package im.crisp.client.internal.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.Strings;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Describe a collection of channels available for contacting.
 */
public final class ContactChannels {

    /**
     * May be null. getChannels still adds an email channel, because the email address is built
     * from the session rather than from this value.
     */
    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("messenger")
    private String messenger;

    @SerializedName("telegram")
    private String telegram;

    @SerializedName("twitter")
    private String twitter;

    @SerializedName("instagram")
    private String instagram;

    @SerializedName("whatsapp")
    private String whatsapp;

    @SerializedName("helpdesk")
    private String helpdesk;

    @SerializedName("status")
    private String status;

    /**
     * Describe a type of {@link ContactChannel}.
     */
    public enum ChannelType {

        HELPDESK("helpdesk"),
        EMAIL("email"),
        PHONE("phone"),
        TWITTER("twitter"),
        MESSENGER("messenger"),
        TELEGRAM("telegram"),
        STATUS("status"),
        INSTAGRAM("instagram"),
        WHATSAPP("whatsapp");

        /**
         * Lowercase key used both for the display name in toString and for the drawable name
         * crisp_header_channel_<value>.
         */
        private final String value;

        ChannelType(String value) {
            this.value = value;
        }

    }

    /**
     * Describe a contact channel.
     */
    public static final class ContactChannel {

        private final ChannelType type;

        private final String value;

        /**
         * Only read for HELPDESK in open. false routes the tap to the in-app helpdesk broadcast
         * instead of a browser. The two-argument constructor sets true.
         */
        private final boolean external;

        private ContactChannel(ChannelType type, String value) {
            this(type, value, true);
        }

        private ContactChannel(ChannelType type, String value, boolean external) {
            this.type = type;
            this.value = value;
            this.external = external;
        }

        public ChannelType getType() {
            return type;
        }

        /**
         * Email and phone get localized continue labels. Every other type falls back to the
         * capitalized type name from toString.
         */
        @NonNull
        public String getLabel(@NonNull Context context) {
            switch (type) {
                case EMAIL:
                    return Strings.Labels.getChannelContinueEmail(context);
                case PHONE:
                    return Strings.Labels.getChannelContinuePhone(context);
                default:
                    return toString();
            }
        }

        @NonNull
        @Override
        public String toString() {
            // Capitalizes the first letter of the key, e.g. "whatsapp" becomes "Whatsapp".
            // Locale.ROOT keeps the result independent of the device language.
            return type.value.substring(0, 1).toUpperCase(Locale.ROOT) + type.value.substring(1);
        }

        @SuppressLint("DiscouragedApi")
        @DrawableRes
        public int getIconResId(@NonNull Context context) {
            // Status and helpdesk get no icon. 0 is also what getIdentifier returns when a name is
            // not found.
            if ((type == ChannelType.STATUS) || (type == ChannelType.HELPDESK)) {
                return 0;
            }

            String resourceName = "crisp_header_channel_" + type.value;
            // Looked up by name at runtime in the app's own package, e.g. TWITTER resolves
            // crisp_header_channel_twitter.
            return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        }

        @Nullable
        public Uri getUri() {
            // Email is exempt because its address comes from the session, not from value. Any
            // other type without a value has no URI.
            if ((type != ChannelType.EMAIL) && (value == null)) {
                return null;
            }

            String uri = null;
            switch (type) {
                case HELPDESK:
                case STATUS:
                    uri = "https://" + value;
                    break;
                case TWITTER:
                    uri = "https://twitter.com/" + value;
                    break;
                case MESSENGER:
                    uri = "https://m.me/" + value;
                    break;
                case WHATSAPP:
                    uri = "https://wa.me/" + value;
                    break;
                case INSTAGRAM:
                    uri = "https://www.instagram.com/" + value;
                    break;
                case TELEGRAM:
                    uri = "https://telegram.me/" + value;
                    break;
                case PHONE:
                    uri = "tel:" + value;
                    break;
                case EMAIL:
                    CrispClient client = CrispClient.getInstance();
                    SessionJoinedEvent sessionJoinedEvent = client.getSession();
                    SettingsEvent settingsEvent = client.getSettings();
                    if ((sessionJoinedEvent != null) && (settingsEvent != null)) {
                        // Produces mailto:s.<session id>.i@<email domain>. If either the session
                        // or the settings are missing, uri stays null.
                        uri = "mailto:" + "s." + sessionJoinedEvent.getSessionId() + ".i@" + settingsEvent.emailDomain;
                    }
                    break;
            }

            // No address can be built before the session is joined
            return (uri != null) ? Uri.parse(uri) : null;
        }

        /**
         * Each branch starts an activity only when one resolves for the intent, so a device
         * without a matching browser, dialer or mail app makes the call a no-op.
         */
        public void open(@NonNull Context context) {
            if ((type != ChannelType.EMAIL) && (value == null)) {
                return;
            }

            Intent intent = null;
            switch (type) {
                case HELPDESK:
                    // An external helpdesk skips this return and falls through into default,
                    // opening its https URI like the web channels.
                    if (!external) {
                        ChatManager.getInstance().broadcastHelpdeskOpened();
                        return;
                    }
                default:
                    // Reached by helpdesk, status, Twitter, Messenger, Telegram, WhatsApp and
                    // Instagram. value is non-null here because of the check above, so getUri
                    // returns a URI.
                    Uri uri = getUri();
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                    break;
                case PHONE:
                    // ACTION_DIAL only prefills the number in the dialer and does not place the
                    // call.
                    uri = Uri.parse("tel:" + value);
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(uri);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                    break;
                case EMAIL:
                    CrispClient client = CrispClient.getInstance();
                    SessionJoinedEvent sessionJoinedEvent = client.getSession();
                    SettingsEvent settingsEvent = client.getSettings();
                    // Without a joined session or loaded settings there is no address, so nothing
                    // opens.
                    if ((sessionJoinedEvent == null) || (settingsEvent == null)) {
                        return;
                    }

                    String to = "s." + sessionJoinedEvent.getSessionId() + ".i@" + settingsEvent.emailDomain;
                    intent = new Intent(Intent.ACTION_SENDTO);
                    // The bare mailto: data targets mail apps, while the recipient travels in
                    // EXTRA_EMAIL.
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Builds a new list on each call. Email comes first and is always present, even when email is
     * null. Phone, Messenger, Telegram, Twitter, WhatsApp and Instagram follow, each only when its
     * value is non-null. Helpdesk and status are never included. The capacity of 7 matches the
     * most entries the list can hold.
     */
    public ArrayList<ContactChannel> getChannels() {
        ArrayList<ContactChannel> contactChannels = new ArrayList<>(7);

        contactChannels.add(new ContactChannel(ChannelType.EMAIL, email));

        if (phone != null) {
            contactChannels.add(new ContactChannel(ChannelType.PHONE, phone));
        }

        if (messenger != null) {
            contactChannels.add(new ContactChannel(ChannelType.MESSENGER, messenger));
        }

        if (telegram != null) {
            contactChannels.add(new ContactChannel(ChannelType.TELEGRAM, telegram));
        }

        if (twitter != null) {
            contactChannels.add(new ContactChannel(ChannelType.TWITTER, twitter));
        }

        if (whatsapp != null) {
            contactChannels.add(new ContactChannel(ChannelType.WHATSAPP, whatsapp));
        }

        if (instagram != null) {
            contactChannels.add(new ContactChannel(ChannelType.INSTAGRAM, instagram));
        }

        return contactChannels;
    }

    public boolean hasHelpdesk() {
        return (helpdesk != null);
    }

    /**
     * In-app variant, so opening it broadcasts instead of launching a browser. Returns null when
     * no helpdesk is set.
     */
    @Nullable
    public ContactChannel getHelpdeskChannel() {
        return findHelpdeskChannel(false);
    }

    /**
     * Returns a new channel on each call, or null when the helpdesk key was absent. external
     * decides between browser and in-app handling in open.
     */
    @Nullable
    public ContactChannel findHelpdeskChannel(boolean external) {
        ContactChannel helpdeskChannel = null;
        if (hasHelpdesk()) {
            helpdeskChannel = new ContactChannel(ChannelType.HELPDESK, helpdesk, external);
        }
        return helpdeskChannel;
    }

    /**
     * Always returns a channel, even when status is null. Such a channel has no URI, and open does
     * nothing for it.
     */
    public ContactChannel getStatusChannel() {
        return new ContactChannel(ChannelType.STATUS, status);
    }

}
