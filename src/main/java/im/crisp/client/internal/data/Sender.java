/*
 * Models the author of a message, identified by a user id or by a SenderType, or by both.
 * Operator.fromSender reads the id, type, nickname and avatar to build an Operator. A WEBSITE
 * sender that has no id gets a fixed website id there. Any other sender without an id yields no
 * Operator. equals matches senders on a shared id or a shared type.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Objects;

/**
 * Instance of Sender data model.
 * Also includes a {@link SenderType} enum.
 */

public final class Sender {

  @SerializedName("user_id")
  @Nullable
  private String userId;
  @SerializedName("type")
  @Nullable
  private SenderType type;
  @SerializedName("avatar")
  @Nullable
  private URL avatar;
  @SerializedName("nickname")
  @Nullable
  private String nickname;

  public Sender(
      @NonNull final String userId,
      @Nullable final String nickname,
      @Nullable final SenderType type,
      @Nullable final URL avatar
  ) {
    this.userId = userId;
    this.nickname = nickname;
    this.type = type;
    this.avatar = avatar;
  }

  /**
   * This constructor leaves userId null, so Operator.fromSender gives an Operator only when type
   * is WEBSITE.
   */
  public Sender(
      @NonNull final SenderType type,
      @Nullable String nickname,
      @Nullable final URL avatar
  ) {
    this.type = type;
    this.nickname = nickname;
    this.avatar = avatar;
  }

  public Sender(
      @NonNull final String userId,
      @Nullable final String nickname,
      @Nullable final URL avatar
  ) {
    // The type stays null, so equals can match this sender only on userId.
    this(userId, nickname, null, avatar);
  }

  @NonNull
  public static Sender createWebsiteSender() {
    return new Sender(SenderType.WEBSITE, null, null);
  }

  @Nullable
  public String getUserId() {
    return userId;
  }

  @Nullable
  public URL getAvatar() {
    return avatar;
  }

  @Nullable
  public String getNickname() {
    return nickname;
  }

  @Nullable
  public SenderType getType() {
    return type;
  }

  @Override
  public boolean equals(
      @Nullable final Object obj
  ) {
    // Two senders are equal when both have the same non-null userId or both have the same non-null
    // type. Example: two PARTICIPANT senders with ids "a" and "b" are equal through their type.
    return super.equals(obj) || (obj instanceof Sender && (
        (userId != null && ((Sender) obj).userId != null && Objects.equals(userId, ((Sender) obj).userId)) ||
            (type != null && ((Sender) obj).type != null && Objects.equals(type, ((Sender) obj).type))));
  }

  /**
   * Gson writes these constants as "website" and "participant".
   */
  public enum SenderType {
    @SerializedName("website") WEBSITE,
    @SerializedName("participant") PARTICIPANT,
  }
}
