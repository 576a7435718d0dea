/*
 * Checks rules of the chat models by building each object directly in the test, with no shared
 * state between tests. The checks cover how an Operator is derived from a Sender and kept through
 * Java serialization, when two Senders compare equal, and how SessionState alert, feedback and
 * identity flags switch on and off.
 */
package im.crisp.client.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

/** Operator, Sender and SessionState rules. */
public class ModelRulesTest {

    @Test
    public void operatorSurvivesJavaSerialization() throws Exception {
        final URL avatar = new URL("https://img.example.com/a.png");
        final Operator operator = Operator.fromSender(new Sender("u1", "Ann Lee", avatar));
        // The output stream is closed by the try block before toByteArray is read, which flushes
        // every serialized byte first.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(operator);
        }
        final Operator read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (Operator) in.readObject();
        }
        assertEquals("u1", read.getUserId());
        assertEquals("Ann Lee", read.getNickname());
        // The first name is expected to be the first word of the nickname, so "Ann Lee" gives
        // "Ann".
        assertEquals("Ann", read.getFirstName());
        assertEquals(avatar, read.getAvatar());
        // The timestamp has no getter, so it is read by reflection on both objects; matching
        // values show it is restored from the stream rather than set anew on reading.
        final java.lang.reflect.Field timestamp = Operator.class.getDeclaredField("timestamp");
        timestamp.setAccessible(true);
        assertEquals(timestamp.get(operator), timestamp.get(read));
    }

    @Test
    public void operatorFromSenderWithoutId() {
        final Operator website = Operator.fromSender(Sender.createWebsiteSender());
        assertTrue(website.isWebsiteOperator());
        // An operator made from the website sender is expected to have "?" as its first name.
        assertEquals("?", website.getFirstName());
        // A participant-type sender and a null sender are both expected to give no operator.
        assertNull(Operator.fromSender(new Sender(Sender.SenderType.PARTICIPANT, "x", null)));
        assertNull(Operator.fromSender(null));
    }

    @Test
    public void senderEqualityByIdOrType() {
        // Senders with the same first argument compare equal even though their second arguments
        // differ.
        assertEquals(new Sender("a", "A", null), new Sender("a", "B", null));
        assertNotEquals(new Sender("a", null, null), new Sender("b", null, null));
        // Four-argument PARTICIPANT senders compare equal despite different first arguments, yet
        // the website sender differs from such a sender.
        assertEquals(new Sender("a", null, Sender.SenderType.PARTICIPANT, null),
                new Sender("b", null, Sender.SenderType.PARTICIPANT, null));
        assertNotEquals(Sender.createWebsiteSender(), new Sender("a", null, Sender.SenderType.PARTICIPANT, null));
    }

    @Test
    public void sessionStateAlertAndIntent() {
        final SessionState state = new SessionState();
        assertFalse(state.isInitialized());
        // This raises the email-invalid alert without the warn-reply flag, and the reset below
        // clears both.
        state.setAlertWithoutWarn();
        assertTrue(state.isEmailInvalidAlertShown());
        assertFalse(state.isWarnReplyShown());
        state.resetAlertAndIntent();
        assertFalse(state.isEmailInvalidAlertShown());
        assertFalse(state.isWarnReplyShown());
        assertFalse(state.isIdentityRequired());

        // Fresh states keep the feedback intent and the identity intent apart, so each check sees
        // only one of them set.
        final SessionState feedbackOnly = new SessionState();
        feedbackOnly.setFeedback(SessionState.Intent.FeedbackState.RATE);
        assertTrue(feedbackOnly.isFeedbackDefaultOrRate());
        assertFalse(feedbackOnly.isIdentityRequired());

        final SessionState identityOnly = new SessionState();
        identityOnly.setIdentity(SessionState.Intent.IdentityType.EMAIL);
        assertTrue(identityOnly.isIdentityRequired());
        assertFalse(identityOnly.hasFeedback());

        assertEquals("default", SessionState.Intent.FeedbackState.getPickValue(SessionState.Intent.FeedbackState.DEFAULT));
        assertEquals("submitted", SessionState.Intent.FeedbackState.getPickValue(SessionState.Intent.FeedbackState.SUBMITTED));
    }
}
