/*
 * Checks ContactChannels, parsed by the library's Gson from a JSON object with every channel field
 * set. setUp stores settings with an email domain and a session with id s1, because the email
 * channel's address is built from them. It also registers handlers for the view, dial and sendto
 * actions on the shadow package manager. The tests check the channel order and addresses, the
 * intents that open starts, and that the helpdesk channel is reported to ChatManager listeners
 * instead of starting an activity.
 */
package im.crisp.client.internal.chat;

import static im.crisp.client.internal.TestSupport.session;
import static im.crisp.client.internal.TestSupport.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import im.crisp.client.internal.Recorder;
import im.crisp.client.internal.TestSupport;
import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.storage.CrispClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactChannelsTest {

    /**
     * Parsed the same way as data from the server, so the test covers Gson field names as well as
     * the address logic.
     */
    private final ContactChannels channels = GsonHolder.getGson().fromJson("{\"email\":\"hi@acme.example\","
            + "\"phone\":\"+1555\",\"twitter\":\"acme\",\"instagram\":\"acme.ig\",\"whatsapp\":\"1555\","
            + "\"messenger\":\"acme.m\",\"telegram\":\"acme_t\",\"helpdesk\":\"help.acme.example\"}", ContactChannels.class);
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        final CrispClient store = TestSupport.resetStore();
        // The expected email address below combines this domain with the session id s1.
        store.saveSettings(settings("{\"email_domain\":\"chat.acme.example\",\"settings\":{}}"));
        store.saveSession(session("{\"session_id\":\"s1\"}"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each action gets a handler for one sample URI, so the intents that open starts are
        // matched by the shadow package manager.
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_SENDTO}) {
            final ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "org.example.handler";
            info.activityInfo.name = action;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action,
                    Uri.parse(action.equals(Intent.ACTION_VIEW) ? "https://twitter.com/acme" : action.equals(Intent.ACTION_DIAL) ? "tel:+1555" : "mailto:")), info);
        }
    }

    @Test
    public void channelsInOrderWithTheirAddresses() {
        final List<String> uris = new ArrayList<>();
        // String.valueOf prints "null" instead of throwing when a channel has no URI.
        for (ContactChannels.ContactChannel channel : channels.getChannels()) uris.add(String.valueOf(channel.getUri()));
        final List<String> expected = new ArrayList<>();
        // Expected order: email, phone, Messenger, Telegram, Twitter, WhatsApp, Instagram; the
        // helpdesk is not among the listed channels.
        expected.add("mailto:s.s1.i@chat.acme.example");
        expected.add("tel:+1555");
        expected.add("https://m.me/acme.m");
        expected.add("https://telegram.me/acme_t");
        expected.add("https://twitter.com/acme");
        expected.add("https://wa.me/1555");
        expected.add("https://www.instagram.com/acme.ig");
        assertEquals(expected, uris);
        assertEquals("https://help.acme.example", channels.findHelpdeskChannel(true).getUri().toString());
        assertNull(channels.getStatusChannel().getUri());
        assertNull(new ContactChannels().findHelpdeskChannel(true));
    }

    @Test
    public void openStartsViewDialAndSendTo() {
        final List<ContactChannels.ContactChannel> list = channels.getChannels();
        // Indexes follow the order checked above: 4 is Twitter, 1 the phone, 0 the email.
        list.get(4).open(activity);
        assertEquals("https://twitter.com/acme", shadowOf(activity).getNextStartedActivity().getDataString());
        list.get(1).open(activity);
        final Intent dial = shadowOf(activity).getNextStartedActivity();
        // The phone opens with ACTION_DIAL and the tel: URI as its data.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1555", dial.getDataString());
        list.get(0).open(activity);
        final Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // For email the address travels in EXTRA_EMAIL of an ACTION_SENDTO intent.
        assertArrayEquals(new String[]{"s.s1.i@chat.acme.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void inAppHelpdeskIsBroadcast() throws Exception {
        final Recorder recorder = new Recorder();
        ChatManager.getInstance().addListener(recorder.listener);
        try {
            // Opening the helpdesk notifies listeners with onHelpdeskOpened and starts no
            // activity.
            channels.getHelpdeskChannel().open(activity);
            recorder.await("onHelpdeskOpened");
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Removed in finally because ChatManager is a singleton shared with the other tests.
            ChatManager.getInstance().removeListener(recorder.listener);
        }
    }
}
