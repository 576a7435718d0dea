package im.crisp.client.internal.theme;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * A weak reference to a listener, equal to another one when both hold the same listener.
 */
public final class ListenerRef<T> extends WeakReference<T> {

    public ListenerRef(@NonNull T referent) {
        super(referent);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj == this || (obj instanceof ListenerRef && get() != null && get() == ((ListenerRef<?>) obj).get());
    }

    @Override
    public int hashCode() {
        final T referent = get();
        return referent != null ? System.identityHashCode(referent) : 0;
    }
}
