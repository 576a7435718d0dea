/*
 * Exercises the ChatMessage factories for local system messages, the normalization of message
 * lists, and the Settings rules those factories read. Each test starts from an empty store via
 * TestSupport.resetStore. It then saves settings or a session that the factories read back.
 * Factories and labels resolve their strings through the application context held statically on
 * Crisp.
 */
package im.crisp.client.internal.data;

import static im.crisp.client.internal.TestSupport.session;
import static im.crisp.client.internal.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import im.crisp.client.Crisp;
import im.crisp.client.internal.TestSupport;
import im.crisp.client.internal.content.ContentRequest;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.Strings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** ChatMessage factories and normalization, and the Settings rules they use. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    /**
     * Robolectric's application, used to read the expected localized labels.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CrispClient store;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.resetStore();
    }

    /**
     * Pulls the visible text from either content kind. Any other content type fails the cast.
     */
    private static String text(ChatMessage message) {
        return message.getContent() instanceof TextContent
                ? ((TextContent) message.getContent()).getText()
                : ((PickerContent) message.getContent()).getText();
    }

    @Test
    public void localFactories() {
        // Rating, email and phone collection are switched on so the contact and feedback factories
        // return messages instead of null.
        store.saveSettings(settings("{\"website_name\":\"Acme\",\"settings\":{\"welcome_message\":\"default\",\"email_visitors\":true,\"phone_visitors\":true,\"rating\":true}}"));
        final ChatMessage setup = ChatMessage.createSetupMessage();
        // Each local factory message carries its own fixed negative fingerprint, and the message
        // list later finds it by that fingerprint.
        assertEquals(-10001, setup.getFingerprint());
        assertEquals(Strings.Labels.getWelcomeMessage(context), text(setup));
        assertFalse(setup.isSentByUser());

        final ChatMessage contact = ChatMessage.createContactRequest();
        assertEquals(-10002, contact.getFingerprint());
        assertTrue(text(contact).contains(Strings.Labels.getIdentityMain(context)));
        final List<PickerContent.Choice> choices = ((PickerContent) contact.getContent()).getChoices();
        // Choices come in order, with the email option first and the phone option second.
        assertEquals("email", choices.get(0).getValue());
        assertEquals(Strings.Labels.getIdentityPickPhone(context), choices.get(1).getLabel());

        assertEquals(-10003, ChatMessage.createComposeMessage().getFingerprint());
        final ChatMessage feedback = ChatMessage.createFeedbackRequest();
        assertEquals(-10005, feedback.getFingerprint());
        assertEquals("rate", ((PickerContent) feedback.getContent()).getChoices().get(0).getValue());
        assertEquals("ignore", ((PickerContent) feedback.getContent()).getChoices().get(1).getValue());
        assertEquals(Strings.Labels.getFeedbackSubmitted(context), text(ChatMessage.createFeedbackConfirmation()));
    }

    @Test
    public void factoriesReturnNullWhenNotNeeded() {
        // With rating off, the feedback factory yields null. Once the session already holds an
        // email, the contact request is skipped, while createContactDetailsRequest(true) still
        // builds one.
        store.saveSettings(settings("{\"settings\":{\"email_visitors\":true,\"rating\":false}}"));
        assertNull(ChatMessage.createFeedbackRequest());
        store.saveSession(session("{\"session_id\":\"s\",\"email\":\"a@b.co\"}"));
        assertNull(ChatMessage.createContactRequest());
        assertEquals(-10002, ChatMessage.createContactDetailsRequest(true).getFingerprint());
        // Empty settings leave no contact method enabled, so even the forced details request
        // returns null.
        store.saveSettings(settings("{\"settings\":{}}"));
        assertNull(ChatMessage.createContactDetailsRequest(true));
        // A request with no content, or with whitespace-only text, produces no message.
        assertNull(ChatMessage.fromContentRequest(new ContentRequest(null)));
        assertNull(ChatMessage.fromContentRequest(new ContentRequest(new TextContent("  "))));
        final ChatMessage sent = ChatMessage.fromContentRequest(new ContentRequest(new TextContent("hi")));
        // A real user message gets a positive fingerprint and starts out pending, unlike the
        // negative local ones.
        assertTrue(sent.isSentByUser() && sent.isPending() && sent.getFingerprint() > 0);

        // Without a context, the email label falls back to the plain word and the setup message
        // cannot be built.
        assertEquals("Email", withoutContext(() -> Settings.ContactMethod.EMAIL.getLabel()));
        assertNull(withoutContext(ChatMessage::createSetupMessage));
    }

    /**
     * Clears the static Crisp.context field by reflection, runs the call, and restores the saved
     * value in finally so later tests still see a context. Any failure, including the reflective
     * access, is rethrown as an AssertionError.
     */
    private static <T> T withoutContext(java.util.concurrent.Callable<T> call) {
        try {
            final java.lang.reflect.Field field = Crisp.class.getDeclaredField("context");
            field.setAccessible(true);
            final Object saved = field.get(null);
            field.set(null, null);
            try {
                return call.call();
            } finally {
                field.set(null, saved);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void normalizeSortsDedupesAndDropsUnreadable() {
        // The input is out of order, repeats fingerprint 2 and includes a file entry. The expected
        // result is fingerprint 1 (timestamp 100), then the later copy of 2 (timestamp 200). So a
        // duplicate keeps its last copy and the file entry is dropped.
        final List<ChatMessage> messages = GsonHolder.getGson().fromJson("[" +
                "{\"fingerprint\":2,\"type\":\"text\",\"content\":\"second\",\"from\":\"operator\",\"timestamp\":200}," +
                "{\"fingerprint\":1,\"type\":\"text\",\"content\":\"first\",\"from\":\"user\",\"timestamp\":100}," +
                "{\"fingerprint\":3,\"type\":\"file\",\"content\":{\"url\":\"x\"},\"timestamp\":50}," +
                "{\"fingerprint\":2,\"type\":\"text\",\"content\":\"second, edited\",\"from\":\"operator\",\"timestamp\":200}]",
                new com.google.gson.reflect.TypeToken<List<ChatMessage>>() { }.getType());
        final List<ChatMessage> normalized = ChatMessage.normalize(messages);
        assertEquals(2, normalized.size());
        assertEquals("first", text(normalized.get(0)));
        assertEquals("second, edited", text(normalized.get(1)));
    }

    @Test
    public void settingsRules() {
        // Only phone collection is on, force_identify is set, and the blocked list mixes a
        // regional tag with a bare language.
        final Settings settings = settings("{\"settings\":{\"phone_visitors\":true,\"force_identify\":true,\"blocked_locales\":[\"en-US\",\"fr\"]}}").settings;
        assertEquals(Collections.singleton(Settings.ContactMethod.PHONE), settings.getContactMethods());
        assertTrue(settings.requiresIdentify());
        assertFalse(settings.isAllLocalesBlocked());
        // Trimming cuts en-US down to en, and isAllLocalesBlocked is then expected to flip to
        // true.
        settings.trimLocalesToLanguage();
        assertEquals(Arrays.asList("en", "fr"), settings.blockedLocales);
        assertTrue(settings.isAllLocalesBlocked());
        // The built-in defaults do not force identification.
        assertFalse(Settings.DEFAULT_SETTINGS.requiresIdentify());
        assertEquals(Strings.Labels.getIdentityPickEmail(context), Settings.ContactMethod.EMAIL.getLabel());
    }
}
