/*
 * Checks how Website objects, read from JSON through the shared Gson, report previews and video
 * hosts, and that opening one starts a view intent. Each test builds its input with parse, which
 * puts a url and an optional preview fragment into a fixed object titled T.
 */
package im.crisp.client.internal.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import im.crisp.client.internal.json.GsonHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * The preview text goes in raw after the title, so it must be empty or start with a comma. The
     * url is not escaped, so it must contain no quote.
     */
    private static Website parse(String url, String preview) {
        return GsonHolder.getGson().fromJson("{\"url\":\"" + url + "\",\"title\":\"T\"" + preview + "}", Website.class);
    }

    @Test
    public void previewAndVideoHosts() {
        assertTrue(parse("https://www.youtube.com/watch?v=1", ",\"preview\":{\"image\":\"https://i.example.com/p.png\"}").hasPreview());
        // A preview with only an excerpt and no image is expected not to count as a preview.
        assertFalse(parse("https://example.com", ",\"preview\":{\"excerpt\":\"x\"}").hasPreview());
        // Host matching is expected to ignore case, but the m. subdomain is not treated as a video
        // host.
        assertTrue(parse("https://YouTube.com/watch", "").isVideo());
        assertFalse(parse("https://m.youtube.com/watch", "").isVideo());
    }

    @Test
    public void openUrlStartsViewIntent() {
        final Application app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        final ComponentName browser = new ComponentName("org.example.browser", "Browser");
        // Robolectric's package manager resolves nothing by default, so an https view handler is
        // registered first for openUrl to find.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        parse("https://example.com/page", "").openUrl(app);

        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/page", started.getDataString());
    }
}
