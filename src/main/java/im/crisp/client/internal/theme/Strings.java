package im.crisp.client.internal.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.config.ChatConfig;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.utils.DimenUtils;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Helper provider for the Chat SDK theme colors and text strings.
 * Any of the documented functions will:
 *  - read the value from the config (if defined)
 *  - else read the value from the resources
 */
public final class Strings
{

    /**
     * Fetch the matching NoActionBar colored theme
     */
    @SuppressLint("DiscouragedApi")
    public static int getNoActionBarStyle(@NonNull final Context context)
    {
        // The theme color comes from the latest settings, or DEFAULT before any arrive. DEFAULT
        // carries key "blue", so it resolves to the same style as BLUE.
        final ThemeColor themeColor = ThemeColor.getThemeColor();
        // Note: style naming convention is {@code CrispTheme.NoActionBar.Xxxx}
        final String styleName = "CrispTheme.NoActionBar." + themeColor.getKey().substring(0, 1).toUpperCase(Locale.ROOT) + themeColor.getKey().substring(1);
        // The style is looked up by name at run time, so the built name must match a style
        // resource exactly. Only the first letter is upper-cased, so key "bluegrey" gives
        // "CrispTheme.NoActionBar.Bluegrey", not "BlueGrey". When no such style exists,
        // getIdentifier returns 0 and that 0 is passed to the caller unchanged.
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    /**
     * Fetch the matching Dialog colored theme
     */
    @SuppressLint("DiscouragedApi")
    public static int getDialogStyle(@NonNull final Context context)
    {
        final ThemeColor themeColor = ThemeColor.getThemeColor();
        // Note: style naming convention is {@code CrispTheme.Dialog.Xxxx}
        final String styleName = "CrispTheme.Dialog." + themeColor.getKey().substring(0, 1).toUpperCase(Locale.ROOT) + themeColor.getKey().substring(1);
        // This is the same lookup as the NoActionBar style. Key "deeporange" gives
        // "CrispTheme.Dialog.Deeporange", and a missing style yields 0.
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    /**
     * This is null until settings have been received, and every getter then falls back to the
     * packaged resources. It is read again on each call, so returned values follow the latest
     * settings rather than a cached copy.
     */
    @Nullable
    private static ChatConfig getConfig()
    {
        final SettingsEvent event = CrispClient.getInstance().getSettings();
        if (event != null) {
            return event.getChatConfig();
        }
        return null;
    }

    /** Labels shown in the chat, taken from the config or the string resources */
    public static final class Labels
    {
        /** Fetch the welcome greeting message */
        @NonNull
        public static String getWelcomeMessage(@NonNull final Context context)
        {
            // Settings are read here for the website name and read again inside getConfig. Either
            // may be null before settings arrive, and both paths below handle that.
            final SettingsEvent event = CrispClient.getInstance().getSettings();

            String websiteName = null;
            if (event != null) {
                websiteName = event.websiteName;
            }

            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getThemeWelcome() != null) {
                // String format
                String text = chatConfig.getThemeWelcome();
                if (websiteName != null) {
                    // replaceFirst swaps only the first "%1s", and any later occurrence stays as
                    // written. When no website name is known this step is skipped, so the config
                    // text is returned exactly as configured, placeholder included.
                    text = text.replaceFirst("%1s", Matcher.quoteReplacement(websiteName));
                }

                return text;
            }

            // String resource matching the welcome key, else the default one
            String i18nCode = "default";
            if (event != null) {
                i18nCode = event.settings.welcomeMessage;
            }
            // The settings key is spliced into the resource name, e.g. "default" gives
            // "crisp_theme_welcome_default_chat". A null key concatenates as the text "null", so
            // the lookup then looks for "crisp_theme_welcome_null_chat".
            int stringId = DimenUtils.getStringId(context, "crisp_theme_welcome_" + i18nCode + "_chat");
            // An ID of 0 is treated as "no resource for this key". Falling back here guarantees
            // getString below always gets a valid ID.
            if (stringId == 0) {
                stringId = R.string.crisp_theme_welcome_default_chat;
            }

            // String format
            String text;
            if (websiteName != null) {
                // The website name is passed as a String argument, so the welcome resource must use
                // a string format specifier. Without a name the resource is read raw, and any
                // specifier in it stays unformatted in the result.
                text = context.getString(stringId, websiteName);
            } else {
                text = context.getString(stringId);
            }

            return text;
        }

        /** Fetch the theme-specific complementary text */
        @NonNull
        public static String getThemeText(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getThemeText() != null) {
                // Config text is returned as is, with no substitution, unlike the welcome message.
                return chatConfig.getThemeText();
            }

            // String resource matching the text key, else the default one
            String i18nCode = "default";
            final SettingsEvent event = CrispClient.getInstance().getSettings();
            if (event != null) {
                i18nCode = event.settings.textTheme;
            }
            // The key is spliced the same way as the welcome text, so "default" gives
            // "crisp_theme_text_default_chat". An unknown key falls back to the default resource.
            int stringId = DimenUtils.getStringId(context, "crisp_theme_text_" + i18nCode + "_chat");
            if (stringId == 0) {
                stringId = R.string.crisp_theme_text_default_chat;
            }

            return context.getString(stringId);
        }

        /** Fetch the {@code Chat} mode (header) */
        @NonNull
        public static String getHeaderChatMode(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderModeChat() != null) {
                return chatConfig.getHeaderModeChat();
            }

            return context.getString(R.string.crisp_chat_chat_header_mode_chat);
        }

        /** Fetch the {@code Helpdesk} mode (header) */
        @NonNull
        public static String getHeaderHelpdeskMode(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderModeHelpdesk() != null) {
                return chatConfig.getHeaderModeHelpdesk();
            }

            return context.getString(R.string.crisp_chat_chat_header_mode_helpdesk);
        }

        /** Fetch the initial avatar website tooltip (header) */
        @NonNull
        public static String getAvatarWebsiteTooltip(@NonNull final Context context, int position)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderInitialAvatarWebsiteTooltip() != null) {
                // String format
                return chatConfig.getHeaderInitialAvatarWebsiteTooltip().replaceFirst("%1s", Integer.toString(position));
            }

            // The position is passed as a String, so the resource must use a string format
            // specifier, because an integer specifier would make formatting throw. The config path
            // instead replaces the first literal "%1s" with the digits, e.g. position 3 turns
            // "%1s" into "3".
            return context.getString(R.string.crisp_chat_chat_header_initial_avatar_website_tooltip, Integer.toString(position));
        }

        /** Fetch ongoing from text (header) */
        @NonNull
        public static String getOngoingFromHeader(@NonNull final Context context, @NonNull String person, @NonNull String team)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderOngoingFrom() != null) {
                // This text has no placeholder. The label is joined between person and team with
                // single spaces, so person "P", label "L" and team "T" give "P L T". Both paths
                // build the same shape.
                return person + ' ' + chatConfig.getHeaderOngoingFrom() + ' ' + team;
            }

            return person + ' ' + context.getString(R.string.crisp_chat_chat_header_ongoing_from) + ' ' + team;
        }

        /** Fetch 'online' indicator (header) */
        @NonNull
        public static String getOnlineStatus(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderOngoingStatusOnline() != null) {
                return chatConfig.getHeaderOngoingStatusOnline();
            }

            return context.getString(R.string.crisp_chat_chat_header_ongoing_status_online);
        }

        /** Fetch 'away' indicator (header) */
        @NonNull
        public static String getAwayStatus(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderOngoingStatusAway() != null) {
                return chatConfig.getHeaderOngoingStatusAway();
            }

            return context.getString(R.string.crisp_chat_chat_header_ongoing_status_away);
        }

        /** Fetch metrics status indicator (header) */
        @NonNull
        public static String getMetricsStatus(@NonNull final Context context, long period)
        {
            // The duration is lower-cased in the default locale before either path inserts it, so
            // config and resource texts receive the same lower-case value.
            final String metrics = TimeFormatter.formatDuration(context, period).toLowerCase(Locale.getDefault());

            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderOngoingStatusMetrics() != null) {
                // String format
                return chatConfig.getHeaderOngoingStatusMetrics().replaceFirst("%1s", metrics);
            }

            // The resource receives the lower-cased duration as a string argument, so its
            // specifier must accept a String.
            return context.getString(R.string.crisp_chat_chat_header_ongoing_status_metrics, metrics);
        }

        /** Fetch last seen indicator (header) */
        @NonNull
        public static String getLastSeenStatus(@NonNull final Context context, @NonNull Date lastDate)
        {
            // The date is lower-cased in the default locale before either path uses it, the same
            // as the metrics status.
            final String lastSeen = TimeFormatter.formatDate(context, lastDate).toLowerCase(Locale.getDefault());

            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderOngoingStatusLast() != null) {
                // String format
                return chatConfig.getHeaderOngoingStatusLast().replaceFirst("%1s", lastSeen);
            }

            // The resource receives the lower-cased date as a string argument, so its specifier
            // must accept a String.
            return context.getString(R.string.crisp_chat_chat_header_ongoing_status_last, lastSeen);
        }

        /** Fetch channels layer header */
        @NonNull
        public static String getChannelsHeader(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderChannels() != null) {
                return chatConfig.getHeaderChannels();
            }

            return context.getString(R.string.crisp_chat_chat_header_channels);
        }

        /** Fetch ongoing channel continue header */
        @NonNull
        public static String getOngoingChannelContinue(
                @NonNull final Context context,
                @NonNull final String title
        )
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderOngoingChannelContinue() != null) {
                // String format
                return chatConfig.getHeaderOngoingChannelContinue().replaceFirst("%1s", Matcher.quoteReplacement(title));
            }

            // The title is inserted unchanged, through the first "%1s" in config text or as the
            // string format argument of the resource.
            return context.getString(R.string.crisp_chat_chat_header_ongoing_channel_continue, title);
        }

        /** Fetch email cta in the ongoing channel layer */
        @NonNull
        public static String getChannelContinueEmail(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderOngoingChannelContinueEmail() != null) {
                return chatConfig.getHeaderOngoingChannelContinueEmail();
            }

            return context.getString(R.string.crisp_chat_chat_header_ongoing_channel_continue_email);
        }

        /** Fetch phone cta in the ongoing channel layer */
        @NonNull
        public static String getChannelContinuePhone(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderOngoingChannelContinuePhone() != null) {
                return chatConfig.getHeaderOngoingChannelContinuePhone();
            }

            return context.getString(R.string.crisp_chat_chat_header_ongoing_channel_continue_phone);
        }

        /** Fetch curated help articles header */
        @NonNull
        public static String getCuratedHelpdesk(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderHelpdeskCurated() != null) {
                return chatConfig.getHeaderHelpdeskCurated();
            }

            return context.getString(R.string.crisp_chat_chat_header_helpdesk_curated);
        }

        /** Fetch search results header */
        @NonNull
        public static String getHelpdeskResults(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHeaderHelpdeskResults() != null) {
                return chatConfig.getHeaderHelpdeskResults();
            }

            return context.getString(R.string.crisp_chat_chat_header_helpdesk_results);
        }

        /** Fetch the new messages alert text */
        @NonNull
        public static String getNewMessagesAlert(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getAlertsNewMessages() != null) {
                return chatConfig.getAlertsNewMessages();
            }

            return context.getString(R.string.crisp_chat_chat_alerts_new_messages);
        }

        /** Fetch the alert when the email entered is incorrect */
        @NonNull
        public static String getInvalidEmailAlert(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getAlertsEmailInvalid() != null) {
                return chatConfig.getAlertsEmailInvalid();
            }

            return context.getString(R.string.crisp_chat_chat_alerts_email_invalid);
        }

        /** Fetch alert to warn user can wait for a reply,
         * online or away depending on {@code available} */
        @NonNull
        public static String getWaitReplyAlert(@NonNull final Context context, boolean available)
        {
            final ChatConfig chatConfig = getConfig();

            // String value defined in configuration
            if (chatConfig != null) {
                // Online availability
                if (available && chatConfig.getAlertsWaitReplyOnline() != null) {
                    return chatConfig.getAlertsWaitReplyOnline();
                }
                // Away availability
                else if (!available && chatConfig.getAlertsWaitReplyAway() != null) {
                    return chatConfig.getAlertsWaitReplyAway();
                }
            }

            return available ? context.getString(R.string.crisp_chat_chat_alerts_wait_reply_online)
                    : context.getString(R.string.crisp_chat_chat_alerts_wait_reply_away);
        }

        /** Fetch the email reply warning alert,
         * forced or default, depending on {@code force} */
        @NonNull
        public static String getWarnReplyEmailAlert(@NonNull final Context context, boolean force)
        {
            final ChatConfig chatConfig = getConfig();

            // String value defined in configuration
            if (chatConfig != null) {
                // Forced email
                if (force && chatConfig.getAlertsWarnReplyEmailForce() != null) {
                    return chatConfig.getAlertsWarnReplyEmailForce();
                }
                // Regular email
                else if (!force && chatConfig.getAlertsWarnReplyEmailDefault() != null) {
                    return chatConfig.getAlertsWarnReplyEmailDefault();
                }
            }

            return force ? context.getString(R.string.crisp_chat_chat_alerts_warn_reply_email_force)
                    : context.getString(R.string.crisp_chat_chat_alerts_warn_reply_email_default);
        }

        /** Fetch the phone reply warning alert,
         * forced or default, depending on {@code force} */
        @NonNull
        public static String getWarnReplyPhoneAlert(@NonNull final Context context, boolean force)
        {
            final ChatConfig chatConfig = getConfig();

            // String value defined in configuration
            if (chatConfig != null) {
                // Forced phone
                if (force && chatConfig.getAlertsWarnReplyPhoneForce() != null) {
                    return chatConfig.getAlertsWarnReplyPhoneForce();
                }
                // Regular phone
                else if (!force && chatConfig.getAlertsWarnReplyPhoneDefault() != null) {
                    return chatConfig.getAlertsWarnReplyPhoneDefault();
                }
            }

            return force ? context.getString(R.string.crisp_chat_chat_alerts_warn_reply_phone_force)
                    : context.getString(R.string.crisp_chat_chat_alerts_warn_reply_phone_default);
        }

        /** Fetch smileys picker category label */
        @NonNull
        public static String getSmileysPicker(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getPickersSelectorSmileys() != null) {
                return chatConfig.getPickersSelectorSmileys();
            }

            return context.getString(R.string.crisp_chat_chat_pickers_selector_smileys);
        }

        /** Fetch gifs picker category label */
        @NonNull
        public static String getGifsPicker(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getPickersSelectorGifs() != null) {
                return chatConfig.getPickersSelectorGifs();
            }

            return context.getString(R.string.crisp_chat_chat_pickers_selector_gifs);
        }

        /** Fetch gif picker search hint */
        @NonNull
        public static String getGifSearch(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getPickersGifSearch() != null) {
                return chatConfig.getPickersGifSearch();
            }

            return context.getString(R.string.crisp_chat_chat_pickers_gif_search);
        }

        /** Fetch gif picker search no results alert */
        @NonNull
        public static String getGifNoResults(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getPickersGifNoResults() != null) {
                return chatConfig.getPickersGifNoResults();
            }

            return context.getString(R.string.crisp_chat_chat_pickers_gif_no_results);
        }

        /** Fetch feedback title */
        @NonNull
        public static String getRateTitle(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFeedbackRateTitle() != null) {
                return chatConfig.getFeedbackRateTitle();
            }

            return context.getString(R.string.crisp_chat_chat_feedback_rate_title);
        }

        /** Fetch feedback field placeholder */
        @NonNull
        public static String getRatePlaceholder(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFeedbackRatePlaceholder() != null) {
                return chatConfig.getFeedbackRatePlaceholder();
            }

            return context.getString(R.string.crisp_chat_chat_feedback_rate_placeholder);
        }

        /** Fetch feedback field submit button */
        @NonNull
        public static String getRateSubmit(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFeedbackRateSubmit() != null) {
                return chatConfig.getFeedbackRateSubmit();
            }

            return context.getString(R.string.crisp_chat_chat_feedback_rate_submit);
        }

        /** Fetch the message read status indicator */
        @NonNull
        public static String getReadInfo(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageInfoRead() != null) {
                return chatConfig.getMessageInfoRead();
            }

            return context.getString(R.string.crisp_chat_chat_message_info_read);
        }

        /** Fetch the message send error retry label */
        @NonNull
        public static String getRetryError(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageErrorRetry() != null) {
                return chatConfig.getMessageErrorRetry();
            }

            return context.getString(R.string.crisp_chat_chat_message_error_retry);
        }

        /** Fetch the compose form field label, message or disabled depending on {@code enabled} */
        @NonNull
        public static String getFormFieldMessage(@NonNull final Context context, boolean enabled)
        {
            final ChatConfig chatConfig = getConfig();

            // String value defined in configuration
            if (chatConfig != null) {
                // Enabled and disabled labels fall back independently. A config that sets only one
                // of them leaves the other coming from resources.
                if (enabled && chatConfig.getFormFieldMessage() != null) {
                    return chatConfig.getFormFieldMessage();
                } else if (!enabled && chatConfig.getFormFieldDisabled() != null) {
                    return chatConfig.getFormFieldDisabled();
                }
            }

            return enabled ? context.getString(R.string.crisp_chat_chat_form_field_message)
                    : context.getString(R.string.crisp_chat_chat_form_field_disabled);
        }

        /** Fetch the compose send hint */
        @NonNull
        public static String getSendHint(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormSendHint() != null) {
                return chatConfig.getFormSendHint();
            }

            return context.getString(R.string.crisp_chat_chat_form_send_hint);
        }

        /** Fetch the attach tooltip */
        @NonNull
        public static String getAttachTooltip(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormAttachTooltip() != null) {
                return chatConfig.getFormAttachTooltip();
            }

            return context.getString(R.string.crisp_chat_chat_form_attach_tooltip);
        }

        /** Fetch the attachment preparing alert */
        @NonNull
        public static String getAttachPreparing(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormAttachWaitPreparing() != null) {
                return chatConfig.getFormAttachWaitPreparing();
            }

            return context.getString(R.string.crisp_chat_chat_form_attach_wait_preparing);
        }

        /** Fetch the attachment uploading alert */
        @NonNull
        public static String getAttachUploading(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormAttachWaitUploading() != null) {
                return chatConfig.getFormAttachWaitUploading();
            }

            return context.getString(R.string.crisp_chat_chat_form_attach_wait_uploading);
        }

        /** Fetch the quota alert in <attach> */
        @NonNull
        public static String getAttachQuotaAlert(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormAttachAlertQuota() != null) {
                return chatConfig.getFormAttachAlertQuota();
            }

            return context.getString(R.string.crisp_chat_chat_form_attach_alert_quota);
        }

        /** fetch the size error alert in <attach> */
        @NonNull
        public static String getAttachSizeAlert(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormAttachAlertSize() != null) {
                return chatConfig.getFormAttachAlertSize();
            }

            return context.getString(R.string.crisp_chat_chat_form_attach_alert_size);
        }

        /** Fetch the other error alert in <attach> */
        @NonNull
        public static String getAttachErrorAlert(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormAttachAlertError() != null) {
                return chatConfig.getFormAttachAlertError();
            }

            return context.getString(R.string.crisp_chat_chat_form_attach_alert_error);
        }

        /** Fetch the smiley tooltip */
        @NonNull
        public static String getSmileyTooltip(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormSmileyTooltip() != null) {
                return chatConfig.getFormSmileyTooltip();
            }

            return context.getString(R.string.crisp_chat_chat_form_smiley_tooltip);
        }

        /** Fetch the feedback tooltip */
        @NonNull
        public static String getFeedbackTooltip(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getFormFeedbackTooltip() != null) {
                return chatConfig.getFormFeedbackTooltip();
            }

            return context.getString(R.string.crisp_chat_chat_form_feedback_tooltip);
        }

        /** Fetch the 'identity main' incoming message text */
        @NonNull
        public static String getIdentityMain(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextIdentityMain() != null) {
                return chatConfig.getMessageTextIdentityMain();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_identity_main);
        }

        /** Fetch the 'identity ask' incoming message text */
        @NonNull
        public static String getIdentityAsk(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextIdentityAsk() != null) {
                return chatConfig.getMessageTextIdentityAsk();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_identity_ask);
        }

        /** Fetch the 'identity pick email' incoming message text */
        @NonNull
        public static String getIdentityPickEmail(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextIdentityPickEmail() != null) {
                return chatConfig.getMessageTextIdentityPickEmail();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_identity_pick_email);
        }

        /** Fetch the 'identity pick phone' incoming message text */
        @NonNull
        public static String getIdentityPickPhone(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextIdentityPickPhone() != null) {
                return chatConfig.getMessageTextIdentityPickPhone();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_identity_pick_phone);
        }

        /** Fetch the 'identity ask email' incoming message text */
        @NonNull
        public static String getIdentityAskEmail(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextIdentityAskEmail() != null) {
                return chatConfig.getMessageTextIdentityAskEmail();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_identity_ask_email);
        }

        /** Fetch the 'identity ask field email' incoming message text */
        @NonNull
        public static String getIdentityAskFieldEmail(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextIdentityAskFieldEmail() != null) {
                return chatConfig.getMessageTextIdentityAskFieldEmail();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_identity_ask_field_email);
        }

        /** Fetch the 'identity ask phone' incoming message text */
        @NonNull
        public static String getIdentityAskPhone(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextIdentityAskPhone() != null) {
                return chatConfig.getMessageTextIdentityAskPhone();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_identity_ask_phone);
        }

        /** Fetch the 'identity ask field phone' incoming message text */
        @NonNull
        public static String getIdentityAskFieldPhone(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextIdentityAskFieldPhone() != null) {
                return chatConfig.getMessageTextIdentityAskFieldPhone();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_identity_ask_field_phone);
        }

        /** Fetch the 'feedback main' incoming message text */
        @NonNull
        public static String getFeedbackMain(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextFeedbackMain() != null) {
                return chatConfig.getMessageTextFeedbackMain();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_feedback_main);
        }

        /** Fetch the 'feedback ask' incoming message text */
        @NonNull
        public static String getFeedbackAsk(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextFeedbackAsk() != null) {
                return chatConfig.getMessageTextFeedbackAsk();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_feedback_ask);
        }

        /** Fetch the 'feedback pick rate' incoming message text */
        @NonNull
        public static String getFeedbackPickRate(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextFeedbackPickRate() != null) {
                return chatConfig.getMessageTextFeedbackPickRate();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_feedback_pick_rate);
        }

        /** Fetch the 'feedback pick ignore' incoming message text */
        @NonNull
        public static String getFeedbackPickIgnore(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextFeedbackPickIgnore() != null) {
                return chatConfig.getMessageTextFeedbackPickIgnore();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_feedback_pick_ignore);
        }

        /** Fetch the 'feedback submitted' incoming message text */
        @NonNull
        public static String getFeedbackSubmitted(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getMessageTextFeedbackSubmitted() != null) {
                return chatConfig.getMessageTextFeedbackSubmitted();
            }

            return context.getString(R.string.crisp_chat_chat_message_text_feedback_submitted);
        }

        /** Fetch the 'offline main' text */
        @NonNull
        public static String getOfflineMain(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getOfflineMain() != null) {
                return chatConfig.getOfflineMain();
            }

            return context.getString(R.string.crisp_chat_chat_offline_main);
        }

        /** Fetch the 'offline frozen label' text */
        @NonNull
        public static String getOfflineFrozenLabel(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getOfflineLabelFrozen() != null) {
                return chatConfig.getOfflineLabelFrozen();
            }

            return context.getString(R.string.crisp_chat_chat_offline_label_frozen);
        }

        /** Fetch the 'health main' text */
        @NonNull
        public static String getHealthMain(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHealthMain() != null) {
                return chatConfig.getHealthMain();
            }

            return context.getString(R.string.crisp_chat_chat_health_main);
        }

        /** Fetch the 'health link' label */
        @NonNull
        public static String getHealthLinkLabel(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHealthLabelLink() != null) {
                return chatConfig.getHealthLabelLink();
            }

            return context.getString(R.string.crisp_chat_chat_health_label_link);
        }

        /** Fetch the 'health updates' label */
        @NonNull
        public static String getHealthUpdatesLabel(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHealthLabelUpdates() != null) {
                return chatConfig.getHealthLabelUpdates();
            }

            return context.getString(R.string.crisp_chat_chat_health_label_updates);
        }

        /** Fetch the helpdesk 'search empty' text */
        @NonNull
        public static String getSearchEmpty(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHelpdeskSearchEmpty() != null) {
                return chatConfig.getHelpdeskSearchEmpty();
            }

            return context.getString(R.string.crisp_chat_chat_helpdesk_search_empty);
        }

        /** Fetch the helpdesk 'search unpopulated' text */
        @NonNull
        public static String getSearchUnpopulated(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHelpdeskSearchUnpopulated() != null) {
                return chatConfig.getHelpdeskSearchUnpopulated();
            }

            return context.getString(R.string.crisp_chat_chat_helpdesk_search_unpopulated);
        }

        /** Fetch the helpdesk 'search form field' text */
        @NonNull
        public static String getSearchFormField(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHelpdeskSearchFormField() != null) {
                return chatConfig.getHelpdeskSearchFormField();
            }

            return context.getString(R.string.crisp_chat_chat_helpdesk_search_form_field);
        }

        /** Fetch the helpdesk 'viewer open' tooltip */
        @NonNull
        public static String getViewerOpenTooltip(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // String from config explicitly defined
            if (chatConfig != null && chatConfig.getHelpdeskViewerOpenTooltip() != null) {
                return chatConfig.getHelpdeskViewerOpenTooltip();
            }

            return context.getString(R.string.crisp_chat_chat_helpdesk_viewer_open_tooltip);
        }
    }

    /** Theme colors of the chat SDK */
    public enum ThemeColor
    {
        // Warning: string keys are lower case, no special character allowed,
        // and MUST match the related color resource names
        // Naming conventions for the related COLORS is {@code crisp_theme_xxxx_*}

        @SerializedName("default") DEFAULT("blue"),
        @SerializedName("amber") AMBER("amber"),
        @SerializedName("black") BLACK("black"),
        @SerializedName("blue") BLUE("blue"),
        /**
         * Here the JSON name and the key differ: "blue_grey" deserializes to key "bluegrey",
         * because keys carry no separator, as the note above requires.
         */
        @SerializedName("blue_grey") BLUE_GREY("bluegrey"),
        @SerializedName("light_blue") LIGHT_GLUE("lightblue"),
        @SerializedName("brown") BROWN("brown"),
        @SerializedName("cyan") CYAN("cyan"),
        @SerializedName("green") GREEN("green"),
        @SerializedName("light_green") LIGHT_GREEN("lightgreen"),
        @SerializedName("grey") GREY("grey"),
        @SerializedName("indigo") INDIGO("indigo"),
        @SerializedName("orange") ORANGE("orange"),
        @SerializedName("deep_orange") DEEP_ORANGE("deeporange"),
        @SerializedName("pink") PINK("pink"),
        @SerializedName("purple") PURPLE("purple"),
        @SerializedName("deep_purple") DEEP_PURPLE("deeppurple"),
        @SerializedName("red") RED("red"),
        @SerializedName("teal") TEAL("teal");

        /** Prefix for all theme colors */
        @NonNull private static final String THEME = "crisp_theme_";

        /** Regular name ID suffix, overridable by globally defined theme */
        @NonNull private static final String REGULAR = "_regular";

        /** Shade 100 name ID suffix, overridable by globally defined theme */
        @NonNull private static final String SHADE_100 = "_shade100";

        /** Shade 600 name ID suffix, fixed, does not apply any override */
        @NonNull private static final String SHADE_600 = "_shade600";

        /** Shade 700 name ID suffix, overridable by globally defined theme */
        @NonNull private static final String SHADE_700 = "_shade700";

        /** Shade 800 name ID suffix, fixed, does not apply any override */
        @NonNull private static final String SHADE_800 = "_shade800";

        /** Shade 900 name ID suffix, overridable by globally defined theme */
        @NonNull private static final String SHADE_900 = "_shade900";

        /**
         * The key feeds both the color names, e.g. "crisp_theme_bluegrey_regular", and the style
         * suffix. Changing a key therefore means renaming those resources too.
         */
        @NonNull
        private final String key;

        ThemeColor(@NonNull String key)
        {
            this.key = key;
        }

        /**
         * Get the theme color from the settings, or the default one
         */
        @NonNull
        public static ThemeColor getThemeColor()
        {
            // Before settings arrive DEFAULT is returned, and its key "blue" shares every color
            // and style resource with BLUE.
            SettingsEvent event = CrispClient.getInstance().getSettings();
            if (event != null) {
                return event.settings.colorTheme;
            } else {
                return DEFAULT;
            }
        }

        @SuppressLint("DiscouragedApi")
        @ColorInt
        private static int getColor(@NonNull final Context context, @NonNull final String key)
        {
            final Resources resources = context.getResources();
            // The color is resolved by name at run time, hence the lint suppression. The name must
            // exist in the app package, or the ID is 0.
            final int colorId = resources.getIdentifier(key, "color", context.getPackageName());
            // A missing color resource yields 0, which as a ColorInt is fully transparent black.
            // Callers cannot tell it apart from a genuinely transparent color.
            return (colorId != 0) ? resources.getColor(colorId) : 0;
        }

        /** Theme key, used in the color and style resource names */
        public final String getKey()
        {
            return key;
        }

        /** Get the regular theme color value */
        @ColorInt
        public final int getRegular(@NonNull final Context context)
        {
            // The config color applies whichever ThemeColor is selected, because the check does
            // not look at the key. One configured regular color therefore replaces the regular
            // shade of every theme color.
            final ChatConfig chatConfig = getConfig();

            // Color from config explicitly defined
            if (chatConfig != null && chatConfig.getColorRegular() != null) {
                return chatConfig.getColorRegular();
            }

            // For example, BLUE_GREY reads "crisp_theme_bluegrey_regular" here.
            return getColor(context, THEME + key + REGULAR);
        }

        /** Get the shade 100 theme color value */
        @ColorInt
        public final int getShade100(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // Color from config explicitly defined
            if (chatConfig != null && chatConfig.getColorShade100() != null) {
                // This override works the same way as the regular color and is likewise
                // independent of the selected theme color.
                return chatConfig.getColorShade100();
            }

            return getColor(context, THEME + key + SHADE_100);
        }

        /** Get the shade 600 theme color value */
        @ColorInt
        public final int getShade600(@NonNull final Context context)
        {
            // Shade 600 has no config override. It always comes from the packaged color of the
            // selected theme color, or is 0 if that color is missing.
            return getColor(context, THEME + key + SHADE_600);
        }

        /** Get the shade 700 theme color value */
        @ColorInt
        public final int getShade700(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // Color from config explicitly defined
            if (chatConfig != null && chatConfig.getColorShade700() != null) {
                // This override works the same way as the regular color and is likewise
                // independent of the selected theme color.
                return chatConfig.getColorShade700();
            }

            return getColor(context, THEME + key + SHADE_700);
        }

        /** Get the shade 800 theme color value */
        @ColorInt
        public final int getShade800(@NonNull final Context context)
        {
            // Shade 800 has no config override either, so it follows only the selected theme
            // color's resource.
            return getColor(context, THEME + key + SHADE_800);
        }

        /** Get the shade 900 theme color value */
        @ColorInt
        public final int getShade900(@NonNull final Context context)
        {
            final ChatConfig chatConfig = getConfig();

            // Color from config explicitly defined
            if (chatConfig != null && chatConfig.getColorShade900() != null) {
                // This override works the same way as the regular color and is likewise
                // independent of the selected theme color.
                return chatConfig.getColorShade900();
            }

            return getColor(context, THEME + key + SHADE_900);
        }

        /** Get the reverse theme color value */
        @ColorInt
        public final int getReverse(@NonNull final Context context)
        {
            // A configured reverse color wins over the theme attribute, and this likewise ignores
            // the selected theme color.
            final ChatConfig chatConfig = getConfig();

            // Color from config explicitly defined
            if (chatConfig != null && chatConfig.getColorReverse() != null) {
                return chatConfig.getColorReverse();
            }

            // Color from the theme's colorOnPrimary attribute
            // No color resource is used for the reverse color. Without a config value it comes
            // from the colorOnPrimary attribute of the context's theme, so the same call can
            // return different values for contexts carrying different themes.
            final int[] attrs = {com.google.android.material.R.attr.colorOnPrimary};
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs);
            // The fallback 0 applies when the theme does not define the attribute, which gives
            // fully transparent.
            final int colorValue = a.getColor(0, 0);
            // The value is read before recycle because the TypedArray must not be used after this
            // call.
            a.recycle();

            return colorValue;
        }
    }
}
