package com.ralsalia.fmradio.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The message is formatted with String.format only when
 * arguments are given, so a message holding a bare '%' is logged as it is.
 */
public class LogUtils {

    private static String format(String msg, Object... args) {
        return (args == null || args.length == 0) ? msg : String.format(msg, args);
    }

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void i(String tag, Throwable tr, String msg, Object... args) {
        Log.i(tag, format(msg, args), tr);
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void e(String tag, Throwable tr, String msg, Object... args) {
        Log.e(tag, format(msg, args), tr);
    }
}
