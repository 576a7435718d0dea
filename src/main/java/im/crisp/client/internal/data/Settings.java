/*
 * Holds website chat settings as public fields filled from JSON by Gson. DEFAULT_SETTINGS gives a
 * fallback instance whose values are set field by field in createDefault. A few helpers derive
 * answers from these fields: whether identification is required, which contact methods are
 * enabled, and whether every device locale is blocked. trimLocalesToLanguage rewrites
 * blockedLocales down to bare language codes. ContactMethod pairs each contact channel with a wire
 * value and a label that is localized when a Crisp context is available.
 */
package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.internal.theme.LocaleHelper;
import im.crisp.client.internal.theme.Strings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class Settings {

  /**
   * createDefault runs during class initialization. DEFAULT_TEXT is a compile-time constant, so it
   * is already set even though it is declared later. The instance is shared and its fields are
   * public, so changing them affects every user.
   */
  public static final Settings DEFAULT_SETTINGS = createDefault();
  public static final String DEFAULT_TEXT = "default";
  @SerializedName("activity_metrics")
  public boolean activityMetrics;
  @SerializedName("allowed_pages")
  public List<String> allowedPages;
  @SerializedName("availability_tooltip")
  public boolean availabilityTooltip;
  @SerializedName("blocked_countries")
  public List<String> blockedCountries;
  @SerializedName("blocked_ips")
  public List<String> blockedIps;
  @SerializedName("blocked_locales")
  public List<String> blockedLocales;
  @SerializedName("blocked_pages")
  public List<String> blockedPages;
  @SerializedName("check_domain")
  public boolean checkDomain;
  @SerializedName("color_theme")
  public Strings.ThemeColor colorTheme;
  @SerializedName("email_visitors")
  public boolean emailVisitors;
  @SerializedName("enrich")
  public boolean enrich;
  @SerializedName("file_transfer")
  public boolean fileTransfer;
  @SerializedName("force_identify")
  public boolean forceIdentify;
  @SerializedName("helpdesk_link")
  public boolean helpdeskLink;
  @SerializedName("helpdesk_only")
  public boolean helpdeskOnly;
  @SerializedName("hide_on_away")
  public boolean hideOnAway;
  @SerializedName("hide_on_mobile")
  public boolean hideOnMobile;
  @SerializedName("hide_vacation")
  public boolean hideVacation;
  @SerializedName("ignore_privacy")
  public boolean ignorePrivacy;
  @SerializedName("junk_filter")
  public boolean junkFilter;
  @SerializedName("last_operator_face")
  public boolean lastOperatorFace;
  @SerializedName("locale")
  public String locale;
  @SerializedName("logo")
  @Nullable
  public URL logo;
  @SerializedName("ongoing_operator_face")
  public boolean ongoingOperatorFace;
  @SerializedName("operator_privacy")
  public boolean operatorPrivacy;
  @SerializedName("phone_visitors")
  public boolean phoneVisitors;
  @SerializedName("position_reverse")
  public boolean positionReverse;
  @SerializedName("rating")
  public boolean rating;
  @SerializedName("status_health_dead")
  public boolean statusHealthDead;
  @SerializedName("text_theme")
  public String textTheme;
  @SerializedName("tile")
  public String tile;
  @SerializedName("transcript")
  public boolean transcript;
  @SerializedName("visitor_compose")
  public boolean visitorCompose;
  @SerializedName("wait_game")
  public boolean waitGame;
  @SerializedName("welcome_message")
  public String welcomeMessage;

  private static Settings createDefault() {
    final Settings settings = new Settings();
    settings.activityMetrics = true;
    // Each default list is an immutable empty list. trimLocalesToLanguage assigns a new list
    // instead of adding to it, so it also works on the defaults.
    settings.allowedPages = Collections.emptyList();
    settings.availabilityTooltip = false;
    settings.blockedCountries = Collections.emptyList();
    settings.blockedIps = Collections.emptyList();
    settings.blockedLocales = Collections.emptyList();
    settings.blockedPages = Collections.emptyList();
    settings.checkDomain = false;
    settings.colorTheme = Strings.ThemeColor.DEFAULT;
    settings.emailVisitors = true;
    settings.enrich = true;
    settings.fileTransfer = true;
    settings.forceIdentify = false;
    settings.helpdeskLink = true;
    settings.helpdeskOnly = false;
    settings.hideOnAway = false;
    settings.hideOnMobile = false;
    settings.hideVacation = false;
    settings.ignorePrivacy = false;
    settings.junkFilter = true;
    settings.lastOperatorFace = false;
    settings.locale = "";
    settings.logo = null;
    settings.ongoingOperatorFace = false;
    settings.operatorPrivacy = false;
    settings.phoneVisitors = false;
    settings.positionReverse = false;
    settings.rating = true;
    settings.statusHealthDead = true;
    settings.textTheme = DEFAULT_TEXT;
    settings.tile = "line-in-motion";
    settings.transcript = true;
    settings.visitorCompose = true;
    settings.waitGame = true;
    settings.welcomeMessage = DEFAULT_TEXT;
    return settings;
  }

  public boolean isHelpdeskLinkEnabled() {
    return helpdeskLink;
  }

  public boolean isHelpdeskOnly() {
    return helpdeskOnly;
  }

  public boolean isVisitorCompose() {
    return visitorCompose;
  }

  /**
   * The result inverts the stored flag, so the default operatorPrivacy = false reads as disabled,
   * meaning true.
   */
  public boolean isOperatorPrivacyDisabled() {
    return !operatorPrivacy;
  }

  public boolean isHideVacation() {
    return hideVacation;
  }

  public boolean hasVisitorContact() {
    return emailVisitors || phoneVisitors;
  }

  /**
   * forceIdentify alone is not enough. Example: forceIdentify true with emailVisitors and
   * phoneVisitors both false gives false.
   */
  public boolean requiresIdentify() {
    return hasVisitorContact() && forceIdentify;
  }

  @NonNull
  public EnumSet<ContactMethod> getContactMethods() {
    // Every call returns a new set, which is empty when both flags are off. EnumSet iterates in
    // declaration order, EMAIL then PHONE.
    final EnumSet<ContactMethod> contactMethods = EnumSet.noneOf(ContactMethod.class);
    if (emailVisitors) {
      contactMethods.add(ContactMethod.EMAIL);
    }
    if (phoneVisitors) {
      contactMethods.add(ContactMethod.PHONE);
    }

    return contactMethods;
  }

  public boolean isAllLocalesBlocked() {
    // The loop starts from true and stops at the first device locale missing from blockedLocales,
    // so an empty locale list gives true. Only the device locale is lowercased, so blocked entries
    // must already be lowercase. Example: blocked ["fr","de"] with locales ["fr","en"] gives
    // false.
    boolean allBlocked = true;

    final Iterator<String> localeListIterator = LocaleHelper.getLocales(true).iterator();
    while (allBlocked && localeListIterator.hasNext()) {
      if (!blockedLocales.contains(localeListIterator.next().toLowerCase(Locale.ROOT))) {
        allBlocked = false;
      }
    }

    return allBlocked;
  }

  public void trimLocalesToLanguage() {
    // Each entry keeps the text before its first hyphen, in order and without removing duplicates.
    // Example: ["pt-br","en-us","en-gb","fr"] becomes ["pt","en","en","fr"].
    final List<String> languages = new ArrayList<>(blockedLocales.size());

    for (String language : blockedLocales) {
      languages.add(language.split("-")[0]);
    }
    blockedLocales = languages;
  }

  public enum ContactMethod {

    EMAIL("email"),
    PHONE("phone");

    /**
     * This lowercase value is also the source of the fallback label.
     */
    private final String value;

    ContactMethod(@NonNull final String value) {
      this.value = value;
    }

    public final String getValue() {
      return value;
    }

    /**
     * With a context, both constants return a localized label. Without one, the value is
     * capitalized with the root locale, so "email" becomes "Email".
     */
    public final String getLabel() {
      final Context ctx = Crisp.getContext();
      if (ctx != null) {
        switch (this) {
          case EMAIL:
            return Strings.Labels.getIdentityPickEmail(ctx);
          case PHONE:
            return Strings.Labels.getIdentityPickPhone(ctx);
        }
      }

      return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }
  }
}
