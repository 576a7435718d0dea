package im.crisp.client;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import im.crisp.client.internal.fragments.ChatFragment;
import im.crisp.client.internal.theme.Strings;

/**
 * The chat screen, which a host app opens once {@link Crisp#configure} has been called.
 */
public final class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme follows the colour of the latest settings, before any view is made.
        setTheme(Strings.getNoActionBarStyle(this));
        super.onCreate(savedInstanceState);
        // The fragment manager restores the chat fragment after a configuration change
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ChatFragment())
                    .commit();
        }
    }
}
