/*
 * Builds and drives the chat screen header: a chat/helpdesk toggle, a close button, an opened
 * panel listing operators with a status line, an ongoing panel with the current operator's avatar
 * and name, a helpdesk caption, and a webview title bar. onCreateView binds the views, styles them
 * once from the client settings, then attaches the click and toggle listeners. While the fragment
 * is started, a ChatManager listener posts applySettings, updateViewState or updateHelpdeskText to
 * the UI thread when settings, session, message or article-search events arrive. Which panel shows
 * is recomputed from the toggle's checked id together with the stored settings, session and
 * operator. Toggle changes made by the user reach a ChatFragment parent through the checked
 * listener, while package callers switch modes or enter the webview state through showMode,
 * applyMode and the two showWebview methods.
 */
package im.crisp.client.internal.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import im.crisp.client.R;
import im.crisp.client.internal.adapters.OperatorAdapter;
import im.crisp.client.internal.avatar.AvatarTarget;
import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.chat.ContactChannels.ContactChannel;
import im.crisp.client.internal.content.ContentRequest;
import im.crisp.client.internal.content.UploadEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.decoration.SpacingDecoration;
import im.crisp.client.internal.inbound.AnimationListed;
import im.crisp.client.internal.inbound.ArticleSuggested;
import im.crisp.client.internal.inbound.ConversationUpdate;
import im.crisp.client.internal.inbound.DataEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.state.ChatState;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.ColorUtils;
import im.crisp.client.internal.theme.FragmentUtils;
import im.crisp.client.internal.theme.RepeatDrawable;
import im.crisp.client.internal.theme.Strings;
import im.crisp.client.internal.theme.Strings.Labels;
import im.crisp.client.internal.theme.ThreadUtils;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;
import im.crisp.client.internal.utils.AvatarUtils;
import im.crisp.client.internal.utils.DimenUtils;

import java.net.URL;
import java.util.List;

public final class HeaderFragment extends Fragment {

    /**
     * Selects which toggle button applyMode checks: CHAT maps to the chat button id and HELPDESK
     * to the helpdesk button id.
     */
    public enum Mode {
        CHAT,
        HELPDESK,
    }

    /**
     * Avatar size in pixels for 30dp, passed to AvatarUtils.getAvatarUrl; static, so it is
     * computed by the first onCreateView that finds it zero and then shared by every instance.
     */
    private static int avatarSize;

    /**
     * Pixel width for 2dp, used as the stroke of the ongoing availability view's border in
     * applySettings; computed and shared like avatarSize.
     */
    private static int strokeWidth;

    private FrameLayout backgroundLayout;
    private CrispSegmentedButton toggleButton;
    private MaterialButton chatButton;
    private MaterialButton helpdeskButton;
    private MaterialButton closeButton;
    private LinearLayout openedLayout;
    private RecyclerView openedRecycler;
    private TextView openedText;
    private View openedAvailability;
    private TextView openedStatus;
    private LinearLayout ongoingLayout;
    private ShapeableImageView operatorAvatar;
    /**
     * Glide target wrapping operatorAvatar, created in onCreateView; updateViewState clears and
     * prepares it before each new load.
     */
    private AvatarTarget avatarTarget;
    private View ongoingAvailability;
    private TextView operatorNickname;
    private MaterialButton ongoingChannels;
    private TextView helpdeskText;
    private ViewGroup webviewContainer;
    private MaterialButton webviewBack;
    private TextView webviewTitle;

    /**
     * Must run after the views are bound in onCreateView. The close button finishes the hosting
     * activity and does nothing once the fragment has no activity; the webview back button only
     * broadcasts through ChatManager.
     */
    private void setupListeners() {
        setupToggleListener();

        closeButton.setOnClickListener(v -> {
            final Activity activity = getActivity();

            if (activity != null) {
                activity.finish();
            }
        });

        webviewBack.setOnClickListener(v ->
                ChatManager.getInstance().broadcastLoaded()
        );
    }

    /**
     * Acts only when the parent fragment is a ChatFragment; a checked id matching neither button,
     * or any other parent, is ignored.
     */
    private void setupToggleListener() {
        toggleButton.setOnButtonCheckedListener(checkedId -> {
            final Fragment fragment = getParentFragment();

            if (fragment instanceof ChatFragment) {
                if (checkedId == R.id.crisp_header_chat_button) {
                    ((ChatFragment) fragment).showChat(false);
                } else if (checkedId == R.id.crisp_header_helpdesk_button) {
                    ((ChatFragment) fragment).showHelpdesk(false);
                }
            }
        });
    }

    /**
     * Paired with setupToggleListener in applyMode so programmatic checks there do not call back
     * into the parent.
     */
    private void removeToggleListener() {
        toggleButton.setOnButtonCheckedListener(null);
    }

    /**
     * The channel list is captured by the lambda, so each applySettings pass replaces the listener
     * with the newest list.
     */
    private void setChannelsListener(@NonNull final List<ContactChannel> channels) {
        ongoingChannels.setOnClickListener(v ->
                ChatManager.getInstance().updateChannels(channels)
        );
    }

    private void clearChannelsListener() {
        ongoingChannels.setOnClickListener(null);
    }

    /**
     * Does nothing until the client holds settings. Colors come from the theme color: regular for
     * the background fill and availability stroke, shade 700 for the webview back button, and
     * reverse for all text and icon tints.
     */
    private void applySettings(@NonNull final Context context) {
        final CrispClient client = CrispClient.getInstance();
        final SettingsEvent settings = client.getSettings();
        if (settings != null) {
            final Strings.ThemeColor themeColor = Strings.ThemeColor.getThemeColor();
            final int baseColor = themeColor.getRegular(context);
            final int darkColor = themeColor.getShade700(context);
            final int reverseColor = themeColor.getReverse(context);
            final ColorStateList iconColor = ColorUtils.toTintList(reverseColor);

            // mutate gives this view its own drawable state, so the color and tile edits below do
            // not leak to other users of the same background resource. The casts expect the layout
            // background to be a LayerDrawable whose color layer is a GradientDrawable.
            final LayerDrawable backgroundLayerDrawable = (LayerDrawable) backgroundLayout.getBackground().mutate();
            final GradientDrawable frameDrawable = (GradientDrawable) backgroundLayerDrawable.findDrawableByLayerId(R.id.crisp_header_background_color);
            frameDrawable.setColor(baseColor);
            final String tileStyle = settings.settings.tile;
            final int tileResId;
            if (tileStyle != null) {
                // Hyphens become underscores to form a resource name; for example a tile value of
                // "a-b" is looked up as "crisp_tile_a_b".
                final String tileName = "crisp_tile_" + tileStyle.replace('-', '_');
                tileResId = DimenUtils.getDrawableId(context, tileName);
            } else {
                tileResId = 0;
            }
            // The tile layer is removed when the style is "default", absent, or has no matching
            // drawable (id 0); otherwise the found drawable is repeated across the header.
            if ("default".equals(tileStyle) || tileResId == 0) {
                backgroundLayerDrawable.setDrawableByLayerId(R.id.crisp_header_background_tile, null);
            } else {
                final Drawable tileDrawable = ContextCompat.getDrawable(context, tileResId);
                backgroundLayerDrawable.setDrawableByLayerId(R.id.crisp_header_background_tile, new RepeatDrawable(context, tileDrawable, Shader.TileMode.REPEAT));
            }

            closeButton.setIconTint(iconColor);

            final ColorStateList checkedColor = ColorUtils.getToggleTintList(context);
            final String chatTitle = Labels.getHeaderChatMode(context);
            final String helpdeskTitle = Labels.getHeaderHelpdeskMode(context);
            chatButton.setBackgroundTintList(checkedColor);
            chatButton.setIconTint(iconColor);
            chatButton.setTextColor(reverseColor);
            chatButton.setText(chatTitle);
            helpdeskButton.setBackgroundTintList(checkedColor);
            helpdeskButton.setIconTint(iconColor);
            helpdeskButton.setTextColor(reverseColor);
            helpdeskButton.setText(helpdeskTitle);
            // A disabled helpdesk hides its button, and the block below forces chat to be checked.
            final boolean hasHelpdesk = settings.isHelpdeskEnabled();
            helpdeskButton.setVisibility(hasHelpdesk ? View.VISIBLE : View.GONE);
            // Order matters here. Helpdesk-only runs second, so if both flags apply, the helpdesk
            // button ends up checked. Once setupListeners has run, as on later settings events,
            // these check calls also reach the parent's showChat or showHelpdesk.
            if (!hasHelpdesk) {
                toggleButton.check(R.id.crisp_header_chat_button);
            }
            final boolean isHelpdeskOnly = settings.isHelpdeskOnly();
            chatButton.setVisibility(isHelpdeskOnly ? View.GONE : View.VISIBLE);
            if (isHelpdeskOnly) {
                toggleButton.check(R.id.crisp_header_helpdesk_button);
            }

            final String headerText = Labels.getThemeText(context);
            openedText.setText(headerText);
            openedText.setTextColor(reverseColor);
            openedStatus.setTextColor(reverseColor);

            // The ongoing availability view's border is stroked in the header's base color,
            // strokeWidth pixels wide.
            final GradientDrawable availabilityBackground = (GradientDrawable) ongoingAvailability.getBackground();
            availabilityBackground.setStroke(strokeWidth, baseColor);

            operatorNickname.setTextColor(reverseColor);

            final List<ContactChannel> channels = settings.channels.getChannels();

            // With no channels the button is hidden and its listener cleared, so a list from an
            // earlier settings pass is not dispatched.
            if (channels.isEmpty()) {
                ongoingChannels.setVisibility(View.GONE);
                clearChannelsListener();
            } else {
                final String channelsTooltip = Labels.getChannelsHeader(context);

                TooltipCompat.setTooltipText(ongoingChannels, channelsTooltip);
                ongoingChannels.setContentDescription(channelsTooltip);
                ongoingChannels.setIconTint(iconColor);
                ongoingChannels.setVisibility(View.VISIBLE);
                setChannelsListener(channels);
            }

            helpdeskText.setTextColor(reverseColor);

            webviewBack.setBackgroundTintList(ColorUtils.toTintList(darkColor));
            webviewBack.setIconTint(iconColor);
            webviewTitle.setTextColor(reverseColor);
        }
    }

    /**
     * Returns without change while the webview container is visible, or until both settings and a
     * session exist. With chat checked it shows the ongoing panel when the client has an operator
     * and the opened panel otherwise; with helpdesk checked only the helpdesk caption shows; any
     * other checked id leaves the views unchanged.
     */
    private void updateViewState(@NonNull final Context context) {
        final CrispClient client = CrispClient.getInstance();

        final SettingsEvent settings = client.getSettings();
        final SessionJoinedEvent sessionEvent = client.getSession();

        if (webviewContainer.getVisibility() != View.VISIBLE && settings != null && sessionEvent != null) {
            final int checkedId = toggleButton.getCheckedButtonId();

            if (checkedId == R.id.crisp_header_chat_button) {
                final Operator operator = client.getOperator();
                if (operator != null) {
                    final boolean isWebsite = operator.isWebsiteOperator();

                    String nickname = operator.getNickname();

                    // A website operator keeps its own nickname, falling back to the website name
                    // when it has none; any other operator gets a label built from first name and
                    // website name.
                    if (isWebsite) {
                        if (nickname == null) {
                            nickname = settings.websiteName;
                        }
                    } else {
                        nickname = Labels.getOngoingFromHeader(context, operator.getFirstName(), settings.websiteName);
                    }

                    operatorNickname.setText(nickname);

                    final URL userAvatar = operator.getAvatar();
                    final String avatarSrc = userAvatar != null ? userAvatar.toExternalForm() : null;

                    // A website operator is looked up by website id with the WEBSITE type, any
                    // other operator by user id with the OPERATOR type; avatarSrc is null when the
                    // operator has no avatar URL.
                    final String avatarUrl = AvatarUtils.getAvatarUrl(
                            isWebsite ? AvatarUtils.Type.WEBSITE : AvatarUtils.Type.OPERATOR,
                            isWebsite ? settings.getWebsiteId() : operator.getUserId(),
                            avatarSrc,
                            avatarSize
                    );

                    final RequestManager requestManager = Glide.with(operatorAvatar);

                    // Clearing the target first cancels any pending earlier load, so a late result
                    // cannot overwrite the avatar requested here.
                    requestManager.clear(avatarTarget);
                    avatarTarget.prepare();

                    ongoingLayout.setVisibility(View.VISIBLE);
                    openedLayout.setVisibility(View.GONE);

                    requestManager.load(avatarUrl)
                            .circleCrop()
                            .into(avatarTarget);
                } else {
                    openedLayout.setVisibility(View.VISIBLE);
                    ongoingLayout.setVisibility(View.GONE);

                    openedStatus.setText(buildTitle(context, sessionEvent, settings.settings.activityMetrics));

                    // A new adapter is built on every pass from the session's operators and
                    // website id, replacing the previous one.
                    final OperatorAdapter operatorAdapter = new OperatorAdapter(sessionEvent.getOperators(), sessionEvent.getWebsiteId());

                    openedRecycler.setAdapter(operatorAdapter);
                }

                // Both availability views follow the session's online flag, whichever panel is
                // currently visible.
                final boolean isAvailable = sessionEvent.isOnline();

                openedAvailability.setVisibility(isAvailable ? View.VISIBLE : View.GONE);
                ongoingAvailability.setVisibility(isAvailable ? View.VISIBLE : View.GONE);

                helpdeskText.setVisibility(View.GONE);
            } else if (checkedId == R.id.crisp_header_helpdesk_button) {
                helpdeskText.setVisibility(View.VISIBLE);
                openedLayout.setVisibility(View.GONE);
                ongoingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from onArticleSearched with true when the search returned items, choosing the results
     * label; false shows the curated label.
     */
    private void updateHelpdeskText(@NonNull final Context context, boolean isInquirySent) {
        final String text = isInquirySent ? Labels.getHelpdeskResults(context) : Labels.getCuratedHelpdesk(context);
        helpdeskText.setText(text);
    }

    /**
     * activityMetrics is the settings option of that name. Without it the title is a plain online or
     * away label. With it, the title is the response metrics status when online, or the last seen
     * status when offline.
     */
    @SuppressLint("StringFormatInvalid")
    private String buildTitle(final Context context, final SessionJoinedEvent sessionEvent, final boolean activityMetrics) {
        boolean online = sessionEvent.isOnline();

        if (!activityMetrics) {
            return online ? Labels.getOnlineStatus(context) : Labels.getAwayStatus(context);
        }
        return online ? Labels.getMetricsStatus(context, sessionEvent.getResponseMetrics().getValue()) : Labels.getLastSeenStatus(context, sessionEvent.getLastActive());
    }

    /**
     * Hides all three panels and the toggle and shows the webview bar; a null title keeps whatever
     * title text was set before. showMode reverses this.
     */
    private void showWebview(@Nullable final String title) {
        openedLayout.setVisibility(View.GONE);
        ongoingLayout.setVisibility(View.GONE);
        helpdeskText.setVisibility(View.GONE);

        if (title != null) {
            webviewTitle.setText(title);
        }

        webviewContainer.setVisibility(View.VISIBLE);
        toggleButton.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Either value still being zero means the first view creation in this process, so both
        // sizes are computed then and reused afterwards.
        if (avatarSize == 0 || strokeWidth == 0) {
            final Context context = requireContext();

            avatarSize = DimenUtils.dpToPx(context, 30);

            strokeWidth = DimenUtils.dpToPx(context, 2);
        }

        final View root = inflater.inflate(R.layout.crisp_fragment_header, container, false);

        /* Background */
        backgroundLayout = root.findViewById(R.id.crisp_header_background);

        /* Header */
        toggleButton = root.findViewById(R.id.crisp_header_toggle_button);
        chatButton = root.findViewById(R.id.crisp_header_chat_button);
        helpdeskButton = root.findViewById(R.id.crisp_header_helpdesk_button);
        // Checked before listeners exist, so updateViewState always finds a checked id;
        // applySettings may then check the other button.
        toggleButton.check(R.id.crisp_header_chat_button);

        closeButton = root.findViewById(R.id.crisp_header_close_button);

        openedLayout = root.findViewById(R.id.crisp_header_opened);
        /* Operators */
        openedRecycler = root.findViewById(R.id.crisp_header_opened_recycler);
        openedRecycler.addItemDecoration(new SpacingDecoration(9));
        openedText = root.findViewById(R.id.crisp_header_opened_text);
        openedAvailability = root.findViewById(R.id.crisp_header_opened_availability);
        openedStatus = root.findViewById(R.id.crisp_header_opened_status);
        ongoingLayout = root.findViewById(R.id.crisp_header_ongoing);
        operatorAvatar = root.findViewById(R.id.crisp_header_ongoing_operator_avatar);
        // A fresh target per created view, bound to this view's avatar image.
        avatarTarget = new AvatarTarget(operatorAvatar);
        ongoingAvailability = root.findViewById(R.id.crisp_header_ongoing_availability);
        operatorNickname = root.findViewById(R.id.crisp_header_ongoing_operator_nickname);
        ongoingChannels = root.findViewById(R.id.crisp_header_ongoing_channels);
        /* Helpdesk */
        helpdeskText = root.findViewById(R.id.crisp_header_helpdesk);
        /* Webview */
        webviewContainer = root.findViewById(R.id.crisp_header_webview);
        webviewBack = root.findViewById(R.id.crisp_header_webview_back);
        webviewTitle = root.findViewById(R.id.crisp_header_webview_title);

        /* Initialization */
        applySettings(requireContext());
        // Listeners are attached after applySettings, so the check calls made during the
        // first settings pass do not notify the parent fragment.
        setupListeners();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events arriving while the fragment is
        // stopped are not applied to its views.
        ChatManager.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop so no event is handled during or after the stop.
        ChatManager.getInstance().removeListener(eventListener);
        super.onStop();
    }

    /**
     * Enters the webview state keeping the current title text.
     */
    void showWebviewNoTitle() {
        showWebview(null);
    }

    /**
     * Enters the webview state showing the given title.
     */
    void showWebviewTitle(@NonNull final String title) {
        showWebview(title);
    }

    /**
     * The container is hidden before applyMode because updateViewState returns early while it is
     * visible; reversing the order would leave the panels hidden.
     */
    void showMode(@NonNull final Mode mode) {
        toggleButton.setVisibility(View.VISIBLE);
        webviewContainer.setVisibility(View.GONE);
        applyMode(mode);
    }

    void applyMode(@NonNull final Mode mode) {
        // Skipped when detached, since requireContext below would throw.
        if (!FragmentUtils.isAttached(this)) {
            return;
        }

        // Check the button silently so the parent fragment is not notified
        removeToggleListener();

        // No default branch; the two Mode values are the only cases.
        switch (mode) {
            case CHAT:
                toggleButton.check(R.id.crisp_header_chat_button);
                break;
            case HELPDESK:
                toggleButton.check(R.id.crisp_header_helpdesk_button);
        }

        setupToggleListener();

        // Recomputes the panels for the mode just checked, since the parent was not notified.
        updateViewState(requireContext());
    }

    /**
     * Only the settings, session, message and article-search callbacks act. Each checks
     * attachment, takes the context on the calling thread, then posts the view work to the UI
     * thread; every other callback is empty.
     */
    private final ChatManager.Listener eventListener = new ChatManager.Listener() {
        @Override
        public void onSettingsReceived(@NonNull final SettingsEvent event) {
            // The attachment check guards requireContext, which throws on a detached fragment.
            if (FragmentUtils.isAttached(HeaderFragment.this)) {
                final Context context = requireContext();

                ThreadUtils.runOnUiThread(() -> applySettings(context));
            }
        }

        @Override
        public void onSessionJoined(@NonNull final SessionJoinedEvent event) {
            if (FragmentUtils.isAttached(HeaderFragment.this)) {
                final Context context = requireContext();

                // A joined session can supply the operators, online flag and metrics the header
                // panels display.
                ThreadUtils.runOnUiThread(() -> updateViewState(context));
            }
        }

        @Override
        public void onMessageReceived(@NonNull final ChatMessage message) {
            if (FragmentUtils.isAttached(HeaderFragment.this)) {
                final Context context = requireContext();

                // Each received message refreshes the header, which may change the shown operator.
                ThreadUtils.runOnUiThread(() -> updateViewState(context));
            }
        }

        @Override
        public void onArticleSearched(@NonNull final ConversationUpdate event) {
            if (FragmentUtils.isAttached(HeaderFragment.this)) {
                final Context context = requireContext();

                // Any returned item switches the caption to the results label; an empty result
                // shows the curated label.
                ThreadUtils.runOnUiThread(() -> updateHelpdeskText(context, !event.getItems().isEmpty()));
            }
        }

        @Override
        public void onPurgeRequested() {

        }

        @Override
        public void onContactFieldRequired(final Settings.ContactMethod method) {

        }

        @Override
        public void onClosed() {

        }

        @Override
        public void onAnimationListed(@NonNull final AnimationListed event) {

        }

        @Override
        public void onVisibilityChanged(final boolean isShown) {

        }

        @Override
        public void onMessageAcknowledged(@NonNull final ChatMessage message) {

        }

        @Override
        public void onMessageSent(@NonNull final ChatMessage message) {

        }

        @Override
        public void onMessageAdded(@NonNull final ChatMessage message) {

        }

        @Override
        public void onMessageUpdated(@NonNull final ChatMessage message) {

        }

        @Override
        public void onMessagesRead(@NonNull final List<Long> fingerprints) {

        }

        @Override
        public void onMessageComposed(@NonNull final ChatMessage message) {

        }

        @Override
        public void onMessageDeleted(@NonNull final ChatMessage message) {

        }

        @Override
        public void onDataReceived(@NonNull final DataEvent event) {

        }

        @Override
        public void onContentRequested(final ContentRequest request) {

        }

        @Override
        public void onConversationEvent(@NonNull final ConversationUpdate.Request event) {

        }

        @Override
        public void onArticleSuggested(@NonNull final ArticleSuggested event) {

        }

        @Override
        public void onStateChanged(final ChatState state) {

        }

        @Override
        public void onError(@NonNull final Throwable error) {

        }

        @Override
        public void onMessageFailed() {

        }

        @Override
        public void onConnectionChanged(final boolean isConnected) {

        }

        @Override
        public void onUploadEvent(@NonNull final UploadEvent event) {

        }

        @Override
        public void onSocketOpened() {

        }

        @Override
        public void onSocketClosed() {

        }

        @Override
        public void onChannelsReceived(@NonNull final List<ContactChannel> channels) {

        }

        @Override
        public void onCustomEvent(@NonNull final String namespace, @NonNull final String payload) {

        }

        @Override
        public void onChatReset() {

        }

        @Override
        public void onLoaded() {

        }

        @Override
        public void onHelpdeskOpened() {

        }

        @Override
        public void onFlush() {

        }
    };
}
