/*
 * Shows a grid of GIF previews from the most recent AnimationListed event, and sends a tapped GIF
 * as a user chat message. The adapter and its list live as long as the fragment, so onCreateView
 * can attach them to each new RecyclerView. onStart registers the event listener, and onStop
 * unregisters it. While registered, each listing replaces the adapter's list on the UI thread, and
 * updateNoResults then shows or hides the empty label. onBindViewHolder loads each preview with
 * Glide and sends markdown image text through ChatManager when the cell is tapped.
 */
package im.crisp.client.internal.fragments;

import static im.crisp.client.internal.theme.FragmentUtils.isAttached;
import static im.crisp.client.internal.theme.ThreadUtils.runOnUiThread;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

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
import im.crisp.client.internal.theme.Strings;
import im.crisp.client.internal.utils.DimenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The GIFs tab of the media panel: the GIFs last listed by the relay; a tap sends one.
 */
public final class GifsFragment extends BaseFragment {

    /**
     * Created once per fragment, not per view, so the last list of GIFs survives a rebuilt view
     * and shows again in the new RecyclerView.
     */
    private final GifsAdapter adapter = new GifsAdapter();
    /**
     * Held here, as ChatManager holds its listeners weakly; registered between onStart and onStop.
     */
    private final ChatManager.Listener eventListener = new GifsEventListener();
    /**
     * Null until onCreateView runs, which is why updateNoResults checks it before use.
     */
    private TextView noResultsView;

    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // The base class supplies the view in which the recycler and the label are looked up.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final RecyclerView list = view.findViewById(R.id.crisp_gifs_recycler);
        list.setAdapter(adapter);
        noResultsView = view.findViewById(R.id.crisp_gifs_no_results);
        noResultsView.setText(Strings.Labels.getGifNoResults(requireContext()));
        // Sets the label's first state from the list as it stands: shown on a first creation with
        // no GIFs, hidden if the adapter already holds results.
        updateNoResults();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // From here until onStop, listings reach the grid, and events that arrive while stopped
        // are missed, so the grid keeps the last list it had.
        ChatManager.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatManager.getInstance().removeListener(eventListener);
    }

    /**
     * The layout resource this fragment reports to its base class.
     */
    @LayoutRes
    @Override
    protected int getLayoutResId() {
        return R.layout.crisp_fragment_gifs;
    }

    /**
     * The label is visible only when the list is empty: 0 results gives VISIBLE, 3 results gives
     * GONE.
     */
    private void updateNoResults() {
        if (noResultsView != null) {
            noResultsView.setVisibility(adapter.animations.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The GIF previews in a grid.
     */
    private static final class GifsAdapter extends RecyclerView.Adapter<GifsAdapter.ViewHolder> {

        /**
         * Backing list of the grid, changed only inside the listener's UI-thread runnable, right
         * before notifyDataSetChanged.
         */
        private final List<AnimationListed.Animation> animations = new ArrayList<>();

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each cell is an ImageView built in code, so it is also the holder's item view.
            final ImageView imageView = new ImageView(parent.getContext());
            final int margin = DimenUtils.dpToPx(parent.getContext(), 2);
            // Cells fill the width the layout manager gives them, with a fixed height of 100dp and
            // a 2dp margin on every side.
            final RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(parent.getContext(), 100));
            params.setMargins(margin, margin, margin, margin);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The light gray shows until Glide draws the preview, and stays if the load fails.
            imageView.setBackgroundColor(Color.LTGRAY);
            return new ViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final AnimationListed.Animation animation = animations.get(position);
            // Uses getPreview, which falls back to the full URL. Glide ties the request to the
            // view, so a recycled cell gets the new image in place of the old one.
            Glide.with(holder.imageView).load(animation.getPreview().toExternalForm()).into(holder.imageView);
            // The listener is set again on every bind, so a recycled cell sends its current GIF.
            // The message text is a markdown image, for example "![GIF](<url of the GIF>)".
            holder.imageView.setOnClickListener(v -> ChatManager.getInstance().sendMessage(ChatMessage
                    .createUserMessage(new TextContent("![GIF](" + animation.getUrl() + ")"))));
        }

        @Override
        public int getItemCount() {
            return animations.size();
        }

        static final class ViewHolder extends RecyclerView.ViewHolder {

            final ImageView imageView;

            ViewHolder(@NonNull ImageView imageView) {
                super(imageView);
                this.imageView = imageView;
            }
        }
    }

    /**
     * Shows the GIFs the relay lists; the other events do not touch this tab.
     */
    private final class GifsEventListener implements ChatManager.Listener {

        @Override
        public void onAnimationListed(@NonNull AnimationListed event) {
            // Checked on the calling thread before posting, so a detached fragment drops the event
            // instead of updating its views.
            if (!isAttached(GifsFragment.this)) {
                return;
            }
            // Replaces the whole list instead of appending: a later listing with no results
            // empties the grid and shows the label.
            runOnUiThread(() -> {
                adapter.animations.clear();
                adapter.animations.addAll(event.getResults());
                adapter.notifyDataSetChanged();
                updateNoResults();
            });
        }

        /**
         * This and every callback below it do nothing, leaving the tab unchanged.
         */
        @Override
        public void onSocketOpened() { }

        @Override
        public void onSocketClosed() { }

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
        public void onVisibilityChanged(boolean isVisible) { }

        @Override
        public void onConnectionChanged(boolean isConnected) { }

        @Override
        public void onStateChanged(ChatState state) { }

        @Override
        public void onContentRequested(ContentRequest request) { }

        @Override
        public void onChannelsReceived(@NonNull List<ContactChannel> channels) { }

        @Override
        public void onClosed() { }

        @Override
        public void onMessageFailed() { }

        @Override
        public void onLoaded() { }

        @Override
        public void onFlush() { }

        @Override
        public void onHelpdeskOpened() { }

        @Override
        public void onChatReset() { }

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) { }

        @Override
        public void onContactFieldRequired(final Settings.ContactMethod contactMethod) { }
    }
}
