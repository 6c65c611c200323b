/*
 * Routes every level through one private log method that writes to Android's log under the image
 * loader's tag. Debug output is dropped unless setDebugEnabled(true) was called. The flags are
 * volatile, so a change made on one thread is seen by the others.
 */
package app.imaging;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Logging helper with a global switch and an optional debug level.
 */
public final class Logger {

    private static volatile boolean sEnabled = true;

    /**
     * Enables <b>debug</b> logging
     */
    private static volatile boolean sDebugEnabled = false;

    public static void setDebugEnabled(boolean debugEnabled) {
        sDebugEnabled = debugEnabled;
    }

    public static void logDebug(String message, Object... args) {
        if (sDebugEnabled) log(Log.DEBUG, null, message, args);
    }

    public static void logError(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void logThrowable(Throwable throwable) {
        log(Log.ERROR, throwable, null);
    }

    public static void logInfo(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    /**
     * Formats only when args are given, so a message with a literal % and no args prints as is.
     * With a throwable, a null message is replaced by the throwable's own message, and the stack
     * trace follows on a new line.
     */
    private static void log(int priority, Throwable e, String message, Object... args) {
        if (!sEnabled) return;

        if (args.length > 0) message = String.format(message, args);

        String logMessage;
        if (e == null) {
            logMessage = message;
        } else {
            String messageStr = message == null ? e.getMessage() : message;
            String stackTrace = Log.getStackTraceString(e);
            logMessage = String.format("%1$s\n%2$s", messageStr, stackTrace);
        }
        Log.println(priority, ImageLoader.TAG, logMessage);
    }

    public static void logWarning(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }
}
