/*
 * Routes log calls through a bitmask level filter to Android's Log. Each level has an Object form,
 * which derives the tag from the object's class, a String-tag form, and a form that also takes a
 * Throwable. All of them end in log, which passes to logAndroid. LOG_LEVEL is shared static state,
 * so setLogLevel affects every caller at once. logConsole writes the same filtered messages to
 * standard output, adding a timestamp and a stack trace.
 */
package com.mobile.pokesite.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger {

    /**
     * Each level is a distinct bit, so LOG_LEVEL can enable any combination of levels.
     */
    private static final int LOG_VERBOSE = 1;
    private static final int LOG_DEBUG = 2;
    private static final int LOG_INFO = 4;
    private static final int LOG_WARN = 8;
    private static final int LOG_ERROR = 16;
    /**
     * 31 is 1+2+4+8+16, all five bits, so every level is logged by default.
     */
    private static int LOG_LEVEL = 31;

    /**
     * Pass a sum of level bits, for example 24 (WARN 8 + ERROR 16) to keep only warnings and
     * errors; 0 silences all output.
     */
    public static void setLogLevel(int LOG_LEVEL) {
        AppLogger.LOG_LEVEL = LOG_LEVEL;
    }

    public static void v(Object obj, String msg) {
        v(obj, msg, null);
    }

    public static void i(Object obj, String msg) {
        i(obj, msg, null);
    }

    public static void d(Object obj, String msg) {
        d(obj, msg, null);
    }

    public static void w(Object obj, String msg) {
        w(obj, msg, null);
    }

    public static void e(Object obj, String msg) {
        e(obj, msg, null);
    }

    /**
     * A String argument picks these overloads over the Object ones because String is the more
     * specific type, so the text itself becomes the tag rather than the class name String.
     */
    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void v(Object obj, String msg, Throwable t) {
        // getSimpleName is empty for anonymous classes, so the full binary name becomes the tag in
        // that case; a null obj throws NullPointerException.
        v((obj.getClass().getSimpleName().equals("")) ? obj.getClass().getName() : obj.getClass().getSimpleName(), msg, t);
    }

    public static void d(Object obj, String msg, Throwable t) {
        d((obj.getClass().getSimpleName().equals("")) ? obj.getClass().getName() : obj.getClass().getSimpleName(), msg, t);
    }

    public static void i(Object obj, String msg, Throwable t) {
        i((obj.getClass().getSimpleName().equals("")) ? obj.getClass().getName() : obj.getClass().getSimpleName(), msg, t);
    }

    public static void w(Object obj, String msg, Throwable t) {
        w((obj.getClass().getSimpleName().equals("")) ? obj.getClass().getName() : obj.getClass().getSimpleName(), msg, t);
    }

    public static void e(Object obj, String msg, Throwable t) {
        e((obj.getClass().getSimpleName().equals("")) ? obj.getClass().getName() : obj.getClass().getSimpleName(), msg, t);
    }

    public static void v(String tag, String message, Throwable t) {
        log(tag, LOG_VERBOSE, message, t);
    }

    public static void d(String tag, String message, Throwable t) {
        log(tag, LOG_DEBUG, message, t);
    }

    public static void i(String tag, String message, Throwable t) {
        log(tag, LOG_INFO, message, t);
    }

    public static void w(String tag, String message, Throwable t) {
        log(tag, LOG_WARN, message, t);
    }

    public static void e(String tag, String message, Throwable t) {
        log(tag, LOG_ERROR, message, t);
    }

    private static void log(String tag, int type, String message, Throwable t) {
        logAndroid(tag, type, message, t);
    }

    private static void logAndroid(String tag, int type, String message, Throwable t) {
        // type must be a single level bit: a value like 3 passes the mask test but matches no
        // case, so nothing is logged.
        if ((LOG_LEVEL & type) != 0) {
            switch (type) {
                case LOG_VERBOSE:
                    Log.v(tag, message, t);
                    break;
                case LOG_DEBUG:
                    Log.d(tag, message, t);
                    break;
                case LOG_INFO:
                    Log.i(tag, message, t);
                    break;
                case LOG_WARN:
                    Log.w(tag, message, t);
                    break;
                case LOG_ERROR:
                    Log.e(tag, message, t);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the throwable text by hand: its toString, one "at class in method:line" line per
     * frame, then the same for its direct cause only, not for deeper causes.
     */
    private static void logConsole(String tag, int type, String message, Throwable t) {
        if ((LOG_LEVEL & type) != 0) {
            StringBuffer sb = null;
            if (t!=null) {
                sb = new StringBuffer();
                StackTraceElement[] execElements = t.getStackTrace();
                sb.append(t.toString());
                sb.append("\n");
                if (execElements != null) {
                    for (StackTraceElement el: execElements) {
                        sb.append("  at " + el.getClassName() + " in " + el.getMethodName() + ":" + el.getLineNumber());
                        sb.append("\n");
                    }
                }

                if (t.getCause()!= null) {
                    sb.append("Caused by " + t.getCause().toString());
                    sb.append("\n");
                    StackTraceElement[] causeElements = t.getCause().getStackTrace();
                    for (StackTraceElement el: causeElements) {
                        sb.append("  at " + el.getClassName() + " in " + el.getMethodName() + ":" + el.getLineNumber());
                        sb.append("\n");
                    }
                }
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Each line holds the timestamp, the level name in parentheses, the tag in brackets,
            // the message and the trace text; an unrecognised type prints as Unknown.
            System.out.println(String.format("%s (%s): [%s] %s %s"
                    , format.format(new Date())
                    , (type == LOG_VERBOSE) ? "Verbose"
                    : ((type == LOG_DEBUG) ? "Debug"
                    : ((type == LOG_INFO) ? "Info"
                    : ((type == LOG_WARN) ? "Warn"
                    : ((type == LOG_ERROR) ? "Error"
                    : "Unknown"))))
                    , tag, message, ((t == null) ? "" : sb.toString())));
        }
    }
}
