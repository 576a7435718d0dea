/*
 * Runs MediaFragment inside TestSupport's HostActivity, connected to the relay from
 * TestSupport.relay. It checks that the segmented toggle swaps the smileys and gifs panels. It
 * also checks that tapping the first smiley sends it as a message that shows up in the relay's
 * history for the current session. Waits go through waitFor because the session and the list fill
 * in asynchronously.
 */
package im.crisp.client.internal.fragments;

import static im.crisp.client.internal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.TestSupport;
import im.crisp.client.internal.TestSupport.HostActivity;
import im.crisp.client.internal.emoji.Smileys;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import relay.RelayStub;

/** The media panel, hosted in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class MediaFragmentTest {

    @Test
    public void tabsSwitchAndSmileyTapSendsIt() throws Exception {
        final CrispClient store = TestSupport.resetStore();
        final RelayStub relay = TestSupport.relay();
        // HostActivity takes its fragment from this static field, so the field must be set before
        // setup builds the activity.
        HostActivity.fragment = new MediaFragment();
        final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        try {
            final HostActivity activity = controller.get();
            final View smileys = activity.findViewById(R.id.crisp_fragment_smileys_placeholder);
            final View gifs = activity.findViewById(R.id.crisp_fragment_gifs_placeholder);
            // Smileys show first, and gifs stay hidden until the gifs button is checked.
            assertEquals(View.VISIBLE, smileys.getVisibility());
            assertEquals(View.GONE, gifs.getVisibility());
            ((CrispSegmentedButton) activity.findViewById(R.id.crisp_media_toggle_button)).check(R.id.crisp_media_gifs_button);
            assertEquals(View.GONE, smileys.getVisibility());
            assertEquals(View.VISIBLE, gifs.getVisibility());

            // The session id is read after the click, so the test waits for the store to hold a
            // session first.
            waitFor("the session", () -> store.getSession() != null);
            final RecyclerView list = activity.findViewById(R.id.crisp_smileys_recycler);
            waitFor("the smileys", () -> list.getChildCount() > 0);
            // The first row is expected to show the first entry of Smileys.getList.
            final String smiley = Smileys.getList().get(0);
            assertEquals(smiley, ((TextView) list.getChildAt(0)).getText().toString());
            list.getChildAt(0).performClick();
            final String sessionId = store.getSession().getSessionId();
            // The sent message is matched by its content, since its fingerprint is not known here.
            waitFor("the smiley at the relay", () -> relay.session(sessionId).history().stream()
                    .anyMatch(m -> smiley.equals(m.get("content").getAsString())));
        } finally {
            // Runs the activity through to destroy even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }
}
