/*
 * Wraps whatever default uncaught-exception handler is installed, so that a crash is first saved
 * through StatFileHelper and then passed on to that handler. init may be called more than once,
 * because it returns early when the wrapper is already the default.
 */
package com.bravano.vvportal.logs;

import com.bravano.vvportal.export.StatFileHelper;

/**
 * Installs the handler that writes an uncaught exception as a crash log (StatFileHelper.saveCrashLog)
 * before the previous handler ends the process as usual.
 */
public final class LogInitializer {

    private LogInitializer() {
    }

    public static void init() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second init would wrap the wrapper and save each crash twice.
        if (previous instanceof CrashLogHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(previous));
    }

    private static final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler previous;

        CrashLogHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                StatFileHelper.saveCrashLog(throwable);
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
            // With no previous handler, nothing more happens after the save.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
