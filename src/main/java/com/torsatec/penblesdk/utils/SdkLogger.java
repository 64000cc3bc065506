/*
 * Writes SDK log messages to a LogPrinter, which by default prints through android.util.Log. Each
 * public method adds the "PenBleSDK-" prefix to the tag and passes a priority to log. log applies
 * the enabled switch and the minLevel filter, formats the text, and appends any stack trace. The
 * result is printed one line at a time.
 */
package com.torsatec.penblesdk.utils;

import android.util.Log;

public class SdkLogger {
    private static LogPrinter defaultPrinter = new LogPrinter() {
        @Override
        public void print(int priority, String tag, String content) {
            Log.println(priority, tag, content);
        }
    };

    /**
     * Messages with a lower priority are dropped; for example, setting minLevel to Log.WARN drops
     * verbose, debug and info messages.
     */
    public static int minLevel = Log.VERBOSE;
    private static LogPrinter printer = defaultPrinter;

    /**
     * Off by default, so nothing is printed until this is set to true.
     */
    public static boolean enabled = false;

    private static String format(String content, Object... params) {
        // String.format runs only when arguments are given, so a message containing '%' but no
        // arguments is printed unchanged.
        if (params.length != 0) {
            content = String.format(content, params);
        }
        return content;
    }

    private static void printLines(int priority, String tag, String content) {
        // Each line is printed as a separate call, so multi-line messages and stack traces keep
        // their line breaks.
        for (String line : content.split("\n")) {
            printer.print(priority, tag, line);
        }
    }

    private static void log(String tag, int priority, Throwable t, String content, Object... params) {
        if (!enabled) {
            return;
        }
        if (priority < minLevel) {
            return;
        }
        content = format(content, params);
        // Empty text with a throwable prints just the stack trace; empty text without one prints
        // nothing.
        if (content == null || content.length() == 0) {
            if (t == null) {
                return;
            }
            content = Log.getStackTraceString(t);
        } else if (t != null) {
            content = content + "\n" + Log.getStackTraceString(t);
        }
        printLines(priority, tag, content);
    }

    public static void verbose(String tag, String content, Object... params) {
        log("PenBleSDK-" + tag, Log.VERBOSE, null, content, params);
    }

    public static void info(String tag, String content, Object... params) {
        log("PenBleSDK-" + tag, Log.INFO, null, content, params);
    }

    public static void debug(String tag, String content, Object... params) {
        log("PenBleSDK-" + tag, Log.DEBUG, null, content, params);
    }

    public static void warn(String tag, String content, Object... params) {
        log("PenBleSDK-" + tag, Log.WARN, null, content, params);
    }

    public static void warn(String tag, Throwable t) {
        // The message can be null, in which case only the stack trace is printed.
        log("PenBleSDK-" + tag, Log.WARN, t, t.getMessage());
    }

    public static void warn(String tag, Throwable t, String content, Object... params) {
        log("PenBleSDK-" + tag, Log.WARN, t, content, params);
    }

    public static void error(String tag, String content, Object... params) {
        log("PenBleSDK-" + tag, Log.ERROR, null, content, params);
    }

    public static void error(String tag, Throwable t) {
        log("PenBleSDK-" + tag, Log.ERROR, t, t.getMessage());
    }

    public static void error(String tag, Throwable t, String content, Object... params) {
        log("PenBleSDK-" + tag, Log.ERROR, t, content, params);
    }

    public interface LogPrinter {
        void print(int priority, String tag, String content);
    }
}
