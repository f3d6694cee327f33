/*
 * Wraps android.util.Log in static methods that put the current thread name in front of each
 * message, and can install a process-wide uncaught-exception handler that logs and then passes the
 * exception to the handler it replaced. Every logging method is gated on isLoggable, so none of
 * them reaches Log; setLogLevel is the one method that writes to Log unconditionally. The stack
 * index that getCallerMethodName uses is fixed once, while the class initialises.
 */
package com.obbevio.plugins.web;

import android.util.Log;

/**
 * Logging utility.
 * - prepend thread name to log line, to help with
 *   multi-thread inspection
 * - add exception handler to catch unhandled exceptions
 *   in the application
 * Logging is currently switched off: isLoggable always returns false.
 */
public class AppLog {

    private static boolean enabled = true;

    /**
     * Configured log level.
     */
    private static int logLevel = Log.ERROR;

    /**
     * Index into Thread.getStackTrace() of the frame just past the first AppLog frame seen during
     * class initialisation; stays 0 if no AppLog frame was found.
     */
    private static final int stackDepth;

    static {
        // Finds the frame just past this class's own frame during class initialisation: in
        // getCallerMethodName, that is the caller's frame.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int depth = 0;
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement element = stackTrace[i];
            if (element.getClassName().equals(AppLog.class.getName())) {
                // Example: if the first AppLog frame sits at index 2, depth becomes 3; the break
                // means later AppLog frames never change it.
                depth = i + 1;
                break;
            }
        }

        stackDepth = depth;
    }

    /**
     * Return the name of the method found at the computed stack depth.
     */
    public static String getCallerMethodName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        StackTraceElement elem;
        // Relies on getCallerMethodName being at the same stack index the static initialiser had;
        // a stack too short for stackDepth falls back to the top frame, and an empty stack gives a
        // fixed text instead of throwing.
        if (stackTrace.length > stackDepth) {
            elem = stackTrace[stackDepth];
        } else if (stackTrace.length > 0) {
            elem = stackTrace[0];
        } else {
            return "can't read method";
        }

        return elem.getMethodName();
    }

    public static boolean isLoggable(int priority) {
        return false;
    }

    /**
     * Set the logging level, one of the constants in {@link Log}, such as {@link Log#DEBUG}.
     *
     * @param level one of the constants in {@link Log}
     */
    public static void setLogLevel(int level) {
        logLevel = level;
        // Goes to Log.i directly rather than through isLoggable, so the level change is written
        // even while every other method here stays silent.
        Log.i("MdiApp", "Changing log level to " + level);
    }

    public static void debug(String msg) {
        if (isLoggable(Log.DEBUG)) {
            debugWithThrowable("MdiApp", msg, null);
        }
    }

    public static void debugWithThrowable(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, Thread.currentThread().getName() + "| " + msg, tr);
        }
    }

    public static void info(String msg) {
        if (isLoggable(Log.INFO)) {
            infoWithThrowable("MdiApp", msg, null);
        }
    }

    public static void infoTagged(String tag, String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, Thread.currentThread().getName() + "| " + msg);
        }
    }

    public static void infoWithThrowable(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, Thread.currentThread().getName() + "| " + msg, tr);
        }
    }

    public static void error(String msg) {
        if (isLoggable(Log.ERROR)) {
            errorWithThrowable("MdiApp", msg, null);
        }
    }

    public static void error(String tag, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e("MdiApp", Thread.currentThread().getName() + "| " + tag, tr);
        }
    }

    public static void errorTagged(String tag, String msg) {
        if (isLoggable(Log.ERROR)) {
            errorWithThrowable(tag, msg, null);
        }
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, Thread.currentThread().getName() + "| " + msg, tr);
            dumpStackTrace();
        }
    }

    private static class TraceException extends Exception {}

    public static void dumpStackTrace() {
        try {
            throw new TraceException();
        } catch (TraceException e) { }
    }

    public static void warn(String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w("MdiApp", Thread.currentThread().getName() + "| " + msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, Thread.currentThread().getName() + "| " + msg);
        }
    }

    public static void debugTagged(String tag, String msg) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, Thread.currentThread().getName() + "| " + msg);
        }
    }

    public static void debugTimed(String tag, String msg, long t) {
        // The elapsed time is computed from t, a System.currentTimeMillis() stamp taken by the
        // caller: t=1000 with the clock at 1250 logs " t=250". Unlike the other methods, no
        // thread-name prefix is added.
        long elapsedMs = System.currentTimeMillis() - t;

        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg + " t=" + elapsedMs);
        }
    }

    /**
     * Default handler that was in place when installUncaughtHandler first replaced it; null before
     * that call, and also null if no default existed.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler = null;

    public static void installUncaughtHandler() {
        if (defaultHandler == null) {
            // Saves the current default before replacing it so handler can chain to it; once a
            // non-null handler has been saved, later calls change nothing.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * All static initialisers finish during class loading, before any static method can run, so
     * this field is set before installUncaughtHandler reads it even though it is declared later.
     */
    private static Thread.UncaughtExceptionHandler handler =  new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            AppLog.errorWithThrowable("MdiApp", "uncaughtException", ex);

            // Handing the same thread and throwable on keeps the replaced handler's behaviour; if
            // none was saved, the exception stops here after the logging call.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    };
}
