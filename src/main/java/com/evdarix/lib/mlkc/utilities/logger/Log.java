/*
 * Mirrors android.util.Log's level methods and routes each message through log. log builds one
 * text with an optional stack trace, prints it to logcat, and appends it to FileLogger's file once
 * FileLogger reports a log file path. Verbose and debug both map to the file logger's DEBUG type.
 */
package com.evdarix.lib.mlkc.utilities.logger;

import androidx.annotation.Nullable;

/**
 * Front door for the library logs: every line goes to logcat and, once FileLogger.init has run,
 * to the daily log file that the support e-mail attaches.
 */
public final class Log {

    private Log() {
    }

    public static void v(@Nullable String tag, @Nullable String msg) {
        log(android.util.Log.VERBOSE, FileLogger.LogType.DEBUG, tag, msg, null);
    }

    public static void d(@Nullable String tag, @Nullable String msg) {
        log(android.util.Log.DEBUG, FileLogger.LogType.DEBUG, tag, msg, null);
    }

    public static void i(@Nullable String tag, @Nullable String msg) {
        log(android.util.Log.INFO, FileLogger.LogType.INFO, tag, msg, null);
    }

    public static void w(@Nullable String tag, @Nullable String msg) {
        log(android.util.Log.WARN, FileLogger.LogType.WARNING, tag, msg, null);
    }

    public static void w(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        log(android.util.Log.WARN, FileLogger.LogType.WARNING, tag, msg, tr);
    }

    public static void e(@Nullable String tag, @Nullable String msg) {
        log(android.util.Log.ERROR, FileLogger.LogType.ERROR, tag, msg, null);
    }

    public static void e(@Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        log(android.util.Log.ERROR, FileLogger.LogType.ERROR, tag, msg, tr);
    }

    private static void log(int priority, FileLogger.LogType type, @Nullable String tag, @Nullable String msg, @Nullable Throwable tr) {
        // String.valueOf turns a null message or tag into "null", because println rejects a null
        // message.
        String text = String.valueOf(msg);
        if (tr != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, String.valueOf(tag), text);

        // logToFile writes to logcat too, so it is only called when there is a file to write to
        if (FileLogger.INSTANCE.getLogFilePath() != null) {
            // File lines are prefixed "tag :: ", so a null tag shows up as "null :: ...".
            FileLogger.INSTANCE.logToFile(type, tag + " :: " + text);
        }
    }
}
