/*
 * Hosts a two-tab picker in which a segmented toggle switches between a smileys pane and a GIFs
 * pane. Each pane is a child fragment placed in its own FrameLayout. Both children are added
 * together on first creation and stay alive, so switching tabs only changes which placeholder is
 * visible, driven by the selectedTab field. onCreateView binds the views, adds the children,
 * checks the smileys button, and applies visibility and theme colors before it installs the toggle
 * listener.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatManager;
import im.crisp.client.internal.theme.ColorUtils;
import im.crisp.client.internal.theme.Strings;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;

public final class MediaFragment extends BaseFragment {

    private CrispSegmentedButton mediaToggle;
    private MaterialButton smileysButton;
    private MaterialButton gifsButton;
    private FrameLayout smileysPlaceholder;
    private FrameLayout gifsPlaceholder;
    /**
     * The tab whose placeholder is shown. updatePlaceholderVisibility reads it, and the toggle
     * listener is the only code that writes it.
     */
    private MediaTab selectedTab = MediaTab.SMILEYS;

    @Override
    @NonNull
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mediaToggle = view.findViewById(R.id.crisp_media_toggle_button);
        smileysButton = view.findViewById(R.id.crisp_media_smileys_button);
        gifsButton = view.findViewById(R.id.crisp_media_gifs_button);
        smileysPlaceholder = view.findViewById(R.id.crisp_fragment_smileys_placeholder);
        gifsPlaceholder = view.findViewById(R.id.crisp_fragment_gifs_placeholder);

        // Child fragments are restored by the fragment manager after a configuration change
        if (savedInstanceState == null) {
            addTabFragments();
        }

        // The toggle is checked before setupListeners runs, so this call cannot reach the listener
        // and selectedTab keeps its current value.
        mediaToggle.check(R.id.crisp_media_smileys_button);
        updatePlaceholderVisibility();
        updateButtonStyles(requireContext());
        setupListeners();

        return view;
    }

    @Override
    protected void disableChatInput() {
        // Broadcasts a connection-changed event with false through ChatManager instead of touching
        // an input view here.
        ChatManager.getInstance().broadcastConnectionChanged(false);
    }

    @LayoutRes
    @Override
    protected int getLayoutResId() {
        return R.layout.crisp_fragment_media;
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        // A checked id that matches neither button leaves selectedTab unchanged, but visibility is
        // still reapplied.
        mediaToggle.setOnButtonCheckedListener((checkedId) -> {
            if (checkedId == R.id.crisp_media_smileys_button) {
                selectedTab = MediaTab.SMILEYS;
            } else if (checkedId == R.id.crisp_media_gifs_button) {
                selectedTab = MediaTab.GIFS;
            }
            updatePlaceholderVisibility();
        });
    }

    private void addTabFragments() {
        // Both children go into one transaction so they are added together. commit is
        // asynchronous, so the children attach after this method returns.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        SmileysFragment smileys = new SmileysFragment();
        transaction.add(R.id.crisp_fragment_smileys_placeholder, smileys);
        GifsFragment gifs = new GifsFragment();
        transaction.add(R.id.crisp_fragment_gifs_placeholder, gifs);
        transaction.commit();
    }

    /**
     * Both buttons share the same tint and text color lists, so they always match each other. Only
     * their labels differ.
     */
    private void updateButtonStyles(@NonNull Context context) {
        ColorStateList buttonTint = ColorUtils.getTintList(context);
        ColorStateList textColor = ColorUtils.getTextColorList(context);

        smileysButton.setBackgroundTintList(buttonTint);
        smileysButton.setTextColor(textColor);
        smileysButton.setText(Strings.Labels.getSmileysPicker(context));

        gifsButton.setBackgroundTintList(buttonTint);
        gifsButton.setTextColor(textColor);
        gifsButton.setText(Strings.Labels.getGifsPicker(context));
    }

    private void updatePlaceholderVisibility() {
        // Hides the other pane before showing the chosen one, so exactly one placeholder is
        // visible after either branch.
        switch (selectedTab) {
            case SMILEYS:
                gifsPlaceholder.setVisibility(View.GONE);
                smileysPlaceholder.setVisibility(View.VISIBLE);
                break;
            case GIFS:
                smileysPlaceholder.setVisibility(View.GONE);
                gifsPlaceholder.setVisibility(View.VISIBLE);
                break;
        }
    }

    enum MediaTab {
        SMILEYS,
        GIFS,
    }
}
