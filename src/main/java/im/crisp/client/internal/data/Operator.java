package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.json.GsonHolder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
 * The Serializable form is one JSON string written by writeObject, so the Gson field names define
 * the stored format.
 */
public final class Operator implements Serializable {

  static final long serialVersionUID = 1L;
  /**
   * Sentinel user id given to website senders that have no user id. isWebsiteOperator recognises
   * an operator only by this value.
   */
  private static final String WEBSITE_USER_ID = "¯\\_(ツ)_/¯";

  @SerializedName("user_id")
  @NonNull
  private String userId; // Unique reference identifier for Operator user
  @SerializedName("avatar")
  @Nullable
  private URL avatar;
  @SerializedName("nickname")
  @Nullable
  private String nickname; // Operator user nickname displayed
  @SerializedName("timestamp")
  @NonNull
  private Date timestamp;

  private Operator(
      @NonNull final String userId,
      @NonNull final Date timestamp,
      @Nullable final String nickname,
      @Nullable final URL avatar
  ) {
    this.userId = userId;
    this.avatar = avatar;
    this.nickname = nickname;
    this.timestamp = timestamp;
  }

  /** Create an {@link Operator} from the given {@link Sender}.
   *
   * @param sender The object from which the Operator user data to extract.
   *
   * @return A newly created Operator object. May be null if sender is null, or if it has no user id
   * and is not a website sender.
   */
  @Nullable
  public static Operator fromSender(@Nullable final Sender sender) {
    if (sender == null) {
      return null;
    }
    String userId = sender.getUserId();
    final Sender.SenderType senderType = sender.getType();

    if (null == userId) {
      if (Sender.SenderType.WEBSITE.equals(senderType)) {
        userId = WEBSITE_USER_ID;
      }
    }

    Operator operator = null;
    if (userId != null) {
      // The timestamp is when this Operator was built, not a value taken from the sender.
      operator = new Operator(userId, new Date(), sender.getNickname(), sender.getAvatar());
    }

    return operator;
  }

  /**
   * Implement custom {@link Serializable} strategy.
   * We simply write our object as a JSON string.
   *
   * @param out The stream to write the object to.
   * @throws IOException If writing failed.
   */
  private void writeObject(final ObjectOutputStream out) throws IOException {
    // writeUTF throws if the JSON's modified UTF-8 form exceeds 65535 bytes.
    out.writeUTF(GsonHolder.getGson().toJson(this));
  }

  /**
   * Implement custom {@link Serializable} strategy.
   * We simply read our object as a JSON string.
   *
   * @param in The stream to read the object from.
   * @throws IOException        If reading failed.
   * @throws JsonParseException If parsing failed.
   */
  private void readObject(final ObjectInputStream in) throws IOException, JsonParseException {
    // Gson builds a separate instance, so its fields are copied into the one being deserialized.
    final Operator parsed = GsonHolder.getGson().fromJson(in.readUTF(), Operator.class);
    avatar = parsed.avatar;
    nickname = parsed.nickname;
    timestamp = parsed.timestamp;
    userId = parsed.userId;
  }

  public boolean isWebsiteOperator() {
    return WEBSITE_USER_ID.equals(userId);
  }

  @NonNull
  public String getUserId() {
    return userId;
  }

  @Nullable
  public String getNickname() {
    return nickname;
  }

  @NonNull
  public String getFirstName() {
    if (nickname == null) {
      return "?";
    }
    // Trailing empty parts are dropped. "Ann Lee" gives "Ann", a nickname of only spaces gives no
    // parts, and one starting with a space gives an empty first part.
    final String[] parts = nickname.split(" ", 0);
    if (parts.length == 0) {
      return "?";
    } else {
      return parts[0];
    }
  }

  @Nullable
  public URL getAvatar() {
    return avatar;
  }
}
