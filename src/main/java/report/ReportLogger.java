package report;

import android.util.Log;

import java.util.Arrays;

/**
 * The logcat sink beside RealmLogger. Callers build their messages by concatenation, so a message
 * is logged as it is (never formatted) and any extra arguments are appended.
 */
public class ReportLogger {
    private static final String TAG = "PadHelper";

    private static String text(String msg, Object... args) {
        return args.length == 0 ? msg : msg + " " + Arrays.toString(args);
    }

    public static void debug(String msg, Object... args) {
        Log.d(TAG, text(msg, args));
    }

    public static void info(String msg, Object... args) {
        Log.i(TAG, text(msg, args));
    }

    public static void error(String msg, Object... args) {
        Log.e(TAG, text(msg, args));
    }

    public static void errorWithThrowable(Throwable throwable, String msg, Object... args) {
        Log.e(TAG, text(msg, args), throwable);
    }

    public static void warningWithThrowable(Throwable throwable, String msg, Object... args) {
        Log.w(TAG, text(msg, args), throwable);
    }
}
