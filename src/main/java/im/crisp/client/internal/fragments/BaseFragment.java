package im.crisp.client.internal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A fragment whose view is the layout it names.
 */
public abstract class BaseFragment extends Fragment {

    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        disableChatInput();
    }

    /**
     * @return the layout inflated as the fragment's view.
     */
    @LayoutRes
    protected abstract int getLayoutResId();

    /**
     * Hooks the view's listeners; does nothing here.
     */
    protected void setupListeners() {
    }

    /**
     * Called on resume, for a fragment that takes input from the chat field while it is shown;
     * does nothing here.
     */
    protected void disableChatInput() {
    }
}
