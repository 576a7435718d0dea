/*
 * Drives MessagesFragment end to end. Messages go out through ChatManager, replies and receipts
 * come back from the relay, and the tests read the rendered rows from the fragment's adapter and
 * RecyclerView. setUp resets the store, hosts a fresh fragment, waits for the welcome row
 * (fingerprint -10001) and records the session id that every relay call needs. Rows are looked up
 * by fingerprint, and each check polls with waitFor because updates arrive asynchronously.
 */
package im.crisp.client.internal.fragments;

import static im.crisp.client.internal.TestSupport.find;
import static im.crisp.client.internal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.TestSupport;
import im.crisp.client.internal.TestSupport.HostActivity;
import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.storage.CrispClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import relay.RelayStub;

/** The message list, hosted in a plain activity, through ChatManager and the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    private CrispClient store;
    private RelayStub relay;
    private ActivityController<HostActivity> controller;
    private MessagesFragment fragment;
    private String sessionId;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.resetStore();
        relay = TestSupport.relay();
        fragment = new MessagesFragment();
        HostActivity.fragment = fragment;
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        // By the time the welcome row appears, the store is expected to hold a session whose id
        // can be read.
        waitFor("the welcome row", () -> row(-10001) != null);
        sessionId = store.getSession().getSessionId();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Maps a fingerprint to its adapter position, then to the bound view holder. It returns null
     * both when the message is absent and when its row is not currently laid out, so callers poll
     * instead of asserting once.
     */
    private View row(long fingerprint) {
        final int position = fragment.adapter.findMessagePosition(messageWith(fingerprint));
        final RecyclerView.ViewHolder holder = position == RecyclerView.NO_POSITION ? null
                : fragment.recyclerView.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /**
     * Builds a probe message with the wanted fingerprint, written by reflection because the
     * factory assigns its own. findMessagePosition is expected to match on the fingerprint alone,
     * since text and timestamp differ from the real message.
     */
    private static ChatMessage messageWith(long fingerprint) {
        final ChatMessage message = ChatMessage.createUserMessage(new TextContent(""));
        try {
            final java.lang.reflect.Field field = ChatMessage.class.getDeclaredField("fingerprint");
            field.setAccessible(true);
            field.setLong(message, fingerprint);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return message;
    }

    /**
     * Assumes the first child of the content container is the text view.
     */
    private static TextView text(View row) {
        return (TextView) ((ViewGroup) row.findViewById(R.id.crisp_message_content)).getChildAt(0);
    }

    /**
     * Returns only after the row is on screen, so callers can read it straight away.
     */
    private ChatMessage send(String text) throws InterruptedException {
        final ChatMessage message = ChatMessage.createUserMessage(new TextContent(text));
        ChatManager.getInstance().sendMessage(message);
        waitFor("the sent row", () -> row(message.getFingerprint()) != null);
        return message;
    }

    @Test
    public void operatorReplyShowsColouredAndIsAcknowledged() throws Exception {
        // The reply uses colour markup. The row should show the plain words with the last
        // foreground span red. The relay should then receive a read acknowledgement for that
        // fingerprint, and the stored copy should be marked read.
        final long reply = relay.reply(sessionId, "Hi ${color}[#FF0000](there)");
        waitFor("the reply row", () -> row(reply) != null);
        final TextView text = text(row(reply));
        assertEquals("Hi there", text.getText().toString().trim());
        final Spanned spanned = (Spanned) text.getText();
        final ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, spans[spans.length - 1].getForegroundColor());
        waitFor("the read acknowledgement", () -> relay.session(sessionId).readFingerprints().contains(reply));
        assertTrue(store.getMessage(reply).isRead());
    }

    @Test
    public void failedMessageShowsErrorAndRetrySendsIt() throws Exception {
        final ChatMessage lost = ChatMessage.createUserMessage(new TextContent("Lost"));
        // Backdated 40 seconds and stored directly without being sent. After the next send it is
        // expected to show as failed, with both the error and status views visible.
        lost.setTimestamp(new Date(System.currentTimeMillis() - 40000));
        store.addMessage(lost);
        send("Hello");
        waitFor("the failed row", () -> row(lost.getFingerprint()) != null
                && row(lost.getFingerprint()).findViewById(R.id.crisp_message_status_error).getVisibility() == View.VISIBLE
                && row(lost.getFingerprint()).findViewById(R.id.crisp_message_status).getVisibility() == View.VISIBLE);
        // User messages sit on the end side of the row.
        assertEquals(Gravity.END, ((LinearLayoutCompat) row(lost.getFingerprint())).getGravity() & Gravity.END);

        // Tapping the error icon retries the send. The relay then records that same fingerprint,
        // and the row loses its error icon.
        row(lost.getFingerprint()).findViewById(R.id.crisp_message_status_error).performClick();
        waitFor("the retried message", () -> relay.session(sessionId).history().stream()
                .anyMatch(m -> m.get("fingerprint").getAsLong() == lost.getFingerprint()));
        waitFor("the delivered row", () -> row(lost.getFingerprint()) != null
                && row(lost.getFingerprint()).findViewById(R.id.crisp_message_status_error).getVisibility() != View.VISIBLE);
    }

    @Test
    public void contactRequestPicksEmailAndSendsIt() throws Exception {
        send("Hello");
        // The first user message is expected to bring up the contact request row (fingerprint
        // -10002) with an Email choice.
        waitFor("the contact request", () -> row(-10002) != null && find(row(-10002), "Email") != null);
        find(row(-10002), "Email").performClick();
        waitFor("the email field", () -> row(-10002) != null && findField(row(-10002)) != null);
        final EditText field = findField(row(-10002));
        field.setText("jo@example.com");
        final ViewGroup content = row(-10002).findViewById(R.id.crisp_message_content);
        ((Button) content.getChildAt(content.getChildCount() - 1)).performClick();
        // Submitting removes the request row, and the relay stores the email on the session.
        waitFor("the request removed", () -> fragment.adapter.findContactRequestPosition() == RecyclerView.NO_POSITION);
        assertEquals("jo@example.com", relay.session(sessionId).email());
    }

    /**
     * Depth-first search for the first EditText under root. Returns null when there is none yet.
     */
    private static EditText findField(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final EditText found = findField(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void feedbackRateChoiceRemovesRequest() throws Exception {
        // The relay asks for feedback. Choosing Rate should remove the request row (-10005) and
        // leave the session state at default or rate.
        relay.requestFeedback(sessionId);
        waitFor("the feedback request", () -> row(-10005) != null && find(row(-10005), "Rate") != null);
        find(row(-10005), "Rate").performClick();
        waitFor("the request removed", () -> fragment.adapter.findMessagePosition(messageWith(-10005)) == RecyclerView.NO_POSITION);
        assertTrue(store.getSession().getSessionState().isFeedbackDefaultOrRate());
    }

    @Test
    public void readReceiptShowsReadStatus() throws Exception {
        final ChatMessage message = send("Hello");
        // The read receipt is sent only after the store shows the message as delivered.
        waitFor("the delivery", () -> store.getMessage(message.getFingerprint()).isDelivered());
        relay.markRead(sessionId);
        waitFor("the read status", () -> row(message.getFingerprint())
                .findViewById(R.id.crisp_message_status_read).getVisibility() == View.VISIBLE);
        assertNotNull(find(row(message.getFingerprint()), "Read"));
    }
}
