package com.taltafen.mini.util;

/**
 * The default statistics range, this month up to the end of today, in epoch milliseconds. The
 * callers know each end under several names.
 */
public class DateRangeUtil {

    public static long getStartTime() {
        return DateUtils.startOfCurrentMonth().getTime();
    }

    public static long getEndTime() {
        return DateUtils.endOfDay().getTime();
    }

    public static long defaultStartTime() {
        return getStartTime();
    }

    public static long defaultEndTime() {
        return getEndTime();
    }

    public static long getDefaultStartTime() {
        return getStartTime();
    }

    public static long getDefaultEndTime() {
        return getEndTime();
    }

    public static long getRangeStart() {
        return getStartTime();
    }

    public static long getRangeEnd() {
        return getEndTime();
    }

    /**
     * Midnight at the start of the day of timeMillis.
     */
    public static long startOfDay(long timeMillis) {
        return DateUtils.startOfDay(new java.util.Date(timeMillis)).getTime();
    }

    public static long toTimeMillis(long timeMillis) {
        return startOfDay(timeMillis);
    }
}
