package im.crisp.client.internal.messages;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.colormarkdown.ColorPlugin;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionState.Intent.FeedbackState;
import im.crisp.client.internal.data.SessionState.Intent.IdentityType;
import im.crisp.client.internal.data.Settings.ContactMethod;
import im.crisp.client.internal.markdown.ChatMarkdownPlugin;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.ColorUtils;
import im.crisp.client.internal.theme.Strings;
import im.crisp.client.internal.utils.DimenUtils;

import io.noties.markwon.Markwon;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;

import java.util.List;
import java.util.Objects;

/**
 * The chat messages in order, one row each. Visitor messages sit on the right in the theme colour;
 * an operator's run of messages shows its avatar and nickname once, on top.
 */
public final class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    @ColorInt
    private static final int OPERATOR_BUBBLE_COLOR = 0xFFEEEEEE;
    @ColorInt
    private static final int OPERATOR_TEXT_COLOR = 0xFF212121;

    @NonNull
    private final List<ChatMessage> messages;
    @Nullable
    private SettingsEvent settings;
    /**
     * The field the contact request row asks for, once the visitor picked a contact method.
     */
    @Nullable
    private ContactMethod contactMethod;
    /**
     * The context the Markwon instances were built with; null makes the next bind build them again.
     */
    @Nullable
    private Context markwonContext;
    private Markwon userMarkwon;
    private Markwon operatorMarkwon;

    /**
     * Fills the list with the messages of the store.
     *
     * @param settings The website settings, or null before they arrive.
     * @param session  The joined session, or null before it is joined.
     */
    public MessagesAdapter(@Nullable SettingsEvent settings, @Nullable SessionJoinedEvent session) {
        this.settings = settings;
        this.messages = CrispClient.getInstance().getMessages();
    }

    /**
     * Keeps the new settings and binds every row again, as colours and names may change.
     */
    public void updateSettings(@Nullable SettingsEvent settings) {
        this.settings = settings;
        markwonContext = null;
        notifyDataSetChanged();
    }

    /**
     * @return the position of the contact request, or {@link RecyclerView#NO_POSITION}.
     */
    public int findContactRequestPosition() {
        return indexOf(ChatMessage.CONTACT_FINGERPRINT);
    }

    /**
     * @return the position of the message of that fingerprint, or {@link RecyclerView#NO_POSITION}.
     */
    public int findMessagePosition(@NonNull ChatMessage message) {
        return indexOf(message.getFingerprint());
    }

    /**
     * Shows, in the contact request row, the field for that contact method.
     */
    public void showContactRequest(@NonNull ContactMethod method) {
        contactMethod = method;
        final int position = findContactRequestPosition();
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    /**
     * Acknowledges the message at that position and shows it read.
     */
    public void markAcknowledged(int position) {
        if (position < 0 || position >= messages.size()) {
            return;
        }
        final ChatMessage message = messages.get(position);
        ChatManager.getInstance().acknowledgeMessage(message);
        message.setRead(true);
        notifyItemChanged(position);
    }

    /**
     * Appends the message, or replaces the row of the same fingerprint.
     */
    public void addMessage(@NonNull ChatMessage message) {
        if (!replaceMessage(message)) {
            messages.add(message);
            notifyItemInserted(messages.size() - 1);
            notifyAround(messages.size() - 1);
        }
    }

    /**
     * Inserts the message in timestamp order, or replaces the row of the same fingerprint.
     */
    public void insertMessage(@NonNull ChatMessage message) {
        if (!replaceMessage(message)) {
            int position = 0;
            while (position < messages.size()
                    && !messages.get(position).getTimestamp().after(message.getTimestamp())) {
                position++;
            }
            messages.add(position, message);
            notifyItemInserted(position);
            notifyAround(position);
        }
    }

    /**
     * Replaces the row of the same fingerprint, if any.
     */
    public void updateMessage(@NonNull ChatMessage message) {
        replaceMessage(message);
    }

    /**
     * Replaces the row of the same fingerprint, if any.
     */
    public void composeMessage(@NonNull ChatMessage message) {
        replaceMessage(message);
    }

    /**
     * Shows read the rows of those fingerprints.
     */
    public void markMessagesRead(@NonNull List<Long> fingerprints) {
        for (int i = 0; i < messages.size(); i++) {
            if (fingerprints.contains(messages.get(i).getFingerprint())) {
                messages.get(i).setRead(true);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Removes the row of the same fingerprint, if any.
     */
    public void deleteMessage(@NonNull ChatMessage message) {
        final int position = indexOf(message.getFingerprint());
        if (position != RecyclerView.NO_POSITION) {
            if (message.getFingerprint() == ChatMessage.CONTACT_FINGERPRINT) {
                contactMethod = null;
            }
            messages.remove(position);
            notifyItemRemoved(position);
            notifyAround(position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_message_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ChatMessage message = messages.get(position);
        final Context context = holder.itemView.getContext();
        final boolean fromUser = message.isSentByUser();
        final boolean isFirstInTheGroup = position == 0 || !isSameSender(messages.get(position - 1), message);
        final boolean isLastInTheGroup = position == messages.size() - 1
                || !isSameSender(message, messages.get(position + 1));
        final Strings.ThemeColor themeColor = Strings.ThemeColor.getThemeColor();

        holder.reset();
        holder.setAlignment(fromUser);
        final Operator operator = fromUser ? null : Operator.fromSender(message.getUser());
        if (operator != null) {
            holder.bindOperator(operator);
        }
        holder.setHeaderVisible(operator != null && isFirstInTheGroup);

        // Text, in a bubble of the theme colour for the visitor, light for operators
        ViewCompat.setBackgroundTintList(holder.contentView,
                ColorUtils.toTintList(fromUser ? themeColor.getRegular(context) : OPERATOR_BUBBLE_COLOR));
        holder.textView.setTextColor(fromUser ? themeColor.getReverse(context) : OPERATOR_TEXT_COLOR);
        final MessageContent content = message.getContent();
        final String text = content instanceof TextContent ? ((TextContent) content).getText()
                : content instanceof PickerContent ? ((PickerContent) content).getText() : "";
        getMarkwon(context, fromUser).setMarkdown(holder.textView, text);
        if (content instanceof PickerContent) {
            for (PickerContent.Choice choice : ((PickerContent) content).getChoices()) {
                holder.contentView.addView(createChoiceButton(context, message.getFingerprint(), choice));
            }
        }
        if (message.getFingerprint() == ChatMessage.CONTACT_FINGERPRINT && contactMethod != null) {
            addContactField(holder.contentView, contactMethod);
        }

        // Status: read, or failed (tap to send again)
        final boolean isOutgoing = fromUser && !message.isPending();
        final boolean isRead = fromUser && message.isRead();
        holder.bindStatusTexts(context);
        holder.setStatusVisibility(isRead, true, isOutgoing, message.isDelivered());
        holder.retryView.setOnClickListener(v -> {
            final int current = holder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION && ChatManager.getInstance().sendDraftMessage(messages.get(current))) {
                notifyItemChanged(current);
            }
        });
        holder.updateBottomMargin(isRead || (isOutgoing && !message.isDelivered()), isLastInTheGroup);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    private int indexOf(long fingerprint) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getFingerprint() == fingerprint) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * @return whether a row of that fingerprint was replaced.
     */
    private boolean replaceMessage(@NonNull ChatMessage message) {
        final int position = indexOf(message.getFingerprint());
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        messages.set(position, message);
        notifyAround(position);
        return true;
    }

    /**
     * Binds again the rows around a change, as their header and margins depend on their
     * neighbours.
     */
    private void notifyAround(int position) {
        final int start = Math.max(0, position - 1);
        final int end = Math.min(messages.size(), position + 2);
        if (end > start) {
            notifyItemRangeChanged(start, end - start);
        }
    }

    private static boolean isSameSender(@NonNull ChatMessage first, @NonNull ChatMessage second) {
        return first.isSentByUser() == second.isSentByUser()
                && (first.isSentByUser() || Objects.equals(getOperatorId(first), getOperatorId(second)));
    }

    @Nullable
    private static String getOperatorId(@NonNull ChatMessage message) {
        final Operator operator = Operator.fromSender(message.getUser());
        return operator != null ? operator.getUserId() : null;
    }

    @NonNull
    private Markwon getMarkwon(@NonNull Context context, boolean fromUser) {
        if (context != markwonContext) {
            final Strings.ThemeColor themeColor = Strings.ThemeColor.getThemeColor();
            final int reverseColor = themeColor.getReverse(context);
            userMarkwon = buildMarkwon(context, reverseColor, reverseColor);
            operatorMarkwon = buildMarkwon(context, OPERATOR_TEXT_COLOR, themeColor.getShade700(context));
            markwonContext = context;
        }
        return fromUser ? userMarkwon : operatorMarkwon;
    }

    @NonNull
    private static Markwon buildMarkwon(@NonNull Context context, @ColorInt int textColor, @ColorInt int linkColor) {
        return Markwon.builder(context)
                .usePlugin(MarkwonInlineParserPlugin.create())
                .usePlugin(ChatMarkdownPlugin.createWithColors(context, textColor, linkColor))
                .usePlugin(new ColorPlugin())
                .build();
    }

    @NonNull
    private static MaterialButton createChoiceButton(@NonNull Context context, long fingerprint,
                                                     @NonNull PickerContent.Choice choice) {
        final MaterialButton button = new MaterialButton(context);
        button.setText(choice.getLabel());
        button.setCheckable(true);
        button.setChecked(choice.isSelected());
        button.setBackgroundTintList(ColorUtils.getTintList(context));
        button.setTextColor(ColorUtils.getTextColorList(context));
        button.setStrokeColor(ColorUtils.toTintList(Strings.ThemeColor.getThemeColor().getRegular(context)));
        button.setStrokeWidth(DimenUtils.dpToPx(context, 1));
        button.setOnClickListener(v -> onChoiceClicked(fingerprint, choice.getValue()));
        return button;
    }

    /**
     * Acts on a choice of the contact request or the feedback request; other pickers do nothing.
     */
    private static void onChoiceClicked(long fingerprint, @NonNull String value) {
        final ChatManager chatManager = ChatManager.getInstance();
        if (fingerprint == ChatMessage.CONTACT_FINGERPRINT) {
            for (ContactMethod method : ContactMethod.values()) {
                if (method.getValue().equals(value)) {
                    chatManager.setConversationPreference(
                            method == ContactMethod.EMAIL ? IdentityType.EMAIL : IdentityType.PHONE);
                    chatManager.requestField(method);
                }
            }
        } else if (fingerprint == ChatMessage.FEEDBACK_FINGERPRINT) {
            if (FeedbackState.getPickValue(FeedbackState.RATE).equals(value)) {
                chatManager.rateSession();
            } else if (FeedbackState.getPickValue(FeedbackState.IGNORE).equals(value)) {
                chatManager.ignoreRating();
            }
        }
    }

    /**
     * Adds the question, the field and the send button of a contact method.
     */
    private static void addContactField(@NonNull ViewGroup contentView, @NonNull ContactMethod method) {
        final Context context = contentView.getContext();
        final boolean isEmail = method == ContactMethod.EMAIL;
        final TextView askView = new MaterialTextView(context);
        askView.setText(isEmail ? Strings.Labels.getIdentityAskEmail(context) : Strings.Labels.getIdentityAskPhone(context));
        askView.setTextColor(OPERATOR_TEXT_COLOR);
        final EditText fieldView = new AppCompatEditText(context);
        fieldView.setHint(isEmail ? Strings.Labels.getIdentityAskFieldEmail(context)
                : Strings.Labels.getIdentityAskFieldPhone(context));
        fieldView.setInputType(isEmail ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE);
        final MaterialButton sendButton = new MaterialButton(context);
        sendButton.setText(Strings.Labels.getSendHint(context));
        sendButton.setOnClickListener(v -> {
            final String text = fieldView.getText().toString().trim();
            if (!text.isEmpty()) {
                if (isEmail) {
                    ChatManager.getInstance().setUserEmail(text);
                } else {
                    ChatManager.getInstance().setUserPhone(text);
                }
            }
        });
        contentView.addView(askView);
        contentView.addView(fieldView);
        contentView.addView(sendButton);
    }

    /**
     * A message row, whose content view holds the rendered text first.
     */
    static final class ViewHolder extends MessageViewHolder {

        final TextView textView;
        final View retryView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = new MaterialTextView(itemView.getContext());
            contentView.addView(textView);
            retryView = itemView.findViewById(R.id.crisp_message_status_error);
        }

        /**
         * Keeps only the text view: choices and the contact field are added again on bind.
         */
        @Override
        void reset() {
            contentView.removeViews(1, contentView.getChildCount() - 1);
        }
    }
}
