package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * A toggle group where exactly one button is checked.
 */
public final class CrispSegmentedButton extends MaterialButtonToggleGroup {

    @Nullable
    private MaterialButtonToggleGroup.OnButtonCheckedListener checkedListener;

    public CrispSegmentedButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSingleSelection(true);
        setSelectionRequired(true);
    }

    /**
     * Sets the listener told when a button becomes checked, replacing the previous one; null
     * removes it.
     */
    public void setOnButtonCheckedListener(@Nullable OnButtonCheckedListener listener) {
        if (checkedListener != null) {
            removeOnButtonCheckedListener(checkedListener);
            checkedListener = null;
        }
        if (listener != null) {
            checkedListener = (group, checkedId, isChecked) -> {
                if (isChecked) {
                    listener.onButtonChecked(checkedId);
                }
            };
            addOnButtonCheckedListener(checkedListener);
        }
    }

    /**
     * Told when a button becomes checked.
     */
    public interface OnButtonCheckedListener {

        void onButtonChecked(int checkedId);
    }
}
