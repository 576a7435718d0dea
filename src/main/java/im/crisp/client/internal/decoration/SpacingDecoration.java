package im.crisp.client.internal.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.utils.DimenUtils;

/**
 * Spaces the items of a horizontal list apart: each item after the first is shifted along by the
 * spacing.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacingDp;

    /**
     * @param spacingDp Space between two items, in density-independent pixels.
     */
    public SpacingDecoration(int spacingDp) {
        this.spacingDp = spacingDp;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = DimenUtils.dpToPx(view.getContext(), spacingDp);
        }
    }
}
