package im.crisp.client.internal.fragments;

import static im.crisp.client.internal.theme.FragmentUtils.isAttached;
import static im.crisp.client.internal.theme.ThreadUtils.runOnUiThread;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.chat.ContactChannels.ContactChannel;
import im.crisp.client.internal.content.ContentRequest;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.content.UploadEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.inbound.AnimationListed;
import im.crisp.client.internal.inbound.ArticleSuggested;
import im.crisp.client.internal.inbound.ConversationUpdate;
import im.crisp.client.internal.inbound.DataEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.state.ChatState;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.Strings;
import im.crisp.client.internal.utils.DimenUtils;

import java.util.List;

/**
 * The chat screen: the header over the message list, the chat field with its smiley and send
 * buttons and the media panel; or, in place of the list and the field, the website's helpdesk.
 */
public final class ChatFragment extends Fragment {

    /**
     * Held here, as ChatManager holds its listeners weakly; registered between onStart and onStop.
     */
    private final ChatManager.Listener eventListener = new ChatEventListener();
    /**
     * The mode shown, which the header shows again when it leaves the helpdesk page's title bar.
     */
    private HeaderFragment.Mode mode = HeaderFragment.Mode.CHAT;
    private boolean isMediaShown;
    /**
     * Whether the socket is open: the chat field comes back to this state when the media closes.
     */
    private boolean isSocketOpen;
    private View messagesPlaceholder;
    private View mediaPlaceholder;
    private WebView helpdeskView;
    private View chatLayout;
    private EditText chatField;
    private MaterialButton smileyButton;
    private MaterialButton sendButton;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.crisp_fragment_chat, container, false);
        final Context context = requireContext();

        messagesPlaceholder = view.findViewById(R.id.crisp_fragment_messages_placeholder);
        mediaPlaceholder = view.findViewById(R.id.crisp_fragment_media_placeholder);
        helpdeskView = view.findViewById(R.id.crisp_chat_helpdesk);
        chatLayout = view.findViewById(R.id.crisp_chat_compose);
        chatField = view.findViewById(R.id.crisp_chat_field);
        smileyButton = view.findViewById(R.id.crisp_chat_smiley_button);
        sendButton = view.findViewById(R.id.crisp_chat_send_button);

        // Child fragments are restored by the fragment manager after a configuration change
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.crisp_fragment_header_placeholder, new HeaderFragment())
                    .add(R.id.crisp_fragment_messages_placeholder, new MessagesFragment())
                    .commit();
        }
        // The media panel starts closed, so one restored after a configuration change goes
        final Fragment media = getChildFragmentManager().findFragmentById(R.id.crisp_fragment_media_placeholder);
        if (media != null) {
            getChildFragmentManager().beginTransaction().remove(media).commit();
        }
        // The header lies over the top of the list and the helpdesk page, whatever its height
        view.findViewById(R.id.crisp_fragment_header_placeholder).addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> setHeaderHeight(bottom - top));

        // Links open in the helpdesk view itself
        helpdeskView.setWebViewClient(new WebViewClient());
        helpdeskView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                final HeaderFragment header = getHeader();
                if (header != null && title != null) {
                    header.showWebviewTitle(title);
                }
            }
        });

        final String smileyTooltip = Strings.Labels.getSmileyTooltip(context);
        TooltipCompat.setTooltipText(smileyButton, smileyTooltip);
        smileyButton.setContentDescription(smileyTooltip);
        smileyButton.setOnClickListener(v -> {
            if (isMediaShown) {
                closeMedia();
            } else {
                openMedia();
            }
        });
        final String sendHint = Strings.Labels.getSendHint(context);
        TooltipCompat.setTooltipText(sendButton, sendHint);
        sendButton.setText(sendHint);
        sendButton.setOnClickListener(v -> sendMessage());
        chatField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    ChatManager.getInstance().sendTypingEvent(s.toString());
                } else {
                    ChatManager.getInstance().setTyping(null, false);
                }
            }
        });
        // Enabled once the socket opens
        setChatEnabled(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ChatManager.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatManager.getInstance().removeListener(eventListener);
    }

    /**
     * Shows the message list and the chat field in place of the helpdesk.
     *
     * @param applyMode Whether the header also sets its toggle and returns to it from a page
     *                  title; otherwise it only shows the content of the checked mode.
     */
    void showChat(boolean applyMode) {
        mode = HeaderFragment.Mode.CHAT;
        helpdeskView.setVisibility(View.GONE);
        messagesPlaceholder.setVisibility(View.VISIBLE);
        chatLayout.setVisibility(View.VISIBLE);
        applyHeaderMode(applyMode);
    }

    /**
     * Shows the website's helpdesk in place of the message list and the chat field, loading it the
     * first time.
     *
     * @param applyMode Whether the header also sets its toggle and returns to it from a page
     *                  title; otherwise it only shows the content of the checked mode.
     */
    void showHelpdesk(boolean applyMode) {
        if (isMediaShown) {
            closeMedia();
        }
        mode = HeaderFragment.Mode.HELPDESK;
        messagesPlaceholder.setVisibility(View.GONE);
        chatLayout.setVisibility(View.GONE);
        helpdeskView.setVisibility(View.VISIBLE);
        final SettingsEvent settings = CrispClient.getInstance().getSettings();
        final ContactChannel helpdesk = settings != null && settings.channels != null ? settings.channels.findHelpdeskChannel(true) : null;
        final Uri uri = helpdesk != null ? helpdesk.getUri() : null;
        if (uri != null && helpdeskView.getUrl() == null) {
            helpdeskView.loadUrl(uri.toString());
        }
        applyHeaderMode(applyMode);
    }

    private void applyHeaderMode(boolean applyMode) {
        final HeaderFragment header = getHeader();
        if (header != null) {
            // A toggle tap already checked the button: the header's content only follows it
            if (applyMode) {
                header.showMode(mode);
            } else {
                header.applyMode(mode);
            }
        }
    }

    @Nullable
    private HeaderFragment getHeader() {
        return (HeaderFragment) getChildFragmentManager().findFragmentById(R.id.crisp_fragment_header_placeholder);
    }

    private void setHeaderHeight(int height) {
        final MessagesFragment messages = (MessagesFragment) getChildFragmentManager().findFragmentById(R.id.crisp_fragment_messages_placeholder);
        if (messages != null) {
            messages.setTopPadding(height);
        }
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) helpdeskView.getLayoutParams();
        if (params.topMargin != height) {
            params.topMargin = height;
            helpdeskView.setLayoutParams(params);
        }
    }

    private void setBottomPadding(int height) {
        final MessagesFragment messages = (MessagesFragment) getChildFragmentManager().findFragmentById(R.id.crisp_fragment_messages_placeholder);
        if (messages != null) {
            messages.setBottomPadding(height);
        }
    }

    /**
     * The media fragment disables the chat field while it is shown; the smiley button stays
     * enabled to close it.
     */
    private void openMedia() {
        isMediaShown = true;
        mediaPlaceholder.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction()
                .add(R.id.crisp_fragment_media_placeholder, new MediaFragment())
                .commitNow();
        setBottomPadding(mediaPlaceholder.getLayoutParams().height);
    }

    private void closeMedia() {
        isMediaShown = false;
        final Fragment media = getChildFragmentManager().findFragmentById(R.id.crisp_fragment_media_placeholder);
        if (media != null) {
            getChildFragmentManager().beginTransaction().remove(media).commitNow();
        }
        mediaPlaceholder.setVisibility(View.GONE);
        setBottomPadding(0);
        setChatEnabled(isSocketOpen);
    }

    private void setChatEnabled(boolean enabled) {
        chatField.setEnabled(enabled);
        chatField.setHint(Strings.Labels.getFormFieldMessage(requireContext(), isSocketOpen));
        sendButton.setEnabled(enabled);
        smileyButton.setEnabled(enabled || isMediaShown);
    }

    private void sendMessage() {
        final String text = chatField.getText().toString().trim();
        if (!text.isEmpty()) {
            ChatManager.getInstance().sendMessage(ChatMessage.createUserMessage(new TextContent(text)));
            chatField.setText(null);
        }
    }

    /**
     * Lists the channels in a dialog; a tap opens one.
     */
    private void showChannels(@NonNull final List<ContactChannel> channels) {
        final Context context = requireContext();
        final int iconPadding = DimenUtils.dpToPx(context, 16);
        final ArrayAdapter<ContactChannel> adapter = new ArrayAdapter<ContactChannel>(context, android.R.layout.simple_list_item_1, channels) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                final TextView row = (TextView) super.getView(position, convertView, parent);
                final ContactChannel channel = channels.get(position);
                row.setText(channel.getLabel(context));
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(channel.getIconResId(context), 0, 0, 0);
                row.setCompoundDrawablePadding(iconPadding);
                return row;
            }
        };
        new AlertDialog.Builder(context, Strings.getDialogStyle(context))
                .setTitle(Strings.Labels.getChannelsHeader(context))
                .setAdapter(adapter, (dialog, which) -> channels.get(which).open(context))
                .show();
    }

    private void finishActivity() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Runs the task on the main thread if this fragment is still attached there.
     */
    private void runWhenAttached(@NonNull final Runnable task) {
        if (isAttached(this)) {
            runOnUiThread(() -> {
                if (isAttached(this)) {
                    task.run();
                }
            });
        }
    }

    /**
     * Follows the connection in the chat field, and opens the helpdesk, the channels and the end
     * of the chat; the other events do not touch this screen.
     */
    private final class ChatEventListener implements ChatManager.Listener {

        @Override
        public void onSocketOpened() {
            runWhenAttached(() -> {
                isSocketOpen = true;
                setChatEnabled(true);
            });
        }

        @Override
        public void onSocketClosed() {
            runWhenAttached(() -> {
                isSocketOpen = false;
                setChatEnabled(false);
            });
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            runWhenAttached(() -> setChatEnabled(isConnected));
        }

        @Override
        public void onHelpdeskOpened() {
            runWhenAttached(() -> showHelpdesk(true));
        }

        @Override
        public void onLoaded() {
            runWhenAttached(() -> {
                final HeaderFragment header = getHeader();
                if (header != null) {
                    header.showMode(mode);
                }
            });
        }

        @Override
        public void onChannelsReceived(@NonNull List<ContactChannel> channels) {
            runWhenAttached(() -> showChannels(channels));
        }

        @Override
        public void onClosed() {
            runWhenAttached(ChatFragment.this::finishActivity);
        }

        /**
         * Hidden chats, as after a rating, end the screen.
         */
        @Override
        public void onVisibilityChanged(boolean isVisible) {
            if (!isVisible) {
                runWhenAttached(ChatFragment.this::finishActivity);
            }
        }

        @Override
        public void onSettingsReceived(@NonNull SettingsEvent settings) { }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent session) { }

        @Override
        public void onPurgeRequested() { }

        @Override
        public void onError(@NonNull Throwable error) { }

        @Override
        public void onMessageSent(@NonNull ChatMessage message) { }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) { }

        @Override
        public void onMessageAdded(@NonNull ChatMessage message) { }

        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) { }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) { }

        @Override
        public void onMessageComposed(@NonNull ChatMessage message) { }

        @Override
        public void onMessageDeleted(@NonNull ChatMessage message) { }

        @Override
        public void onDataReceived(@NonNull DataEvent event) { }

        @Override
        public void onAnimationListed(@NonNull AnimationListed event) { }

        @Override
        public void onArticleSearched(@NonNull ConversationUpdate event) { }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggested article) { }

        @Override
        public void onConversationEvent(@NonNull ConversationUpdate.Request event) { }

        @Override
        public void onUploadEvent(@NonNull UploadEvent uploadEvent) { }

        @Override
        public void onCustomEvent(@NonNull String event, @NonNull String payload) { }

        @Override
        public void onStateChanged(ChatState state) { }

        @Override
        public void onContentRequested(ContentRequest request) { }

        @Override
        public void onMessageFailed() { }

        @Override
        public void onFlush() { }

        @Override
        public void onChatReset() { }

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) { }

        @Override
        public void onContactFieldRequired(final Settings.ContactMethod contactMethod) { }
    }
}
