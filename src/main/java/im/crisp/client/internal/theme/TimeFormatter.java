package im.crisp.client.internal.theme;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import im.crisp.client.R;

import java.util.Date;

/**
 * Formats durations and past dates in words, from the {@code crisp_time_*} resources.
 */
public final class TimeFormatter
{
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private TimeFormatter()
    {
    }

    /**
     * Format a duration in words, e.g. "a few seconds", "5 minutes", "1 hour" or "2 days".
     * The largest whole unit is used, rounded down.
     */
    @NonNull
    public static String formatDuration(@NonNull final Context context, final long milliseconds)
    {
        final Resources resources = context.getResources();
        if (milliseconds < MINUTE) {
            return resources.getString(R.string.crisp_time_seconds);
        } else if (milliseconds < HOUR) {
            final int minutes = (int) (milliseconds / MINUTE);
            return resources.getQuantityString(R.plurals.crisp_time_minutes, minutes, minutes);
        } else if (milliseconds < DAY) {
            final int hours = (int) (milliseconds / HOUR);
            return resources.getQuantityString(R.plurals.crisp_time_hours, hours, hours);
        }
        final int days = (int) Math.min(milliseconds / DAY, Integer.MAX_VALUE);
        return resources.getQuantityString(R.plurals.crisp_time_days, days, days);
    }

    /**
     * Format a date relative to now, e.g. "just now", "5 minutes ago", "yesterday" or
     * "3 days ago". Dates in the future count as now.
     */
    @NonNull
    public static String formatDate(@NonNull final Context context, @NonNull final Date date)
    {
        final long elapsed = System.currentTimeMillis() - date.getTime();
        if (elapsed < MINUTE) {
            return context.getString(R.string.crisp_time_just_now);
        } else if (elapsed >= DAY && elapsed < 2 * DAY) {
            return context.getString(R.string.crisp_time_yesterday);
        }
        return context.getString(R.string.crisp_time_ago, formatDuration(context, elapsed));
    }
}
