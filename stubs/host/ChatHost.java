// Stand-in for the Android host app, which can't be had here: Robolectric runs the library's
// ChatActivity on the JVM the way an app opens it, against the relay stand-in. Started by
// tools/chat-demo.sh (see the README); not part of the test suite.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.ChatActivity;
import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.bus.Dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs under Robolectric as a JUnit test on a 400×720 dp screen. It polls the relay's socket up to
 * 120 times, 500 ms apart, then configures the library and opens ChatActivity. Every 300 ms while
 * the relay still accepts connections, it drains the main looper and builds a text summary of the
 * header, the message rows and the input field, counting a row as the visitor's when its gravity
 * includes END. Whenever that summary changes, it prints it and saves a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class ChatHost {

    private static final String SCREENSHOT = "target/chat-screen.png";

    @Test
    public void run() throws Exception {
        final URI relay = URI.create(System.getProperty(Dispatcher.RELAY_URL_PROPERTY, "http://127.0.0.1:8099"));
        System.setProperty(Dispatcher.RELAY_URL_PROPERTY, relay.toString());
        for (int i = 0; i < 120 && !isUp(relay); i++) Thread.sleep(500);

        // The host app's part: configure the library with a website of the relay, open the chat
        Crisp.configure(RuntimeEnvironment.getApplication(), System.getProperty("crisp.website", "demo-website"));
        final ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();

        // Print what the screen shows, and draw it, each time it changes, until the relay stops
        String shown = "";
        while (isUp(relay)) {
            shadowOf(Looper.getMainLooper()).idle();
            final String screen = describe(controller.get());
            if (!screen.equals(shown)) {
                System.out.println(screen);
                draw(controller.get().getWindow().getDecorView());
                shown = screen;
            }
            Thread.sleep(300);
        }
        controller.pause().stop().destroy();
    }

    private static boolean isUp(URI relay) {
        try (Socket socket = new Socket(relay.getHost(), relay.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String describe(Activity activity) {
        final StringBuilder screen = new StringBuilder("----- chat screen (" + SCREENSHOT + ") -----\nheader: ");
        screen.append(String.join(" | ", texts(activity.findViewById(R.id.crisp_fragment_header_placeholder), new ArrayList<>())));
        final RecyclerView list = activity.findViewById(R.id.crisp_fragment_messages);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            final boolean visitor = (((LinearLayoutCompat) row.findViewById(R.id.crisp_message_line)).getGravity() & Gravity.END) == Gravity.END;
            screen.append(visitor ? "\n      visitor > " : "\n   operator < ").append(String.join(" | ", texts(row, new ArrayList<>())));
        }
        final EditText field = activity.findViewById(R.id.crisp_chat_field);
        screen.append("\nfield: ").append(field.getHint()).append(field.isEnabled() ? "" : " (disabled)");
        return screen.toString();
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view != null && view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString().replace('\n', ' '));
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static void draw(View root) throws IOException {
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
