/*
 * Checks how Strings resolves labels, welcome text, theme colours and styles. Each value comes
 * from the app resources unless settings saved in the store override it through config. The store
 * is reset before every test, so resource defaults apply until a test saves settings.
 */
package im.crisp.client.internal.theme;

import static im.crisp.client.internal.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Color;

import im.crisp.client.R;
import im.crisp.client.internal.TestSupport;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.storage.CrispClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private CrispClient store;

    @Before
    public void setUp() throws Exception {
        store = TestSupport.resetStore();
    }

    @Test
    public void labelFromResourcesOrConfig() {
        assertEquals(context.getString(R.string.crisp_chat_chat_header_mode_chat), Strings.Labels.getHeaderChatMode(context));
        // A config entry named after the label replaces the resource string.
        store.saveSettings(settings("{\"settings\":{},\"config\":{\"header_mode_chat\":\"Talk\"}}"));
        assertEquals("Talk", Strings.Labels.getHeaderChatMode(context));
    }

    @Test
    public void welcomeMessageWithNameAndFallback() {
        store.saveSettings(settings("{\"website_name\":\"Acme\",\"settings\":{\"welcome_message\":\"hello\"}}"));
        // A known welcome_message key picks its resource with the website name filled in. An
        // unknown key falls back to the default welcome.
        assertEquals(context.getString(R.string.crisp_theme_welcome_hello_chat, "Acme"), Strings.Labels.getWelcomeMessage(context));
        store.saveSettings(settings("{\"website_name\":\"Acme\",\"settings\":{\"welcome_message\":\"nope\"}}"));
        assertEquals(context.getString(R.string.crisp_theme_welcome_default_chat, "Acme"), Strings.Labels.getWelcomeMessage(context));
        // The name goes in as written, signs included
        store.saveSettings(settings("{\"website_name\":\"A$1 \\\\ Co\",\"settings\":{},\"config\":{\"theme_welcome\":\"Hi from %1s!\"}}"));
        // The JSON holds a doubled backslash, so the name is A$1 \ Co, and it lands unchanged in
        // the %1s slot.
        assertEquals("Hi from A$1 \\ Co!", Strings.Labels.getWelcomeMessage(context));
    }

    @Test
    public void themeColorsByKeyAndConfig() {
        // With no settings saved, the default theme applies.
        assertEquals(Strings.ThemeColor.DEFAULT, Strings.ThemeColor.getThemeColor());
        store.saveSettings(settings("{\"settings\":{\"color_theme\":\"blue_grey\"}}"));
        assertEquals(Strings.ThemeColor.BLUE_GREY, Strings.ThemeColor.getThemeColor());
        assertEquals(context.getResources().getColor(R.color.crisp_theme_bluegrey_regular),
                Strings.ThemeColor.getThemeColor().getRegular(context));
        // A config colour overrides the theme's resource colour and is read as opaque ARGB
        // 0xFF123456.
        store.saveSettings(settings("{\"settings\":{\"color_theme\":\"blue_grey\"},\"config\":{\"color_regular\":\"#123456\"}}"));
        assertEquals(0xFF123456, Strings.ThemeColor.BLUE_GREY.getRegular(context));
    }

    @Test
    public void reverseColorFromTheme() {
        final android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();
        // The style is applied first so that getReverse resolves against this theme.
        activity.setTheme(Strings.getNoActionBarStyle(activity));
        assertEquals(Color.WHITE, Strings.ThemeColor.BLUE.getReverse(activity));
    }

    @Test
    public void everyThemeColorHasStyles() {
        for (Strings.ThemeColor color : Strings.ThemeColor.values()) {
            // Serialising each constant through the shared Gson gives the exact settings value
            // that is read back into that constant.
            store.saveSettings(settings("{\"settings\":{\"color_theme\":" + GsonHolder.getGson().toJson(color) + "}}"));
            // A zero resource id would mean the colour has no style, and the constant's name
            // labels the failure.
            assertNotEquals(color.name(), 0, Strings.getNoActionBarStyle(context));
            assertNotEquals(color.name(), 0, Strings.getDialogStyle(context));
            assertNotEquals(color.name(), 0, color.getShade900(context));
        }
    }
}
