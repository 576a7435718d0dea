/*
 * Holds one chat session's UI state for Gson: scroll position, draft text, current operator,
 * maximized flag, and the nested Alert and Intent. Alert and Intent start null. init creates both,
 * and the other setters create whichever is missing on first use. Reads treat a missing Alert as
 * nothing shown, a missing identity as PROVIDED_OR_NOT_REQUIRED and a missing Intent as no
 * feedback. Alert setters take an "is hidden" flag, so passing true hides the alert.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class SessionState {

  @SerializedName("scroll")
  private float scroll;
  @SerializedName("textarea")
  @Nullable
  private String textarea;
  @SerializedName("operator")
  @Nullable
  private Sender operator;
  @SerializedName("maximized")
  private boolean maximized;
  @SerializedName("alert")
  @Nullable
  private Alert alert;
  @SerializedName("intent")
  @Nullable
  private Intent intent;
  // Non Persistent
  @SerializedName("isBottomScrollPosition")
  private transient boolean bottomScrollPosition;
  @SerializedName("showGame")
  private transient boolean showGame;

  /**
   * Initializes warn reply {@link Alert} and {@link Intent}
   *
   * @param isWarnReplyActivated Generic setter on whether or not to display warn reply {@link Alert}.
   * @param identityType         Type of identity requirement.
   */
  public void init(
      final boolean isWarnReplyActivated,
      final Intent.IdentityType identityType
  ) {
    // Both objects are replaced, so any earlier feedback or identity is dropped. Warn reply is
    // shown only when activated, and email invalid always starts hidden.
    this.alert = new Alert(isWarnReplyActivated);
    this.intent = new Intent(identityType);
  }

  /**
   * This becomes true after init, or once resetAlertAndIntent has created both objects. A lone
   * setIdentity or setFeedback call creates only the Intent.
   */
  public boolean isInitialized() {
    return alert != null && intent != null;
  }

  public boolean isIdentityRequired() {
    return getIdentity() != Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
  }

  /**
   * Indicates if the {@link Alert} for the notification "Your email is incorrect"
   * has been shown to the user or not.
   *
   * @return Boolean value indicating whether the {@link Alert} with the notification
   * "Your email is incorrect" has been shown to the user or not.
   */
  public boolean isEmailInvalidAlertShown() {
    return alert != null && alert.isEmailInvalidShown();
  }

  public boolean isWarnReplyShown() {
    return alert != null && alert.isWarnShown();
  }

  /**
   * Resets the alert and intent state locally.
   */
  public void resetAlertAndIntent() {
    // A new Alert(false) hides every alert. On an existing Alert, passing true hides warn reply
    // and email invalid, while waitReply and newMessages keep their values.
    if (alert == null) {
      alert = new Alert(false);
    } else {
      alert.setWarnReply(true);
      alert.setEmailInvalid(true);
    }
    // If an Intent already exists, only its identity is reset, so its feedback and game values
    // survive.
    if (intent == null) {
      intent = new Intent(Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED);
    } else {
      intent.identity = Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
    }
  }

  /**
   * A new Alert here has warn reply hidden and email invalid shown. On an existing Alert, passing
   * false shows email invalid and leaves warn reply as it was.
   */
  public void setAlertWithoutWarn() {
    if (alert == null) {
      alert = new Alert(false, true);
    } else {
      alert.setEmailInvalid(false);
    }
  }

  @NonNull
  public Intent.IdentityType getIdentity() {
    // A null Intent or a null identity, such as after setFeedback created the Intent, both read as
    // PROVIDED_OR_NOT_REQUIRED.
    return intent != null && intent.identity != null ? intent.identity : Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
  }

  public void setIdentity(
      @NonNull final Intent.IdentityType identityType
  ) {
    if (intent == null) {
      // The identity constructor leaves feedback null, so hasFeedback stays false until
      // setFeedback is called.
      intent = new Intent(identityType);
    } else {
      intent.identity = identityType;
    }
  }

  /**
   * Gets the feedback state of the current session.
   *
   * @return The {@link Intent.FeedbackState} state of the feedback. May be null if no feedback provided.
   */
  @Nullable
  public Intent.FeedbackState getFeedback() {
    // Null here means either no Intent or no feedback yet. The has and is checks below all derive
    // from this value.
    return intent != null ? intent.feedback : null;

  }

  public boolean hasFeedback() {
    return getFeedback() != null;
  }

  public boolean isFeedbackDefault() {
    return getFeedback() == Intent.FeedbackState.DEFAULT;
  }

  public boolean isFeedbackDefaultOrRate() {
    final Intent.FeedbackState feedback = getFeedback();
    // This is false when no feedback exists yet (null) and for IGNORE and SUBMITTED.
    return feedback == Intent.FeedbackState.DEFAULT || feedback == Intent.FeedbackState.RATE;
  }

  public boolean isFeedbackSubmitted() {
    return getFeedback() == Intent.FeedbackState.SUBMITTED;
  }

  public void setFeedback(@NonNull final Intent.FeedbackState feedbackState) {
    if (intent == null) {
      // The feedback constructor leaves identity null, which getIdentity reads as
      // PROVIDED_OR_NOT_REQUIRED.
      intent = new Intent(feedbackState);
    } else {
      intent.feedback = feedbackState;
    }
  }

  /**
   * Gson stores each visibility as "show" or "hide". warnReply and emailInvalid are nullable, and
   * null reads as not shown.
   */
  public static final class Alert {

    @SerializedName("wait_reply")
    private AlertVisibility waitReply;
    @SerializedName("new_messages")
    private AlertVisibility newMessages;
    @SerializedName("warn_reply")
    @Nullable
    private AlertVisibility warnReply;
    @SerializedName("email_invalid")
    @Nullable
    private AlertVisibility emailInvalid;

    private Alert(final boolean isWarnReplyActivated) {
      this(isWarnReplyActivated, false);
    }

    private Alert(final boolean isWarnReplyActivated, final boolean isEmailInvalid) {
      waitReply = AlertVisibility.HIDE;
      newMessages = AlertVisibility.HIDE;

      // The flags mean "shown": true gives SHOW. The setters below use the opposite meaning.
      warnReply = isWarnReplyActivated ? AlertVisibility.SHOW : AlertVisibility.HIDE;
      emailInvalid = isEmailInvalid ? AlertVisibility.SHOW : AlertVisibility.HIDE;
    }

    public boolean isWarnShown() {
      return warnReply != null && warnReply == AlertVisibility.SHOW;
    }

    /**
     * true hides and false shows. Example: setWarnReply(false) makes isWarnShown return true.
     */
    public void setWarnReply(final boolean isHidden) {
      warnReply = isHidden ? AlertVisibility.HIDE : AlertVisibility.SHOW;
    }

    public boolean isEmailInvalidShown() {
      return emailInvalid != null && emailInvalid == AlertVisibility.SHOW;
    }

    public void setEmailInvalid(final boolean isHidden) {
      emailInvalid = isHidden ? AlertVisibility.HIDE : AlertVisibility.SHOW;
    }

    public enum AlertVisibility {
      @SerializedName("show") SHOW,
      @SerializedName("hide") HIDE,
    }
  }

  /**
   * Holds the identity requirement, game status and feedback state. Each constructor sets only one
   * field, and the others stay null until set.
   */
  public static final class Intent {

    @SerializedName("identity")
    @Nullable
    private IdentityType identity;

    @SerializedName("game")
    @Nullable
    private GameStatus game;

    @SerializedName("feedback")
    @Nullable
    private FeedbackState feedback;

    private Intent(@NonNull final IdentityType identityType) {
      this.identity = identityType;
    }

    private Intent(@NonNull final FeedbackState feedbackState) {
      this.feedback = feedbackState;
    }

    public enum IdentityType {
      UNDECIDED,
      EMAIL,
      PHONE,
      PROVIDED_OR_NOT_REQUIRED,
    }

    public enum GameStatus {
      POSSIBLE,
      ALREADY_PLAYED_OR_DECLINED,
    }

    public enum FeedbackState {
      DEFAULT,
      RATE,
      IGNORE,
      SUBMITTED;

      /**
       * Maps a state to its lowercase name. DEFAULT keeps the starting "default", so RATE gives
       * "rate" and DEFAULT gives "default". A null argument throws NullPointerException at the
       * switch.
       */
      @NonNull
      public static String getPickValue(
          @NonNull final FeedbackState feedback) {
        String value = "default";
        switch (feedback) {
          case RATE:
            value = "rate";
            break;
          case IGNORE:
            value = "ignore";
            break;
          case SUBMITTED:
            value = "submitted";
            break;
          case DEFAULT:
            break;
        }
        return value;
      }
    }
  }
}
