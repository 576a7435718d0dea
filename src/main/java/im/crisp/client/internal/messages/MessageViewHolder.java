package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.AvatarTarget;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.text.TextFormatter;
import im.crisp.client.internal.theme.Strings;
import im.crisp.client.internal.utils.AvatarUtils;
import im.crisp.client.internal.utils.DimenUtils;

import java.net.URL;

/**
 * ViewHolder class that represents what a message item should look like
 */
class MessageViewHolder extends RecyclerView.ViewHolder {
    // Dimensions shared by all holders, computed once
    private static int avatarSize = 0;
    private static int smallMargin = 0;
    private static int mediumMargin = 0;
    protected static int largeMargin = 0;

    // Views
    protected final AppCompatImageView avatarView;
    private final LinearLayoutCompat lineLayout;
    protected final MaterialTextView nicknameView;
    protected final ViewGroup contentView;
    private final ViewGroup statusView;
    private final ViewGroup errorStatusView;
    private final TextView errorText;
    private final ViewGroup readStatusView;
    private final TextView readText;

    // Custom targets
    private final AvatarTarget avatarTarget;

    MessageViewHolder(@NonNull View itemView) {
        super(itemView);

        // Dimensions are static, so the first holder's display density sizes every holder. A value
        // of zero means "not yet computed", and any zero triggers recomputing all four.
        if (avatarSize == 0 || smallMargin == 0 || mediumMargin == 0 || largeMargin == 0) {
            Context context = itemView.getContext();
            avatarSize = DimenUtils.dpToPx(context, 32);
            smallMargin = DimenUtils.dpToPx(context, 6);
            mediumMargin = DimenUtils.dpToPx(context, 14);
            largeMargin = DimenUtils.dpToPx(context, 22);
        }

        avatarView = itemView.findViewById(R.id.crisp_message_operator_avatar);
        avatarTarget = new AvatarTarget(avatarView);
        lineLayout = itemView.findViewById(R.id.crisp_message_line);
        nicknameView = itemView.findViewById(R.id.crisp_message_operator_nickname);
        contentView = itemView.findViewById(R.id.crisp_message_content);
        statusView = itemView.findViewById(R.id.crisp_message_status);
        errorStatusView = itemView.findViewById(R.id.crisp_message_status_error);
        errorText = itemView.findViewById(R.id.crisp_message_status_error_text);
        readStatusView = itemView.findViewById(R.id.crisp_message_status_read);
        readText = itemView.findViewById(R.id.crisp_message_status_read_text);
    }

    protected void bindStatusTexts(@NonNull Context context) {
        readText.setText(Strings.Labels.getReadInfo(context));
        errorText.setText(TextFormatter.format(Strings.Labels.getRetryError(context)));
    }

    /**
     * Does nothing here. Subclasses can override it to clear state before rebinding.
     */
    void reset() {

    }

    /**
     * Being last in the group outranks having a status: 22dp, then 14dp, otherwise 6dp.
     */
    void updateBottomMargin(boolean hasStatus, boolean isLastInTheGroup) {
        // This cast assumes the item view holds RecyclerView layout params, which means it must be
        // attached through the adapter.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)super.itemView.getLayoutParams();
        // Updating the margin at the bottom to separate messages in a same group or not
        if (isLastInTheGroup) {
            layoutParams.bottomMargin = largeMargin;
        } else if (hasStatus) {
            layoutParams.bottomMargin = mediumMargin;
        } else {
            layoutParams.bottomMargin = smallMargin;
        }
        super.itemView.setLayoutParams(layoutParams);
        super.itemView.invalidate();
    }

    void setAlignment(boolean right) {
        lineLayout.setGravity(right ? Gravity.END : Gravity.START);
        lineLayout.invalidate();
    }

    void setHeaderVisible(boolean visible) {
        // The avatar stays INVISIBLE rather than GONE so it keeps its space and grouped messages
        // stay aligned. The nickname collapses entirely.
        avatarView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        nicknameView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates avatar and name of the operator
     * @param operator Operator to use in order to fill views
     */
    final void bindOperator(@NonNull Operator operator) {
        SettingsEvent settings = CrispClient.getInstance().getSettings();
        // Without settings nothing is rebound, so a recycled row keeps the previous operator's
        // avatar and nickname.
        if (settings == null) return;

        boolean isWebsite = operator.isWebsiteOperator();
        URL avatarURL = operator.getAvatar();
        String avatarLocation = avatarURL != null ? avatarURL.toExternalForm() : null;

        // avatarSize is in pixels, for example 32dp at density 2.0 gives 64, and that value goes
        // into the avatar URL request.
        String avatarLink = isWebsite ?
                AvatarUtils.getAvatarUrl(AvatarUtils.Type.WEBSITE, settings.getWebsiteId(), avatarLocation, avatarSize) :
                AvatarUtils.getAvatarUrl(AvatarUtils.Type.OPERATOR, operator.getUserId(), avatarLocation, avatarSize);

        // Update target
        RequestManager requestManager = Glide.with(super.itemView);
        // A recycled holder may still have an avatar load pending for its previous message.
        // Clearing it first keeps a late result from landing on the newly bound row.
        requestManager.clear(avatarTarget);
        avatarTarget.prepare();

        // Load the avatar of the operator's message
        requestManager.load(avatarLink).circleCrop().into(avatarTarget);

        // Only website messages use the website nickname, falling back to the site name when it is
        // null. Operators always show their own nickname.
        String nickname = operator.getNickname();
        if (isWebsite) {
            nickname = nickname == null ? settings.websiteName : nickname;
        } else {
            nickname = operator.getNickname();
        }
        nicknameView.setText(nickname);
    }

    /**
     * Updates the bottom status for a message that is not read.
     *
     * @param isOutgoing  Whether the message may show a delivery error
     * @param isDelivered Whether the message has been delivered
     */
    final void setStatusFlags(boolean isOutgoing, boolean isDelivered) {
        // Passing false for isRead means this never shows the read status.
        setStatusVisibility(false, false, isOutgoing, isDelivered);
    }

    /**
     * Updates the bottom status visibility.
     *
     * @param isRead      Whether the read status is shown
     * @param showStatus  Whether the status container is shown along with the read status
     * @param isOutgoing  Whether the message may show a delivery error
     * @param isDelivered Whether the message has been delivered
     */
    final void setStatusVisibility(boolean isRead, boolean showStatus, boolean isOutgoing, boolean isDelivered) {
        // The read state wins over delivery. The error row appears only for outgoing messages that
        // are not delivered.
        if (isRead) {
            readStatusView.setVisibility(View.VISIBLE);
            errorStatusView.setVisibility(View.GONE);
            statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        } else if (!isOutgoing || isDelivered) {
            readStatusView.setVisibility(View.GONE);
            errorStatusView.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        } else {
            errorStatusView.setVisibility(View.VISIBLE);
            readStatusView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        }
    }
}
