package im.crisp.client.internal.theme;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Fragment state checks.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * @return whether the fragment is added, not detached, and has a context.
     */
    public static boolean isAttached(@NonNull Fragment fragment) {
        return fragment.isAdded() && !fragment.isDetached() && fragment.getContext() != null;
    }
}
