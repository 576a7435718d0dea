package im.crisp.client.internal.avatar;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

import im.crisp.client.R;

/**
 * Loads an avatar into its image view, showing a placeholder until it is there.
 */
public final class AvatarTarget extends CustomViewTarget<ImageView, Drawable> {

    public AvatarTarget(@NonNull ImageView view) {
        super(view);
    }

    /**
     * Clears the view to the placeholder, before a new avatar loads.
     */
    public void prepare() {
        view.setImageResource(R.drawable.crisp_avatar_placeholder);
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        view.setImageDrawable(resource);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        prepare();
    }

    @Override
    protected void onResourceCleared(@Nullable Drawable placeholder) {
        prepare();
    }
}
