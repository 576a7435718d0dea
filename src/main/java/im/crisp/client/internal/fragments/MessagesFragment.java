/*
 * Shows the conversation as a RecyclerView whose MessagesAdapter is built from the CrispClient
 * settings and session on attach and dropped on detach. A nested listener is registered with
 * ChatManager only between onStart and onStop. Each handled event checks that the fragment is
 * attached, posts to the UI thread, and then rechecks the adapter, because the posted work can run
 * after detach. Sent and received messages are appended and scrolled into view, while acknowledged
 * messages are marked once their row is fully on screen, scrolling first if needed. The parent
 * adjusts list padding through setTopPadding and setBottomPadding.
 */
package im.crisp.client.internal.fragments;

import static im.crisp.client.internal.theme.FragmentUtils.isAttached;
import static im.crisp.client.internal.theme.ThreadUtils.runOnUiThread;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.chat.ContactChannels.ContactChannel;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.content.ContentRequest;
import im.crisp.client.internal.content.UploadEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Settings.ContactMethod;
import im.crisp.client.internal.utils.DimenUtils;
import im.crisp.client.internal.messages.MessagesAdapter;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.inbound.AnimationListed;
import im.crisp.client.internal.inbound.ArticleSuggested;
import im.crisp.client.internal.inbound.ConversationUpdate;
import im.crisp.client.internal.inbound.DataEvent;
import im.crisp.client.internal.state.ChatState;

import java.util.List;

public final class MessagesFragment extends Fragment {

    /**
     * A single listener instance per fragment, so the same object is added in onStart and removed
     * in onStop.
     */
    private final ChatManager.Listener eventListener = new MessagesEventListener(this);

    // Base top padding of the list in pixels, computed once
    private static int listTopPadding = 0;
    /**
     * Package-private so the nested listener can reach the list and the adapter directly.
     */
    RecyclerView recyclerView;
    MessagesAdapter adapter;

    final void scrollToBottom() {
        if (adapter != null) {
            // Scrolls to the last row at index itemCount - 1, so with 10 messages that is position
            // 9. Does nothing while the adapter is null, which is before attach or after detach.
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The static value is shared by all instances, and 0 marks it as not yet computed. Only
        // the first attach performs the 15 dp conversion.
        if (listTopPadding == 0) {
            listTopPadding = DimenUtils.dpToPx(context, 15);
        }
        CrispClient client = CrispClient.getInstance();
        // A fresh adapter is built on every attach, so a reattached fragment starts from the
        // current settings and session.
        adapter = new MessagesAdapter(client.getSettings(), client.getSession());
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.crisp_fragment_messages, container, false);
        recyclerView = view.findViewById(R.id.crisp_fragment_messages);
        recyclerView.setAdapter(adapter);
        // Opens the list at the newest message. The adapter already exists because it was built in
        // onAttach.
        scrollToBottom();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events raised while the fragment is stopped are not delivered to this fragment.
        ChatManager.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatManager.getInstance().removeListener(eventListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (recyclerView != null) {
            // Unhooks the adapter from the list before dropping it. Posted callbacks and the
            // scroll listener then see a null adapter and do nothing.
            recyclerView.setAdapter(null);
        }
        adapter = null;
    }

    void setTopPadding(int paddingPx) {
        if (recyclerView != null) {
            // Top padding is the shared base plus the caller's value, so setTopPadding(40) with a
            // 30 px base gives 70 px. The left, right and bottom padding are kept.
            recyclerView.setPadding(
                    recyclerView.getPaddingLeft(),
                    listTopPadding + paddingPx,
                    recyclerView.getPaddingRight(),
                    recyclerView.getPaddingBottom()
            );
        }
    }

    void setBottomPadding(int paddingPx) {
        if (recyclerView != null) {
            // Bottom padding is set to the raw value with no base added, and the other three sides
            // are kept.
            recyclerView.setPadding(
                    recyclerView.getPaddingLeft(),
                    recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(),
                    paddingPx
            );
            // Keep the last message visible when the list was already scrolled to the end
            if (paddingPx > 0) {
                // The cast requires the list's layout manager to be a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // With 20 items the last index is 19. If row 19 is visible, the list scrolls to it
                // again so the larger padding does not cover it.
                if (lastPosition >= (layoutManager.getItemCount() - 1)) {
                    recyclerView.scrollToPosition(lastPosition);
                }
            }
        }
    }

    /**
     * Forwards ChatManager events to the fragment's adapter. Every handled callback follows the
     * same pattern: an attach check, a post to the UI thread, and an adapter null check.
     */
    static class MessagesEventListener implements ChatManager.Listener {

        final MessagesFragment fragment;

        MessagesEventListener(@NonNull MessagesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSettingsReceived(@NonNull SettingsEvent event) {
            // The attach check skips work early, and the adapter check inside the posted block
            // covers a detach that happens between posting and running.
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    fragment.adapter.updateSettings(event);
                }
            });
        }

        @Override
        public void onContactFieldRequired(ContactMethod contactMethod) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    // The request is filled in with the given method and scrolled into view only
                    // when the adapter already holds a contact-request row. Otherwise the event is
                    // dropped.
                    int position = fragment.adapter.findContactRequestPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        fragment.adapter.showContactRequest(contactMethod);
                        fragment.recyclerView.scrollToPosition(position);
                    }
                }
            });
        }

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    int messagePosition = fragment.adapter.findMessagePosition(message);
                    if (messagePosition != RecyclerView.NO_POSITION) {
                        RecyclerView.LayoutManager layoutManager = fragment.recyclerView
                                .getLayoutManager();
                        View itemView = layoutManager.findViewByPosition(messagePosition);
                        // With completelyVisible set to true, the whole row must be on screen. A
                        // row that is off screen, not laid out or only partly shown takes the
                        // scroll path.
                        if (itemView != null && layoutManager.isViewPartiallyVisible(itemView,
                                true, false)) {
                            fragment.adapter.markAcknowledged(messagePosition);
                        } else {
                            // The listener is added before the smooth scroll starts so that it
                            // sees the scroll end, and the marking waits until scrolling goes
                            // idle.
                            fragment.recyclerView.addOnScrollListener(
                                    new ScrollToPositionListener(this, messagePosition));
                            fragment.recyclerView.smoothScrollToPosition(messagePosition);
                        }
                    }
                }
            });
        }

        // Marks the message as acknowledged once the scroll to it has settled
        static class ScrollToPositionListener extends RecyclerView.OnScrollListener {

            final MessagesEventListener listener;
            final int position;

            ScrollToPositionListener(@NonNull MessagesEventListener listener, int position) {
                this.listener = listener;
                this.position = position;
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Removed on the first idle state so it marks the message only once. Any
                    // change to idle counts, including one that ends a user's own scroll.
                    recyclerView.removeOnScrollListener(this);
                    // Null once the fragment is detached; like the posted callbacks, this is then
                    // a no-op.
                    if (listener.fragment.adapter != null) {
                        listener.fragment.adapter.markAcknowledged(position);
                    }
                }
            }
        }

        @Override
        public void onMessageSent(@NonNull ChatMessage message) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    // Sent and received messages are appended and then scrolled to, whereas
                    // onMessageAdded inserts a message without scrolling.
                    fragment.adapter.addMessage(message);
                    fragment.scrollToBottom();
                }
            });
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    fragment.adapter.updateMessage(message);
                }
            });
        }

        @Override
        public void onMessageAdded(@NonNull ChatMessage message) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    // insertMessage is not followed by a scroll, so the list stays where the user
                    // left it.
                    fragment.adapter.insertMessage(message);
                }
            });
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> fingerprints) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    fragment.adapter.markMessagesRead(fingerprints);
                }
            });
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    fragment.adapter.addMessage(message);
                    fragment.scrollToBottom();
                    // The acknowledgement is sent back to ChatManager only after the message is in
                    // the adapter, and only while the adapter exists.
                    ChatManager.getInstance().acknowledgeMessage(message);
                }
            });
        }

        @Override
        public void onMessageComposed(@NonNull ChatMessage message) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    fragment.adapter.composeMessage(message);
                }
            });
        }

        @Override
        public void onMessageDeleted(@NonNull ChatMessage message) {
            if (!isAttached(fragment)) {
                return;
            }
            runOnUiThread(() -> {
                if (fragment.adapter != null) {
                    fragment.adapter.deleteMessage(message);
                }
            });
        }

        /**
         * The remaining callbacks are not used by the message list and do nothing.
         */
        @Override
        public void onError(@NonNull Throwable error) { }

        @Override
        public void onSocketOpened() { }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) { }

        @Override
        public void onPurgeRequested() { }

        @Override
        public void onSocketClosed() { }

        @Override
        public void onDataReceived(@NonNull DataEvent event) { }

        @Override
        public void onConversationEvent(@NonNull ConversationUpdate.Request update) { }

        @Override
        public void onChannelsReceived(@NonNull List<ContactChannel> channels) { }

        @Override
        public void onVisibilityChanged(boolean visible) { }

        @Override
        public void onFlush() { }

        @Override
        public void onLoaded() { }

        @Override
        public void onClosed() { }

        @Override
        public void onChatReset() { }

        @Override
        public void onCustomEvent(@NonNull String type, @NonNull String payload) { }

        @Override
        public void onMessageFailed() { }

        @Override
        public void onHelpdeskOpened() { }

        @Override
        public void onConnectionChanged(boolean connected) { }

        @Override
        public void onArticleSearched(@NonNull ConversationUpdate response) { }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggested response) { }

        @Override
        public void onAnimationListed(@NonNull AnimationListed response) { }

        @Override
        public void onUploadEvent(@NonNull UploadEvent uploadEvent) { }

        @Override
        public void onStateChanged(ChatState state) { }

        @Override
        public void onContentRequested(ContentRequest request) { }
    }
}
