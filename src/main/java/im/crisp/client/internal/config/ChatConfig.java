/*
 * Gson fills the private fields straight from the settings JSON by their snake_case keys, since
 * the class has no setters, and the rest of the chat reads them back through one getter per field.
 * String fields take the text exactly as sent. The five colour fields go through ColorAdapter,
 * which turns hex strings into ARGB ints on reading and back into hex strings on writing.
 */
package im.crisp.client.internal.config;

import androidx.annotation.Nullable;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

/**
 * Text and colour overrides of the chat, filled by Gson from the website settings.
 * Every getter returns null when the settings leave the value out, and the packaged resource
 * then applies. Colours are ARGB integers read from "#RRGGBB" or "#AARRGGBB" strings.
 */
public final class ChatConfig {

    /**
     * Each string field stays null unless the settings carry its key with a value, and its getter
     * hands that null on unchanged.
     */
    @SerializedName("alerts_email_invalid")
    private String alertsEmailInvalid;
    @SerializedName("alerts_new_messages")
    private String alertsNewMessages;
    @SerializedName("alerts_wait_reply_away")
    private String alertsWaitReplyAway;
    @SerializedName("alerts_wait_reply_online")
    private String alertsWaitReplyOnline;
    @SerializedName("alerts_warn_reply_email_default")
    private String alertsWarnReplyEmailDefault;
    @SerializedName("alerts_warn_reply_email_force")
    private String alertsWarnReplyEmailForce;
    @SerializedName("alerts_warn_reply_phone_default")
    private String alertsWarnReplyPhoneDefault;
    @SerializedName("alerts_warn_reply_phone_force")
    private String alertsWarnReplyPhoneForce;
    @SerializedName("feedback_rate_placeholder")
    private String feedbackRatePlaceholder;
    @SerializedName("feedback_rate_submit")
    private String feedbackRateSubmit;
    @SerializedName("feedback_rate_title")
    private String feedbackRateTitle;
    @SerializedName("form_attach_alert_error")
    private String formAttachAlertError;
    @SerializedName("form_attach_alert_quota")
    private String formAttachAlertQuota;
    @SerializedName("form_attach_alert_size")
    private String formAttachAlertSize;
    @SerializedName("form_attach_tooltip")
    private String formAttachTooltip;
    @SerializedName("form_attach_wait_preparing")
    private String formAttachWaitPreparing;
    @SerializedName("form_attach_wait_uploading")
    private String formAttachWaitUploading;
    @SerializedName("form_feedback_tooltip")
    private String formFeedbackTooltip;
    @SerializedName("form_field_disabled")
    private String formFieldDisabled;
    @SerializedName("form_field_message")
    private String formFieldMessage;
    @SerializedName("form_send_hint")
    private String formSendHint;
    @SerializedName("form_smiley_tooltip")
    private String formSmileyTooltip;
    @SerializedName("header_channels")
    private String headerChannels;
    @SerializedName("header_helpdesk_curated")
    private String headerHelpdeskCurated;
    @SerializedName("header_helpdesk_results")
    private String headerHelpdeskResults;
    @SerializedName("header_initial_avatar_website_tooltip")
    private String headerInitialAvatarWebsiteTooltip;
    @SerializedName("header_mode_chat")
    private String headerModeChat;
    @SerializedName("header_mode_helpdesk")
    private String headerModeHelpdesk;
    @SerializedName("header_ongoing_channel_continue")
    private String headerOngoingChannelContinue;
    @SerializedName("header_ongoing_channel_continue_email")
    private String headerOngoingChannelContinueEmail;
    @SerializedName("header_ongoing_channel_continue_phone")
    private String headerOngoingChannelContinuePhone;
    @SerializedName("header_ongoing_from")
    private String headerOngoingFrom;
    @SerializedName("header_ongoing_status_away")
    private String headerOngoingStatusAway;
    @SerializedName("header_ongoing_status_last")
    private String headerOngoingStatusLast;
    @SerializedName("header_ongoing_status_metrics")
    private String headerOngoingStatusMetrics;
    @SerializedName("header_ongoing_status_online")
    private String headerOngoingStatusOnline;
    @SerializedName("health_label_link")
    private String healthLabelLink;
    @SerializedName("health_label_updates")
    private String healthLabelUpdates;
    @SerializedName("health_main")
    private String healthMain;
    @SerializedName("helpdesk_search_empty")
    private String helpdeskSearchEmpty;
    @SerializedName("helpdesk_search_form_field")
    private String helpdeskSearchFormField;
    @SerializedName("helpdesk_search_unpopulated")
    private String helpdeskSearchUnpopulated;
    @SerializedName("helpdesk_viewer_open_tooltip")
    private String helpdeskViewerOpenTooltip;
    @SerializedName("message_error_retry")
    private String messageErrorRetry;
    @SerializedName("message_info_read")
    private String messageInfoRead;
    @SerializedName("message_text_feedback_ask")
    private String messageTextFeedbackAsk;
    @SerializedName("message_text_feedback_main")
    private String messageTextFeedbackMain;
    @SerializedName("message_text_feedback_pick_ignore")
    private String messageTextFeedbackPickIgnore;
    @SerializedName("message_text_feedback_pick_rate")
    private String messageTextFeedbackPickRate;
    @SerializedName("message_text_feedback_submitted")
    private String messageTextFeedbackSubmitted;
    @SerializedName("message_text_identity_ask")
    private String messageTextIdentityAsk;
    @SerializedName("message_text_identity_ask_email")
    private String messageTextIdentityAskEmail;
    @SerializedName("message_text_identity_ask_field_email")
    private String messageTextIdentityAskFieldEmail;
    @SerializedName("message_text_identity_ask_field_phone")
    private String messageTextIdentityAskFieldPhone;
    @SerializedName("message_text_identity_ask_phone")
    private String messageTextIdentityAskPhone;
    @SerializedName("message_text_identity_main")
    private String messageTextIdentityMain;
    @SerializedName("message_text_identity_pick_email")
    private String messageTextIdentityPickEmail;
    @SerializedName("message_text_identity_pick_phone")
    private String messageTextIdentityPickPhone;
    @SerializedName("offline_label_frozen")
    private String offlineLabelFrozen;
    @SerializedName("offline_main")
    private String offlineMain;
    @SerializedName("pickers_gif_no_results")
    private String pickersGifNoResults;
    @SerializedName("pickers_gif_search")
    private String pickersGifSearch;
    @SerializedName("pickers_selector_gifs")
    private String pickersSelectorGifs;
    @SerializedName("pickers_selector_smileys")
    private String pickersSelectorSmileys;
    @SerializedName("theme_text")
    private String themeText;
    @SerializedName("theme_welcome")
    private String themeWelcome;
    /**
     * The colour fields are Integer rather than int, so an absent or unreadable colour is null
     * instead of 0, which would read as fully transparent black.
     */
    @SerializedName("color_regular")
    @JsonAdapter(ColorAdapter.class)
    private Integer colorRegular;
    @SerializedName("color_reverse")
    @JsonAdapter(ColorAdapter.class)
    private Integer colorReverse;
    @SerializedName("color_shade100")
    @JsonAdapter(ColorAdapter.class)
    private Integer colorShade100;
    @SerializedName("color_shade700")
    @JsonAdapter(ColorAdapter.class)
    private Integer colorShade700;
    @SerializedName("color_shade900")
    @JsonAdapter(ColorAdapter.class)
    private Integer colorShade900;

    @Nullable
    public String getAlertsEmailInvalid() {
        return alertsEmailInvalid;
    }

    @Nullable
    public String getAlertsNewMessages() {
        return alertsNewMessages;
    }

    @Nullable
    public String getAlertsWaitReplyAway() {
        return alertsWaitReplyAway;
    }

    @Nullable
    public String getAlertsWaitReplyOnline() {
        return alertsWaitReplyOnline;
    }

    @Nullable
    public String getAlertsWarnReplyEmailDefault() {
        return alertsWarnReplyEmailDefault;
    }

    @Nullable
    public String getAlertsWarnReplyEmailForce() {
        return alertsWarnReplyEmailForce;
    }

    @Nullable
    public String getAlertsWarnReplyPhoneDefault() {
        return alertsWarnReplyPhoneDefault;
    }

    @Nullable
    public String getAlertsWarnReplyPhoneForce() {
        return alertsWarnReplyPhoneForce;
    }

    @Nullable
    public String getFeedbackRatePlaceholder() {
        return feedbackRatePlaceholder;
    }

    @Nullable
    public String getFeedbackRateSubmit() {
        return feedbackRateSubmit;
    }

    @Nullable
    public String getFeedbackRateTitle() {
        return feedbackRateTitle;
    }

    @Nullable
    public String getFormAttachAlertError() {
        return formAttachAlertError;
    }

    @Nullable
    public String getFormAttachAlertQuota() {
        return formAttachAlertQuota;
    }

    @Nullable
    public String getFormAttachAlertSize() {
        return formAttachAlertSize;
    }

    @Nullable
    public String getFormAttachTooltip() {
        return formAttachTooltip;
    }

    @Nullable
    public String getFormAttachWaitPreparing() {
        return formAttachWaitPreparing;
    }

    @Nullable
    public String getFormAttachWaitUploading() {
        return formAttachWaitUploading;
    }

    @Nullable
    public String getFormFeedbackTooltip() {
        return formFeedbackTooltip;
    }

    @Nullable
    public String getFormFieldDisabled() {
        return formFieldDisabled;
    }

    @Nullable
    public String getFormFieldMessage() {
        return formFieldMessage;
    }

    @Nullable
    public String getFormSendHint() {
        return formSendHint;
    }

    @Nullable
    public String getFormSmileyTooltip() {
        return formSmileyTooltip;
    }

    @Nullable
    public String getHeaderChannels() {
        return headerChannels;
    }

    @Nullable
    public String getHeaderHelpdeskCurated() {
        return headerHelpdeskCurated;
    }

    @Nullable
    public String getHeaderHelpdeskResults() {
        return headerHelpdeskResults;
    }

    @Nullable
    public String getHeaderInitialAvatarWebsiteTooltip() {
        return headerInitialAvatarWebsiteTooltip;
    }

    @Nullable
    public String getHeaderModeChat() {
        return headerModeChat;
    }

    @Nullable
    public String getHeaderModeHelpdesk() {
        return headerModeHelpdesk;
    }

    @Nullable
    public String getHeaderOngoingChannelContinue() {
        return headerOngoingChannelContinue;
    }

    @Nullable
    public String getHeaderOngoingChannelContinueEmail() {
        return headerOngoingChannelContinueEmail;
    }

    @Nullable
    public String getHeaderOngoingChannelContinuePhone() {
        return headerOngoingChannelContinuePhone;
    }

    @Nullable
    public String getHeaderOngoingFrom() {
        return headerOngoingFrom;
    }

    @Nullable
    public String getHeaderOngoingStatusAway() {
        return headerOngoingStatusAway;
    }

    @Nullable
    public String getHeaderOngoingStatusLast() {
        return headerOngoingStatusLast;
    }

    @Nullable
    public String getHeaderOngoingStatusMetrics() {
        return headerOngoingStatusMetrics;
    }

    @Nullable
    public String getHeaderOngoingStatusOnline() {
        return headerOngoingStatusOnline;
    }

    @Nullable
    public String getHealthLabelLink() {
        return healthLabelLink;
    }

    @Nullable
    public String getHealthLabelUpdates() {
        return healthLabelUpdates;
    }

    @Nullable
    public String getHealthMain() {
        return healthMain;
    }

    @Nullable
    public String getHelpdeskSearchEmpty() {
        return helpdeskSearchEmpty;
    }

    @Nullable
    public String getHelpdeskSearchFormField() {
        return helpdeskSearchFormField;
    }

    @Nullable
    public String getHelpdeskSearchUnpopulated() {
        return helpdeskSearchUnpopulated;
    }

    @Nullable
    public String getHelpdeskViewerOpenTooltip() {
        return helpdeskViewerOpenTooltip;
    }

    @Nullable
    public String getMessageErrorRetry() {
        return messageErrorRetry;
    }

    @Nullable
    public String getMessageInfoRead() {
        return messageInfoRead;
    }

    @Nullable
    public String getMessageTextFeedbackAsk() {
        return messageTextFeedbackAsk;
    }

    @Nullable
    public String getMessageTextFeedbackMain() {
        return messageTextFeedbackMain;
    }

    @Nullable
    public String getMessageTextFeedbackPickIgnore() {
        return messageTextFeedbackPickIgnore;
    }

    @Nullable
    public String getMessageTextFeedbackPickRate() {
        return messageTextFeedbackPickRate;
    }

    @Nullable
    public String getMessageTextFeedbackSubmitted() {
        return messageTextFeedbackSubmitted;
    }

    @Nullable
    public String getMessageTextIdentityAsk() {
        return messageTextIdentityAsk;
    }

    @Nullable
    public String getMessageTextIdentityAskEmail() {
        return messageTextIdentityAskEmail;
    }

    @Nullable
    public String getMessageTextIdentityAskFieldEmail() {
        return messageTextIdentityAskFieldEmail;
    }

    @Nullable
    public String getMessageTextIdentityAskFieldPhone() {
        return messageTextIdentityAskFieldPhone;
    }

    @Nullable
    public String getMessageTextIdentityAskPhone() {
        return messageTextIdentityAskPhone;
    }

    @Nullable
    public String getMessageTextIdentityMain() {
        return messageTextIdentityMain;
    }

    @Nullable
    public String getMessageTextIdentityPickEmail() {
        return messageTextIdentityPickEmail;
    }

    @Nullable
    public String getMessageTextIdentityPickPhone() {
        return messageTextIdentityPickPhone;
    }

    @Nullable
    public String getOfflineLabelFrozen() {
        return offlineLabelFrozen;
    }

    @Nullable
    public String getOfflineMain() {
        return offlineMain;
    }

    @Nullable
    public String getPickersGifNoResults() {
        return pickersGifNoResults;
    }

    @Nullable
    public String getPickersGifSearch() {
        return pickersGifSearch;
    }

    @Nullable
    public String getPickersSelectorGifs() {
        return pickersSelectorGifs;
    }

    @Nullable
    public String getPickersSelectorSmileys() {
        return pickersSelectorSmileys;
    }

    @Nullable
    public String getThemeText() {
        return themeText;
    }

    @Nullable
    public String getThemeWelcome() {
        return themeWelcome;
    }

    /**
     * Returns the int from ColorAdapter, so "#336699" in the settings comes back as 0xFF336699.
     */
    @Nullable
    public Integer getColorRegular() {
        return colorRegular;
    }

    @Nullable
    public Integer getColorReverse() {
        return colorReverse;
    }

    @Nullable
    public Integer getColorShade100() {
        return colorShade100;
    }

    @Nullable
    public Integer getColorShade700() {
        return colorShade700;
    }

    @Nullable
    public Integer getColorShade900() {
        return colorShade900;
    }

    /**
     * Reads and writes a colour as "#RRGGBB" (opaque) or "#AARRGGBB"; null stays null.
     */
    static final class ColorAdapter extends TypeAdapter<Integer> {

        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            // The unsigned shift below keeps the alpha byte positive, so comparing it with 0xFF
            // works for opaque colours, whose int value is negative.
            if (value == null) {
                out.nullValue();
            } else if ((value >>> 24) == 0xFF) {
                // Opaque colours are written short: 0xFFFF0000 has alpha 0xFF, so only its low 24
                // bits go out, as #FF0000, which reads back to the same value.
                out.value(String.format(Locale.ROOT, "#%06X", value & 0xFFFFFF));
            } else {
                // Any other alpha keeps all eight digits, e.g. 0x80FF0000 becomes #80FF0000; %X
                // prints a negative int as unsigned hex, so no minus sign appears.
                out.value(String.format(Locale.ROOT, "#%08X", value));
            }
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            // A JSON null has to be consumed with nextNull, or the reader would stay on it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Surrounding spaces and one leading '#' are dropped, so " #00FF00" and "00FF00" read
            // the same; a JSON number is also read as its text.
            final String text = in.nextString().trim();
            final String hex = text.startsWith("#") ? text.substring(1) : text;
            try {
                if (hex.length() == 6) {
                    // Six digits get full alpha: 00FF00 becomes 0xFF00FF00.
                    return 0xFF000000 | Integer.parseInt(hex, 16);
                } else if (hex.length() == 8) {
                    // Eight digits are parsed as a long, because values above 7FFFFFFF overflow
                    // parseInt, and then narrowed: FF00FF00 becomes 0xFF00FF00, and 80000000 stays
                    // 0x80000000.
                    return (int) Long.parseLong(hex, 16);
                }
            } catch (NumberFormatException ignored) {
                // An unreadable colour is left unset, so the packaged one applies.
            }
            // Any other length, such as the three-digit #F00, or digits that are not hex, give
            // null.
            return null;
        }
    }
}
