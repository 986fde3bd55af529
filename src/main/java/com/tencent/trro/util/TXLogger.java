/*
 * Static logging front end over android.util.Log, with a minimum level and a console switch held
 * in static fields shared by every caller. Every public overload ends in writeLog, which filters
 * by both settings and then maps the level to a Log method. Format overloads build the string with
 * String.format before any filtering happens.
 */
package com.tencent.trro.util;

import android.util.Log;

public class TXLogger {
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int ASSERT = 5;
    /**
     * The default of DEBUG means VERBOSE messages are dropped until setLogLevel lowers the
     * threshold.
     */
    private static int sLogLevel = DEBUG;
    private static boolean sConsoleLogOpen = true;

    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    public static void setConsoleEnabled(boolean consoleEnabled) {
        sConsoleLogOpen = consoleEnabled;
    }

    private static void writeLog(int level, String TAG, String msg) {
        // With sLogLevel at WARN (3), an INFO (2) message fails 2 >= 3 and is dropped, while ERROR
        // (4) passes. Levels outside 0 to 5 that pass the check match no case and print nothing.
        if (sConsoleLogOpen && level >= sLogLevel) {
            switch (level) {
                case VERBOSE:
                    Log.v(TAG, msg);
                    break;
                case DEBUG:
                    Log.d(TAG, msg);
                    break;
                case INFO:
                    Log.i(TAG, msg);
                    break;
                case ERROR:
                // ASSERT shares the error output through Log.e.
                case ASSERT:
                    Log.e(TAG, msg);
                    break;
                case WARN:
                    Log.w(TAG, msg);
                    break;
            }
        }
    }


    public static void v(String TAG, String msg, Object... args) {
        // Formatting runs before the level check, so arguments are formatted even for messages
        // that are then dropped, and a bad format string throws at any level.
        v(TAG, String.format(msg, args));
    }
    public static void v(String TAG, String msg) {
        writeLog(VERBOSE, TAG, msg);
    }

    public static void d(String TAG, String msg) {
        writeLog(DEBUG, TAG, msg);
    }

    public static void d(String TAG, String msg, Object... args) {
        d(TAG, String.format(msg, args));
    }

    public static void i(String TAG, String msg, Object... args) {
        i(TAG, String.format(msg, args));
    }

    public static void i(String TAG, String msg) {
        writeLog(INFO, TAG, msg);
    }

    public static void w(String TAG, String msg, Object... args) {
        w(TAG, String.format(msg, args));
    }

    public static void w(String TAG, String msg) {
        writeLog(WARN, TAG, msg);
    }

    public static void e(String TAG, String msg, Object... args) {
        e(TAG, String.format(msg, args));
    }

    public static void e(String TAG, String msg) {
        writeLog(ERROR, TAG, msg);
    }

    /**
     * A Throwable argument selects this overload over the varargs one, because Java resolves
     * non-varargs overloads first. The stack trace is appended on a new line and logged at ERROR.
     */
    public static void e(String TAG, String msg, Throwable e) {
        e(TAG, msg + "\n" + Log.getStackTraceString(e));
    }
}
