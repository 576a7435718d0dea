/*
 * Shows each smiley string as a tappable, centred text cell in a RecyclerView. A tap sends that
 * string as a visitor text message through the chat manager. The adapter stores the list it is
 * given, not a copy, so the owner must call a notify method after changing that list.
 */
package im.crisp.client.internal.media;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.utils.DimenUtils;

import java.util.List;

/**
 * The smileys of the media panel; a tap sends the smiley as a message.
 */
public final class SmileysAdapter extends RecyclerView.Adapter<SmileysAdapter.ViewHolder> {

    @NonNull
    private final List<String> smileys;

    public SmileysAdapter(@NonNull List<String> smileys) {
        this.smileys = smileys;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // No layout params here: the flexbox layout manager gives its own.
        final TextView textView = new TextView(parent.getContext());
        // Converts 8 dp to pixels for the current display density, so cells keep the same spacing
        // across screens of different densities.
        final int padding = DimenUtils.dpToPx(parent.getContext(), 8);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        // The size is in scaled pixels, so the smileys grow or shrink with the user's font scale
        // setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        // Opaque, so that colour glyphs are not faded
        textView.setTextColor(Color.BLACK);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String smiley = smileys.get(position);
        holder.textView.setText(smiley);
        // The listener captures the smiley of this bind. Binding a recycled holder again replaces
        // the listener, so a tap sends the string the cell shows at that moment.
        holder.textView.setOnClickListener(v -> ChatManager.getInstance()
                .sendMessage(ChatMessage.createUserMessage(new TextContent(smiley))));
    }

    @Override
    public int getItemCount() {
        return smileys.size();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {

        final TextView textView;

        ViewHolder(@NonNull TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
