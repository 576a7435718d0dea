/*
 * Drives ChatActivity under Robolectric against the shared RelayStub, the way a host app opens it.
 * Each test starts from an emptied store, builds and resumes the activity, and waits until a
 * session exists and the welcome text is on screen. The test then clicks views or dispatches an
 * event and polls with waitFor, which idles the main looper between checks, because most results
 * arrive asynchronously. tearDown runs the activity down so the next test builds a new one.
 */
package im.crisp.client;

import static im.crisp.client.internal.TestSupport.find;
import static im.crisp.client.internal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import im.crisp.client.internal.TestSupport;
import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.Strings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import relay.RelayStub;

/** The chat screen, opened the way a host app opens it, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Emptied by resetStore before each test; tests read the joined session and current settings
     * from it.
     */
    private CrispClient store;
    private RelayStub relay;
    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the activity starts with no session and joins
        // afresh; resetStore also calls relay(), which sets the relay URL property.
        store = TestSupport.resetStore();
        relay = TestSupport.relay();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        // Both parts are needed: the session shows the join finished, and finding the welcome text
        // in the view tree shows the list has rendered.
        waitFor("the welcome message", () -> store.getSession() != null
                && find(root, Strings.Labels.getWelcomeMessage(activity)) != null);
    }

    @After
    public void tearDown() {
        // Without this the activity stays resumed while the next test's activity is built.
        controller.pause().stop().destroy();
    }

    @Test
    public void joinsAndShowsHeaderStatus() throws Exception {
        final TextView status = activity.findViewById(R.id.crisp_header_opened_status);
        // The status text may be filled after setup, so the test waits for it to be visible and
        // non-empty before comparing.
        waitFor("the status", () -> status.isShown() && status.getText().length() > 0);
        // Compares with the label that Strings builds for 180000.
        assertEquals(Strings.Labels.getMetricsStatus(activity, 180000), status.getText().toString());
    }

    @Test
    public void typedMessageAppearsAndReachesRelay() throws Exception {
        final EditText field = activity.findViewById(R.id.crisp_chat_field);
        // The field is not enabled straight after setup, so typing before this point is not relied
        // on.
        waitFor("the enabled field", field::isEnabled);
        field.setText("Hello there");
        activity.findViewById(R.id.crisp_chat_send_button).performClick();
        waitFor("the row", () -> find(root, "Hello there") != null);
        // After a send, the field is expected to be cleared.
        assertEquals("", field.getText().toString());
        final String sessionId = store.getSession().getSessionId();
        // The relay's history holds the message's content under "content", so a match shows the
        // text left the device.
        waitFor("the relay's copy", () -> relay.session(sessionId).history().stream()
                .anyMatch(m -> "Hello there".equals(m.get("content").getAsString())));
        // After the send, the relay is expected to see the compose state end as "stop".
        waitFor("the compose stop", () -> "stop".equals(relay.session(sessionId).composeState()));
    }

    @Test
    public void mediaPanelDisablesFieldButKeepsConnectedHint() throws Exception {
        final EditText field = activity.findViewById(R.id.crisp_chat_field);
        waitFor("the enabled field", field::isEnabled);
        // The smiley button opens the media panel, which disables the field.
        activity.findViewById(R.id.crisp_chat_smiley_button).performClick();
        waitFor("the disabled field", () -> !field.isEnabled());
        // Even while disabled, the hint stays the form message for the connected case.
        assertEquals(Strings.Labels.getFormFieldMessage(activity, true), field.getHint().toString());
        // A second click closes the panel and re-enables the field.
        activity.findViewById(R.id.crisp_chat_smiley_button).performClick();
        waitFor("the enabled field", field::isEnabled);
    }

    @Test
    public void helpdeskToggleShowsHelpdeskAndBack() throws Exception {
        final View helpdesk = activity.findViewById(R.id.crisp_chat_helpdesk);
        activity.findViewById(R.id.crisp_header_helpdesk_button).performClick();
        waitFor("the helpdesk", helpdesk::isShown);
        // While the helpdesk shows, the compose area is GONE, not merely hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.crisp_chat_compose).getVisibility());
        activity.findViewById(R.id.crisp_header_chat_button).performClick();
        waitFor("the chat", () -> !helpdesk.isShown() && activity.findViewById(R.id.crisp_chat_compose).isShown());
    }

    @Test
    public void channelsButtonListsChannels() throws Exception {
        // An operator reply is sent first; the test then waits for the channels button to be shown
        // before clicking it.
        relay.reply(store.getSession().getSessionId(), "Hi, how can I help?");
        final View channels = activity.findViewById(R.id.crisp_header_ongoing_channels);
        waitFor("the channels button", channels::isShown);
        channels.performClick();
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        final ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog's list is expected to hold 3 entries, one of them showing "Twitter".
        assertEquals(3, list.getAdapter().getCount());
        assertNotNull(find(list, "Twitter"));
    }

    @Test
    public void settingsColourReachesHeaderBackground() throws Exception {
        // Round-trips the stored settings through the library's Gson, swapping the color_theme
        // value; this relies on the serialised JSON containing that exact pair, otherwise the
        // header never turns red and the wait times out.
        final SettingsEvent red = GsonHolder.getGson().fromJson(GsonHolder.getGson().toJson(store.getSettings())
                .replace("\"color_theme\":\"blue\"", "\"color_theme\":\"red\""), SettingsEvent.class);
        ChatManager.getInstance().dispatchEvent(red, true);
        // The header background is a LayerDrawable, and its colour layer is looked up by id.
        final LayerDrawable background = (LayerDrawable) activity.findViewById(R.id.crisp_header_background).getBackground();
        final GradientDrawable color = (GradientDrawable) background.findDrawableByLayerId(R.id.crisp_header_background_color);
        // Polled, because the header takes the new colour some time after the dispatch.
        waitFor("the red header", () -> color.getColor().getDefaultColor() == activity.getResources().getColor(R.color.crisp_theme_red_regular));
    }
}
