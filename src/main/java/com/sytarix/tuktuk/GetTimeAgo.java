/*
 * Turns an epoch timestamp into a short English phrase relative to the current clock, returning
 * null for a time that is in the future or not positive.
 */
package com.sytarix.tuktuk;

import android.content.Context;

public class GetTimeAgo {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    // Timestamps below 10^12 are taken as seconds and converted to milliseconds
    public static String getTimeAgo(long time, Context ctx)
    {
        // For example, a seconds value of 1234 becomes 1234000 milliseconds.
        if (time < 1000000000000L)
        {
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0)
        {
            return null;
        }

        long diff = now - time;
        if (diff < MINUTE_MILLIS)
        {
            return "right now";
        } else if (diff < 2 * MINUTE_MILLIS)
        {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS)
        {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS)
        {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS)
        {
            // Division truncates: a gap of 170 minutes gives "2 hours ago", and gaps of 90 to 119
            // minutes give "1 hours ago".
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS)
        {
            return "yesterday";
        } else
        {
            return diff / DAY_MILLIS + " days ago";
        }
    }
}
