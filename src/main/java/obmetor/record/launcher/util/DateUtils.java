package obmetor.record.launcher.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Format timestamp in pattern "yyyyMMddHHmmss".
     */
    public static String formatTimestamp(long ts) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. This
        // one uses the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(ts);
    }

    /**
     * Format timestamp with GMT0 in pattern "yyyyMMddHHmmss".
     */
    public static String formatTimestampGmt(long ts) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // Pinned to UTC so a timestamp gives the same string on every device.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return formatter.format(ts);
    }

    /**
     * Format minute with GMT0.
     */
    public static String formatMinuteGmt(long ts) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // For example, ts 0 gives "1970-01-01 00:00".
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return formatter.format(ts);
    }

    /**
     * Format minute in the default time zone.
     */
    public static String formatMinute(long ts) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(ts);
    }

}
