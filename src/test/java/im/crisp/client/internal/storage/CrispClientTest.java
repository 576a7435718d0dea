/*
 * Checks the store's message rules on a store that is reset before each test. These cover adding,
 * replacing and removing by fingerprint, marking messages read, pending state for sent messages,
 * and the operator taken from operator messages. It also reads ChatSnapshot and ChatUpdate JSON
 * through the shared Gson to check that their message lists come out sorted and filtered.
 */
package im.crisp.client.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.crisp.client.internal.TestSupport;
import im.crisp.client.internal.chat.ChatSnapshot;
import im.crisp.client.internal.chat.ChatUpdate;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.json.GsonHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The store's rules, and the chat snapshots read through the shared Gson. */
@RunWith(RobolectricTestRunner.class)
public class CrispClientTest {

    private CrispClient store;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.resetStore();
    }

    /**
     * The sender id is op- plus the fingerprint, which shows which message set the store's
     * operator. The text is inserted unescaped.
     */
    private static ChatMessage operatorMessage(long fingerprint, String text) {
        return GsonHolder.getGson().fromJson("{\"fingerprint\":" + fingerprint + ",\"type\":\"text\",\"content\":\""
                + text + "\",\"from\":\"operator\",\"user\":{\"user_id\":\"op-" + fingerprint + "\"},\"timestamp\":1}", ChatMessage.class);
    }

    @Test
    public void addPutAndRemove() {
        final ChatMessage message = operatorMessage(1, "a");
        // addMessage refuses a second message whose fingerprint is already present.
        assertTrue(store.addMessage(message));
        assertFalse(store.addMessage(operatorMessage(1, "b")));
        // With true, putMessage only replaces: it returns false for the new fingerprint 2 and true
        // for the existing 1, whose text then reads c. With false, it inserts.
        assertFalse(store.putMessage(operatorMessage(2, "b"), true));
        assertTrue(store.putMessage(operatorMessage(2, "b"), false));
        assertTrue(store.putMessage(operatorMessage(1, "c"), true));
        assertEquals("c", ((TextContent) store.getMessages().get(0).getContent()).getText());
        // The operator is expected to be op-2, even though fingerprint 1 was written after it.
        assertEquals("op-2", store.getOperator().getUserId());
        assertTrue(store.removeMessage(2));
        assertFalse(store.removeMessage(2));
        assertEquals(1, store.getMessages().size());
    }

    @Test
    public void markReadReportsChanges() {
        store.addMessage(operatorMessage(1, "a"));
        // Returns true when at least one message changed. The unknown id 9 is ignored, and marking
        // 1 a second time reports no change.
        assertTrue(store.markMessagesRead(Arrays.asList(1L, 9L)));
        assertFalse(store.markMessagesRead(Collections.singletonList(1L)));
        assertTrue(store.getMessage(1).isRead());
    }

    @Test
    public void pendingUntilResolved() {
        final ChatMessage sent = ChatMessage.createUserMessage(new TextContent("hi"));
        assertFalse(store.hasSentMessages());
        store.addMessage(sent);
        assertTrue(store.hasSentMessages());
        assertTrue(store.isPending(sent.getFingerprint()));
        assertEquals(1, store.getPendingMessages().size());
        // Resolving with false marks the message failed, so it is neither pending nor delivered,
        // and it leaves the pending list.
        final ChatMessage failed = store.resolvePendingMessage(sent, false);
        assertFalse(failed.isPending() || failed.isDelivered());
        assertTrue(store.getPendingMessages().isEmpty());
        // A message that was never pending resolves to null and does not set the operator.
        assertNull(store.resolvePendingMessage(operatorMessage(5, "x"), true));
        assertNull(store.getOperator());
    }

    @Test
    public void snapshotAndUpdateNormalize() {
        // Fingerprint 3 has no type and numeric content, and both readers are expected to drop it.
        final String messages = "[{\"fingerprint\":2,\"type\":\"text\",\"content\":\"b\",\"timestamp\":20},"
                + "{\"fingerprint\":1,\"type\":\"text\",\"content\":\"a\",\"timestamp\":10},{\"fingerprint\":3,\"content\":7}]";
        // The snapshot list comes back sorted and filtered as soon as it is read, while ChatUpdate
        // needs normalizeMessages to be called first.
        final ChatSnapshot snapshot = GsonHolder.getGson().fromJson("{\"state\":{},\"message\":" + messages + "}", ChatSnapshot.class);
        final List<ChatMessage> read = snapshot.getMessages();
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(read.get(0).getFingerprint(), read.get(1).getFingerprint()));
        final ChatUpdate update = GsonHolder.getGson().fromJson("{\"messages\":" + messages + ",\"compose\":{\"type\":\"start\"}}", ChatUpdate.class);
        update.normalizeMessages();
        assertEquals(2, update.getMessages().size());
        // A missing messages key gives an empty list rather than null.
        assertTrue(GsonHolder.getGson().fromJson("{}", ChatUpdate.class).getMessages().isEmpty());
    }
}
