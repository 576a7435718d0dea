/*
 * Tests ChatManager end to end against RelayStub. setUp empties the store and registers a Recorder
 * proxy as listener, waits for the join to learn the session id, then drops everything recorded
 * and drains the relay's queues so each test sees only its own traffic. A test calls a manager
 * method or makes the relay push an event. It then takes results one at a time from Recorder
 * queues, waiting up to 10 s, or from relay.awaitEvent with its own timeout. Each next or await
 * consumes one queued call, so the order of these calls must match the order in which the listener
 * is called.
 */
package im.crisp.client.internal.bus;

import static im.crisp.client.internal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import im.crisp.client.Crisp;
import im.crisp.client.data.Company;
import im.crisp.client.internal.Recorder;
import im.crisp.client.internal.TestSupport;
import im.crisp.client.internal.content.ContentRequest;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.inbound.DataEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.storage.CrispClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import relay.RelayStub;

/** ChatManager's jobs, through a Dispatcher connected to the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {

    /**
     * A new Recorder for each test instance; its listener is a dynamic proxy that queues the
     * arguments of every listener call.
     */
    private final Recorder recorder = new Recorder();
    /**
     * A singleton shared by all the tests, so listeners must be removed in tearDown or earlier
     * recorders would keep receiving calls.
     */
    private final ChatManager manager = ChatManager.getInstance();
    private CrispClient store;
    private RelayStub relay;
    private String sessionId;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.resetStore();
        relay = TestSupport.relay();
        // Registering the listener is what leads to the join here; next waits up to 10 s for
        // onSessionJoined.
        manager.addListener(recorder.listener);
        sessionId = recorder.<SessionJoinedEvent>next("onSessionJoined").getSessionId();
        // Drops the calls recorded during the join, so a test's first next sees its own call.
        recorder.clear();
        // Only this test's events count
        for (String type : new HashSet<>(relay.receivedTypes())) {
            while (relay.awaitEvent(type, 0) != null) { }
        }
    }

    @After
    public void tearDown() {
        // Without this, the singleton would keep calling this test's recorder during later tests.
        manager.removeListener(recorder.listener);
    }

    /**
     * Sends a user text and checks that the first onMessageSent carries a pending message; it
     * returns the local message so callers can compare fingerprints.
     */
    private ChatMessage sendText(String text) throws InterruptedException {
        final ChatMessage message = ChatMessage.createUserMessage(new TextContent(text));
        assertTrue(manager.sendMessage(message));
        assertTrue(recorder.<ChatMessage>next("onMessageSent").isPending());
        return message;
    }

    @Test
    public void joinSavesSettingsSessionAndWelcome() {
        assertEquals("Acme", store.getSettings().websiteName);
        assertEquals(sessionId, store.getSession().getSessionId());
        assertEquals(sessionId, Crisp.getSessionId());
        // The fingerprint -10001 is the one the tests use for the welcome message.
        assertTrue(store.hasMessage(-10001));
    }

    @Test
    public void sendMessageIsResolvedThenContactRequested() throws Exception {
        final ChatMessage message = sendText("Hello");
        // The next update has the same fingerprint, now delivered and no longer pending.
        final ChatMessage updated = recorder.next("onMessageUpdated");
        assertEquals(message.getFingerprint(), updated.getFingerprint());
        assertTrue(updated.isDelivered() && !updated.isPending());
        // After delivery, a message with fingerprint -10002 is received; per the test name it is
        // the contact request.
        assertEquals(-10002, recorder.<ChatMessage>next("onMessageReceived").getFingerprint());
        assertEquals("Hello", relay.session(sessionId).history().get(0).get("content").getAsString());
    }

    @Test
    public void updateContentIsSentAndConfirmed() throws Exception {
        final ChatMessage message = sendText("Helo");
        // Waits for the delivery update first, so the edit applies to a delivered message and the
        // later update belongs to the edit.
        recorder.await("onMessageUpdated");
        assertTrue(manager.updateMessageContent(message.getFingerprint(), new TextContent("Hello")));
        // The edit marks the message pending at once, before the relay answers.
        assertTrue(store.isPending(message.getFingerprint()));
        assertNotNull(relay.awaitEvent("message:update", 5000));
        recorder.await("onMessageUpdated");
        // The relay's confirmation clears the pending flag and the new text is stored.
        assertFalse(store.isPending(message.getFingerprint()));
        assertEquals("Hello", ((TextContent) store.getMessage(message.getFingerprint()).getContent()).getText());
        // An unknown fingerprint such as 42 makes updateMessageContent return false.
        assertFalse(manager.updateMessageContent(42, new TextContent("x")));
    }

    @Test
    public void operatorReplyIsStoredReceiptedAndAcknowledged() throws Exception {
        // reply returns the fingerprint of the operator message it pushed.
        final long fingerprint = relay.reply(sessionId, "Hi there");
        final ChatMessage reply = recorder.next("onMessageReceived");
        assertEquals(fingerprint, reply.getFingerprint());
        assertTrue(store.hasMessage(fingerprint));
        // The delivered receipt is sent without any call from the test.
        assertNotNull(relay.awaitEvent("message:acknowledge:delivered", 5000));
        assertEquals(Collections.singleton(fingerprint), relay.session(sessionId).deliveredFingerprints());

        // A read acknowledgement goes to the relay, followed by a state update carrying this
        // fingerprint with read true.
        assertTrue(manager.acknowledgeMessage(reply));
        assertNotNull(relay.awaitEvent("message:acknowledge:read:received", 5000));
        assertTrue(relay.session(sessionId).readFingerprints().contains(fingerprint));
        waitFor("the read state", () -> relay.receivedJson("session:state:update").stream()
                .anyMatch(json -> json.contains("\"fingerprint\":" + fingerprint) && json.contains("\"read\":true")));
        // A local message is marked read, and nothing is sent
        assertTrue(manager.acknowledgeMessage(store.getMessage(-10001)));
        assertTrue(store.getMessage(-10001).isRead());
        // Waiting 500 ms without a read event shows the local message caused none.
        assertNull(relay.awaitEvent("message:acknowledge:read:received", 500));
    }

    @Test
    public void sessionSettersReachTheRelay() throws Exception {
        final URL url = new URL("https://shop.example.com/cart");
        // Each setter returns true when accepted; the relay's copy of the session is only checked
        // after all of them.
        assertTrue(manager.setStringData("plan", "pro"));
        assertTrue(manager.updateSegments(Collections.singletonList("vip"), false));
        assertTrue(manager.setCurrentUrl(url));
        assertTrue(manager.setCompany(new Company("Acme Corp", url, "Shop")));
        assertTrue(manager.setUserPhone("+33600000000"));
        manager.sendCustomEvent("cart:opened");
        manager.sendSessionKey(1, "key-1");
        assertTrue(manager.setUserNickname("Jo"));
        // Only the last event, the nickname, is awaited; the checks below assume the earlier
        // events were handled by then.
        assertNotNull(relay.awaitEvent("session:set_nickname", 5000));
        final relay.RelaySession session = relay.session(sessionId);
        assertEquals("pro", session.data().get("plan").getAsString());
        assertEquals(Collections.singletonList("vip"), session.segments());
        assertEquals(url.toString(), session.url());
        assertEquals("Acme Corp", session.company().get("name").getAsString());
        assertEquals("+33600000000", session.phone());
        assertEquals("cart:opened", session.customEvents().get(0).getAsString());
        assertEquals("key-1", session.device().get("key").getAsString());
        assertEquals("Jo", session.nickname());
    }

    @Test
    public void emailRemovesContactRequestAndInvalidOneIsCleared() throws Exception {
        sendText("Hello");
        assertEquals(-10002, recorder.<ChatMessage>next("onMessageReceived").getFingerprint());
        // Setting an email deletes the -10002 message and sends session:set_email.
        assertTrue(manager.setUserEmail("jo@example.com"));
        assertEquals(-10002, recorder.<ChatMessage>next("onMessageDeleted").getFingerprint());
        assertFalse(store.hasMessage(-10002));
        assertNotNull(relay.awaitEvent("session:set_email", 5000));
        assertEquals("jo@example.com", relay.session(sessionId).email());

        // Clears the recorder so the two joins below are counted from here.
        recorder.clear();
        // An invalid email is still accepted by the call; two onSessionJoined calls follow, after
        // which the stored session has no email.
        assertTrue(manager.setUserEmail("not-an-email"));
        recorder.await("onSessionJoined");
        recorder.await("onSessionJoined");
        assertNull(store.getSession().getEmail());
    }

    @Test
    public void requestContactDetailsAddsRequestThenAsksField() throws Exception {
        // The first request adds the -10002 message; a second request, with the message already
        // present, asks for the email field instead.
        manager.requestContactDetails();
        assertEquals(-10002, recorder.<ChatMessage>next("onMessageReceived").getFingerprint());
        manager.requestContactDetails();
        assertEquals(Settings.ContactMethod.EMAIL, recorder.next("onContactFieldRequired"));
    }

    @Test
    public void typingSendsContentBeyondOneCharacter() throws Exception {
        // Counts the previews already recorded, so only this test's previews are compared.
        final int countBefore = relay.receivedJson("message:compose:preview").size();
        // Both texts send message:compose:send, but only "ab", longer than one character, sends a
        // preview, so the count rises by exactly 1.
        manager.sendTypingEvent("a");
        manager.sendTypingEvent("ab");
        assertNotNull(relay.awaitEvent("message:compose:send", 5000));
        assertNotNull(relay.awaitEvent("message:compose:send", 5000));
        assertNotNull(relay.awaitEvent("message:compose:preview", 5000));
        assertEquals(1, relay.receivedJson("message:compose:preview").size() - countBefore);
        assertEquals("ab", relay.session(sessionId).composeText());
    }

    @Test
    public void sendContentFailsWithoutContent() throws Exception {
        // A request with null content returns false and reports onMessageFailed.
        assertFalse(manager.sendContent(new ContentRequest(null)));
        recorder.await("onMessageFailed");
        // With content, the host request is reported first and then sent as a user message.
        assertTrue(manager.sendContent(new ContentRequest(new TextContent("From the host"))));
        recorder.await("onContentRequested");
        assertTrue(recorder.<ChatMessage>next("onMessageSent").isSentByUser());
    }

    @Test
    public void uploadUrlIsGeneratedOncePerRequest() throws Exception {
        assertTrue(manager.requestUploadUrl(new BucketUrlUploadGenerateEvent("up-1", "photo.png", "image/png")));
        // A second request with the same id, "up-1", returns false, so only one onDataReceived
        // follows.
        assertFalse(manager.requestUploadUrl(new BucketUrlUploadGenerateEvent("up-1", "photo.png", "image/png")));
        final DataEvent event = recorder.next("onDataReceived");
        assertEquals("up-1", event.getId());
        // The generated URL ends with the requested file name.
        assertTrue(event.getUrl().toString().endsWith("photo.png"));
    }

    @Test
    public void rateHidesChatAndIgnoreRemovesRequest() throws Exception {
        // The feedback request shows up as fingerprint -10005.
        relay.requestFeedback(sessionId);
        assertEquals(-10005, recorder.<ChatMessage>next("onMessageReceived").getFingerprint());
        // Rating deletes that request and then reports the chat hidden with false.
        manager.rateSession();
        assertEquals(-10005, recorder.<ChatMessage>next("onMessageDeleted").getFingerprint());
        assertEquals(false, recorder.next("onVisibilityChanged"));

        // Adds a new feedback request directly to the store, since the previous one was deleted.
        store.addMessage(ChatMessage.createFeedbackRequest());
        // Ignoring deletes the request and sends a session:state:update to the relay.
        manager.ignoreRating();
        assertEquals(-10005, recorder.<ChatMessage>next("onMessageDeleted").getFingerprint());
        assertFalse(store.hasMessage(-10005));
        assertNotNull(relay.awaitEvent("session:state:update", 5000));
    }

    @Test
    public void composeReadAndRemovalFromOperator() throws Exception {
        // An operator composing adds the -10003 message, and stopping deletes it.
        relay.compose(sessionId, true);
        assertEquals(-10003, recorder.<ChatMessage>next("onMessageReceived").getFingerprint());
        relay.compose(sessionId, false);
        assertEquals(-10003, recorder.<ChatMessage>next("onMessageDeleted").getFingerprint());

        final ChatMessage sent = sendText("Hello");
        recorder.await("onMessageUpdated");
        // Marking read reports a list holding only the sent message's fingerprint, and the store
        // marks it read.
        relay.markRead(sessionId);
        assertEquals(Collections.singletonList(sent.getFingerprint()), recorder.next("onMessagesRead"));
        assertTrue(store.getMessage(sent.getFingerprint()).isRead());

        // Clears earlier calls so the next onMessageReceived is the reply below.
        recorder.clear();
        final long reply = relay.reply(sessionId, "Oops");
        recorder.await("onMessageReceived");
        // remove returns true when the relay held that message; the deleted copy is flagged
        // deleted and is gone from the store.
        assertTrue(relay.remove(sessionId, reply));
        final ChatMessage removed = recorder.next("onMessageDeleted");
        assertTrue(removed.isDeleted());
        assertFalse(store.hasMessage(reply));
    }

    @Test
    public void feedbackRequestedThenRated() throws Exception {
        relay.requestFeedback(sessionId);
        assertEquals(-10005, recorder.<ChatMessage>next("onMessageReceived").getFingerprint());
        // Rating on the relay deletes -10005 first and then adds -10006, and the stored session
        // state records the feedback as submitted.
        relay.feedbackRated(sessionId);
        assertEquals(-10005, recorder.<ChatMessage>next("onMessageDeleted").getFingerprint());
        assertEquals(-10006, recorder.<ChatMessage>next("onMessageReceived").getFingerprint());
        assertTrue(store.getSession().getSessionState().isFeedbackSubmitted());
    }

    @Test
    public void usersAvailableAndPurgeRequest() throws Exception {
        // The relay's available users arrive as another onSessionJoined carrying 2 operators.
        relay.usersAvailable(sessionId);
        assertEquals(2, recorder.<SessionJoinedEvent>next("onSessionJoined").getOperators().size());
        relay.purge(sessionId);
        recorder.await("onPurgeRequested");
    }

    @Test
    public void purgeTaskFailsOldPendingMessage() throws Exception {
        // Timestamped 40000 ms in the past and put straight into the store, never sent.
        final ChatMessage old = ChatMessage.createUserMessage(new TextContent("Lost"));
        old.setTimestamp(new Date(System.currentTimeMillis() - 40000));
        store.addMessage(old);
        // Edited on the timer's thread while its task runs, as a user may at that moment; the
        // relay never confirms the edit, so the task must stay to fail the message again
        recorder.onNextCall.put("onMessageAdded", () -> manager.updateMessageContent(old.getFingerprint(), new TextContent("Found")));
        // After this send, the first onMessageAdded is expected to carry the old message, neither
        // pending nor delivered.
        sendText("Hello");
        final ChatMessage purged = recorder.next("onMessageAdded");
        assertEquals(old.getFingerprint(), purged.getFingerprint());
        assertFalse(purged.isPending() || purged.isDelivered());
        // The edit made inside that callback is never confirmed, so a second onMessageAdded with
        // the same fingerprint must follow.
        waitFor("the edit failed", () -> recorder.has("onMessageAdded"));
        assertEquals(old.getFingerprint(), recorder.<ChatMessage>next("onMessageAdded").getFingerprint());
    }

    @Test
    public void socketOpenedBySendAloneIsNotKeptSoNextListenerJoins() throws Exception {
        // With no listener, setTyping only sends message:compose:state; the 300 ms pause gives the
        // manager time to act on its connection before a listener is added again.
        manager.removeListener(recorder.listener);
        manager.setTyping(null, false);
        assertNotNull(relay.awaitEvent("message:compose:state", 5000));
        Thread.sleep(300);
        manager.addListener(recorder.listener);
        // The new listener then gets a join for the same session id.
        assertEquals(sessionId, recorder.<SessionJoinedEvent>next("onSessionJoined").getSessionId());
    }

    @Test
    public void listenerCopyIgnoredAndConnectionBroadcast() throws Exception {
        // Adds the same listener a second time; a purge must still reach it only once, checked
        // after 300 ms.
        manager.addListener(recorder.listener);
        relay.purge(sessionId);
        recorder.await("onPurgeRequested");
        Thread.sleep(300);
        assertFalse(recorder.has("onPurgeRequested"));

        // The broadcast reports false to listeners without any visibility change.
        manager.broadcastConnectionChanged(false);
        assertEquals(false, recorder.next("onConnectionChanged"));
        assertFalse(recorder.has("onVisibilityChanged"));
    }
}
