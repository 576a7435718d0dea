package im.crisp.client.internal.theme;

import androidx.annotation.NonNull;
import androidx.core.os.LocaleListCompat;

import im.crisp.client.internal.data.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Device locales and local message recognition.
 */
public final class LocaleHelper
{
    /** Fingerprint of the first local message (setup) */
    private static final long LOCAL_FINGERPRINT_FIRST = -10001L;

    /** Fingerprint of the last local message (feedback confirmation) */
    private static final long LOCAL_FINGERPRINT_LAST = -10006L;

    private LocaleHelper()
    {
    }

    /**
     * Get the device locales in preference order, as language tags such as "en-US", or only their
     * languages such as "en", without duplicates, when {@code languagesOnly} is set.
     */
    @NonNull
    public static List<String> getLocales(final boolean languagesOnly)
    {
        final LocaleListCompat localeList = LocaleListCompat.getAdjustedDefault();
        final List<String> locales = new ArrayList<>(localeList.size());
        for (int i = 0; i < localeList.size(); i++) {
            final String locale = languagesOnly ? localeList.get(i).getLanguage() : localeList.get(i).toLanguageTag();
            if (!locales.contains(locale)) {
                locales.add(locale);
            }
        }
        return locales;
    }

    /**
     * Tell whether the message is one built locally by the library (setup, contact request,
     * compose, feedback request or confirmation), from its reserved fingerprint.
     */
    public static boolean isLocalMessage(@NonNull final ChatMessage message)
    {
        final long fingerprint = message.getFingerprint();
        return fingerprint <= LOCAL_FINGERPRINT_FIRST && fingerprint >= LOCAL_FINGERPRINT_LAST;
    }
}
