/*
 * Builds the "session:set_nickname" event, whose one payload field is the given nickname under the
 * key "nickname".
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the visitor's nickname.
 */
public final class NicknameUpdate extends OutboundEvent {
    @SerializedName("nickname")
    private final String nickname;

    public NicknameUpdate(@NonNull String nickname) {
        super("session:set_nickname");
        this.nickname = nickname;
    }
}
